// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.resources;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public class ResourceKey<T> implements Comparable<ResourceKey<?>> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;
    private ResourceKey(ResourceLocation registryName, ResourceLocation location) { this.registryName = registryName; this.location = location; }
    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> make(ResourceLocation registry, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + "/" + location, k -> new ResourceKey<>(registry, location));
    }
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { return make(registry.location, location); }
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { return m_135785_(registry, location); }
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation location) { return make(new ResourceLocation("root"), location); }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) { return m_135788_(location); }
    public ResourceLocation m_135782_() { return location; }
    public ResourceLocation location() { return location; }
    public ResourceLocation m_211136_() { return registryName; }
    public ResourceLocation registry() { return registryName; }
    public boolean m_135783_(ResourceKey<? extends Registry<?>> registry) { return registryName.equals(registry.location); }
    public boolean isFor(ResourceKey<? extends Registry<?>> registry) { return m_135783_(registry); }
    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> m_195975_(ResourceKey<? extends Registry<E>> registry) { return m_135783_(registry) ? Optional.of((ResourceKey<E>) this) : Optional.empty(); }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
    @Override public int compareTo(ResourceKey<?> o) { int c = registryName.compareTo(o.registryName); return c != 0 ? c : location.compareTo(o.location); }
}
