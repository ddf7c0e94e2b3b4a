// Stand-in for the device (LWJGL OpenGL): constants at their real values, calls do nothing.
package org.lwjgl.opengl;

public class GL12 extends GL11 {
    public static final int GL_CLAMP_TO_EDGE = 0x812F;
}
