// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private VertexFormat format = DefaultVertexFormat.f_85814_;
    private int vertices;

    public BufferBuilder(int capacity) { }
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { building = true; this.mode = mode; this.format = format; vertices = 0; }
    public void begin(VertexFormat.Mode mode, VertexFormat format) { m_166779_(mode, format); }
    /**
     * Ending does not check that building was started, and the host's "already building" and "not
     * building" errors never occur.
     */
    public RenderedBuffer m_231175_() { building = false; return new RenderedBuffer(mode, format, vertices); }
    public RenderedBuffer end() { return m_231175_(); }
    public RenderedBuffer m_231168_() { return m_231175_(); }
    public boolean m_85732_() { return building; }
    public boolean building() { return building; }
    public void m_277127_(VertexSorting sorting) { }
    public void m_85729_() { building = false; vertices = 0; }
    public void m_231179_() { }
    public int vertexCount() { return vertices; }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    /**
     * Vertex data is discarded; only finished vertices are counted, for vertexCount.
     */
    @Override public void m_5752_() { vertices++; }
    @Override public void m_7404_(int r, int g, int b, int a) { }
    @Override public void m_141991_() { }

    public static class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertices;
        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertices) { this.mode = mode; this.format = format; this.vertices = vertices; }
        public int vertexCount() { return vertices; }
        public boolean m_231200_() { return vertices == 0; }
        public boolean isEmpty() { return vertices == 0; }
        public void m_231201_() { }
        public void release() { }
    }
}
