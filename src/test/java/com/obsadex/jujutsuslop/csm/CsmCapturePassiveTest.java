package com.obsadex.jujutsuslop.csm;

import launcher.Launcher;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J18: capturing a loose cursed spirit as a CT 51 user. */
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
        LivingEntity spirit = CsmTestSpirits.spawnLoose(game, "jujutsucraft:cursed_spirit_grade_16");
        spirit.m_6469_(game.player.m_269291_().m_269075_(game.player), 1000f);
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
        LivingEntity owned = CsmTestSpirits.spawnLoose(game, "jujutsucraft:cursed_spirit_grade_16");
        owned.getPersistentData().m_128359_("OWNER_UUID", "someone");
        owned.m_6469_(game.player.m_269291_().m_269075_(game.player), 1000f);
        LivingEntity plain = CsmTestSpirits.spawnLoose(game, "jujutsucraft:cursed_spirit_grade_16");
        plain.getPersistentData().m_128473_("CursedSpirit");
        plain.m_6469_(game.player.m_269291_().m_269075_(game.player), 1000f);
        assertEquals(before, orbRecords());
        int stacks = 0;
        for (int i = 0; i < game.player.m_150109_().m_6643_(); i++) if (!game.player.m_150109_().m_8020_(i).m_41619_()) stacks++;
        for (int k = 0; k < 2; k++) CsmTestSpirits.spawnLoose(game, "jujutsucraft:kechizu")
                .m_6469_(game.player.m_269291_().m_269075_(game.player), 1000f);
        int after = 0;
        for (int i = 0; i < game.player.m_150109_().m_6643_(); i++) if (!game.player.m_150109_().m_8020_(i).m_41619_()) after++;
        assertEquals(before + 2, orbRecords());
        assertEquals(stacks + 1, after);
        game.run("tick 25");
    }
}
