// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final RegistryAccess registries;
    private RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) { this.delegate = delegate; this.registries = registries; }
    public static <T> RegistryOps<T> m_255058_(DynamicOps<T> delegate, RegistryAccess registries) { return new RegistryOps<>(delegate, registries); }
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) { return m_255058_(delegate, registries); }
    public DynamicOps<T> delegate() { return delegate; }
    public RegistryAccess registries() { return registries; }
    @Override public T empty() { return delegate.empty(); }
}
