// Stand-in for the host (Blaze3D): only what the mod calls; GL state calls do nothing, matrices and shader colour are kept.
package com.mojang.blaze3d.platform;

public class GlConst {
    public static final int GL_DEPTH_BUFFER_BIT = 0x100, GL_COLOR_BUFFER_BIT = 0x4000, GL_TEXTURE_2D = 0xDE1, GL_FRAMEBUFFER = 0x8D40,
            GL_READ_FRAMEBUFFER = 0x8CA8, GL_DRAW_FRAMEBUFFER = 0x8CA9, GL_NEAREST = 0x2600, GL_LINEAR = 0x2601;
}
