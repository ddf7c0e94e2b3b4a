// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static final BooleanProperty f_61435_ = BooleanProperty.m_61465_("hanging");
    public static final BooleanProperty f_61447_ = BooleanProperty.m_61465_("persistent");
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156003_("facing");
}
