// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model.geom;

public class PartPose {
    public static final PartPose f_171404_ = new PartPose(0, 0, 0, 0, 0, 0), ZERO = f_171404_;
    public final float f_171405_, f_171406_, f_171407_, f_171408_, f_171409_, f_171410_;
    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) { f_171405_ = x; f_171406_ = y; f_171407_ = z; f_171408_ = xRot; f_171409_ = yRot; f_171410_ = zRot; }
    public static PartPose m_171419_(float x, float y, float z) { return new PartPose(x, y, z, 0, 0, 0); }
    public static PartPose offset(float x, float y, float z) { return m_171419_(x, y, z); }
    public static PartPose m_171430_(float xRot, float yRot, float zRot) { return new PartPose(0, 0, 0, xRot, yRot, zRot); }
    public static PartPose m_171423_(float x, float y, float z, float xRot, float yRot, float zRot) { return new PartPose(x, y, z, xRot, yRot, zRot); }
    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) { return m_171423_(x, y, z, xRot, yRot, zRot); }
}
