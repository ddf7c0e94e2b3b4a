/*
 * Declares entity types for the jujutsuslop namespace on one deferred register, ENTITY_TYPES,
 * which stores a supplier per entry and builds each EntityType only when the registry fires. Every
 * supplier starts a builder from the entity's constructor reference and a MobCategory, then chains
 * numeric tuning calls. It ends by passing the namespaced id, which always repeats the
 * registration name. Other code reads the RegistryObject fields with get() once registration has
 * run.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.dabura.DaburaLightTower;
import com.obsadex.jujutsuslop.domain.DomainShellEntity;
import com.obsadex.jujutsuslop.sukuna.RyomenSukunaEntity;
import com.obsadex.jujutsuslop.tenshadows.AgitoEntity;
import com.obsadex.jujutsuslop.tenshadows.MahoragaEntity;
import com.obsadex.jujutsuslop.tenshadows.PiercingOxEntity;
import com.obsadex.jujutsuslop.tenshadows.TigerFuneralEntity;
import com.obsadex.jujutsuslop.yuki.GarudaCompanionEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    /**
     * The fields below call register during static initialization in declaration order, so
     * ENTITY_TYPES must stay above them or it would still be null when they use it.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "jujutsuslop");

    public static final RegistryObject<EntityType<MahoragaEntity>> MAHORAGA =
            ENTITY_TYPES.register("mahoraga", () -> EntityType.Builder.<MahoragaEntity>m_20704_(MahoragaEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.35f, 4.05f)
                    .m_20702_(16).m_20717_(2).m_20712_("jujutsuslop:mahoraga"));

    public static final RegistryObject<EntityType<PiercingOxEntity>> PIERCING_OX =
            ENTITY_TYPES.register("piercing_ox", () -> EntityType.Builder.<PiercingOxEntity>m_20704_(PiercingOxEntity::new, MobCategory.CREATURE)
                    .m_20699_(2.0f, 2.0f)
                    .m_20702_(16).m_20717_(2).m_20712_("jujutsuslop:piercing_ox"));

    public static final RegistryObject<EntityType<AgitoEntity>> AGITO =
            ENTITY_TYPES.register("agito", () -> EntityType.Builder.<AgitoEntity>m_20704_(AgitoEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.1f, 3.52f)
                    .m_20702_(16).m_20717_(2).m_20712_("jujutsuslop:agito"));

    public static final RegistryObject<EntityType<TigerFuneralEntity>> TIGER_FUNERAL =
            ENTITY_TYPES.register("tiger_funeral", () -> EntityType.Builder.<TigerFuneralEntity>m_20704_(TigerFuneralEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.0f, 1.4f)
                    .m_20702_(12).m_20717_(2).m_20712_("jujutsuslop:tiger_funeral"));

    /**
     * Garuda, the light tower and the domain shell use MobCategory.MISC, and they are the only
     * entries that chain m_20719_().
     */
    public static final RegistryObject<EntityType<GarudaCompanionEntity>> GARUDA_COMPANION =
            ENTITY_TYPES.register("garuda_companion", () -> EntityType.Builder.<GarudaCompanionEntity>m_20704_(GarudaCompanionEntity::new, MobCategory.MISC)
                    .m_20699_(0.55f, 0.5f).m_20702_(12).m_20717_(1).m_20719_()
                    .m_20712_("jujutsuslop:garuda_companion"));

    /**
     * This is the only entry in MobCategory.MONSTER; ModItems builds its spawn egg from this
     * RegistryObject.
     */
    public static final RegistryObject<EntityType<RyomenSukunaEntity>> RYOMEN_SUKUNA =
            ENTITY_TYPES.register("ryomen_sukuna", () -> EntityType.Builder.<RyomenSukunaEntity>m_20704_(RyomenSukunaEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.63f, 2.1f).m_20702_(10).m_20717_(3)
                    .m_20712_("jujutsuslop:ryomen_sukuna"));

    /**
     * This is the only entry that also chains m_20716_() and m_20698_(), and the only one that
     * passes 20 to m_20717_ where the others pass 1 to 3.
     */
    public static final RegistryObject<EntityType<DaburaLightTower>> DABURA_LIGHT_TOWER =
            ENTITY_TYPES.register("dabura_light_tower", () -> EntityType.Builder.<DaburaLightTower>m_20704_(DaburaLightTower::new, MobCategory.MISC)
                    .m_20699_(3.3f, 0.18f)
                    .m_20702_(12).m_20717_(20).m_20719_().m_20716_()
                    .m_20698_().m_20712_("jujutsuslop:dabura_light_tower"));

    /**
     * Registers through a method reference to domainShellType instead of an inline lambda; the
     * registry still calls it lazily, like the other suppliers.
     */
    public static final RegistryObject<EntityType<DomainShellEntity>> DOMAIN_SHELL =
            ENTITY_TYPES.register("domain_shell", ModEntities::domainShellType);

    /** Domain shell entity type, 44 blocks across. */
    private static EntityType<DomainShellEntity> domainShellType() {
        // Passes 160 to m_20702_, far above the 10 to 16 used by every other entry, alongside the
        // 44f pair.
        return EntityType.Builder.<DomainShellEntity>m_20704_(DomainShellEntity::new, MobCategory.MISC)
                .m_20699_(44f, 44f).m_20702_(160).m_20717_(1).m_20719_()
                .m_20712_("jujutsuslop:domain_shell");
    }

    /**
     * The private constructor keeps the class a holder of static registrations only.
     */
    private ModEntities() {}
}
