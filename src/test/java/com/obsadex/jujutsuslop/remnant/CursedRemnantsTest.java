package com.obsadex.jujutsuslop.remnant;

import launcher.Launcher;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J17/J27: a kill by an eligible Yuta drops a cursed remnant claimed for him: an arm from a sorcerer of the remnant_arm tag. */
public class CursedRemnantsTest {
    static final Launcher game = Launcher.boot();

    /** A Megumi summoned this far east of Dev at 1 health, punched dead; the remnants claimed for someone that it dropped. */
    public static List<ItemEntity> punchMegumi(int east) {
        game.run("/summon jujutsucraft:fushiguro_megumi ~" + east + " ~ ~ {Health:1f}");
        // At 1 health one punch kills; health 0.0 in the reply confirms it.
        assertTrue(game.run("attack jujutsucraft:fushiguro_megumi").contains("health 0.0"));
        return game.player.m_9236_().m_6443_(ItemEntity.class, game.player.m_20191_().m_82400_(4), e -> CursedRemnants.claimant(e.m_32055_()) != null);
    }

    @Test
    void killByEligibleYutaDropsClaimedArm() {
        game.run("/jjcvar PlayerCurseTechnique 5");
        game.run("/gamerule doMobLoot true");
        // The advancement, with technique 5, makes Dev eligible; finally revokes it.
        game.run("/advancement grant Dev only jujutsucraft:skill_curseis_lifted");
        try {
            game.player.getPersistentData().m_128379_("jslop_disable_copy", true);
            // With jslop_disable_copy set, the kill must drop no claimed remnant.
            assertTrue(punchMegumi(2).isEmpty());
            game.player.getPersistentData().m_128473_("jslop_disable_copy");
            List<ItemEntity> drops = punchMegumi(0); // nearer than the first, which lies dead for 20 ticks
            // Exactly one claimed drop, claimed for Dev, of the remnant item and with a recorded
            // source.
            assertEquals(1, drops.size());
            ItemEntity drop = drops.get(0);
            assertEquals(game.player.m_20148_(), CursedRemnants.claimant(drop.m_32055_()));
            assertSame(com.obsadex.jujutsuslop.ModItems.CURSED_REMNANTS.get(), drop.m_32055_().m_41720_());
            assertNotNull(CursedRemnants.source(drop.m_32055_()));
            drop.m_146870_(); // picking it up and feeding it: RikaFeedingTest
        } finally {
            game.run("/advancement revoke Dev only jujutsucraft:skill_curseis_lifted");
        }
    }
}
