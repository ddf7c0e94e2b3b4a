// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final String root;
    public ResourceManager() { this("data"); }
    public ResourceManager(String root) { this.root = root; }
    private URL url(ResourceLocation id) {
        URL u = ResourceManager.class.getClassLoader().getResource(root + "/" + id.m_135827_() + "/" + id.m_135815_());
        if (u == null && !root.equals("assets")) u = ResourceManager.class.getClassLoader().getResource("assets/" + id.m_135827_() + "/" + id.m_135815_());
        return u;
    }
    public Optional<Resource> m_213713_(ResourceLocation id) { URL u = url(id); return u == null ? Optional.empty() : Optional.of(new Resource(u)); }
    public Optional<Resource> getResource(ResourceLocation id) { return m_213713_(id); }
    public Resource m_215593_(ResourceLocation id) throws FileNotFoundException { return m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString())); }
    public Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException { return m_215593_(id); }
    public InputStream m_215595_(ResourceLocation id) throws IOException { return m_215593_(id).m_215507_(); }
    public BufferedReader m_215597_(ResourceLocation id) throws IOException { return m_215593_(id).m_215508_(); }
    public BufferedReader openAsReader(ResourceLocation id) throws IOException { return m_215597_(id); }
}
