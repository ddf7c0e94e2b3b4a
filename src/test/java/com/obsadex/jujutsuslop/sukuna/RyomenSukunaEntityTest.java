/*
 * Boots one shared game through Launcher and runs a spawned Sukuna through three cases: his domain
 * putting a shrine area into the client handler's list, his cleave reporting a visual on the first
 * health loss of a victim, and his AI targeting and hitting the player. Each test spawns entities
 * with spawn(), sets persistent NBT, gamerules or attributes, and advances the server with "tick
 * N" commands. Each then discards its entities and resets what it changed in a finally block,
 * because every test shares the one booted game.
 */
package com.obsadex.jujutsuslop.sukuna;

import com.obsadex.jujutsuslop.ModItems;
import com.obsadex.jujutsuslop.cleave.CleaveVisuals;
import com.obsadex.jujutsuslop.client.ShrineVisualHandler;
import com.obsadex.jujutsuslop.network.PacketShrinePresence;
import launcher.Launcher;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeSpawnEggItem;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RyomenSukunaEntityTest {
    static final Launcher game = Launcher.boot();

    /**
     * Builds the entity from the spawn egg's default type (getType with no tag) in the player's
     * level, puts it 2 blocks along +x from the player and adds it to the world; the cast throws
     * if the egg makes any other type.
     */
    RyomenSukunaEntity spawn() {
        Entity e = ((ForgeSpawnEggItem) ModItems.RYOMEN_SUKUNA_SPAWN_EGG.get()).getType(null).m_20615_(game.player.m_284548_());
        Vec3 at = game.player.m_20182_();
        e.m_6034_(at.f_82479_ + 2, at.f_82480_, at.f_82481_);
        game.player.m_284548_().m_7967_(e);
        return (RyomenSukunaEntity) e;
    }

    /**
     * Reads the private static "areas" list of ShrineVisualHandler by reflection, which is why
     * get(null) needs no instance; the list itself is returned, so each call sees the handler's
     * current entries.
     */
    @SuppressWarnings("unchecked")
    static java.util.List<PacketShrinePresence.Area> areas() throws ReflectiveOperationException {
        var f = ShrineVisualHandler.class.getDeclaredField("areas"); f.setAccessible(true);
        return (java.util.List<PacketShrinePresence.Area>) f.get(null);
    }

    // J24: a Sukuna from the spawn egg casting his domain over Dev shows the shrine presence on Dev's client, only while the gamerule is on.
    @Test
    void sukunaDomainShowsShrinePresence() throws ReflectiveOperationException {
        RyomenSukunaEntity sukuna = spawn();
        try {
            assertEquals(900.0F, sukuna.m_21233_());
            Vec3 at = game.player.m_20182_();
            // The effect lasts 400 ticks, longer than the 15 ticks this test runs, and the domain
            // centre is put on the player so he stands inside it.
            sukuna.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 400, 0));
            sukuna.getPersistentData().m_128347_("skill_domain", 1);
            sukuna.getPersistentData().m_128347_("x_pos_doma", at.f_82479_);
            sukuna.getPersistentData().m_128347_("y_pos_doma", at.f_82480_);
            sukuna.getPersistentData().m_128347_("z_pos_doma", at.f_82481_);
            // The gamerule is set before ticking so the first 5 ticks already publish an area.
            game.run("/gamerule jslopShrineVisual true");
            game.run("tick 5");
            assertEquals(1, areas().size());
            double base = JujutsucraftModVariables.MapVariables.get(game.player.m_9236_()).DomainExpansionRadius;
            assertEquals(base, areas().get(0).radius(), 1e-9);
            // Opening the domain must triple the radius, so a base radius of 10 would have to
            // become 30.
            sukuna.getPersistentData().m_128379_("open_domain", true);
            game.run("tick 5");
            assertEquals(base * 3, areas().get(0).radius(), 1e-9);
            game.run("/gamerule jslopShrineVisual false");
            game.run("tick 5");
            assertTrue(areas().isEmpty());
        } finally {
            // Runs even when an assertion fails, so later tests start with the visual gamerule on.
            game.run("/gamerule jslopShrineVisual true");
            sukuna.m_146870_();
        }
    }

    // J24: a cleave contact sends one visual per victim that actually lost health.
    @Test
    void cleaveVisualOncePerDamagedVictim() {
        RyomenSukunaEntity sukuna = spawn();
        RyomenSukunaEntity victim = spawn();
        try {
            sukuna.getPersistentData().m_128347_("skill", 106);
            sukuna.getPersistentData().m_128347_("cnt2", 0);
            var source = game.player.m_284548_().m_269111_().m_269333_(sukuna);
            // One slot per damaged() call: before the hit, right after it, and once more for the
            // same victim.
            boolean[] sent = new boolean[3];
            CleaveVisuals.contact(sukuna, () -> {
                // The baseline adds absorption to health, so a hit soaked by absorption still
                // counts as lost health.
                float before = victim.m_21223_() + victim.m_6103_();
                sent[0] = CleaveVisuals.damaged(victim, source, before);
                victim.m_6469_(source, 4);
                sent[1] = CleaveVisuals.damaged(victim, source, before);
                sent[2] = CleaveVisuals.damaged(victim, source, before);
            });
            // False before any damage, true after the 4-point hit, false on the repeat: one visual
            // per damaged victim.
            assertArrayEquals(new boolean[]{false, true, false}, sent);
            // After contact() returns, Sukuna is no longer reported as active.
            assertFalse(CleaveVisuals.active(sukuna));
        } finally {
            sukuna.m_146870_();
            victim.m_146870_();
        }
    }

    // J24: a Sukuna ticked near Dev hunts him from 20 blocks (his follow range of 24) and strikes with his 7 attack damage once in reach.
    @Test
    void sukunaHuntsAndStrikesNearbyPlayer() {
        RyomenSukunaEntity sukuna = spawn();
        var health = game.player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
        double base = health.m_22115_();
        float hp = game.player.m_21223_();
        try {
            // Max health is raised before health because setting health clamps to the current
            // maximum; at 200 the 7-point hit cannot kill the player.
            health.m_22100_(200);
            game.player.m_21153_(200);
            Vec3 at = game.player.m_20182_();
            // At 20 blocks the player is inside the follow range but out of melee reach, so a
            // target is set without damage.
            sukuna.m_6034_(at.f_82479_ + 20, at.f_82480_, at.f_82481_);
            game.run("tick 2");
            assertSame(game.player, sukuna.m_5448_());
            assertEquals(200, game.player.m_21223_(), 1e-3);
            sukuna.m_6034_(at.f_82479_ + 1, at.f_82480_, at.f_82481_);
            game.run("tick 2");
            // 200 minus his 7 attack damage gives 193.
            assertEquals(193, game.player.m_21223_(), 1e-3);
        } finally {
            sukuna.m_146870_();
            // The maximum is restored before health, so the old health value fits under it again.
            health.m_22100_(base);
            game.player.m_21153_(hp);
        }
    }
}
