// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);
    default VertexConsumer getBuffer(RenderType type) { return m_6299_(type); }

    static BufferSource m_109898_(BufferBuilder b) { return new BufferSource(b, Map.of()); }
    static BufferSource immediate(BufferBuilder b) { return m_109898_(b); }
    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixed, BufferBuilder b) { return new BufferSource(b, fixed); }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;
        protected BufferSource(BufferBuilder b, Map<RenderType, BufferBuilder> fixed) { f_109904_ = b; f_109905_ = fixed; }
        @Override public VertexConsumer m_6299_(RenderType type) { BufferBuilder b = f_109905_.get(type); return b != null ? b : f_109904_; }
        /**
         * The flush methods here do nothing, while in Minecraft they draw and upload the buffered
         * vertices.
         */
        public void m_173043_() { }
        public void m_109911_() { }
        public void endBatch() { }
        public void m_109912_(RenderType type) { }
        public void endBatch(RenderType type) { }
    }
}
