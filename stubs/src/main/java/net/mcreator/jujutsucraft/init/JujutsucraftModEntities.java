// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.init;

import java.util.List;
import net.mcreator.jujutsucraft.entity.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModEntities {
    public static final RegistryObject<EntityType<RikaEntity>> RIKA = register("rika", EntityType.Builder.<RikaEntity>m_20704_(RikaEntity::new, MobCategory.MISC).m_20699_(1.6f, 3.2f));
    public static final RegistryObject<EntityType<Rika2Entity>> RIKA_2 = register("rika_2", EntityType.Builder.<Rika2Entity>m_20704_(Rika2Entity::new, MobCategory.MISC).m_20699_(1.6f, 3.2f));
    public static final RegistryObject<EntityType<PureLoveCannonEntity>> PURE_LOVE_CANNON = register("pure_love_cannon", EntityType.Builder.<PureLoveCannonEntity>m_20704_(PureLoveCannonEntity::new, MobCategory.MISC).m_20699_(1f, 1f));
    public static final RegistryObject<EntityType<UzumakiEntity>> UZUMAKI = register("uzumaki", EntityType.Builder.<UzumakiEntity>m_20704_(UzumakiEntity::new, MobCategory.MISC).m_20699_(1f, 1f));
    public static final RegistryObject<EntityType<GarudaEntity>> GARUDA = register("garuda", EntityType.Builder.<GarudaEntity>m_20704_(GarudaEntity::new, MobCategory.MISC).m_20699_(0.8f, 0.8f));
    public static final RegistryObject<EntityType<DagonEntity>> DAGON = register("dagon", EntityType.Builder.<DagonEntity>m_20704_(DagonEntity::new, MobCategory.MISC).m_20699_(1.2f, 3f));
    public static final RegistryObject<EntityType<ZeninNaoyaCursedSpiritEntity>> ZENIN_NAOYA_CURSED_SPIRIT = register("zenin_naoya_cursed_spirit", EntityType.Builder.<ZeninNaoyaCursedSpiritEntity>m_20704_(ZeninNaoyaCursedSpiritEntity::new, MobCategory.MISC).m_20699_(0.8f, 2.4f));
    public static final RegistryObject<EntityType<CursedSpiritGrade16Entity>> CURSED_SPIRIT_GRADE_16 = register("cursed_spirit_grade_16", EntityType.Builder.<CursedSpiritGrade16Entity>m_20704_(CursedSpiritGrade16Entity::new, MobCategory.MONSTER).m_20699_(0.6f, 1.8f));
    public static final RegistryObject<EntityType<CursedSpiritGrade37Entity>> CURSED_SPIRIT_GRADE_37 = register("cursed_spirit_grade_37", EntityType.Builder.<CursedSpiritGrade37Entity>m_20704_(CursedSpiritGrade37Entity::new, MobCategory.MONSTER).m_20699_(0.6f, 1.8f));
    public static final RegistryObject<EntityType<KechizuEntity>> KECHIZU = register("kechizu", EntityType.Builder.<KechizuEntity>m_20704_(KechizuEntity::new, MobCategory.MISC).m_20699_(0.8f, 1.8f));
    public static final RegistryObject<EntityType<FushiguroMegumiEntity>> FUSHIGURO_MEGUMI = register("fushiguro_megumi", EntityType.Builder.<FushiguroMegumiEntity>m_20704_(FushiguroMegumiEntity::new, MobCategory.MISC).m_20699_(0.6f, 1.8f));
    public static final RegistryObject<EntityType<FushiguroMegumiShibuyaEntity>> FUSHIGURO_MEGUMI_SHIBUYA = register("fushiguro_megumi_shibuya", EntityType.Builder.<FushiguroMegumiShibuyaEntity>m_20704_(FushiguroMegumiShibuyaEntity::new, MobCategory.MISC).m_20699_(0.6f, 1.8f));
    public static final RegistryObject<EntityType<SukunaEntity>> SUKUNA = register("sukuna", EntityType.Builder.<SukunaEntity>m_20704_(SukunaEntity::new, MobCategory.MISC).m_20699_(0.6f, 1.8f));
    public static final RegistryObject<EntityType<MahitoEntity>> MAHITO = register("mahito", EntityType.Builder.<MahitoEntity>m_20704_(MahitoEntity::new, MobCategory.MISC).m_20699_(0.6f, 1.8f));
    public static final RegistryObject<EntityType<DomainExpansionEntityEntity>> DOMAIN_EXPANSION_ENTITY = register("domain_expansion_entity", EntityType.Builder.<DomainExpansionEntityEntity>m_20704_(DomainExpansionEntityEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f));
    public static final RegistryObject<EntityType<EntityItemEntity>> ENTITY_ITEM = register("entity_item", EntityType.Builder.<EntityItemEntity>m_20704_(EntityItemEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f));
    public static final RegistryObject<EntityType<EntityProjectionSorceryEntity>> ENTITY_PROJECTION_SORCERY = register("entity_projection_sorcery", EntityType.Builder.<EntityProjectionSorceryEntity>m_20704_(EntityProjectionSorceryEntity::new, MobCategory.MISC).m_20699_(0.6f, 1.8f));
    public static final RegistryObject<EntityType<FrameEntity>> FRAME = register("frame", EntityType.Builder.<FrameEntity>m_20704_(FrameEntity::new, MobCategory.MISC).m_20699_(0.6f, 1.8f));
    public static final RegistryObject<EntityType<ProjectileSlashEntity>> PROJECTILE_SLASH = register("projectile_slash", EntityType.Builder.<ProjectileSlashEntity>m_20704_(ProjectileSlashEntity::new, MobCategory.MISC).m_20699_(1f, 0.5f));
    public static final RegistryObject<EntityType<FlameArrowEntity>> FLAME_ARROW = register("flame_arrow", EntityType.Builder.<FlameArrowEntity>m_20704_(FlameArrowEntity::new, MobCategory.MISC).m_20699_(0.5f, 0.5f));

    /** The base mod's other mobs that missions, promotions, the spawn catalogue and CSM storage name by id; its cursed spirits are monsters. */
    static {
        for (String name : List.of("cursed_spirit_grade_01", "cursed_spirit_grade_03", "cursed_spirit_grade_04", "cursed_spirit_grade_05", "cursed_spirit_grade_06",
                "cursed_spirit_grade_07", "cursed_spirit_grade_08", "cursed_spirit_grade_09", "cursed_spirit_grade_014", "cursed_spirit_grade_11", "cursed_spirit_grade_110",
                "cursed_spirit_grade_111", "cursed_spirit_grade_112", "cursed_spirit_grade_12", "cursed_spirit_grade_13", "cursed_spirit_grade_14", "cursed_spirit_grade_15",
                "cursed_spirit_grade_18", "cursed_spirit_grade_19", "cursed_spirit_grade_21", "cursed_spirit_grade_210", "cursed_spirit_grade_211", "cursed_spirit_grade_212",
                "cursed_spirit_grade_213", "cursed_spirit_grade_214", "cursed_spirit_grade_215", "cursed_spirit_grade_216", "cursed_spirit_grade_217", "cursed_spirit_grade_218",
                "cursed_spirit_grade_22", "cursed_spirit_grade_23", "cursed_spirit_grade_24", "cursed_spirit_grade_25", "cursed_spirit_grade_26", "cursed_spirit_grade_27",
                "cursed_spirit_grade_28", "cursed_spirit_grade_29", "cursed_spirit_grade_31", "cursed_spirit_grade_310", "cursed_spirit_grade_311", "cursed_spirit_grade_312",
                "cursed_spirit_grade_313", "cursed_spirit_grade_314", "cursed_spirit_grade_315", "cursed_spirit_grade_316", "cursed_spirit_grade_317", "cursed_spirit_grade_318",
                "cursed_spirit_grade_319", "cursed_spirit_grade_32", "cursed_spirit_grade_320", "cursed_spirit_grade_321", "cursed_spirit_grade_322", "cursed_spirit_grade_323",
                "cursed_spirit_grade_33", "cursed_spirit_grade_34", "cursed_spirit_grade_35", "cursed_spirit_grade_36", "cursed_spirit_grade_38", "cursed_spirit_grade_39", "hanami",
                "hakari_kinji", "ino_takuma", "inumaki_toge", "jujutsu_sorcerer", "kamo_noritoshi", "kusakabe_atsuya", "mechamaru", "mei_mei", "miwa_kasumi", "nanami_kento",
                "nishimiya_momo", "nobara_kugisaki", "okkotsu_yuta", "panda_normal", "todo_aoi", "zenin_naobito", "zenin_naoya", "gojo_satoru", "kenjaku", "kashimo_hajime",
                "reggie_star", "sukuna_fushiguro", "sukuna_perfect"))
            register(name, EntityType.Builder.<PlainMobEntity>m_20704_(PlainMobEntity::new, name.startsWith("cursed_spirit") || name.equals("hanami") ? MobCategory.MONSTER : MobCategory.MISC).m_20699_(0.6f, 1.8f));
    }

    private static <T extends Entity> RegistryObject<EntityType<T>> register(String name, EntityType.Builder<T> builder) {
        ResourceLocation id = new ResourceLocation("jujutsucraft", name);
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) ForgeRegistries.ENTITY_TYPES.register(id, builder.m_20712_(id.toString()));
        return RegistryObject.create(id, ForgeRegistries.ENTITY_TYPES);
    }

    public static void load() {}
}
