// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;
import java.util.function.Supplier;

public abstract class RenderStateShard {
    protected final String f_110133_;
    private final Runnable setup, clear;
    public RenderStateShard(String name, Runnable setup, Runnable clear) { this.f_110133_ = name; this.setup = setup; this.clear = clear; }
    public void m_110185_() { setup.run(); }
    public void m_110188_() { clear.run(); }
    @Override public String toString() { return f_110133_; }

    public static class BooleanStateShard extends RenderStateShard { public BooleanStateShard(String n, Runnable s, Runnable c, boolean enabled) { super(n, s, c); } }
    public static class TransparencyStateShard extends RenderStateShard { public TransparencyStateShard(String n, Runnable s, Runnable c) { super(n, s, c); } }
    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;
        /**
         * Shader shards here never bind their supplier's shader on setup, unlike Minecraft, where
         * setup makes it the active shader.
         */
        public ShaderStateShard(Supplier<ShaderInstance> s) { super("shader", () -> { }, () -> { }); shader = Optional.of(s); }
        public ShaderStateShard() { super("shader", () -> { }, () -> { }); shader = Optional.empty(); }
    }
    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable s, Runnable c) { super("texture", s, c); }
        EmptyTextureStateShard() { this(() -> { }, () -> { }); }
        protected Optional<ResourceLocation> m_142706_() { return Optional.empty(); }
    }
    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;
        /**
         * The blur and mipmap flags are dropped and nothing is bound on setup, unlike Minecraft,
         * which binds the texture with those settings.
         */
        public TextureStateShard(ResourceLocation t, boolean blur, boolean mipmap) { this.texture = t; }
        @Override protected Optional<ResourceLocation> m_142706_() { return Optional.of(texture); }
    }
    public static class TexturingStateShard extends RenderStateShard { public TexturingStateShard(String n, Runnable s, Runnable c) { super(n, s, c); } }
    /**
     * The name and depth function are ignored: every such shard is named depth_test and sets no
     * depth test, unlike Minecraft.
     */
    public static class DepthTestStateShard extends RenderStateShard { public DepthTestStateShard(String n, int func) { super("depth_test", () -> { }, () -> { }); } }
    /**
     * The flag passed to the cull, lightmap and overlay shards is dropped, so their setup turns
     * nothing on or off as Minecraft's does.
     */
    public static class CullStateShard extends BooleanStateShard { public CullStateShard(boolean cull) { super("cull", () -> { }, () -> { }, cull); } }
    public static class LightmapStateShard extends BooleanStateShard { public LightmapStateShard(boolean on) { super("lightmap", () -> { }, () -> { }, on); } }
    public static class OverlayStateShard extends BooleanStateShard { public OverlayStateShard(boolean on) { super("overlay", () -> { }, () -> { }, on); } }
    /**
     * Both mask flags are ignored and no write mask is set, unlike Minecraft.
     */
    public static class WriteMaskStateShard extends RenderStateShard { public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask", () -> { }, () -> { }); } }
    public static class LayeringStateShard extends RenderStateShard { public LayeringStateShard(String n, Runnable s, Runnable c) { super(n, s, c); } }
    public static class OutputStateShard extends RenderStateShard { public OutputStateShard(String n, Runnable s, Runnable c) { super(n, s, c); } }

    protected static final TransparencyStateShard f_110132_ = new TransparencyStateShard("no_transparency", () -> { }, () -> { });
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("additive_transparency", () -> { }, () -> { });
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", () -> { }, () -> { });
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> { }, () -> { });
    protected static final ShaderStateShard f_173096_ = new ShaderStateShard();
    protected static final ShaderStateShard f_234323_ = new ShaderStateShard(GameRenderer::m_234223_);
    protected static final ShaderStateShard f_173104_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final EmptyTextureStateShard f_110147_ = new EmptyTextureStateShard();
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard f_110112_ = new DepthTestStateShard("==", 514);
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
    protected static final CullStateShard f_110158_ = new CullStateShard(true);
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final LightmapStateShard f_110153_ = new LightmapStateShard(false);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final OverlayStateShard f_110155_ = new OverlayStateShard(false);
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard f_110116_ = new WriteMaskStateShard(false, true);
    protected static final LayeringStateShard f_110117_ = new LayeringStateShard("no_layering", () -> { }, () -> { });
    protected static final OutputStateShard f_110123_ = new OutputStateShard("main_target", () -> { }, () -> { });
}
