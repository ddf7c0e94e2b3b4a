package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;

import java.util.Map;
import java.util.Optional;

/** Immutable registry of ability providers for mod-native techniques, keyed by technique id. */
public final class CustomTechniqueAbilityRegistry {
    /**
     * Technique id 51 maps to the CSM-native provider; any other id has no provider.
     */
    private static final Map<Integer, CustomTechniqueAbilityProvider> PROVIDERS =
        Map.of(51, CsmNativeTechnique::scannedAbilities);
    private CustomTechniqueAbilityRegistry() {}
    public static Optional<CustomTechniqueAbilityProvider> find(double techniqueId) {
        // The double id is truncated to int, so 51.7 also finds the id-51 provider.
        return Optional.ofNullable(PROVIDERS.get((int) techniqueId));
    }
}
