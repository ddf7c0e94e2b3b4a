// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModParticleTypes {
    public static final RegistryObject<SimpleParticleType> PARTICLE_BROKEN_GLASS_SMALL = register("particle_broken_glass_small");
    public static final RegistryObject<SimpleParticleType> PARTICLE_UNLIMITED_VOID = register("particle_unlimited_void");
    public static final RegistryObject<SimpleParticleType> PARTICLE_HOLLOW_WICKER_BASKET = register("particle_hollow_wicker_basket");

    private static RegistryObject<SimpleParticleType> register(String name) {
        ResourceLocation id = new ResourceLocation("jujutsucraft", name);
        // Registers straight into the Forge registry when the class loads and skips ids already
        // present; the base mod uses a deferred register.
        if (!ForgeRegistries.PARTICLE_TYPES.containsKey(id)) ForgeRegistries.PARTICLE_TYPES.register(id, new SimpleParticleType(false));
        return RegistryObject.create(id, ForgeRegistries.PARTICLE_TYPES);
    }

    public static void load() {}
}
