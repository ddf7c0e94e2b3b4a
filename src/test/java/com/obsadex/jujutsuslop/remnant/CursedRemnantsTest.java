package com.obsadex.jujutsuslop.remnant;

import launcher.Launcher;
import net.mcreator.jujutsucraft.entity.CursedSpiritGrade16Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J17: a kill by an eligible Yuta drops a cursed remnant claimed for him. */
class CursedRemnantsTest {
    static final Launcher game = Launcher.boot();

    static List<ItemEntity> killSpirit() {
        CursedSpiritGrade16Entity spirit = new CursedSpiritGrade16Entity(JujutsucraftModEntities.CURSED_SPIRIT_GRADE_16.get(), game.player.m_9236_());
        spirit.m_6027_(game.player.m_20185_() + 30, game.player.m_20186_(), game.player.m_20189_());
        game.player.m_9236_().m_7967_(spirit);
        spirit.m_6469_(game.player.m_269291_().m_269075_(game.player), 10_000f);
        return game.player.m_9236_().m_6443_(ItemEntity.class, spirit.m_20191_().m_82400_(3), e -> CursedRemnants.claimant(e.m_32055_()) != null);
    }

    @Test
    void killByEligibleYutaDropsClaimedRemnant() {
        game.run("/jjcvar PlayerCurseTechnique 5");
        game.run("/gamerule doMobLoot true");
        ResourceLocation id = new ResourceLocation("jujutsucraft", "skill_curseis_lifted");
        if (game.server.m_129889_().m_136041_(id) == null) game.server.m_129889_().register(new Advancement(id, List.of("done")));
        Advancement lifted = game.server.m_129889_().m_136041_(id);
        try {
            game.player.getPersistentData().m_128379_("jslop_disable_copy", true);
            game.player.m_8960_().m_135988_(lifted, "done");
            assertTrue(killSpirit().isEmpty());
            game.player.getPersistentData().m_128473_("jslop_disable_copy");
            List<ItemEntity> drops = killSpirit();
            assertEquals(1, drops.size());
            ItemEntity drop = drops.get(0);
            assertEquals(game.player.m_20148_(), CursedRemnants.claimant(drop.m_32055_()));
            assertNotNull(CursedRemnants.source(drop.m_32055_()));
            MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(game.player, drop));
            assertNull(CursedRemnants.claimant(drop.m_32055_()));
            drop.m_146870_();
        } finally {
            game.player.m_8960_().m_135998_(lifted, "done");
        }
    }
}
