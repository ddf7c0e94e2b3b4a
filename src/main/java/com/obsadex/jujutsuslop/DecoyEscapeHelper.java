/*
 * Gives the player a leap and spawns a decoy copy of one of their defensive spirits, placed two
 * blocks from them, to draw mobs' attention. Several mod internals are reached by reflection on
 * class and field names. A failure there is logged or swallowed in every helper except
 * commitDecoyEscape. spawnDecoySpirit has two sources. If CsmTechnique reports the technique, a
 * stored NBT record is reserved and rebuilt; otherwise a live spirit in the CSM dimension is
 * copied by type. Both paths tag the clone, redirect aggro, emit smoke and hand the clone to
 * DecoyEscapeEventHandler.scheduleDecoy with an expiry 100 ticks ahead.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmDeploymentRegistry;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTechnique;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

public class DecoyEscapeHelper {

    /**
     * Passed as the first double argument to TechniqueDecideProcedure in commitDecoyEscape.
     */
    public static final double COST = 250.0;

    /**
     * Dimension where live spirits are looked up by UUID; if the server has no such level, the
     * live-spirit path finds nothing and spawns no decoy.
     */
    static final ResourceKey<Level> CSM_DIM_KEY = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")
    );

    /**
     * Horizontal speed used only when the player's own motion is too small to reverse.
     */
    private static final double LEAP_SPEED = 2.5;

    /**
     * Sets two animation attributes and plays the mod's animation, then launches the player; a
     * reflection failure is only logged, so the launch still happens.
     */
    public static void performLeapAnimation(LevelAccessor world, ServerPlayer player) {
        try {
            Class<?> attrClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModAttributes");

            Field a1f = attrClass.getDeclaredField("ANIMATION_1");
            a1f.setAccessible(true);
            Object a1r = a1f.get(null);
            // The field holds a holder object; calling its get() by reflection returns the
            // Attribute itself.
            Attribute anim1 = (Attribute) a1r.getClass().getMethod("get").invoke(a1r);

            Field a2f = attrClass.getDeclaredField("ANIMATION_2");
            a2f.setAccessible(true);
            Object a2r = a2f.get(null);
            Attribute anim2 = (Attribute) a2r.getClass().getMethod("get").invoke(a2r);

            // Each attribute is written only when it passes both the presence check and the null
            // check, so a missing attribute skips that write instead of throwing.
            if (player.m_21204_().m_22171_(anim1)) {
                AttributeInstance i = player.m_21051_(anim1);
                if (i != null) i.m_22100_(-7.0);
            }
            if (player.m_21204_().m_22171_(anim2)) {
                AttributeInstance i = player.m_21051_(anim2);
                if (i != null) i.m_22100_(3.0);
            }

            Class.forName("net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure")
                    .getMethod("execute", LevelAccessor.class, Entity.class)
                    .invoke(null, world, player);

        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop][DecoyLeap] Animation setup failed: {}", e.getMessage());
        }

        // Launch backward against the current motion
        Vec3 mv = player.m_20184_();
        // Reverses the horizontal velocity and scales it by 7: moving 0.2 along x gives mx = -1.4.
        double mx = mv.f_82479_ * -7.0;
        double mz = mv.f_82481_ * -7.0;

        // Both reversed components under 0.05 means each original component was under about 0.007,
        // so the direction comes from yaw instead.
        if (Math.abs(mx) < 0.05 && Math.abs(mz) < 0.05) {
            double yawRad = Math.toRadians(player.m_146908_());
            // Barely moving: leap backward relative to the facing direction
            mx = Math.sin(yawRad) * LEAP_SPEED;
            mz = -Math.cos(yawRad) * LEAP_SPEED;
        }

        // The vertical component is fixed at 0.8 whichever branch set the horizontal ones.
        player.m_20334_(mx, 0.8, mz);
        // Push the new motion to the client.
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
    }

    /**
     * Unlike the other reflective helpers, any lookup or invocation failure here propagates, so
     * callers must handle it.
     */
    public static void commitDecoyEscape(Entity entity) throws Exception {
        Class<?> tech = Class.forName("net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure");
        tech.getMethod("execute", Entity.class,
                        boolean.class, boolean.class, double.class, double.class, double.class, String.class)
                .invoke(null, entity,
                        false,
                        true,
                        COST,
                        18.0,
                        11.0,
                        "Decoy Escape");
    }

    /**
     * Ends early with no server, an inactive technique, or a decoy already active for this player.
     */
    public static void spawnDecoySpirit(LevelAccessor world, ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null || !TechniqueSwitches.csmActive(player)) return;
        if (DecoyEscapeEventHandler.hasActiveDecoy(player.m_20148_())) return;

        if (CsmTechnique.hasTechnique(player)) {
            spawnReplacementDecoy(player);
            return;
        }

        // Only entries flagged defensive are candidates; with none, nothing spawns.
        Map<String, CsmMeta.UniqueRecord> entries = CsmMeta.getAllEntries(player);
        List<String> defensiveUuids = new ArrayList<>();
        for (Map.Entry<String, CsmMeta.UniqueRecord> e : entries.entrySet()) {
            if (e.getValue().defensive) defensiveUuids.add(e.getKey());
        }
        if (defensiveUuids.isEmpty()) return;

        // Shuffling makes the first spirit that passes the checks below a random pick.
        Collections.shuffle(defensiveUuids);

        ServerLevel overworld = player.m_284548_();
        ServerLevel csmDim = server.m_129880_(CSM_DIM_KEY);
        String activeUnique = CsmMeta.getActiveUnique(player);

        Entity realSpirit = null;
        double yDataD = 0.0;

        // Skips the active spirit, keys that aren't valid UUIDs, spirits already pending as a
        // decoy or tied to an active barrier, and any not found in the dimension or rejected by
        // m_6084_.
        outer:
        for (String uuidStr : defensiveUuids) {
            // A missing dimension ends the loop at once, leaving realSpirit null and the method
            // returning.
            if (csmDim == null) break;
            if (uuidStr.equals(activeUnique)) continue;
            try {
                UUID uuid = UUID.fromString(uuidStr);
                if (DecoyEscapeEventHandler.isPendingDecoy(uuid) || CsmBarrierHandler.hasActiveBarrierForSpirit(uuid)) continue;
                Entity e = csmDim.m_8791_(uuid);
                if (e == null || !e.m_6084_()) continue;
                realSpirit = e;
                // A stored CSM_YDATA value takes precedence over the spirit's current y; either
                // one is passed on to scheduleDecoy.
                yDataD = e.getPersistentData().m_128441_("CSM_YDATA")
                        ? e.getPersistentData().m_128459_("CSM_YDATA") : e.m_20186_();
                break outer;
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (realSpirit == null) return;

        // The clone is a fresh entity of the same type, so only the special form, position, UUID,
        // tags and health set below carry over.
        EntityType<?> type = realSpirit.m_6095_();
        Entity clone = type.m_20615_(overworld);
        if (clone == null) return;

        // Apply the special forms of Dagon and Naoya to the clone.
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // An unregistered type yields an empty string, which matches neither special form.
        String typeStr = (rl != null) ? rl.toString() : "";
        if ("jujutsucraft:dagon".equals(typeStr)) {
            applyDagonForm(clone);
        }
        if ("jujutsucraft:zenin_naoya_cursed_spirit".equals(typeStr)) {
            applyNaoyaForm(clone);
        }

        // Offset is the opposite of the yaw-based leap: at yaw 0 the clone sits at z + 2 while
        // that leap heads toward -z.
        double yawRad = Math.toRadians(player.m_146908_());
        clone.m_7678_(player.m_20185_() - Math.sin(yawRad) * 2.0,
                player.m_20186_(),
                player.m_20189_() + Math.cos(yawRad) * 2.0,
                player.m_146908_(), 0f);
        // This random UUID is the decoy key later passed to scheduleDecoy.
        clone.m_20084_(UUID.randomUUID());
        if (clone instanceof Mob m) { m.m_21530_(); m.m_21557_(false); }
        clone.getPersistentData().m_128379_("JSLOP_DECOY_CLONE", true);
        clone.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        // Copy current health from the live spirit in the CSM dimension, capped at the clone's max health
        if (clone instanceof LivingEntity cloneLiving && realSpirit instanceof LivingEntity realLiving) {
            float maxCur = cloneLiving.m_21233_();
            float curHealth = realLiving.m_21223_();
            // A spirit at 30 health copied onto a clone whose max is 20 gets 20.
            cloneLiving.m_21153_(Math.min(curHealth, maxCur));
        }

        // If the level rejects the spawn, no aggro is redirected and nothing is scheduled.
        if (!overworld.m_7967_(clone)) return;

        drawAggroToClone(overworld, clone, player);
        spawnDecoyParticles(overworld, clone);

        // Expiry is read from the overworld's clock.
        long expireAt = server.m_129783_().m_46467_() + 100L;
        DecoyEscapeEventHandler.scheduleDecoy(
                clone.m_20148_(), realSpirit.m_20148_(),
                player.m_20148_(), yDataD, expireAt);
    }

    /**
     * Picks a random record that is unique, defensive, above zero stored health and not reserved,
     * reserves it as "decoy" and rebuilds the entity from its entity_data. Each failure after the
     * reservation releases it again so the record isn't left locked.
     */
    private static void spawnReplacementDecoy(ServerPlayer player) {
        List<CompoundTag> candidates = new ArrayList<>();
        for (CompoundTag record : CsmSpiritStorage.orderedRecords(player)) {
            if (!record.m_128471_("unique") || !record.m_128471_("defensive")) continue;
            // A missing Health reads as 0 and a NaN fails the comparison, so both are skipped.
            if (!(record.m_128469_("entity_data").m_128457_("Health") > 0.0f)) continue;
            if (CsmSpiritStorage.isReserved(player, record.m_128461_("spirit_id"))) continue;
            candidates.add(record);
        }
        if (candidates.isEmpty()) return;
        Collections.shuffle(candidates);
        CompoundTag record = candidates.get(0);
        String recordId = record.m_128461_("spirit_id");
        // reserve can still refuse, in which case nothing is spawned.
        if (!CsmSpiritStorage.reserve(player, recordId, "decoy")) return;

        ServerLevel level = player.m_284548_();
        // The identity callback returns the loaded entity unchanged.
        Entity clone = EntityType.m_20645_(record.m_128469_("entity_data").m_6426_(), level, loaded -> loaded);
        if (clone == null) {
            CsmSpiritStorage.releaseReservation(player, recordId);
            return;
        }

        double yawRad = Math.toRadians(player.m_146908_());
        clone.m_7678_(player.m_20185_() - Math.sin(yawRad) * 2.0, player.m_20186_(),
                player.m_20189_() + Math.cos(yawRad) * 2.0, player.m_146908_(), 0f);
        clone.m_20084_(UUID.randomUUID());
        if (clone instanceof Mob mob) {
            mob.m_21530_();
            mob.m_21557_(false);
        }
        clone.getPersistentData().m_128379_("JSLOP_DECOY_CLONE", true);
        clone.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
        if (!level.m_7967_(clone)) {
            CsmSpiritStorage.releaseReservation(player, recordId);
            return;
        }
        // Runs only after a successful spawn, linking the live clone to its reserved record.
        CsmDeploymentRegistry.attachReservedEntity(player, recordId, clone);
        drawAggroToClone(level, clone, player);
        spawnDecoyParticles(level, clone);

        try {
            // NaN is passed where the live-spirit path passes a height value, since no dimension
            // copy exists here. A record id that isn't a valid UUID makes fromString throw; the
            // just-spawned clone then gets m_146870_ and the reservation is released.
            DecoyEscapeEventHandler.scheduleDecoy(clone.m_20148_(), UUID.fromString(recordId),
                    player.m_20148_(), Double.NaN, player.f_8924_.m_129783_().m_46467_() + 100L);
        } catch (IllegalArgumentException ignored) {
            clone.m_146870_();
            CsmSpiritStorage.releaseReservation(player, recordId);
        }
    }

    /**
     * Finds mobs within 32 blocks of the clone's box, excluding the clone, that pass m_6084_ and
     * reference the summoner through any of three entity getters, and points each at the clone.
     * Non-living clones are left alone.
     */
    static void drawAggroToClone(ServerLevel level, Entity clone, ServerPlayer summoner) {
        if (!(clone instanceof LivingEntity target)) return;
        level.m_6443_(Mob.class, clone.m_20191_().m_82400_(32.0),
                mob -> mob.m_6084_() && mob != clone
                        && (mob.m_5448_() == summoner
                        || mob.m_21188_() == summoner
                        || mob.m_21214_() == summoner))
                .forEach(mob -> {
                    mob.m_6710_(target);
                });
    }

    static void spawnDecoyParticles(ServerLevel level, Entity entity) {
        // Smoke burst around the decoy's center.
        double cx = entity.m_20185_();
        // The burst is centred half the entity's height above its base.
        double cy = entity.m_20186_() + entity.m_20206_() * 0.5;
        double cz = entity.m_20189_();

        // Large black dust cloud.
        level.m_8767_(new DustParticleOptions(new org.joml.Vector3f(0.0f, 0.0f, 0.0f), 4.0f),
                cx, cy, cz, 80, 0.55, 0.65, 0.55, 0.18);
        // A second, smaller burst of 25 particles follows the 80-particle dust cloud at the same
        // centre.
        level.m_8767_(ParticleTypes.f_123746_, cx, cy, cz, 25, 0.45, 0.55, 0.45, 0.10);
    }

    /**
     * Sets form data to 1 and the dagon2 texture via reflection, then calls m_6210_; any failure
     * leaves the clone in its default form.
     */
    static void applyDagonForm(Entity entity) {
        try {
            Class<?> cls = Class.forName("net.mcreator.jujutsucraft.entity.DagonEntity");
            Field f = cls.getDeclaredField("DATA_form");
            f.setAccessible(true);
            EntityDataAccessor<Integer> da = (EntityDataAccessor<Integer>) f.get(null);
            entity.m_20088_().m_135381_(da, 1);
            cls.getDeclaredMethod("setTexture", String.class).invoke(entity, "dagon2");
            entity.m_6210_();
        } catch (Exception ignored) {}
    }

    /**
     * Same as applyDagonForm but with form 3 and the naoya_cursed_spirit3 texture.
     */
    static void applyNaoyaForm(Entity entity) {
        try {
            Class<?> cls = Class.forName("net.mcreator.jujutsucraft.entity.ZeninNaoyaCursedSpiritEntity");
            Field f = cls.getDeclaredField("DATA_form");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            EntityDataAccessor<Integer> da = (EntityDataAccessor<Integer>) f.get(null);
            entity.m_20088_().m_135381_(da, 3);
            cls.getDeclaredMethod("setTexture", String.class).invoke(entity, "naoya_cursed_spirit3");
            entity.m_6210_();
        } catch (Exception ignored) {}
    }
}
