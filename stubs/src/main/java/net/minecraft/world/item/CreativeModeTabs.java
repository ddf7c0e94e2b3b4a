// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> f_256731_ = key("spawn_eggs");
    public static final ResourceKey<CreativeModeTab> f_256968_ = key("ingredients");
    private static ResourceKey<CreativeModeTab> key(String id) { return ResourceKey.m_135785_(ResourceKey.<CreativeModeTab>m_135788_(new ResourceLocation("minecraft", "creative_mode_tab")), new ResourceLocation("minecraft", id)); }
}
