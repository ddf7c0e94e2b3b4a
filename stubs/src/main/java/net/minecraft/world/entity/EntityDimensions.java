// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity;

public class EntityDimensions {
    public final float f_20377_, f_20378_, width, height;
    public final boolean f_20379_;
    public EntityDimensions(float width, float height, boolean fixed) { this.f_20377_ = this.width = width; this.f_20378_ = this.height = height; this.f_20379_ = fixed; }
    public static EntityDimensions m_20395_(float w, float h) { return new EntityDimensions(w, h, false); }
    public static EntityDimensions m_20398_(float w, float h) { return new EntityDimensions(w, h, true); }
    /**
     * Scales fixed dimensions too; Minecraft returns fixed ones unchanged.
     */
    public EntityDimensions m_20388_(float f) { return new EntityDimensions(width * f, height * f, f_20379_); }
}
