/*
 * Opens the active-spirits menu by key and commands a deployed spirit by releasing over its row.
 * It then releases over the first row to clear the command. Both the server metadata and the
 * client cache are checked.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.csm.ClientCsmCache;
import com.obsadex.jujutsuslop.csm.CsmControlSession;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmTestSpirits;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J18: holding the CSM spirit menu key and letting go over a deployed spirit commands it. */
class CsmDeployedSpiritScreenTest {
    static final Launcher game = Launcher.boot();

    @Test
    void releasingOverDeployedSpiritCommandsItAndNoneClears() {
        String id = CsmTestSpirits.deployUnique(game, List.of(1907, 1910));
        // Clears any earlier command so the active spirit can only come from this release.
        CsmControlSession.clear(game.player);
        // Row 0 is the entry that clears the command, so the spirit at list index k sits at row k
        // + 1, and rows counts that extra entry. The loop below walks the rows until it finds this
        // id.
        int rows = 1 + ClientCsmCache.getDeployedSpirits().size();
        int row = 1;
        while (!ClientCsmCache.getDeployedSpirits().get(row - 1)[0].equals(id)) row++;
        game.run("bind key.jujutsuslop.csm_spirit_menu f16");
        game.run("press key.jujutsuslop.csm_spirit_menu");
        assertTrue(game.run("screen").contains("ACTIVE SPIRITS"));
        CsmTestSpirits.hoverRow(game, row, rows);
        game.run("release key.jujutsuslop.csm_spirit_menu");
        assertNull(game.mc.screen);
        assertEquals(id, CsmMeta.getActiveUnique(game.player));
        assertEquals(id, ClientCsmCache.getActiveUniqueUuid());
        game.run("press key.jujutsuslop.csm_spirit_menu");
        // Releasing over row 0 sets the active unique to an empty string.
        CsmTestSpirits.hoverRow(game, 0, rows);
        game.run("release key.jujutsuslop.csm_spirit_menu");
        assertEquals("", CsmMeta.getActiveUnique(game.player));
        com.obsadex.jujutsuslop.KeyModifiersTest.unbind("key.jujutsuslop.csm_spirit_menu");
    }
}
