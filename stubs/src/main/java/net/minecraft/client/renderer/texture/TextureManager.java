// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private int dynamic;
    public AbstractTexture m_118506_(ResourceLocation id) { return textures.computeIfAbsent(id, k -> new SimpleTexture()); }
    public AbstractTexture getTexture(ResourceLocation id) { return m_118506_(id); }
    public void m_118495_(ResourceLocation id, AbstractTexture t) { textures.put(id, t); }
    public void register(ResourceLocation id, AbstractTexture t) { m_118495_(id, t); }
    /**
     * One counter is shared by all names here; Minecraft numbers each name separately.
     */
    public ResourceLocation m_118490_(String name, DynamicTexture t) { ResourceLocation id = new ResourceLocation("dynamic/" + name + "_" + (++dynamic)); m_118495_(id, t); return id; }
    public void m_118513_(ResourceLocation id) { textures.remove(id); }
    public void m_174784_(ResourceLocation id) { }
    private static final class SimpleTexture extends AbstractTexture { }
}
