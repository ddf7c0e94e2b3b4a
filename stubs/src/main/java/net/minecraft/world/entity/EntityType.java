// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> { T m_20721_(EntityType<T> type, Level level); }

    public static final EntityType<ExperienceOrb> f_20570_ = register("experience_orb", Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<FallingBlockEntity> f_20450_ = register("falling_block", Builder.<FallingBlockEntity>m_20704_(FallingBlockEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<ItemEntity> f_20461_ = register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ItemFrame> f_20462_ = register("item_frame", Builder.<ItemFrame>m_20704_(ItemFrame::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<Skeleton> f_20524_ = register("skeleton", Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F));
    public static final EntityType<Player> f_20532_ = register("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final EntityType<Skeleton> SKELETON = f_20524_;
    public static final EntityType<Player> PLAYER = f_20532_;

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(id);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, new ResourceLocation("minecraft", id), type);
        return type;
    }

    public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.m_203561_(tag).m_203614_().anyMatch(h -> h.m_203334_() == this); }
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return m_204039_(tag); }
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, String id) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.fireImmune = fireImmune;
        String rl = id.contains(":") ? id : "minecraft:" + id;
        // Built from the id given to the builder, whereas Minecraft derives the description id
        // from the type's registry key.
        this.descriptionId = "entity." + rl.replace(':', '.');
    }

    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }
    public T create(Level level) { return m_20615_(level); }
    /**
     * Ignores reason, alignToBottom and invertY and skips mob spawn setup, while Minecraft uses
     * the two flags to shift the spawn height and passes the reason to a mob's finalizeSpawn.
     */
    public T m_262455_(ServerLevel level, CompoundTag tag, Consumer<T> config, BlockPos pos, MobSpawnType reason, boolean alignToBottom, boolean invertY) {
        T e = m_20615_(level);
        if (e == null) return null;
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, (float) (Math.random() * 360.0), 0.0F);
        if (tag != null) e.m_20258_(tag);
        if (config != null) config.accept(e);
        level.m_7967_(e);
        return e;
    }
    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType reason) { return m_262455_(level, null, null, pos, reason, false, false); }
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) { return m_262496_(level, pos, reason); }
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        if (id == null) return Optional.empty();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.m_7745_(id);
        if (type == null) return Optional.empty();
        Entity e = type.m_20615_(level);
        if (e == null) return Optional.empty();
        e.m_20258_(tag);
        return Optional.of(e);
    }
    public static Optional<Entity> create(CompoundTag tag, Level level) { return m_20642_(tag, level); }
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> after) { return m_20642_(tag, level).map(after).orElse(null); }
    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.m_7981_(type); }
    public static ResourceLocation getKey(EntityType<?> type) { return m_20613_(type); }
    public static Optional<EntityType<?>> m_20632_(String id) { ResourceLocation rl = ResourceLocation.m_135820_(id); return rl == null ? Optional.empty() : Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.m_7745_(rl)); }
    public MobCategory m_20674_() { return category; }
    public MobCategory getCategory() { return category; }
    public EntityDimensions m_20680_() { return dimensions; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float m_20678_() { return dimensions.f_20377_; }
    public float m_20679_() { return dimensions.f_20378_; }
    public boolean m_20672_() { return fireImmune; }
    public String m_20675_() { return descriptionId; }
    public String getDescriptionId() { return descriptionId; }
    public Component m_20676_() { return Component.m_237115_(descriptionId); }
    public Component getDescription() { return m_20676_(); }
    @Override public String toString() { return descriptionId; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;
        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return m_20704_(factory, category); }
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) { return new Builder<>((t, l) -> null, category); }
        public Builder<T> m_20699_(float w, float h) { dimensions = EntityDimensions.m_20395_(w, h); return this; }
        public Builder<T> sized(float w, float h) { return m_20699_(w, h); }
        /**
         * Drops the tracking range, as the update-interval setters below drop their interval;
         * Minecraft stores both on the built type.
         */
        public Builder<T> m_20702_(int range) { return this; }
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> m_20717_(int interval) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public Builder<T> m_20719_() { fireImmune = true; return this; }
        public Builder<T> fireImmune() { return m_20719_(); }
        public Builder<T> m_20716_() { return this; }
        public Builder<T> m_20698_() { return this; }
        /**
         * These Forge setters ignore their arguments here, while Forge keeps them for the built
         * type.
         */
        public Builder<T> setShouldReceiveVelocityUpdates(boolean v) { return this; }
        public Builder<T> setTrackingRange(int range) { return this; }
        public Builder<T> setUpdateInterval(int interval) { return this; }
        public Builder<T> setCustomClientFactory(java.util.function.BiFunction<?, Level, T> f) { return this; }
        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category, dimensions, fireImmune, id); }
        public EntityType<T> build(String id) { return m_20712_(id); }
    }
}
