// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final ResourceLocation name;
    private final List<PostPass> f_110009_ = new ArrayList<>();
    private final Map<String, RenderTarget> targets = new HashMap<>();
    private int width, height;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screen, ResourceLocation name) throws IOException {
        // No post-effect definition is read, so the chain starts with no passes and nothing here
        // throws IOException, unlike Minecraft, which parses the effect file here.
        this.screenTarget = screen; this.name = name; this.width = screen.f_83917_; this.height = screen.f_83918_;
    }
    public String m_110022_() { return name.toString(); }
    public void m_110025_(int w, int h) { width = w; height = h; for (RenderTarget t : targets.values()) t.m_83941_(w, h, false); }
    public void resize(int w, int h) { m_110025_(w, h); }
    /**
     * Runs no passes here; in Minecraft processing draws each pass of the chain in order.
     */
    public void m_110023_(float partialTick) { }
    public void process(float partialTick) { }
    public RenderTarget m_110036_(String target) { return targets.computeIfAbsent(target, k -> new TextureTarget(width, height, true, false)); }
    public RenderTarget getTempTarget(String target) { return m_110036_(target); }
    public PostPass m_110030_(String program, RenderTarget in, RenderTarget out) { PostPass p = new PostPass(program, in, out); f_110009_.add(p); return p; }
    @Override public void close() { }
}
