// Stand-in for the device (LWJGL system): only what the mod calls.
package org.lwjgl.system;

import java.nio.IntBuffer;

public class MemoryStack implements AutoCloseable {
    public static MemoryStack stackPush() { return new MemoryStack(); }
    /**
     * These are zero-filled heap buffers, unlike LWJGL's direct stack memory, where mallocInt
     * leaves the contents undefined.
     */
    public IntBuffer mallocInt(int size) { return IntBuffer.allocate(size); }
    public IntBuffer callocInt(int size) { return IntBuffer.allocate(size); }
    @Override public void close() { }
}
