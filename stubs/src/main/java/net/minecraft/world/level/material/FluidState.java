// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(true), WATER = new FluidState(false);
    private final boolean empty;
    private FluidState(boolean empty) { this.empty = empty; }
    public boolean m_76178_() { return empty; }
    public boolean isEmpty() { return empty; }
    public boolean m_76170_() { return !empty; }
    public net.minecraft.world.level.block.state.BlockState m_76188_() { return (empty ? net.minecraft.world.level.block.Blocks.f_50016_ : net.minecraft.world.level.block.Blocks.f_49990_).m_49966_(); }
    public float m_76155_() { return empty ? 0 : 0.8888889F; }
}
