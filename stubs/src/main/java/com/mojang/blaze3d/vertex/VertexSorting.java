// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    /**
     * Both sortings return all zeros, not the sorted index order the real sortings give.
     */
    VertexSorting f_276450_ = points -> new int[points.length];
    VertexSorting DISTANCE_TO_ORIGIN = f_276450_;
    VertexSorting f_276633_ = points -> new int[points.length];
    VertexSorting ORTHOGRAPHIC_Z = f_276633_;
    int[] m_276916_(Vector3f[] points);
    static VertexSorting m_277071_(float x, float y, float z) { return f_276450_; }
}
