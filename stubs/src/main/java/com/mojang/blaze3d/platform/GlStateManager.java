// Stand-in for the host (Blaze3D): only what the mod calls; GL state calls do nothing, matrices and shader colour are kept.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor { CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_ALPHA_SATURATE, SRC_COLOR, ZERO }
    public enum DestFactor { CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO }
    public static void _glBindFramebuffer(int target, int fbo) { }
    public static void _bindTexture(int tex) { }
    public static void _activeTexture(int unit) { }
    /**
     * Fixed value. The real call asks GL for the active texture unit.
     */
    public static int _getActiveTexture() { return 0x84C0; }
    public static void _enableBlend() { }
    public static void _disableBlend() { }
    public static void _viewport(int x, int y, int w, int h) { }
}
