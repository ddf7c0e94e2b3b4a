// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.world.inventory.SelectTechnique2Menu;
import net.mcreator.jujutsucraft.world.inventory.SelectTechniqueMenu;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The technique menus (two pages of techniques) that the cursed technique changer opens. */
public class JujutsucraftModMenus {
    public static final RegistryObject<MenuType<SelectTechniqueMenu>> SELECT_TECHNIQUE = register("select_technique", SelectTechniqueMenu::new);
    public static final RegistryObject<MenuType<SelectTechnique2Menu>> SELECT_TECHNIQUE_2 = register("select_technique_2", SelectTechnique2Menu::new);

    private static <T extends AbstractContainerMenu> RegistryObject<MenuType<T>> register(String name, IContainerFactory<T> factory) {
        ResourceLocation id = new ResourceLocation("jujutsucraft", name);
        // Registered directly on class load, unlike the base mod's DeferredRegister.
        if (!ForgeRegistries.MENU_TYPES.containsKey(id)) ForgeRegistries.MENU_TYPES.register(id, IForgeMenuType.create(factory));
        return RegistryObject.create(id, ForgeRegistries.MENU_TYPES);
    }

    public static void load() {}
}
