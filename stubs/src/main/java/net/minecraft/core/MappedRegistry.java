// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();
    private final Map<TagKey<T>, List<T>> boundTags = new HashMap<>();
    private final Map<TagKey<T>, List<String>> tagFiles = new HashMap<>();
    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }
    @SuppressWarnings("unchecked")
    @Override public synchronized T register(ResourceLocation id, T value) {
        Holder.Reference<T> old = byId.get(id);
        if (old != null) { byValue.remove(old.m_203334_()); byIndex.remove(old.m_203334_()); }
        Holder.Reference<T> ref = new Holder.Reference<>(this, ResourceKey.m_135785_((ResourceKey<Registry<T>>) (Object) key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        byIndex.add(value);
        return value;
    }
    public T m_255290_(ResourceKey<T> k, T value) { return register(k.m_135782_(), value); }
    public synchronized void bindTag(TagKey<T> tag, List<T> values) { boundTags.put(tag, new ArrayList<>(values)); }
    /**
     * Tag contents are the values given to bindTag plus every matching tag JSON found on the
     * classpath, merged together. Unreadable files are skipped and the replace flag is ignored,
     * unlike the game's datapack tag loading.
     */
    private List<String> tagFile(TagKey<T> tag) {
        return tagFiles.computeIfAbsent(tag, t -> {
            String reg = key.m_135782_().m_135815_();
            String dir = java.util.Set.of("block", "entity_type", "fluid", "game_event", "item").contains(reg) ? reg + "s" : reg;
            List<String> out = new ArrayList<>();
            try {
                var urls = MappedRegistry.class.getClassLoader().getResources("data/" + t.location().m_135827_() + "/tags/" + dir + "/" + t.location().m_135815_() + ".json");
                while (urls.hasMoreElements()) try (var r = new java.io.InputStreamReader(urls.nextElement().openStream(), java.nio.charset.StandardCharsets.UTF_8)) {
                    for (var e : com.google.gson.JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("values"))
                        out.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                }
            } catch (Exception ignored) {}
            return out;
        });
    }
    private void collect(TagKey<T> tag, java.util.Set<T> out, int depth) {
        if (depth > 8) return;
        out.addAll(boundTags.getOrDefault(tag, List.of()));
        for (String entry : tagFile(tag)) {
            // Unknown ids are skipped silently and nesting stops below depth 8, while the game
            // reports a tag whose references are missing.
            if (entry.startsWith("#")) { ResourceLocation id = ResourceLocation.m_135820_(entry.substring(1)); if (id != null) collect(new TagKey<>(tag.registry(), id), out, depth + 1); }
            else { T v = m_7745_(ResourceLocation.m_135820_(entry)); if (v != null) out.add(v); }
        }
    }
    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
    @Override public T m_7745_(ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byId.get(id); return r == null ? null : r.m_203334_(); }
    @Override public T m_6246_(ResourceKey<T> k) { return k == null ? null : m_7745_(k.m_135782_()); }
    @Override public ResourceLocation m_7981_(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.m_205785_().m_135782_(); }
    @Override public Optional<ResourceKey<T>> m_7854_(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::m_205785_); }
    @Override public int m_7447_(T value) { return byIndex.indexOf(value); }
    @Override public T m_7942_(int id) { return id >= 0 && id < byIndex.size() ? byIndex.get(id) : null; }
    @Override public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }
    @Override public boolean m_142003_(ResourceKey<T> k) { return byId.containsKey(k.m_135782_()); }
    @Override public Set<ResourceLocation> m_6566_() { return java.util.Collections.unmodifiableSet(byId.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byId.values()) m.put(r.m_205785_(), r.m_203334_());
        return m.entrySet();
    }
    @Override public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) { return Optional.ofNullable(byId.get(k.m_135782_())); }
    @Override public synchronized HolderSet.Named<T> m_203561_(TagKey<T> tag) {
        HolderSet.Named<T> named = tags.computeIfAbsent(tag, HolderSet.Named::new);
        java.util.Set<T> values = new java.util.LinkedHashSet<>();
        collect(tag, values, 0);
        named.bind(values.stream().map(this::m_263177_).collect(Collectors.toList()));
        return named;
    }
    @Override public Holder<T> m_263177_(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.m_205709_(value); }
    public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return new ArrayList<>(byIndex).iterator(); }
    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
