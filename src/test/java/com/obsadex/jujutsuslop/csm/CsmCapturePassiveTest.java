package com.obsadex.jujutsuslop.csm;

import launcher.Launcher;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J18: capturing a loose cursed spirit (summoned by /summon with its tag) that a CT 51 user punches dead. */
class CsmCapturePassiveTest {
    static final Launcher game = Launcher.boot();

    static int orbRecords() {
        int n = 0;
        for (int i = 0; i < game.player.m_150109_().m_6643_(); i++) {
            ItemStack s = game.player.m_150109_().m_8020_(i);
            if (!s.m_41619_()) n += CsmCapturePassive.records(s).size();
        }
        return n;
    }

    @Test
    void killedSpiritBecomesOrbThenStoredSpirit() {
        int before = orbRecords();
        CsmTestSpirits.spawnLoose(game, "jujutsucraft:cursed_spirit_grade_16", 0, CsmTestSpirits.SPIRIT);
        game.run("attack jujutsucraft:cursed_spirit_grade_16");
        assertEquals(before + 1, orbRecords());
        game.run("tick 25");
        int kinds = ClientCsmCache.getTabEntries().stream().mapToInt(e -> e.count).sum();
        String id = CsmTestSpirits.capture(game, "jujutsucraft:cursed_spirit_grade_16");
        assertEquals("jujutsucraft:cursed_spirit_grade_16", CsmSpiritStorage.get(game.player, id).m_128461_("entity_type"));
        assertEquals(kinds + 1, ClientCsmCache.getTabEntries().stream().mapToInt(e -> e.count).sum());
    }

    @Test
    void onlyFreshUnownedSpiritsPayAnOrbAndOrbsStack() {
        int before = orbRecords();
        CsmTestSpirits.spawnLoose(game, "jujutsucraft:cursed_spirit_grade_16", 3, ",ForgeData:{CursedSpirit:1b,OWNER_UUID:\"someone\"}");
        game.run("attack jujutsucraft:cursed_spirit_grade_16");
        CsmTestSpirits.spawnLoose(game, "jujutsucraft:cursed_spirit_grade_16", 2, "");
        game.run("attack jujutsucraft:cursed_spirit_grade_16");
        assertEquals(before, orbRecords());
        int stacks = 0;
        for (int i = 0; i < game.player.m_150109_().m_6643_(); i++) if (!game.player.m_150109_().m_8020_(i).m_41619_()) stacks++;
        for (int k = 1; k >= 0; k--) {
            CsmTestSpirits.spawnLoose(game, "jujutsucraft:kechizu", k, CsmTestSpirits.SPIRIT);
            game.run("attack jujutsucraft:kechizu");
        }
        int after = 0;
        for (int i = 0; i < game.player.m_150109_().m_6643_(); i++) if (!game.player.m_150109_().m_8020_(i).m_41619_()) after++;
        assertEquals(before + 2, orbRecords());
        assertEquals(stacks + 1, after);
    }
}
