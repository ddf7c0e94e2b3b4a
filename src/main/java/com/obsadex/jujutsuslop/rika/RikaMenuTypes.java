/*
 * Registers Rika's inventory menu type in the jujutsuslop namespace through a deferred register,
 * which creates the entry only once it is attached to the mod event bus.
 */
package com.obsadex.jujutsuslop.rika;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registry for Rika's inventory menu type.
 */
public class RikaMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "jujutsuslop");

    /**
     * IForgeMenuType.create needs a constructor taking window id, player inventory and network
     * buffer, so the client rebuilds the menu from extra data the server sends.
     */
    public static final RegistryObject<MenuType<RikaInventoryMenu>> RIKA_INVENTORY =
            MENU_TYPES.register("rika_inventory", () -> IForgeMenuType.create(RikaInventoryMenu::new));
}
