// Stand-in for the host (Blaze3D): a real stack of pose matrices (JOML).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.addLast(new Pose(new Matrix4f(), new Matrix3f())); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;
        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f m_252922_() { return pose; }
        public Matrix4f pose() { return pose; }
        public Matrix3f m_252943_() { return normal; }
        public Matrix3f normal() { return normal; }
    }

    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }
    public void translate(double x, double y, double z) { m_85837_(x, y, z); }
    public void m_252880_(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }
    public void translate(float x, float y, float z) { m_252880_(x, y, z); }
    public void m_85841_(float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) { if (x < 0) p.normal.scale(-1); }
        else { float ix = 1 / x, iy = 1 / y, iz = 1 / z, r = (float) Math.cbrt(ix * iy * iz); p.normal.scale(r * ix, r * iy, r * iz); }
    }
    public void scale(float x, float y, float z) { m_85841_(x, y, z); }
    public void m_252781_(Quaternionf q) { Pose p = stack.getLast(); p.pose.rotate(q); p.normal.rotate(q); }
    public void mulPose(Quaternionf q) { m_252781_(q); }
    public void m_272245_(Quaternionf q, float x, float y, float z) { Pose p = stack.getLast(); p.pose.rotateAround(q, x, y, z); p.normal.rotate(q); }
    public void rotateAround(Quaternionf q, float x, float y, float z) { m_272245_(q, x, y, z); }
    public void m_252931_(Matrix4f m) { stack.getLast().pose.mul(m); }
    public void mulPoseMatrix(Matrix4f m) { m_252931_(m); }
    public void m_85836_() { Pose p = stack.getLast(); stack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal))); }
    public void pushPose() { m_85836_(); }
    /**
     * Popping the only pose throws here; Minecraft's popPose just calls removeLast with no check,
     * so it empties the stack.
     */
    public void m_85849_() { if (stack.size() <= 1) throw new IllegalStateException("Pose stack underflow"); stack.removeLast(); }
    public void popPose() { m_85849_(); }
    public Pose m_85850_() { return stack.getLast(); }
    public Pose last() { return m_85850_(); }
    public boolean m_85851_() { return stack.size() == 1; }
    public boolean clear() { return m_85851_(); }
    public void m_166856_() { Pose p = stack.getLast(); p.pose.identity(); p.normal.identity(); }
    public void setIdentity() { m_166856_(); }
    public int depth() { return stack.size(); }
}
