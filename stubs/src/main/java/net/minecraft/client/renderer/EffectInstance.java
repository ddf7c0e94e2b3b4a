// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

/**
 * No shader loads here, and unknown uniform names get a new uniform, where Minecraft's non-safe
 * lookup returns null.
 */
public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    public EffectInstance(String name) { this.name = name; }
    public AbstractUniform m_108960_(String n) { return uniforms.computeIfAbsent(n, Uniform::new); }
    public AbstractUniform safeGetUniform(String n) { return m_108960_(n); }
    public Uniform m_108952_(String n) { return uniforms.computeIfAbsent(n, Uniform::new); }
    public void m_108954_(String sampler, IntSupplier texture) { }
    public void setSampler(String sampler, IntSupplier texture) { }
    public void m_108966_() { }
    public void m_108965_() { }
    public String m_108962_() { return name; }
    @Override public void close() { }
}
