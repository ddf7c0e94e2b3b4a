// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();
    public static final RegistryAccess EMPTY = new RegistryAccess();
    public RegistryAccess() {}
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> builtIn = net.minecraft.core.registries.BuiltInRegistries.byKey(key);
        if (builtIn != null) return (Registry<E>) builtIn;
        return (Registry<E>) registries.computeIfAbsent(key, k -> new MappedRegistry<>((ResourceKey<Registry<E>>) k));
    }
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return m_175515_(key); }
    public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) { return Optional.of(m_175515_(key)); }
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return m_6632_(key); }
    public <E> HolderGetter<E> m_255025_(ResourceKey<? extends Registry<? extends E>> key) { return m_175515_(key); }
    public <E> HolderGetter<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return m_255025_(key); }
}
