package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.progression.MissionDebriefTest;
import com.obsadex.jujutsuslop.progression.MissionInstances;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.progression.RankProgression;
import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MissionArchiveScreenTest {
    static final Launcher game = Launcher.boot();

    /** K -> Missions -> the grade's archive, skipping its intro on a first visit; returns the archive's screen. */
    static String archive(String grade) {
        game.run("press key.jujutsuslop.open_status_menu");
        game.run("release key.jujutsuslop.open_status_menu");
        game.run("screen");
        game.run("click Missions");
        game.run("screen");
        game.run("click " + grade);
        game.run("tick 20");
        game.run("press space"); // skips the grade's intro on a first visit
        game.run("release space");
        return game.run("screen");
    }

    // J4: with Grade 4 granted, K -> Missions -> Grade 4 lists its commission with the server's block reason; DEPLOY moves Dev
    // into the mission's level, which holds Dev inside its play area, and holding End there abandons it and brings Dev home.
    @Test
    void archiveDeploysAndReturnKeyBringsDevHome() {
        // Keeps the current rule value so the finally block can put it back.
        String rule = game.run("/gamerule jslopOverhauledProgression").replaceAll("(?s).*is currently set to: (\\w+).*", "$1");
        double technique = PlayerProgression.vars(game.player).PlayerCurseTechnique;
        // A copy of the progression data, given to returnHome to restore.
        CompoundTag progression = PlayerProgression.data(game.player).m_6426_();
        // Stays null if the test fails before deploying, and returnHome is then called with null.
        ServerLevel mission = null;
        game.run("/advancement grant Dev only jujutsucraft:sorcerer_grade_4");
        game.run("/gamerule jslopOverhauledProgression true");
        // With no technique, the server refuses deployment and the archive shows the reason.
        game.run("/jjcvar PlayerCurseTechnique 0");
        try {
            String archive = archive("Grade 4");
            assertTrue(archive.startsWith("screen MissionArchiveScreen"), archive);
            assertTrue(archive.contains("Grade 4 Containment"), archive);
            assertTrue(archive.contains("Choose a Cursed Technique or Heavenly Restriction first."), archive);
            int serial = RankProgression.data(game.player).m_128451_("deploymentSerial");
            game.run("click DEPLOY");
            // An unchanged serial shows the refused DEPLOY started no deployment.
            assertEquals(serial, RankProgression.data(game.player).m_128451_("deploymentSerial"));

            game.run("/jjcvar PlayerCurseTechnique 5");
            // Gives the archive 20 ticks to drop the old block reason.
            game.run("tick 20");
            assertFalse(game.run("screen").contains("Choose a Cursed Technique"));
            game.run("click DEPLOY");
            // Each deployment raises the serial by exactly one.
            assertEquals(serial + 1, RankProgression.data(game.player).m_128451_("deploymentSerial"));
            game.run("tick 40"); // the deployment's loading screen
            mission = game.player.m_284548_();
            assertTrue(MissionInstances.isInstance(mission.m_46472_()), String.valueOf(mission.m_46472_()));
            assertNull(game.mc.screen);
            // The play area holds Dev 2 blocks inside its border: a walk from near its east edge to beyond it ends there.
            WorldBorder border = MissionInstances.border(mission, game.player.m_20183_());
            double z = game.player.m_20189_();
            // Starts 5 blocks inside the edge and walks to 5 blocks beyond it. With the edge at x
            // = 100, Dev starts at 95, heads for 105, and stops at 98.
            game.run("travel " + mission.m_46472_().m_135782_() + " " + (border.m_61957_() - 5) + " " + game.player.m_20186_() + " " + z);
            game.run("walk " + (border.m_61957_() + 5) + " " + z);
            assertEquals(border.m_61957_() - 2, game.player.m_20185_(), 1e-6);
            game.run("press key.jujutsuslop.return_from_mission");
            // Holding the key for 40 ticks abandons the mission; a quick tap is not enough.
            assertTrue(game.run("tick 40").contains("Mission abandoned. Returned home."));
            game.run("release key.jujutsuslop.return_from_mission");
            assertEquals(Level.f_46428_, game.player.m_9236_().m_46472_());
            // Both the server player and the client level must be back in the overworld.
            assertEquals(Level.f_46428_, game.mc.level.m_46472_());
        } finally {
            MissionDebriefTest.returnHome(mission, progression);
            game.run("/jjcvar PlayerCurseTechnique " + technique);
            game.run("/gamerule jslopOverhauledProgression " + rule);
            game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_4");
        }
    }

    // J4: a deployed Grade 3 Containment is played through: Dev walks to site 1 where the HUD's bearing points, its opponents
    // appear there and are punched dead, crouching seals it; the other two sites are reached by teleport (travel within the
    // level) and sealed by crouching; crouching at extraction clears the commission, the debrief card shows its rewards,
    // holding End brings Dev home, and the archive hands over the supplies.
    @Test
    void deployedMissionIsWalkedFoughtSealedAndDebriefed() {
        String rule = game.run("/gamerule jslopOverhauledProgression").replaceAll("(?s).*is currently set to: (\\w+).*", "$1");
        // Fame is saved too, since clearing the commission can change it and the finally block
        // restores it.
        double technique = PlayerProgression.vars(game.player).PlayerCurseTechnique, fame = PlayerProgression.vars(game.player).PlayerFame;
        CompoundTag progression = PlayerProgression.data(game.player).m_6426_();
        // The supply item the archive hands over, used to check the claim and to remove it
        // afterwards.
        ItemStack cloud = new ItemStack(JujutsucraftModItems.PLAYFUL_CLOUD.get());
        ServerLevel mission = null;
        game.run("/advancement grant Dev only jujutsucraft:sorcerer_grade_3");
        game.run("/gamerule jslopOverhauledProgression true");
        game.run("/jjcvar PlayerCurseTechnique 5");
        try {
            assertTrue(archive("Grade 3").contains("Grade 3 Containment"));
            game.run("click DEPLOY");
            game.run("tick 40"); // the deployment's loading screen
            mission = game.player.m_284548_();
            String level = mission.m_46472_().m_135782_().toString();
            assertTrue(MissionInstances.isInstance(mission.m_46472_()), level);

            BlockPos site = MissionDebriefTest.objective(0);
            String walk = game.run("walk " + (site.m_123341_() + .5) + " " + (site.m_123343_() + .5));
            assertTrue(walk.contains("Site 1: signatures forming."), walk);
            String fight = "";
            int kills = 0;
            // 60 attacks caps the loop if an enemy never dies.
            for (int i = 0; i < 60 && kills < 2; i++) { // the archive's "2 enemies"; a punch takes 1 health
                String hit = game.run("attack");
                fight += hit;
                // A hit reporting health 0.0 counts as one kill.
                if (hit.contains(" health 0.0")) kills++;
            }
            assertEquals(2, kills, fight);
            // The first hit must land on a grade 3 spirit, which shows the opponents appeared at
            // the site.
            assertTrue(fight.startsWith("attack jujutsucraft:cursed_spirit_grade_3"), fight);
            game.run("press key.sneak");
            assertTrue(game.run("tick 100").contains("Site 1 sealed."));
            game.run("release key.sneak");

            // Sites 2 and 3: crouching counts once their defenders have appeared (80 ticks) away from the seal, for 100 ticks;
            // then extraction, 60 ticks.
            for (int row = 1; row <= 3; row++) {
                site = MissionDebriefTest.objective(row);
                assertTrue(game.run("travel " + level + " " + (site.m_123341_() + .5) + " " + site.m_123342_() + " " + (site.m_123343_() + .5)).contains("travel " + level));
                game.run("press key.sneak");
                // 185 ticks covers the 80-tick spawn wait and the 100-tick crouch, plus 5 spare.
                // Extraction needs only 60.
                String sealed = game.run(row < 3 ? "tick 185" : "tick 60");
                game.run("release key.sneak");
                assertTrue(sealed.contains(row == 1 ? "Site 2 sealed." : row == 2 ? "Objectives secured. Crouch at extraction to return."
                        : "Commission cleared. +200 Experience, +2 training points. Rewards await collection in the archive."), sealed);
            }
            game.run("tick 60"); // the debrief card's rows roll in
            // Drops the line prefixes and breaks so text spread over several HUD lines can be
            // matched as one string.
            String card = game.run("hud").replace("  text: ", "").replace("\n", "");
            assertTrue(card.contains("COMMISSION CLEARED") && card.contains("SUPPLIES  /  ARCHIVE1 ITEM"), card);
            game.run("press key.jujutsuslop.return_from_mission");
            game.run("tick 40");
            game.run("release key.jujutsuslop.return_from_mission");
            assertEquals(Level.f_46428_, game.player.m_9236_().m_46472_());

            assertTrue(archive("Grade 3").contains("CLAIM SUPPLIES (1)"));
            game.run("click CLAIM SUPPLIES");
            assertTrue(game.player.m_150109_().m_36063_(cloud));
        } finally {
            MissionDebriefTest.returnHome(mission, progression);
            // Removes the claimed item so the inventory is left as it was. The slot is negative
            // when the item is not found.
            int slot = game.player.m_150109_().m_36030_(cloud);
            if (slot >= 0) game.player.m_150109_().m_8016_(slot);
            game.run("/jjcvar PlayerFame " + fame);
            game.run("/jjcvar PlayerCurseTechnique " + technique);
            game.run("/gamerule jslopOverhauledProgression " + rule);
            game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_3");
        }
    }
}
