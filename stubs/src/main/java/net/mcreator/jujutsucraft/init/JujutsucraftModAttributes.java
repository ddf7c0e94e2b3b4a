// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModAttributes {
    public static final RegistryObject<Attribute> SIZE = register("size", 1.0);
    public static final RegistryObject<Attribute> ANIMATION_1 = register("animation_1", 0.0);
    public static final RegistryObject<Attribute> ANIMATION_2 = register("animation_2", 0.0);

    private static RegistryObject<Attribute> register(String name, double value) {
        ResourceLocation id = new ResourceLocation("jujutsucraft", name);
        if (!ForgeRegistries.ATTRIBUTES.containsKey(id)) ForgeRegistries.ATTRIBUTES.register(id, new Attribute("attribute.jujutsucraft." + name, value) {});
        return RegistryObject.create(id, ForgeRegistries.ATTRIBUTES);
    }

    public static void load() {}
}
