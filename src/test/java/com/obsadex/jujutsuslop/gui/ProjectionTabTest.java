/*
 * Drives the Projection tab of the mod menu through the shared launcher for technique 19. It
 * checks that the tab's two switches and its upgrade purchase change server-side player state. The
 * player is first put into a known state: projection off, hologram on, upgrade slot 0 at level 0,
 * and 20 extra ATP. The menu is then opened by key and clicked by button label.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.projection.ProjectionSettings;
import com.obsadex.jujutsuslop.projection.ProjectionUpgrades;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProjectionTabTest {
    static final Launcher game = Launcher.boot();

    // J22: the Projection tab's switches store both settings on the server, and its upgrade room buys a tier with ATP.
    @Test
    void projectionTabTogglesSettingsAndBuysUpgrade() {
        game.mc.m_91152_(null);
        game.run("/jjcvar PlayerCurseTechnique 19");
        // The starting values are the opposite of what the clicks should produce, so each
        // assertion after the clicks proves a flip.
        ProjectionSettings.set(game.player, false);
        ProjectionSettings.setHologram(game.player, true);
        ProjectionUpgrades.set(game.player, 0, 0);
        game.run("/jslop advtech add Dev 20");
        game.run("press key.jujutsuslop.open_menu");
        game.run("release key.jujutsuslop.open_menu");
        game.run("screen");
        game.run("click Projection");
        game.run("tick 20");
        assertTrue(game.run("screen").contains("button: [Alternate Projection Sorcery: OFF]"));
        game.run("click Alternate Projection Sorcery");
        game.run("click Hologram Visuals");
        assertTrue(ProjectionSettings.enabled(game.player));
        assertFalse(ProjectionSettings.hologram(game.player));
        // ATP is read right before the purchase so the spend can be checked as exactly cost(0);
        // for example, 25 before and a cost of 5 must leave 20.
        int atp = AdvTechPoints.getAvailable(game.player);
        game.run("click TECHNIQUE UPGRADES");
        game.run("screen");
        game.run("click ATP / +1");
        assertEquals(1, ProjectionUpgrades.level(game.player, 0));
        assertEquals(atp - ProjectionUpgrades.cost(0), AdvTechPoints.getAvailable(game.player));
        // Settings are put back and synced to the client, and the technique is returned to 2, so
        // later tests on the shared launcher start from the same state.
        game.mc.m_91152_(null);
        ProjectionSettings.set(game.player, false);
        ProjectionSettings.setHologram(game.player, true);
        ProjectionSettings.sync(game.player);
        game.run("/jjcvar PlayerCurseTechnique 2");
    }
}
