// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear); this.format = format; this.mode = mode; this.bufferSize = bufferSize;
    }
    public VertexFormat m_110508_() { return format; }
    public VertexFormat format() { return format; }
    public VertexFormat.Mode m_173186_() { return mode; }
    public VertexFormat.Mode mode() { return mode; }
    public int m_110507_() { return bufferSize; }
    /**
     * Draws nothing, unlike Minecraft, which uploads and draws the buffer here.
     */
    public void m_276775_(BufferBuilder b, VertexSorting s) { }
    public void end(BufferBuilder b, VertexSorting s) { }

    /**
     * Each call builds a new instance with the same vertex format, QUADS mode and size 256, while
     * Minecraft keeps one instance per kind or per texture and gives kinds such as lines their own
     * format and mode; here two calls with the same texture give distinct keys for a buffer map.
     */
    private static RenderType simple(String name, ResourceLocation tex) { return m_173215_(name + (tex == null ? "" : "[" + tex + "]"), DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true, CompositeState.m_110628_().m_110691_(false)); }
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, CompositeState state) { return new CompositeRenderType(name, format, mode, size, crumbling, sort, state); }
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, CompositeState state) { return m_173215_(name, format, mode, size, crumbling, sort, state); }
    public static RenderType m_110451_() { return simple("solid", null); }
    public static RenderType m_110457_() { return simple("cutout", null); }
    public static RenderType m_110466_() { return simple("translucent", null); }
    public static RenderType m_110446_(ResourceLocation t) { return simple("entity_solid", t); }
    public static RenderType m_110452_(ResourceLocation t) { return simple("entity_cutout", t); }
    public static RenderType m_110458_(ResourceLocation t) { return simple("entity_cutout_no_cull", t); }
    public static RenderType m_110473_(ResourceLocation t) { return simple("entity_translucent", t); }
    public static RenderType m_110454_(ResourceLocation t, boolean outline) { return simple("entity_translucent", t); }
    public static RenderType m_110460_(ResourceLocation t, boolean outline) { return simple("entity_no_outline", t); }
    public static RenderType m_110470_(ResourceLocation t) { return simple("entity_translucent_cull", t); }
    public static RenderType m_110488_(ResourceLocation t) { return simple("eyes", t); }
    public static RenderType m_234338_(ResourceLocation t) { return simple("entity_translucent_emissive", t); }
    public static RenderType m_110502_() { return simple("lightning", null); }
    public static RenderType m_110504_() { return simple("lines", null); }
    public static RenderType m_269399_() { return simple("line_strip", null); }
    public static RenderType m_285907_() { return simple("gui", null); }
    public static RenderType m_286086_() { return simple("gui_overlay", null); }

    public static final class CompositeState {
        private final StringBuilder name = new StringBuilder();
        public static CompositeState m_110628_() { return new CompositeState(); }
        public static CompositeState builder() { return m_110628_(); }
        private CompositeState add(RenderStateShard s) { name.append(s).append(','); return this; }
        public CompositeState m_173292_(ShaderStateShard s) { return add(s); }
        public CompositeState m_173290_(EmptyTextureStateShard s) { return add(s); }
        public CompositeState m_110685_(TransparencyStateShard s) { return add(s); }
        public CompositeState m_110663_(DepthTestStateShard s) { return add(s); }
        public CompositeState m_110661_(CullStateShard s) { return add(s); }
        public CompositeState m_110671_(LightmapStateShard s) { return add(s); }
        public CompositeState m_110677_(OverlayStateShard s) { return add(s); }
        public CompositeState m_110669_(LayeringStateShard s) { return add(s); }
        public CompositeState m_110675_(OutputStateShard s) { return add(s); }
        public CompositeState m_110683_(TexturingStateShard s) { return add(s); }
        public CompositeState m_110687_(WriteMaskStateShard s) { return add(s); }
        /**
         * Returns this same builder rather than a separate finished state as Minecraft does, and
         * the outline flag is ignored.
         */
        public CompositeState m_110691_(boolean outline) { return this; }
        public CompositeState createCompositeState(boolean outline) { return this; }
    }

    static final class CompositeRenderType extends RenderType {
        /**
         * The composite state is dropped, so setup and clear apply no shards, unlike Minecraft.
         */
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, CompositeState state) { super(name, format, mode, size, crumbling, sort, () -> { }, () -> { }); }
    }
}
