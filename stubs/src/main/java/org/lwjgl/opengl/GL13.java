// Stand-in for the device (LWJGL OpenGL): constants at their real values, calls do nothing.
package org.lwjgl.opengl;

public class GL13 extends GL12 {
    public static final int GL_TEXTURE0 = 0x84C0, GL_ACTIVE_TEXTURE = 0x84E0;
    public static void glActiveTexture(int texture) { }
}
