// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * State ids are handed out in order of first lookup, and asItem gives one fixed item for every
 * block, unlike Minecraft.
 */
public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private final BlockState defaultState;
    public Block(BlockBehaviour.Properties p) { super(p); defaultState = new BlockState(this, new HashMap<>()); }
    public BlockState m_49966_() { return defaultState; }
    public BlockState defaultBlockState() { return defaultState; }
    public float m_155943_() { return f_60599_; }
    public boolean m_49952_() { return f_60596_; }
    public static int m_49956_(BlockState state) { if (state == null) return 0; int i = STATE_IDS.indexOf(state); if (i < 0) { STATE_IDS.add(state); i = STATE_IDS.size() - 1; } return i; }
    public static BlockState m_49803_(int id) { return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_(); }
    @Override public Item m_5456_() { return Items.f_41852_; }
    public String m_7705_() { ResourceLocation id = BuiltInRegistries.BLOCK.m_7981_(this); return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_(); }
    @Override public String toString() { ResourceLocation id = BuiltInRegistries.BLOCK.m_7981_(this); return id == null ? getClass().getSimpleName() : id.toString(); }
}
