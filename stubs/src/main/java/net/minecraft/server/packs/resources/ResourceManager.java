// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager implements ResourceProvider {
    private final String root;
    public ResourceManager() { this("data"); }
    public ResourceManager(String root) { this.root = root; }
    private URL url(ResourceLocation id) {
        // Looks only on the class path, under the root folder and then under assets, while
        // Minecraft's manager searches the packs it has loaded.
        URL u = ResourceManager.class.getClassLoader().getResource(root + "/" + id.m_135827_() + "/" + id.m_135815_());
        if (u == null && !root.equals("assets")) u = ResourceManager.class.getClassLoader().getResource("assets/" + id.m_135827_() + "/" + id.m_135815_());
        return u;
    }
    @Override public Optional<Resource> m_213713_(ResourceLocation id) { URL u = url(id); return u == null ? Optional.empty() : Optional.of(new Resource(u)); }
    public Optional<Resource> getResource(ResourceLocation id) { return m_213713_(id); }
    public Resource m_215593_(ResourceLocation id) throws FileNotFoundException { return m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString())); }
    public Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException { return m_215593_(id); }
    public InputStream m_215595_(ResourceLocation id) throws IOException { return m_215593_(id).m_215507_(); }
    public BufferedReader m_215597_(ResourceLocation id) throws IOException { return m_215593_(id).m_215508_(); }
    public BufferedReader openAsReader(ResourceLocation id) throws IOException { return m_215597_(id); }
    /**
     * Lists only files found on the class path under the root folder, in plain folders or jars,
     * not across Minecraft's pack stack; ids come out in the sorted order of the tree map.
     */
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = ResourceManager.class.getClassLoader().getResources(root);
            while (roots.hasMoreElements()) {
                URL u = roots.nextElement();
                if (u.getProtocol().equals("file")) {
                    java.nio.file.Path base = java.nio.file.Path.of(u.toURI());
                    try (var nss = java.nio.file.Files.list(base)) {
                        for (java.nio.file.Path ns : (Iterable<java.nio.file.Path>) nss::iterator) {
                            java.nio.file.Path dir = ns.resolve(path);
                            if (!java.nio.file.Files.isDirectory(dir)) continue;
                            try (var files = java.nio.file.Files.walk(dir)) {
                                for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                                    if (!java.nio.file.Files.isRegularFile(f)) continue;
                                    ResourceLocation id = ResourceLocation.m_135833_(ns.getFileName().toString(), ns.relativize(f).toString().replace('\\', '/'));
                                    if (id != null && filter.test(id)) out.put(id, new Resource(f.toUri().toURL()));
                                }
                            }
                        }
                    }
                } else if (u.getProtocol().equals("jar")) {
                    java.net.JarURLConnection c = (java.net.JarURLConnection) u.openConnection();
                    try (java.util.jar.JarFile jar = c.getJarFile()) {
                        for (var e : java.util.Collections.list(jar.entries())) {
                            String[] parts = e.getName().split("/", 3);
                            if (e.isDirectory() || parts.length < 3 || !parts[0].equals(root) || !parts[2].startsWith(path + "/")) continue;
                            ResourceLocation id = ResourceLocation.m_135833_(parts[1], parts[2]);
                            if (id != null && filter.test(id)) out.put(id, new Resource(new URL("jar:" + c.getJarFileURL() + "!/" + e.getName())));
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return out;
    }
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) { return m_214159_(path, filter); }
}
