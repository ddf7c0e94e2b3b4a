// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;
    public ResourceLocation(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) throw new ResourceLocationException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }
    public ResourceLocation(String id) { this(split(id)[0], split(id)[1]); }
    private static String[] split(String id) {
        int i = id.indexOf(':');
        return i < 0 ? new String[]{"minecraft", id} : new String[]{i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1)};
    }
    private static boolean validNamespace(String s) { return s != null && s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }
    private static boolean validPath(String s) { return s != null && s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'); }
    public static ResourceLocation m_135820_(String id) { try { return new ResourceLocation(id); } catch (ResourceLocationException e) { return null; } }
    public static ResourceLocation tryParse(String id) { return m_135820_(id); }
    /**
     * With no separator found, the id is parsed again by splitting on ':' here, while the real
     * method keeps it whole as a minecraft path; so "a:b" with '.' gives a:b here but is rejected
     * by the real one for the colon.
     */
    public static ResourceLocation m_135822_(String id, char sep) { String[] p = id.split(java.util.regex.Pattern.quote(String.valueOf(sep)), 2); return p.length < 2 ? new ResourceLocation(id) : new ResourceLocation(p[0].isEmpty() ? "minecraft" : p[0], p[1]); }
    public static boolean m_135830_(String id) { return m_135820_(id) != null; }
    public static ResourceLocation m_135833_(String ns, String path) { return validNamespace(ns) && validPath(path) ? new ResourceLocation(ns, path) : null; }
    public String m_135815_() { return path; }
    public String getPath() { return path; }
    public String m_135827_() { return namespace; }
    public String getNamespace() { return namespace; }
    public String m_214298_() { return namespace + "." + path; }
    public ResourceLocation m_266382_(String suffix) { return new ResourceLocation(namespace, path + suffix); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
}
