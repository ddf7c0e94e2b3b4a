package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.progression.MissionDebriefTest;
import com.obsadex.jujutsuslop.progression.MissionInstances;
import com.obsadex.jujutsuslop.progression.RankProgression;
import launcher.Launcher;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MissionArchiveScreenTest {
    static final Launcher game = Launcher.boot();

    // J4: with Grade 4 granted, K -> Missions -> Grade 4 lists its commission with the server's block reason; DEPLOY moves Dev
    // into the mission's level, and holding End there abandons it and brings Dev home.
    @Test
    void archiveDeploysAndReturnKeyBringsDevHome() {
        game.run("/advancement grant Dev only jujutsucraft:sorcerer_grade_4");
        game.run("/gamerule jslopOverhauledProgression true");
        game.run("/jjcvar PlayerCurseTechnique 0");
        try {
            game.run("press key.jujutsuslop.open_status_menu");
            game.run("release key.jujutsuslop.open_status_menu");
            game.run("screen");
            game.run("click Missions");
            game.run("screen");
            game.run("click Grade 4");
            game.run("tick 20");
            game.run("press space"); // skips the grade's intro on a first visit
            game.run("release space");
            String archive = game.run("screen");
            assertTrue(archive.startsWith("screen MissionArchiveScreen"), archive);
            assertTrue(archive.contains("Grade 4 Containment"), archive);
            assertTrue(archive.contains("Choose a Cursed Technique or Heavenly Restriction first."), archive);
            int serial = RankProgression.data(game.player).m_128451_("deploymentSerial");
            game.run("click DEPLOY");
            assertEquals(serial, RankProgression.data(game.player).m_128451_("deploymentSerial"));

            game.run("/jjcvar PlayerCurseTechnique 5");
            game.run("tick 20");
            assertFalse(game.run("screen").contains("Choose a Cursed Technique"));
            game.run("click DEPLOY");
            assertEquals(serial + 1, RankProgression.data(game.player).m_128451_("deploymentSerial"));
            game.run("tick 40"); // the deployment's loading screen
            assertTrue(MissionInstances.isInstance(game.player.m_9236_().m_46472_()), String.valueOf(game.player.m_9236_().m_46472_()));
            assertNull(game.mc.screen);
            game.run("press key.jujutsuslop.return_from_mission");
            assertTrue(game.run("tick 40").contains("Mission abandoned. Returned home."));
            game.run("release key.jujutsuslop.return_from_mission");
            assertEquals(Level.f_46428_, game.player.m_9236_().m_46472_());
            assertEquals(Level.f_46428_, game.mc.level.m_46472_());
        } finally {
            game.run("/advancement revoke Dev only jujutsucraft:sorcerer_grade_4");
            MissionDebriefTest.unward();
        }
    }
}
