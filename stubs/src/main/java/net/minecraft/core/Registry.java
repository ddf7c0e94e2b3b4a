// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T>, HolderGetter<T> {
    ResourceKey<? extends Registry<T>> m_123023_();
    T m_7745_(ResourceLocation id);
    T m_6246_(ResourceKey<T> key);
    ResourceLocation m_7981_(T value);
    Optional<ResourceKey<T>> m_7854_(T value);
    int m_7447_(T value);
    T m_7942_(int id);
    boolean m_7804_(ResourceLocation id);
    boolean m_142003_(ResourceKey<T> key);
    Set<ResourceLocation> m_6566_();
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);
    HolderSet.Named<T> m_203561_(TagKey<T> tag);
    Holder<T> m_263177_(T value);
    T register(ResourceLocation id, T value);
    default ResourceKey<? extends Registry<T>> key() { return m_123023_(); }
    default T get(ResourceLocation id) { return m_7745_(id); }
    default T get(ResourceKey<T> key) { return m_6246_(key); }
    default ResourceLocation getKey(T value) { return m_7981_(value); }
    default Optional<ResourceKey<T>> getResourceKey(T value) { return m_7854_(value); }
    default boolean containsKey(ResourceLocation id) { return m_7804_(id); }
    default boolean containsKey(ResourceKey<T> key) { return m_142003_(key); }
    default Set<ResourceLocation> keySet() { return m_6566_(); }
    default Set<Map.Entry<ResourceKey<T>, T>> entrySet() { return m_6579_(); }
    default Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); }
    default Optional<T> getOptional(ResourceLocation id) { return m_6612_(id); }
    default Optional<T> m_6612_(ResourceKey<T> key) { return Optional.ofNullable(m_6246_(key)); }
    default T m_123013_(ResourceKey<T> key) { T v = m_6246_(key); if (v == null) throw new IllegalStateException("Missing key in " + m_123023_() + ": " + key); return v; }
    default T getOrThrow(ResourceKey<T> key) { return m_123013_(key); }
    default Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return m_203636_(key); }
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) { return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key)); }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) { return m_246971_(key); }
    default HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return m_203561_(tag); }
    default Stream<T> m_123024_() { return java.util.stream.StreamSupport.stream(spliterator(), false); }
    default Stream<T> stream() { return m_123024_(); }
    /**
     * The game's Registry does not implement HolderGetter, but here the registry serves these
     * lookups itself, and a tag lookup always returns a set built on demand.
     */
    @Override default Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key) { return m_203636_(key); }
    @Override default Optional<HolderSet.Named<T>> m_254901_(TagKey<T> tag) { return Optional.of(m_203561_(tag)); }
    static <V, T extends V> T m_122961_(Registry<V> registry, ResourceLocation id, T value) { registry.register(id, value); return value; }
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceKey<V> key, T value) { registry.register(key.m_135782_(), value); return value; }
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) { return m_122961_(registry, id, value); }
}
