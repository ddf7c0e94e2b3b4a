// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();
    public AdvancementProgress(List<String> names) { for (String n : names) criteria.put(n, false); }
    /**
     * Every criterion must be granted. The game instead needs one granted criterion from each
     * requirement group.
     */
    public boolean m_8193_() { return !criteria.isEmpty() && !criteria.containsValue(false); }
    public boolean isDone() { return m_8193_(); }
    public boolean m_8196_(String name) { if (!criteria.containsKey(name) || criteria.get(name)) return false; criteria.put(name, true); return true; }
    public boolean m_8209_(String name) { if (!Boolean.TRUE.equals(criteria.get(name))) return false; criteria.put(name, false); return true; }
    public Iterable<String> m_8219_() { List<String> l = new ArrayList<>(); criteria.forEach((k, v) -> { if (!v) l.add(k); }); return l; }
    public Iterable<String> m_8220_() { List<String> l = new ArrayList<>(); criteria.forEach((k, v) -> { if (v) l.add(k); }); return l; }
    public boolean m_8206_() { return criteria.containsValue(true); }
}
