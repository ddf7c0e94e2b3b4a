// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Caches the value once a lookup finds it, or once DeferredRegister sets it.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<? super T> registry;
    private T value;

    RegistryObject(ResourceLocation name, IForgeRegistry<? super T> registry) {
        this.name = name;
        this.registry = registry;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) { return new RegistryObject<>(name, registry); }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return new RegistryObject<>(name, ForgeRegistries.byKey(registryKey));
    }

    void updateReference(T v) { value = v; }

    @SuppressWarnings("unchecked")
    private T lookup() {
        if (value == null && registry != null && registry.containsKey(name)) value = (T) registry.getValue(name);
        return value;
    }

    @Override
    public T get() { return Objects.requireNonNull(lookup(), () -> "Registry Object not present: " + name); }

    public ResourceLocation getId() { return name; }

    @SuppressWarnings("unchecked")
    public ResourceKey<T> getKey() { return registry == null ? null : ResourceKey.m_135785_((ResourceKey<Registry<T>>) (Object) registry.getRegistryKey(), name); }

    public boolean isPresent() { return lookup() != null; }

    public void ifPresent(Consumer<? super T> consumer) { if (isPresent()) consumer.accept(value); }

    public Optional<T> getOptional() { return Optional.ofNullable(lookup()); }

    public T orElse(T other) { return isPresent() ? value : other; }

    /**
     * Always empty here, unlike Forge, which gives an Optional holding the entry's Holder once it
     * is registered.
     */
    public Object getHolder() { return Optional.empty(); }

    @Override
    public String toString() { return "RegistryObject[" + name + "]"; }
}
