// Stand-in for the device (LWJGL OpenGL): constants at their real values, calls do nothing.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queries return fixed values: nothing is enabled, and only the depth write mask reads true.
 */
public class GL11 {
    public static final int GL_NONE = 0, GL_DEPTH_BUFFER_BIT = 0x100, GL_STENCIL_BUFFER_BIT = 0x400, GL_COLOR_BUFFER_BIT = 0x4000,
            GL_LEQUAL = 0x203, GL_LESS = 0x201, GL_ALWAYS = 0x207, GL_CULL_FACE = 0xB44, GL_DEPTH_TEST = 0xB71, GL_DEPTH_WRITEMASK = 0xB72,
            GL_DEPTH_FUNC = 0xB74, GL_VIEWPORT = 0xBA2, GL_BLEND = 0xBE2, GL_TEXTURE_2D = 0xDE1, GL_FLOAT = 0x1406, GL_UNSIGNED_BYTE = 0x1401,
            GL_DEPTH_COMPONENT = 0x1902, GL_RGBA = 0x1908, GL_NEAREST = 0x2600, GL_LINEAR = 0x2601, GL_TEXTURE_MAG_FILTER = 0x2800,
            GL_TEXTURE_MIN_FILTER = 0x2801, GL_TEXTURE_WRAP_S = 0x2802, GL_TEXTURE_WRAP_T = 0x2803, GL_TEXTURE_BINDING_2D = 0x8069,
            GL_BACK = 0x405, GL_FRONT = 0x404, GL_REPEAT = 0x2901;
    static final AtomicInteger NAMES = new AtomicInteger(1);

    public static boolean glIsEnabled(int cap) { return false; }
    public static boolean glGetBoolean(int pname) { return pname == GL_DEPTH_WRITEMASK; }
    public static int glGetInteger(int pname) { return pname == GL_DEPTH_FUNC ? GL_LEQUAL : 0; }
    /**
     * Writes only width 960 and height 540 into the third and fourth slots, leaving x, y and the
     * position untouched.
     */
    public static void glGetIntegerv(int pname, IntBuffer params) { if (pname == GL_VIEWPORT && params.remaining() >= 4) { params.put(params.position() + 2, 960); params.put(params.position() + 3, 540); } }
    /**
     * Texture names come from a counter shared with GL30's framebuffers, unlike real GL, which
     * keeps separate name spaces.
     */
    public static int glGenTextures() { return NAMES.getAndIncrement(); }
    public static void glDeleteTextures(int texture) { }
    public static void glBindTexture(int target, int texture) { }
    public static void glTexParameteri(int target, int pname, int param) { }
    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels) { }
    public static void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) { }
    public static void glDrawBuffer(int buf) { }
    public static void glReadBuffer(int src) { }
    public static void glEnable(int cap) { }
    public static void glDisable(int cap) { }
    public static void glClear(int mask) { }
    public static void glViewport(int x, int y, int w, int h) { }
}
