/*
 * Drives the shrine presence path end to end. It spawns domain-expanding shrine entities around
 * Dev, lets server ticks send the presence packet, and reads the client handler's private areas
 * list and fade weight by reflection. The shrine helper gives each entity the effect and
 * domain-centre data that presence is built from. The test discards the shrines in a finally block
 * so the shared game is left without them.
 */
package com.obsadex.jujutsuslop;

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

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ShrinePresenceTest {
    static final Launcher game = Launcher.boot();

    /**
     * Builds the entity from the spawn egg's type and adds it to the world at center, then gives
     * it a 400-tick DOMAIN_EXPANSION effect at the given amplifier and records center as its
     * domain position.
     */
    static Entity shrine(Vec3 center, int amplifier) {
        Entity e = ((ForgeSpawnEggItem) ModItems.RYOMEN_SUKUNA_SPAWN_EGG.get()).getType(null).m_20615_(game.player.m_284548_());
        e.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        game.player.m_284548_().m_7967_(e);
        ((net.minecraft.world.entity.LivingEntity) e).m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 400, amplifier));
        e.getPersistentData().m_128347_("skill_domain", 1);
        e.getPersistentData().m_128347_("x_pos_doma", center.f_82479_);
        e.getPersistentData().m_128347_("y_pos_doma", center.f_82480_);
        e.getPersistentData().m_128347_("z_pos_doma", center.f_82481_);
        return e;
    }

    // What the shrine fog, screen and camera read: the client's presence areas and the fade weight.
    @SuppressWarnings("unchecked")
    static List<PacketShrinePresence.Area> areas() throws ReflectiveOperationException {
        // Reflection reaches the static private field by name, so renaming it in
        // ShrineVisualHandler breaks this helper at run time rather than at compile time.
        var f = ShrineVisualHandler.class.getDeclaredField("areas"); f.setAccessible(true);
        return (List<PacketShrinePresence.Area>) f.get(null);
    }

    static float weight() throws ReflectiveOperationException {
        var m = ShrineVisualHandler.class.getDeclaredMethod("weight", float.class); m.setAccessible(true);
        // Invokes the static method with 1f as its float argument and unboxes the float it
        // returns.
        return (float) m.invoke(null, 1f);
    }

    // J24: the presence packet carries only the shrines Dev stands in, the four nearest first, with a barrierless shrine at nine times the radius, and the client fades it in and out (out over five ticks).
    @Test
    void presenceSendsFourNearestContainingShrines() throws ReflectiveOperationException {
        List<Entity> shrines = new ArrayList<>();
        try {
            game.run("/gamerule jslopShrineVisual true");
            Vec3 at = game.player.m_20182_();
            double base = JujutsucraftModVariables.MapVariables.get(game.player.m_9236_()).DomainExpansionRadius;
            // Five amplifier-1 shrines east of Dev at 2.5, 2, 1.5, 1 and 0.5 radii, created
            // farthest first, so the expected nearest-first order is the reverse of creation.
            for (int k = 5; k >= 1; k--) shrines.add(shrine(at.m_82520_(k * base / 2, 0, 0), 1));
            // This amplifier-0 shrine lies two radii along z and is nearer than the farthest east
            // shrine, yet none of the four expected areas is at its position.
            shrines.add(shrine(at.m_82520_(0, 0, base * 2), 0));
            game.run("tick 5");
            List<PacketShrinePresence.Area> areas = areas();
            assertEquals(4, areas.size());
            // Area k is expected (k + 1) * base / 2 east. With base 10 that gives 5, 10, 15 and 20
            // blocks, the nearest four, and the one at 25 is dropped.
            for (int k = 0; k < 4; k++) assertEquals(at.f_82479_ + (k + 1) * base / 2, areas.get(k).center().f_82479_, 1e-9);
            // Nine radii: with base 10, the nearest area reaches 90 blocks.
            assertEquals(base * 9, areas.get(0).radius(), 1e-9);
            assertTrue(weight() > 0f);
            // Once the shrines are discarded, the list is empty five ticks later, but the weight
            // only reaches 0 after five more ticks of fading.
            shrines.forEach(Entity::m_146870_);
            game.run("tick 5");
            assertTrue(areas().isEmpty());
            game.run("tick 5");
            assertEquals(0f, weight());
        } finally {
            // Runs even after a failed assertion so no shrine outlives this test.
            shrines.forEach(Entity::m_146870_);
            game.run("tick 5");
        }
    }
}
