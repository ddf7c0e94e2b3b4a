// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.item.CursedTechniqueChangerItem;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModItems {
    public static final RegistryObject<Item> CLOTHES_GETO_BOOTS = register("clothes_geto_boots");
    public static final RegistryObject<Item> CLOTHES_GETO_CHESTPLATE = register("clothes_geto_chestplate");
    public static final RegistryObject<Item> CLOTHES_GETO_HELMET = register("clothes_geto_helmet");
    public static final RegistryObject<Item> CLOTHES_GETO_LEGGINGS = register("clothes_geto_leggings");
    public static final RegistryObject<Item> COPIED_CURSED_TECHNIQUE = register("copied_cursed_technique");
    public static final RegistryObject<Item> CURSED_SPIRIT_BALL = register("cursed_spirit_ball");
    public static final RegistryObject<Item> CURSED_TECHNIQUE_CHANGER = register("cursed_technique_changer", new CursedTechniqueChangerItem());
    public static final RegistryObject<Item> DRAGON_BONE = register("dragon_bone");
    public static final RegistryObject<Item> EXECUTIONERS_SWORD = register("executioners_sword");
    public static final RegistryObject<Item> HANAMI_HAND = register("hanami_hand");
    public static final RegistryObject<Item> INVERTED_SPEAR_OF_HEAVEN = register("inverted_spear_of_heaven");
    public static final RegistryObject<Item> LOUDSPEAKER = register("loudspeaker");
    public static final RegistryObject<Item> MAHORAGA_BODY_HELMET = register("mahoraga_body_helmet");
    public static final RegistryObject<Item> MAHORAGA_WHEEL_HELMET = register("mahoraga_wheel_helmet");
    public static final RegistryObject<Item> PLAYFUL_CLOUD = register("playful_cloud");
    public static final RegistryObject<Item> SPLIT_SOUL_KATANA = register("split_soul_katana");
    public static final RegistryObject<Item> SUKUNA_BODY_CHESTPLATE = register("sukuna_body_chestplate");
    public static final RegistryObject<Item> SWORD_MIWA_KASUMI = register("sword_miwa_kasumi");
    public static final RegistryObject<Item> SWORD_OKKOTSU_YUTA = register("sword_okkotsu_yuta");
    public static final RegistryObject<Item> SUPREME_MARTIAL_SOLUTION = register("supreme_martial_solution");
    public static final RegistryObject<Item> SUKUNA_FINGER = register("sukuna_finger");
    public static final RegistryObject<Item> CURSED_TECHNIQUE_STARTER = register("cursed_technique_starter");

    private static RegistryObject<Item> register(String name) { return register(name, new Item(new Item.Properties())); }

    private static RegistryObject<Item> register(String name, Item item) {
        ResourceLocation id = new ResourceLocation("jujutsucraft", name);
        // Registers as the class loads, straight into the registry and skipping an id already
        // there. The base mod registers through a DeferredRegister instead.
        if (!ForgeRegistries.ITEMS.containsKey(id)) ForgeRegistries.ITEMS.register(id, item);
        return RegistryObject.create(id, ForgeRegistries.ITEMS);
    }

    public static void load() {}
}
