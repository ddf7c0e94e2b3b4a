// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.vertex;

public class VertexMultiConsumer {
    public static VertexConsumer m_86168_(VertexConsumer a, VertexConsumer b) { return new Double(a, b); }
    /**
     * Only the first consumer receives vertices here, and an empty call gives a fresh
     * BufferBuilder; Minecraft's version forwards each call to every consumer given.
     */
    public static VertexConsumer m_167061_(VertexConsumer... all) { return all.length == 0 ? new BufferBuilder(0) : all[0]; }
    static class Double implements VertexConsumer {
        private final VertexConsumer a, b;
        Double(VertexConsumer a, VertexConsumer b) { this.a = a; this.b = b; }
        @Override public VertexConsumer m_5483_(double x, double y, double z) { a.m_5483_(x, y, z); b.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int bl, int al) { a.m_6122_(r, g, bl, al); b.m_6122_(r, g, bl, al); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { a.m_7421_(u, v); b.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { a.m_7122_(u, v); b.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { a.m_7120_(u, v); b.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { a.m_5601_(x, y, z); b.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { a.m_5752_(); b.m_5752_(); }
        @Override public void m_7404_(int r, int g, int bl, int al) { a.m_7404_(r, g, bl, al); b.m_7404_(r, g, bl, al); }
        @Override public void m_141991_() { a.m_141991_(); b.m_141991_(); }
    }
}
