// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public enum CapabilityManager {
    INSTANCE;

    private final Map<String, Capability<?>> providers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        synchronized (INSTANCE.providers) {
            return (Capability<T>) INSTANCE.providers.computeIfAbsent(type.getType().replace('/', '.'), Capability::new);
        }
    }

    <T> void register(Class<T> type) {
        Capability<?> cap;
        synchronized (providers) {
            cap = providers.computeIfAbsent(type.getName(), Capability::new);
        }
        cap.type = type;
    }
}
