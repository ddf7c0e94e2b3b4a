// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.block;

public enum Rotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;
    public Rotation m_55952_(Rotation r) { return values()[(ordinal() + r.ordinal()) % 4]; }
}
