// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server;

public final class Bootstrap {
    private static volatile boolean done;
    private Bootstrap() {}
    public static synchronized void m_135870_() {
        if (done) return;
        done = true;
        for (String c : new String[]{"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes"}) {
            // Only loads these, skipping absent ones; the real bootstrap also freezes registries.
            try { Class.forName(c, true, Bootstrap.class.getClassLoader()); } catch (ClassNotFoundException ignored) {}
        }
    }
    public static void bootStrap() { m_135870_(); }
}
