// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class Registries {
    private Registries() {}
    private static <T> ResourceKey<Registry<T>> key(String name) { return ResourceKey.m_135788_(new ResourceLocation(name)); }
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block"), BLOCK = f_256747_;
    public static final ResourceKey<Registry<Item>> ITEM = key("item");
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = key("entity_type"), ENTITY_TYPE = f_256939_;
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT = key("mob_effect");
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = key("sound_event");
    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE = key("particle_type");
    public static final ResourceKey<Registry<MenuType<?>>> MENU = key("menu");
    public static final ResourceKey<Registry<Attribute>> ATTRIBUTE = key("attribute");
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension"), DIMENSION = f_256858_;
    public static final ResourceKey<Registry<LevelStem>> f_256862_ = key("dimension"), LEVEL_STEM = f_256862_;
    public static final ResourceKey<Registry<DamageType>> f_268580_ = key("damage_type"), DAMAGE_TYPE = f_268580_;
    public static final ResourceKey<Registry<Biome>> f_256952_ = key("worldgen/biome"), BIOME = f_256952_;
    public static final ResourceKey<Registry<Structure>> f_256944_ = key("worldgen/structure"), STRUCTURE = f_256944_;
    public static final ResourceKey<Registry<StructureSet>> f_256998_ = key("worldgen/structure_set"), STRUCTURE_SET = f_256998_;
    public static final ResourceKey<Registry<ConfiguredFeature<?, ?>>> f_256911_ = key("worldgen/configured_feature"), CONFIGURED_FEATURE = f_256911_;
    public static final ResourceKey<Registry<PlacedFeature>> f_256988_ = key("worldgen/placed_feature"), PLACED_FEATURE = f_256988_;
    public static final ResourceKey<Registry<NoiseGeneratorSettings>> f_256932_ = key("worldgen/noise_settings"), NOISE_SETTINGS = f_256932_;
    public static final ResourceKey<Registry<NormalNoise.NoiseParameters>> f_256865_ = key("worldgen/noise"), NOISE = f_256865_;
    public static final ResourceKey<Registry<ConfiguredWorldCarver<?>>> f_257003_ = key("worldgen/configured_carver"), CONFIGURED_CARVER = f_257003_;
}
