// Stand-in for the device (LWJGL OpenGL): constants at their real values, calls do nothing.
package org.lwjgl.opengl;

public class GL30 extends GL14 {
    public static final int GL_DEPTH_STENCIL = 0x84F9, GL_UNSIGNED_INT_24_8 = 0x84FA, GL_DEPTH24_STENCIL8 = 0x88F0,
            GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6, GL_READ_FRAMEBUFFER = 0x8CA8, GL_DRAW_FRAMEBUFFER = 0x8CA9,
            GL_READ_FRAMEBUFFER_BINDING = 0x8CAA, GL_COLOR_ATTACHMENT0 = 0x8CE0, GL_DEPTH_ATTACHMENT = 0x8D00,
            GL_DEPTH_STENCIL_ATTACHMENT = 0x821A, GL_FRAMEBUFFER = 0x8D40, GL_RENDERBUFFER = 0x8D41;
    public static int glGenFramebuffers() { return NAMES.getAndIncrement(); }
    public static void glDeleteFramebuffers(int framebuffer) { }
    public static void glBindFramebuffer(int target, int framebuffer) { }
    public static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) { }
    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) { }
    /**
     * Always gives the same fixed status, whatever is bound.
     */
    public static int glCheckFramebufferStatus(int target) { return 0x8CD5; }
}
