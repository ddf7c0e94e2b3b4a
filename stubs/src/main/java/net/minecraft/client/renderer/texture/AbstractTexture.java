// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int f_117950_ = nextId++;
    /**
     * Ids come from a counter here, not from OpenGL.
     */
    public int m_117963_() { return f_117950_; }
    public int getId() { return f_117950_; }
    public void m_117960_(boolean blur, boolean mipmap) { }
    public void m_117964_() { }
    public void releaseId() { }
    @Override public void close() { }
}
