// Stand-in for the host (Minecraft): only what the mod calls; the camera sits at the local player's eyes.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Entity entity;
    private Vec3 position;
    private float xRot, yRot;
    private boolean detached;

    /**
     * The partial tick is ignored, and every read places the camera at the entity's eyes, even
     * when detached. The game pulls a detached camera back from the entity.
     */
    public void m_90575_(Entity e, boolean detached, float partialTick) { this.entity = e; this.detached = detached; }
    private void follow() {
        Entity e = entity != null ? entity : Minecraft.m_91087_().f_91074_;
        if (e != null) { position = e.m_146892_(); xRot = e.m_146909_(); yRot = e.m_146908_(); }
        else if (position == null) position = new Vec3(0, 0, 0);
    }
    public Vec3 m_90583_() { follow(); return position; }
    public Vec3 getPosition() { return m_90583_(); }
    public BlockPos m_90588_() { follow(); return BlockPos.m_274446_(position); }
    public float m_90589_() { follow(); return xRot; }
    public float getXRot() { return m_90589_(); }
    public float m_90590_() { follow(); return yRot; }
    public float getYRot() { return m_90590_(); }
    public Entity m_90592_() { return entity != null ? entity : Minecraft.m_91087_().f_91074_; }
    public Entity getEntity() { return m_90592_(); }
    public boolean m_90593_() { return true; }
    public boolean m_90594_() { return detached; }
    public Quaternionf m_253121_() { follow(); return new Quaternionf().rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0); }
    public Quaternionf rotation() { return m_253121_(); }
    public Vector3f m_253058_() { return m_253121_().transform(new Vector3f(0, 0, 1)); }
    public Vector3f getLookVector() { return m_253058_(); }
    public Vector3f m_253028_() { return m_253121_().transform(new Vector3f(0, 1, 0)); }
    public Vector3f getUpVector() { return m_253028_(); }
    public Vector3f m_252775_() { return m_253121_().transform(new Vector3f(1, 0, 0)); }
    public Vector3f getLeftVector() { return m_252775_(); }
}
