// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    protected DirectionProperty(String name) { super(name, Direction.class); }
    public static DirectionProperty m_156003_(String name) { return new DirectionProperty(name); }
}
