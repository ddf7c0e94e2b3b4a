// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item f_41852_ = Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("minecraft", "air"), new Item(new Item.Properties()));
    public static final Item AIR = f_41852_;
}
