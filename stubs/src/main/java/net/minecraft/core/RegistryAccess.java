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
        // Any registry that is not built in is created on first request. It is empty except for
        // damage types read from classpath data files, while the game throws for a missing
        // registry.
        return (Registry<E>) registries.computeIfAbsent(key, k -> load(new MappedRegistry<>((ResourceKey<Registry<E>>) k)));
    }
    @SuppressWarnings("unchecked")
    private static <E> MappedRegistry<E> load(MappedRegistry<E> registry) {
        if ((Object) registry.m_123023_() != net.minecraft.core.registries.Registries.DAMAGE_TYPE) return registry;
        var resources = new net.minecraft.server.packs.resources.ResourceManager().m_214159_("damage_type", id -> id.m_135815_().endsWith(".json"));
        resources.forEach((id, res) -> {
            try (var reader = res.m_215508_()) {
                var json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                String path = id.m_135815_().substring("damage_type/".length(), id.m_135815_().length() - 5);
                registry.register(new net.minecraft.resources.ResourceLocation(id.m_135827_(), path), (E) new net.minecraft.world.damagesource.DamageType(json.get("message_id").getAsString(), json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0F));
            } catch (Exception ignored) {}
        });
        return registry;
    }
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return m_175515_(key); }
    /**
     * The result is never empty here, because a missing registry is created rather than reported.
     */
    public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) { return Optional.of(m_175515_(key)); }
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return m_6632_(key); }
    public <E> HolderGetter<E> m_255025_(ResourceKey<? extends Registry<? extends E>> key) { return m_175515_(key); }
    public <E> HolderGetter<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return m_255025_(key); }
}
