/*
 * Registers the mod's items on one deferred register. Single items come from constructor
 * references, one CursedRemnantItem is made per Remnant constant and collected into an enum-keyed
 * map, and a spawn egg is tied to the Sukuna entity type from ModEntities. Suppliers run only when
 * the item registry fires, so no RegistryObject handle may be read before then.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.item.BindingVowItem;
import com.obsadex.jujutsuslop.item.CursedFingerItem;
import com.obsadex.jujutsuslop.item.CursedRemnantArmItem;
import com.obsadex.jujutsuslop.item.CursedRemnantItem;
import com.obsadex.jujutsuslop.item.DagonStickItem;
import com.obsadex.jujutsuslop.item.GarudaItem;
import com.obsadex.jujutsuslop.remnant.Remnant;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "jujutsuslop");

    public static final RegistryObject<Item> BINDING_VOW = ITEMS.register("binding_vow",
            BindingVowItem::new);

    public static final RegistryObject<Item> CURSED_FINGER = ITEMS.register("cursed_finger",
            CursedFingerItem::new);

    public static final RegistryObject<Item> DAGON_STICK = ITEMS.register("dagon_stick",
            DagonStickItem::new);

    public static final RegistryObject<Item> GARUDA = ITEMS.register("garuda",
            GarudaItem::new);

    /** Remnant arm item. */
    public static final RegistryObject<Item> CURSED_REMNANTS =
            ITEMS.register("cursed_remnants", CursedRemnantArmItem::new);

    /**
     * One item per cursed remnant.
     * Registered as {@code cursed_remnant_} + {@link Remnant#id}.
     */
    public static final Map<Remnant, RegistryObject<Item>> REMNANTS = remnants();

    /**
     * Walks Remnant.values() in declaration order and registers cursed_remnant_ plus each id. The
     * lambda captures r, so each supplier builds the item for its own constant, and two constants
     * with the same id would register one name twice. This runs during static init, so REMNANTS
     * must stay below ITEMS, and callers get an unmodifiable view of the map.
     */
    private static Map<Remnant, RegistryObject<Item>> remnants() {
        EnumMap<Remnant, RegistryObject<Item>> map = new EnumMap<>(Remnant.class);
        for (Remnant r : Remnant.values()) {
            map.put(r, ITEMS.register("cursed_remnant_" + r.id, () -> new CursedRemnantItem(r)));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Passes the RegistryObject itself rather than its value, so the entity type is resolved only
     * when the egg needs it; the two hex ints are the egg's two colours.
     */
    public static final RegistryObject<Item> RYOMEN_SUKUNA_SPAWN_EGG =
            ITEMS.register("ryomen_sukuna_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.RYOMEN_SUKUNA, 0xBC927E, 0x542D34,
                            new Item.Properties()));
}
