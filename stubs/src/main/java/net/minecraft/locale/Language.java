// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Language {
    private static Language instance;
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final Map<String, String> entries = new HashMap<>();
    public static synchronized Language getInstance() { if (instance == null) { instance = new Language(); instance.load(); } return instance; }
    public static Language m_128107_() { return getInstance(); }
    private void load() {
        // Unlike the game's default instance, which reads only the vanilla English file, this
        // merges every en_us.json on the class path for three namespaces, and an error skips the
        // rest of that namespace.
        for (String ns : new String[]{"minecraft", "jujutsucraft", "jujutsuslop"}) {
            try {
                Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getValue().isJsonPrimitive()) entries.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (Exception ignored) {}
        }
    }
    public void put(String key, String value) { entries.put(key, value); }
    public boolean m_6722_(String key) { return entries.containsKey(key); }
    public boolean has(String key) { return m_6722_(key); }
    public String m_6834_(String key) { return entries.getOrDefault(key, key); }
    public String getOrDefault(String key) { return m_6834_(key); }
    public String m_118919_(String key, String fallback) { return entries.getOrDefault(key, fallback); }
    /**
     * The game's Language has no such method; here %s fills arguments in order and %N$s by index.
     */
    public String format(String key, Object[] args) {
        String pattern = entries.get(key);
        if (pattern == null) { StringBuilder b = new StringBuilder(key); for (Object a : args) b.append(' ').append(a); return b.toString(); }
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if ("%".equals(m.group(2))) rep = "%";
            else { int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++; rep = i >= 0 && i < args.length ? String.valueOf(args[i]) : ""; }
            m.appendReplacement(out, Matcher.quoteReplacement(rep));
        }
        m.appendTail(out);
        return out.toString();
    }
}
