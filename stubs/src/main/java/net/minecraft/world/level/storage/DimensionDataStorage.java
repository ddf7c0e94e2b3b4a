// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();
    public DimensionDataStorage() {}
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        T t = m_164858_(load, name);
        if (t == null) { t = factory.get(); cache.put(name, t); }
        return t;
    }
    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> factory, String name) { return m_164861_(load, factory, name); }
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData d = cache.get(name);
        if (d == null && saved.containsKey(name)) { d = load.apply(saved.get(name).m_128469_("data")); if (d != null) cache.put(name, d); }
        return (T) d;
    }
    public void m_164855_(String name, SavedData data) { cache.put(name, data); }
    /**
     * Keeps saved tags in memory; Minecraft writes each dirty entry to a file.
     */
    public void m_78151_() {
        cache.forEach((name, d) -> { if (d.m_77764_()) { CompoundTag t = new CompoundTag(); t.m_128365_("data", d.m_7176_(new CompoundTag())); saved.put(name, t); d.m_77760_(false); } });
    }
    public void save() { m_78151_(); }
}
