// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

public class Frustum {
    public Frustum(Matrix4f pose, Matrix4f projection) { }
    public void m_113002_(double x, double y, double z) { }
    /**
     * Every box counts as visible here, unlike Minecraft.
     */
    public boolean m_113029_(AABB box) { return true; }
    public boolean isVisible(AABB box) { return true; }
}
