// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Keeps no storage of its own: every query and registration is passed straight to the wrapped
 * vanilla Registry, and getValues copies its values into a new list on each call.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> store;

    public ForgeRegistry(Registry<V> store) { this.store = store; }

    public Registry<V> getStore() { return store; }

    @SuppressWarnings("unchecked")
    @Override
    public ResourceKey<Registry<V>> getRegistryKey() { return (ResourceKey<Registry<V>>) store.m_123023_(); }

    @Override
    public ResourceLocation getRegistryName() { return store.m_123023_().m_135782_(); }

    @Override
    public void register(String key, V value) {
        register(key.contains(":") ? new ResourceLocation(key) : new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), key), value);
    }

    @Override
    public void register(ResourceLocation key, V value) { store.register(key, value); }

    @Override
    public boolean containsKey(ResourceLocation key) { return store.m_7804_(key); }

    @Override
    public boolean containsValue(V value) { return store.m_7981_(value) != null; }

    @Override
    public boolean isEmpty() { return store.m_6566_().isEmpty(); }

    @Override
    public V getValue(ResourceLocation key) { return store.m_7745_(key); }

    @Override
    public ResourceLocation getKey(V value) { return store.m_7981_(value); }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) { return store.m_7854_(value); }

    @Override
    public Set<ResourceLocation> getKeys() { return store.m_6566_(); }

    @Override
    public Collection<V> getValues() {
        Collection<V> out = new ArrayList<>();
        store.forEach(out::add);
        return out;
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() { return store.m_6579_(); }

    @Override
    public Iterator<V> iterator() { return store.iterator(); }

    @Override
    public String toString() { return "ForgeRegistry[" + getRegistryName() + "]"; }
}
