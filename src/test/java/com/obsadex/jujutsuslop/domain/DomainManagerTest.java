package com.obsadex.jujutsuslop.domain;

import com.obsadex.jujutsuslop.RefinementPoints;
import com.obsadex.jujutsuslop.domain.clash.DomainClashes;
import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DomainManagerTest {
    static final Launcher game = Launcher.boot();

    private static void caster(LivingEntity e, double x, double z, int select) {
        CompoundTag d = e.getPersistentData();
        d.m_128347_("select", select);
        d.m_128347_("x_pos_doma", x);
        d.m_128347_("y_pos_doma", 64);
        d.m_128347_("z_pos_doma", z);
        e.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 6000, 0));
    }

    private static void end(LivingEntity e) {
        e.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        e.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
        e.getPersistentData().m_128347_("select", 0);
        e.getPersistentData().m_128347_("cnt1", 0);
    }

    // J21: Unlimited Void forms a managed instance with a shell, moves its members into the interior and returns them on collapse.
    @Test
    void unlimitedVoidTransfersAndReturnsMembers() {
        ServerLevel overworld = game.server.overworld();
        game.player.m_8999_(overworld, 300.5, 64, 300.5, 0, 0);
        caster(game.player, 300.5, 300.5, 2);
        game.player.getPersistentData().m_128347_("cnt1", 5);
        DomainManager.observeUnlimitedVoidFormation(overworld, game.player);
        DomainInstance instance = DomainManager.byCaster(game.server, game.player.m_20148_()).orElseThrow();
        assertNotNull(DomainManager.entity(game.server, instance.shellEntityId()));
        DomainManager.observeActiveTick(overworld, game.player);
        assertTrue(instance.transferred());
        assertEquals(DomainManager.UNLIMITED_VOID_LEVEL, game.player.m_9236_().m_46472_());
        DomainManager.observeCollapse((ServerLevel) game.player.m_9236_(), game.player, "test");
        assertSame(overworld, game.player.m_9236_());
        assertEquals(300.5, game.player.m_20185_(), 0.01);
        assertTrue(DomainManager.byCaster(game.server, game.player.m_20148_()).isEmpty());
        assertNull(DomainManager.entity(game.server, instance.shellEntityId()));
        end(game.player);
        game.player.m_8999_(overworld, 0.5, 64, 0.5, 0, 0);
    }

    // J21: a clash the player overwhelms ends the rival's domain and pays one refinement point.
    @Test
    void overwhelmingClashRewardsRefinement() {
        game.run("/gamerule jslopDomainClashes true");
        game.run("/gamerule jslopDomainRefinement true");
        game.run("/jjcvar PlayerCursePowerMAX 2000");
        game.run("/jjcvar PlayerCursePower 2000");
        game.run("/jslop refinement set Dev 50");
        ServerLevel overworld = game.server.overworld();
        game.player.m_8999_(overworld, -400.5, 64, 0.5, 0, 0);
        LivingEntity rival = JujutsucraftModEntities.MAHITO.get().m_20615_(overworld);
        rival.m_6027_(-395.5, 64, 0.5);
        overworld.m_7967_(rival);
        caster(game.player, -400.5, 0.5, 2);
        caster(rival, -395.5, 0.5, 15);
        DomainClashes.observe(game.player);
        DomainClashes.observe(rival);
        int before = RefinementPoints.getAvailable(game.player);
        game.run("tick 30");
        assertFalse(DomainClashes.active(rival));
        assertTrue(DomainClashes.active(game.player));
        assertEquals(before + 1, RefinementPoints.getAvailable(game.player));
        end(game.player);
        game.run("tick 1");
        assertNull(DomainClashes.get(game.player));
        rival.m_146870_();
        game.player.m_8999_(overworld, 0.5, 64, 0.5, 0, 0);
    }
}
