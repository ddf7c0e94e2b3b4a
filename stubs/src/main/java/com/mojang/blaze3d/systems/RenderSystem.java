// Stand-in for the host (Blaze3D): only what the mod calls; GL state calls do nothing, matrices and shader colour are kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

import java.util.function.Supplier;

public final class RenderSystem {
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static Matrix4f projection = new Matrix4f(), savedProjection = new Matrix4f(), modelView = new Matrix4f();
    private static Matrix3f inverseViewRotation = new Matrix3f();
    private static VertexSorting sorting = VertexSorting.f_276450_, savedSorting = sorting;
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static ShaderInstance shader;
    private static float fogStart, fogEnd = 1.0F;
    private static FogShape fogShape = FogShape.SPHERE;

    /**
     * Every caller counts as being on the render thread and the assertion never fails, unlike the
     * host, which checks the thread.
     */
    public static boolean isOnRenderThread() { return true; }
    public static void assertOnRenderThread() { }
    /**
     * Runs the call at once instead of queueing it for the render thread as the host does.
     */
    public static void recordRenderCall(Runnable r) { r.run(); }
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void blendFunc(int src, int dst) { }
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) { }
    public static void blendFuncSeparate(int a, int b, int c, int d) { }
    public static void blendFuncSeparate(GlStateManager.SourceFactor a, GlStateManager.DestFactor b, GlStateManager.SourceFactor c, GlStateManager.DestFactor d) { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthFunc(int f) { }
    public static void depthMask(boolean b) { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void enablePolygonOffset() { }
    public static void disablePolygonOffset() { }
    public static void polygonOffset(float f, float u) { }
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { }
    public static void enableScissor(int x, int y, int w, int h) { }
    public static void disableScissor() { }
    public static void clear(int mask, boolean onOsx) { }
    public static void clearColor(float r, float g, float b, float a) { }
    public static void clearDepth(double d) { }
    public static void viewport(int x, int y, int w, int h) { }
    public static void activeTexture(int t) { }
    public static void bindTexture(int t) { }
    public static void deleteTexture(int t) { }
    public static void lineWidth(float w) { }
    public static void setShader(Supplier<ShaderInstance> s) { shader = s.get(); }
    public static ShaderInstance getShader() { return shader; }
    /**
     * Stores the location's hash code in place of a texture id from the texture manager; an
     * out-of-range unit throws here, while the host ignores the write.
     */
    public static void setShaderTexture(int unit, ResourceLocation tex) { SHADER_TEXTURES[unit] = tex.hashCode(); }
    public static void setShaderTexture(int unit, int tex) { SHADER_TEXTURES[unit] = tex; }
    /**
     * An out-of-range unit throws here, where the host returns 0.
     */
    public static int getShaderTexture(int unit) { return SHADER_TEXTURES[unit]; }
    public static void setShaderColor(float r, float g, float b, float a) { SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a; }
    public static float[] getShaderColor() { return SHADER_COLOR; }
    public static void setShaderFogStart(float f) { fogStart = f; }
    public static float getShaderFogStart() { return fogStart; }
    public static void setShaderFogEnd(float f) { fogEnd = f; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogShape(FogShape s) { fogShape = s; }
    public static FogShape getShaderFogShape() { return fogShape; }
    public static void setShaderGameTime(long time, float partial) { }
    public static void setProjectionMatrix(Matrix4f m, VertexSorting s) { projection = new Matrix4f(m); sorting = s; }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static VertexSorting getVertexSorting() { return sorting; }
    public static void backupProjectionMatrix() { savedProjection = projection; savedSorting = sorting; }
    public static void restoreProjectionMatrix() { projection = savedProjection; sorting = savedSorting; }
    public static PoseStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static Matrix4f getModelViewMatrix() { return modelView; }
    public static void applyModelViewMatrix() { modelView = new Matrix4f(MODEL_VIEW_STACK.m_85850_().m_252922_()); }
    public static void setInverseViewRotationMatrix(Matrix3f m) { inverseViewRotation = new Matrix3f(m); }
    public static Matrix3f getInverseViewRotationMatrix() { return inverseViewRotation; }
    /**
     * Runs the action directly, without switching graphics to fancy as the host does.
     */
    public static void runAsFancy(Runnable r) { r.run(); }
    public static void setupOverlayColor(int tex, int size) { }
    public static void teardownOverlayColor() { }
}
