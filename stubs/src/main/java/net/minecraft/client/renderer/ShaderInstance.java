// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    public final Uniform f_173308_ = new Uniform("ModelViewMat"), f_173309_ = new Uniform("ProjMat"), f_173312_ = new Uniform("ColorModulator"), f_173320_ = new Uniform("GameTime");

    ShaderInstance(String name, VertexFormat format) { this.name = name; this.format = format; }
    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException { this(id.toString(), format); }
    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException { this(name, format); }
    /**
     * Any name gets a uniform, created on first use, so this never gives null, unlike Minecraft's
     * getUniform for an unknown name.
     */
    public Uniform m_173356_(String n) { return uniforms.computeIfAbsent(n, Uniform::new); }
    public Uniform getUniform(String n) { return m_173356_(n); }
    public Uniform safeGetUniform(String n) { return m_173356_(n); }
    public void m_173350_(String sampler, Object texture) { }
    public void setSampler(String sampler, Object texture) { }
    public void m_173362_() { }
    public void apply() { }
    public void m_173363_() { }
    public void clear() { }
    public String m_173365_() { return name; }
    public String getName() { return name; }
    public VertexFormat m_173366_() { return format; }
    /**
     * Always 0 here, where Minecraft returns the GL program id.
     */
    public int m_108943_() { return 0; }
    @Override public void close() { }
}
