package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.progression.RankProgression;
import launcher.Launcher;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MissionArchiveScreenTest {
    static final Launcher game = Launcher.boot();

    // J4: Missions tab -> Grade 4 archive lists its commission with the server's block reason; DEPLOY sends action 7 only when allowed.
    @Test
    void archiveShowsBlocksAndDeploys() throws Exception {
        ResourceLocation id = new ResourceLocation("jujutsucraft", "sorcerer_grade_4");
        if (game.server.m_129889_().m_136041_(id) == null) game.server.m_129889_().register(new Advancement(id, List.of("done")));
        PlayerProgression.grant(game.player, "sorcerer_grade_4");
        game.run("/gamerule jslopOverhauledProgression true");
        game.run("/jjcvar PlayerCurseTechnique 0");
        game.run("press key.jujutsuslop.open_status_menu");
        game.run("release key.jujutsuslop.open_status_menu");
        game.run("screen");
        game.run("click Missions");
        game.run("screen");
        game.run("click Grade 4");
        Thread.sleep(1000);
        game.run("tick 1");
        game.mc.screen.m_7933_(32, 0, 0); // SPACE skips the grade's intro on a first visit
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
        assertFalse(game.mc.screen instanceof MissionArchiveScreen);
        game.run("tick 2");
        game.mc.m_91152_(null);
        RankProgression.cancel(game.player, "Assignment closed."); // the deployment is real: later tests start at home
        game.run("tick 1");
    }
}
