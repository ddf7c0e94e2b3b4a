// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;
    public VertexFormat(String name) { this.name = name; }
    @Override public String toString() { return name; }
    /**
     * Every format reports 32 bytes here, while the real size follows its elements, such as 12 for
     * position alone.
     */
    public int m_86020_() { return 32; }
    public int getVertexSize() { return 32; }
    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);
        public final int f_166946_;
        Mode(int primitiveLength) { this.f_166946_ = primitiveLength; }
    }
}
