// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}
    private static TagKey<Block> tag(String name) { return TagKey.m_203882_(Registries.BLOCK, new ResourceLocation(name)); }
    public static final TagKey<Block> f_13035_ = tag("leaves");
    public static final TagKey<Block> f_13106_ = tag("logs");
    public static final TagKey<Block> f_13041_ = tag("sand");
    public static final TagKey<Block> f_144274_ = tag("base_stone_overworld");
    public static final TagKey<Block> f_278411_ = tag("replaceable_by_trees");
    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(Registries.BLOCK, id); }
}
