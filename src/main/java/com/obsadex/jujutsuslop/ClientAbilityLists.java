/*
 * Builds client ability lists from ClientAbilityCache. For CT 51, entries with select 1000 or
 * above are replaced by virtual entries generated from the cached spirit tab. getForCt does this
 * for one CT and copies other CTs unchanged; getAll does it across all CTs and adds the virtual
 * entries once, only when a CT 51 ability was seen. Each call returns a new list.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.ClientCsmCache;
import com.obsadex.jujutsuslop.csm.CsmTabEntry;

import java.util.ArrayList;
import java.util.List;

public final class ClientAbilityLists {
    private ClientAbilityLists() {}

    public static List<ScannedAbility> getForCt(int ct) {
        List<ScannedAbility> result = new ArrayList<>();
        if (ct != 51) {
            result.addAll(ClientAbilityCache.getForCT(ct));
            return result;
        }

        for (ScannedAbility ability : ClientAbilityCache.getForCT(ct)) {
            if (ability.select() < 1000) result.add(ability);
        }
        result.addAll(getVirtualCsmSpiritAbilities());
        return result;
    }

    public static List<ScannedAbility> getAll() {
        List<ScannedAbility> result = new ArrayList<>();
        boolean sawCsm = false;
        for (ScannedAbility ability : ClientAbilityCache.getAll()) {
            if (ability.ct() == 51) {
                sawCsm = true;
                if (ability.select() >= 1000) continue;
            }
            result.add(ability);
        }
        // Virtual entries go at the end of the list, not where CT 51's own entries were.
        if (sawCsm) result.addAll(getVirtualCsmSpiritAbilities());
        return result;
    }

    // One entry per spirit with a positive count, numbered from select 1000.
    private static List<ScannedAbility> getVirtualCsmSpiritAbilities() {
        List<ScannedAbility> result = new ArrayList<>();
        List<CsmTabEntry> spirits = ClientCsmCache.getTabEntries();
        // The select value uses the index in the full tab list, so skipped spirits leave gaps:
        // counts 2, 0, 1 give selects 1000 and 1002.
        for (int i = 0; i < spirits.size(); i++) {
            CsmTabEntry spirit = spirits.get(i);
            if (spirit.count <= 0) continue;
            // Unique spirits are referenced by entity UUID, others by display name; the label
            // shows the count, such as "Name ×2".
            String spiritRef = spirit.isUnique ? spirit.entityUuid : spirit.displayName;
            result.add(new ScannedAbility(
                    51,
                    1000 + i,
                    spirit.displayName + " ×" + spirit.count,
                    0,
                    false,
                    false,
                    true,
                    spiritRef));
        }
        return result;
    }
}
