// Stand-in for the device (LWJGL OpenGL): constants at their real values, calls do nothing.
package org.lwjgl.opengl;

public class GL14 extends GL13 {
    public static final int GL_DEPTH_COMPONENT16 = 0x81A5, GL_DEPTH_COMPONENT24 = 0x81A6, GL_DEPTH_COMPONENT32 = 0x81A7;
}
