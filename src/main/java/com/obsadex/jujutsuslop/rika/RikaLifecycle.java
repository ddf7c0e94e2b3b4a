/*
 * Tracks which summoned Rika belongs to which server player, and removes any copy that is stale,
 * duplicated, retired or has no owner. Ownership is kept in two places that are checked against
 * each other: tags that bind stamps on the summon, and lease slots on the player (FULL holds a
 * string UUID, PARTIAL holds a UUID value). The player also carries an epoch counter, which depart
 * advances, and a list of retired UUIDs. beforeAi compares the summon's epoch stamp and the
 * retired list with the owner's, then rewrites the lease and rebinds. Forge handlers filter
 * targeting and damage through canAttack and mayHarm, call depart on logout, death and dimension
 * change, and release leases when a summon is destroyed.
 */
package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketRikaVeil;

import java.util.ArrayList;
import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.DieRikaProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Adopted Rika lifecycle, keyed by summoner: ownership, leases, targeting and cleanup.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class RikaLifecycle {

    /**
     * The two slots are read differently throughout: PARTIAL needs hasUUID before getUUID, while
     * FULL is compared as a string that reads empty when absent.
     */
    public static final String PARTIAL = "jslop_partial_rika_uuid";
    public static final String FULL = "RIKA_UUID";

    /** Summoner's UUID stamped onto the summon. */
    private static final String OWNER = "jslop_rika_owner";
    /** Summoner's epoch at bind time; a mismatch marks the summon stale. */
    private static final String EPOCH = "jslop_rika_epoch";
    /** UUIDs of summons this player has dismissed; they are removed if seen again. */
    private static final String RETIRED = "jslop_rika_retired";

    private RikaLifecycle() {
    }

    /** Adopted Rika only: not a strike actor, decoy or barrier clone, or a cursed spirit manipulation summon. */
    public static boolean summon(Entity entity) {
        // Every clause must hold, so a single marker, or being in the manipulation dimension,
        // excludes the entity; because the rest of this class starts from summon, such entities
        // are never leased, rebound or culled, and their targeting is not filtered.
        return PartialRikaAppearance.isRika(entity)
                && !entity.getPersistentData().m_128471_("CSM_DEPLOYED")
                && !RikaStrikes.actor(entity)
                && !entity.getPersistentData().m_128471_("JSLOP_DECOY_CLONE")
                && !entity.getPersistentData().m_128471_("JSLOP_BARRIER_CLONE")
                && !entity.m_9236_().m_46472_().m_135782_().toString().equals("jujutsucraft:cursed_spirit_manipulation_dimension")
                && entity.getPersistentData().m_128461_("JSLOP_CSM_OWNER").isEmpty()
                && !entity.getPersistentData().m_128403_("jslop_promotion_contract");
    }

    /** The online player who owns this Rika, or null. */
    public static ServerPlayer owner(Entity entity) {
        // Client-side entities have no server and yield null here.
        if (entity == null || entity.m_20194_() == null || !summon(entity)) {
            return null;
        }
        var tag = entity.getPersistentData();
        String uuid = tag.m_128461_(OWNER);
        if (uuid.isEmpty()) {
            // Fall back to jujutsucraft's own owner tag.
            uuid = tag.m_128461_("OWNER_UUID");
        }
        // UUID.fromString throws on an empty or malformed string, so a summon with neither tag
        // yields null; an offline owner also yields null because only the online player list is
        // searched.
        try {
            return entity.m_20194_().m_6846_().m_11259_(UUID.fromString(uuid));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** The summon names this player as owner, or this player's lease names the summon. */
    public static boolean owned(ServerPlayer player, Entity entity) {
        if (!summon(entity)) {
            return false;
        }
        var tag = entity.getPersistentData();
        // Any one of three matches is enough, so a lease alone can claim a summon whose tags name
        // nobody or another player.
        return player.m_20149_().equals(tag.m_128461_(OWNER))
                || player.m_20149_().equals(tag.m_128461_("OWNER_UUID"))
                || tracked(player, entity);
    }

    /**
     * Java binds && before ||, so the partial test only reads the UUID after hasUUID confirms one
     * is stored; a missing partial slot never matches.
     */
    private static boolean tracked(ServerPlayer player, Entity entity) {
        var tag = player.getPersistentData();
        return entity.m_20149_().equals(tag.m_128461_(FULL))
                || tag.m_128403_(PARTIAL)
                && entity.m_20148_().equals(tag.m_128342_(PARTIAL));
    }

    /** Stamps the player's ownership, epoch and alignment onto the summon. */
    public static void bind(ServerPlayer player, Entity entity) {
        // beforeAi calls this on every pass that keeps the summon, so the tags are rewritten
        // continuously; the epoch stamp is what lets a later depart, which bumps the player's
        // epoch, mark this summon stale.
        var tag = entity.getPersistentData();
        tag.m_128359_(OWNER, player.m_20149_());
        tag.m_128405_(EPOCH, player.getPersistentData().m_128451_(EPOCH));
        tag.m_128359_("OWNER_UUID", player.m_20149_());

        double lean = player.getPersistentData().m_128459_("friend_num");
        // A friend_num of 0.0 counts as unset, so a value is rolled once and stored on the player;
        // Math.random can return 0.0, so the roll is floored at Double.MIN_NORMAL to keep it
        // nonzero and stop it being rolled again.
        if (lean == 0.0) {
            lean = Math.max(Double.MIN_NORMAL, Math.random());
            player.getPersistentData().m_128347_("friend_num", lean);
        }
        // friend_num_worker must be nonzero for RikaVeilEvents.tick to send the departure veil.
        tag.m_128347_("friend_num", lean);
        tag.m_128347_("friend_num_worker", lean);
        tag.m_128379_("Player", true);
        tag.m_128379_("JujutsuSorcerer", player.getPersistentData().m_128471_("JujutsuSorcerer"));
        tag.m_128379_("CurseUser", player.getPersistentData().m_128471_("CurseUser"));
    }

    /** Resolve a stored UUID without trusting it to classify or authorize the entity. */
    public static Entity find(ServerPlayer player, String stored) {
        // Levels are searched in order and the first match is returned; a malformed or empty
        // string, or an entity in no loaded level, gives null, and the caller must still check
        // summon and ownership.
        try {
            UUID id = UUID.fromString(stored);
            for (ServerLevel level : player.f_8924_.m_129785_()) {
                Entity entity = level.m_8791_(id);
                if (entity != null) {
                    return entity;
                }
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    private static void retire(ServerPlayer player, String uuid) {
        // An empty UUID is ignored, so retiring an empty FULL slot adds nothing.
        if (uuid.isEmpty()) {
            return;
        }
        var tag = player.getPersistentData();
        // getList returns a fresh empty list when the key is absent, so the put below is what
        // creates the entry on first use; contains compares string contents, so a UUID is stored
        // at most once.
        ListTag retired = tag.m_128437_(RETIRED, 8);
        StringTag marker = StringTag.m_129297_(uuid);
        if (!retired.contains(marker)) {
            retired.add(marker);
        }
        tag.m_128365_(RETIRED, retired);
    }

    /**
     * Only a slot that currently names this entity is cleared, so a lease on a different Rika
     * survives.
     */
    private static void clearLease(ServerPlayer player, Entity entity) {
        var tag = player.getPersistentData();
        if (entity.m_20149_().equals(tag.m_128461_(FULL))) {
            tag.m_128473_(FULL);
        }
        if (tag.m_128403_(PARTIAL) && entity.m_20148_().equals(tag.m_128342_(PARTIAL))) {
            tag.m_128473_(PARTIAL);
        }
    }

    /** Unsummon only the partial bound to this leaseholder. */
    public static void dismissPartial(ServerPlayer player) {
        var tag = player.getPersistentData();
        if (!tag.m_128403_(PARTIAL)) {
            return;
        }
        // The UUID is retired before the lookup, so even if find misses an unloaded entity,
        // beforeAi discards it when it next ticks.
        String uuid = tag.m_128342_(PARTIAL).toString();
        retire(player, uuid);
        Entity entity = find(player, uuid);
        if (entity != null && summon(entity)) {
            dismiss(player, entity);
        }
        // The slot is removed even when dismiss was skipped or refused ownership.
        tag.m_128473_(PARTIAL);
    }

    /** Retires, releases and despawns a summon owned by this player. */
    public static void dismiss(ServerPlayer player, Entity entity) {
        if (!owned(player, entity)) {
            return;
        }
        retire(player, entity.m_20149_());
        clearLease(player, entity);
        // RikaVeilEvents.tick maps any flag other than 1 to its short delay of 6.
        entity.getPersistentData().m_128347_("despawn_flag", 2.0);
        // The departure veil (kind 1) is sent at once because the entity is discarded below and
        // will not tick again to send it.
        if (RikaVeilEvents.playersRika(entity)) {
            ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> entity),
                new PacketRikaVeil((byte) 1, entity.m_19879_(), false, 0)
            );
        }
        // The death procedure runs only when the summon shares the player's level; a Rika in
        // another dimension is simply discarded.
        if (entity.m_9236_() == player.m_9236_()) {
            DieRikaProcedure.execute(entity.m_9236_(), entity);
        }
        entity.m_146870_();
    }

    /** Death, log-out or dimension change: dismiss every owned summon, advance the epoch and clear the leases. */
    public static void depart(ServerPlayer player) {
        var tag = player.getPersistentData();
        // Both lease UUIDs are retired first, so summons that are unloaded and missed by the scan
        // below are still culled by beforeAi when they load.
        retire(player, tag.m_128461_(FULL));
        if (tag.m_128403_(PARTIAL)) {
            retire(player, tag.m_128342_(PARTIAL).toString());
        }

        // Owned entities are collected first so that dismiss does not discard entities from a
        // level's collection while it is being iterated.
        ArrayList<Entity> owned = new ArrayList<>();
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (owned(player, entity)) {
                    owned.add(entity);
                }
            }
        }
        for (Entity entity : owned) {
            dismiss(player, entity);
        }

        // Every summon stamped with the old epoch becomes stale in beforeAi: a Rika bound at epoch
        // 3 is discarded once its owner is at 4.
        tag.m_128405_(EPOCH, tag.m_128451_(EPOCH) + 1);
        tag.m_128473_(FULL);
        tag.m_128473_(PARTIAL);
        tag.m_128473_("jslop_rika_partial_auth");
    }

    /** Enforce exactly one lease-matched Rika, or remove the duplicate/stale entity and return false. */
    public static boolean beforeAi(Entity entity) {
        // Client-side entities and non-summons pass untouched; a true result means the entity was
        // kept.
        if (entity.m_9236_().m_5776_() || !summon(entity)) {
            return true;
        }
        if (entity.m_213877_()) {
            return false;
        }

        ServerPlayer owner = owner(entity);
        if (owner == null && entity.m_20194_() != null) {
            // Fall back to an online player whose lease names this entity.
            for (ServerPlayer candidate : entity.m_20194_().m_6846_().m_11314_()) {
                if (tracked(candidate, entity)) {
                    owner = candidate;
                    break;
                }
            }
        }
        var tag = entity.getPersistentData();
        // If no owner is found, a summon stamped by bind is discarded, while one that never had an
        // OWNER tag is left alone.
        if (owner == null) {
            if (!tag.m_128461_(OWNER).isEmpty()) {
                entity.m_146870_();
                return false;
            }
            return true;
        }

        var ownerTag = owner.getPersistentData();
        boolean retired = ownerTag.m_128437_(RETIRED, 8).contains(StringTag.m_129297_(entity.m_20149_()));
        // With an epoch stamp, any difference from the owner's epoch is stale. Without one, the
        // summon is stale only if the owner has departed at least once (epoch above 0) and no
        // lease names it.
        boolean staleLease = tag.m_128441_(EPOCH)
            ? tag.m_128451_(EPOCH) != ownerTag.m_128451_(EPOCH)
            : ownerTag.m_128451_(EPOCH) > 0 && !tracked(owner, entity);
        // Retired, stale, a dead owner or a different level: the lease is released and the entity
        // is discarded without the death procedure.
        if (retired || staleLease || !owner.m_6084_() || entity.m_9236_() != owner.m_9236_()) {
            clearLease(owner, entity);
            entity.m_146870_();
            return false;
        }

        boolean partial = PartialRikaAppearance.active(entity);
        String lease = partial ? PARTIAL : FULL;
        // A partial whose owner has not unlocked it goes through dismiss, so it is also retired.
        if (lease.equals(PARTIAL) && !PartialRikaUnlock.unlocked(owner)) {
            dismiss(owner, entity);
            return false;
        }
        if (lease.equals(PARTIAL) && !ownerTag.m_128461_(FULL).isEmpty()) {
            // A full Rika supersedes a partial one.
            clearLease(owner, entity);
            entity.m_146870_();
            return false;
        }
        // selected is the UUID in the matching slot; an empty slot lets this entity claim it
        // below, while a different UUID marks this one as a duplicate.
        String selected = lease.equals(PARTIAL)
            ? (ownerTag.m_128403_(PARTIAL) ? ownerTag.m_128342_(PARTIAL).toString() : "")
            : ownerTag.m_128461_(FULL);
        if (!selected.isEmpty() && !selected.equals(entity.m_20149_())) {
            entity.m_146870_();
            return false;
        }
        // Only a living entity writes the lease, so a dying Rika cannot take the slot.
        if (entity.m_6084_()) {
            if (lease.equals(PARTIAL)) {
                ownerTag.m_128362_(PARTIAL, entity.m_20148_());
            } else {
                ownerTag.m_128359_(FULL, entity.m_20149_());
            }
        }
        bind(owner, entity);
        // A current target that canAttack now rejects is cleared together with the last attacker,
        // and the summon's attack flag, target counter and skill are reset.
        if (entity instanceof Mob mob && mob.m_5448_() != null && !canAttack(entity, mob.m_5448_())) {
            mob.m_6710_(null);
            mob.m_6703_(null);
            tag.m_128379_("flag_attack", false);
            tag.m_128347_("cnt_target", 0.0);
            tag.m_128347_("skill", 0.0);
        }
        return true;
    }

    /** Whether an existing full Rika blocks a new full summon. */
    public static boolean fullSummonBlocked(ServerPlayer player) {
        String uuid = player.getPersistentData().m_128461_(FULL);
        // Candidates are collected before any check because beforeAi may discard entities.
        if (uuid.isEmpty() && player.getPersistentData().m_128459_("cnt1") == 0.0) {
            // The slot is empty: re-adopt the first owned full Rika that passes the lease checks.
            ArrayList<Entity> candidates = new ArrayList<>();
            for (ServerLevel level : player.f_8924_.m_129785_()) {
                for (Entity candidate : level.m_8583_()) {
                    if (owned(player, candidate) && !PartialRikaAppearance.active(candidate)) {
                        candidates.add(candidate);
                    }
                }
            }
            for (Entity candidate : candidates) {
                // beforeAi writes the FULL lease for the candidate it keeps, so the slot is read
                // again; it can stay empty if the candidate was kept without an owner.
                if (beforeAi(candidate)) {
                    uuid = player.getPersistentData().m_128461_(FULL);
                    break;
                }
            }
        }
        if (uuid.isEmpty()) {
            return false;
        }
        Entity rika = find(player, uuid);
        // Leases survive unloading (see removed), so a leased Rika in no loaded level still
        // blocks.
        if (rika == null) {
            return true;
        }
        // A dead or no-longer-adopted entity frees the slot and allows the summon.
        if (!rika.m_6084_() || !summon(rika)) {
            player.getPersistentData().m_128473_(FULL);
            return false;
        }
        // A live Rika blocks only if beforeAi keeps it; a stale or duplicate one is removed and
        // the summon goes ahead.
        return beforeAi(rika);
    }

    /**
     * Restamps the Rika in the FULL slot with the player's current epoch and tags, but only if it
     * is loaded and still an adopted summon.
     */
    public static void bindFull(ServerPlayer player) {
        Entity entity = find(player, player.getPersistentData().m_128461_(FULL));
        if (entity != null && summon(entity)) {
            bind(player, entity);
        }
    }

    /** Targets Rika must not attack: her owner, herself, allies, the owner's summons and pets, and players the owner may not hurt. */
    public static boolean spared(ServerPlayer owner, Entity rika, Entity target) {
        // Null and dead targets count as spared, so canAttack always refuses them.
        if (target == null || target == owner || target == rika || !target.m_6084_() || owner.m_7307_(target)) {
            return true;
        }
        // This includes any entity whose jujutsucraft owner tag names the owner, such as other
        // summons.
        if (owner.m_20149_().equals(target.getPersistentData().m_128461_("OWNER_UUID"))) {
            return true;
        }
        if (target instanceof TamableAnimal tame && owner.m_20148_().equals(tame.m_21805_())) {
            return true;
        }
        // A player is spared when the owner's canHarmPlayer check denies it, or when that player
        // is in creative or spectator mode.
        return target instanceof Player player && (!owner.m_7099_(player) || player.m_7500_() || player.m_5833_());
    }

    /** Recent attackers or victims of the owner, recent attackers of Rika, or mobs targeting either. */
    public static boolean canAttack(Entity rika, Entity target) {
        ServerPlayer owner = owner(rika);
        if (owner == null) {
            // An owned Rika whose owner cannot be found stays passive.
            return rika.getPersistentData().m_128461_(OWNER).isEmpty();
        }
        if (spared(owner, rika, target)) {
            return false;
        }

        // Each window is 200 ticks: if the owner was hit at tick 1000, that attacker stays a valid
        // target through tick 1199, and at 1200 it is not.
        boolean owner20s = owner.m_21188_() == target && owner.f_19797_ - owner.m_21213_() < 200;
        boolean command20s = owner.m_21214_() == target && owner.f_19797_ - owner.m_21215_() < 200;
        boolean self20s = rika instanceof LivingEntity living && living.m_21188_() == target
                && living.f_19797_ - living.m_21213_() < 200;
        // No time limit applies here: any mob currently targeting the owner or this Rika may be
        // attacked.
        boolean hostileSpirit = target instanceof Mob mob
                && (mob.m_5448_() == owner || mob.m_5448_() == rika);
        return owner20s || command20s || self20s || hostileSpirit;
    }

    /**
     * While a strike plays, its own rules decide; otherwise the summon targeting rules apply.
     */
    public static boolean mayHarm(Entity rika, Entity target) {
        if (RikaStrikes.performing(rika)) {
            return RikaStrikes.mayHit(rika, target);
        }
        // Entities that are not adopted summons are never restricted here.
        return !summon(rika) || canAttack(rika, target);
    }

    /**
     * Runs at highest priority and replaces a new target that an adopted summon may not attack
     * with null.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void targeting(LivingChangeTargetEvent event) {
        if (summon(event.getEntity()) && !canAttack(event.getEntity(), event.getNewTarget())) {
            event.setNewTarget(null);
        }
    }

    /**
     * Runs at highest priority and cancels the attack when mayHarm refuses it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingAttackEvent event) {
        Entity attacker = event.getSource().m_7639_();
        // If a projectile is found as the causing entity, its owner is used instead; that owner
        // may be null, and then nothing is cancelled.
        if (attacker instanceof Projectile projectile) {
            attacker = projectile.m_19749_();
        }
        if (attacker != null && !mayHarm(attacker, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Logout ends every owned summon and lease through depart.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            depart(player);
        }
    }

    /**
     * A player's death runs depart at lowest priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            depart(player);
        }
    }

    /**
     * A dimension change runs depart, so no Rika follows the player across levels.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            depart(player);
        }
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        // Only removals that destroy the entity release the lease; unloading keeps it.
        if (entity.m_20194_() == null || !summon(entity)
                || entity.m_146911_() == null || !entity.m_146911_().m_146965_()) {
            return;
        }
        // Every online player is checked; clearLease only touches slots that name this entity.
        for (ServerPlayer player : entity.m_20194_().m_6846_().m_11314_()) {
            clearLease(player, entity);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clone(PlayerEvent.Clone event) {
        var original = event.getOriginal().getPersistentData();
        var replacement = event.getEntity().getPersistentData();
        // The epoch was already bumped by depart on death, and copying it keeps summons stamped
        // with the old epoch stale for the respawned player.
        replacement.m_128405_(EPOCH, original.m_128451_(EPOCH));
        // Retirements and the epoch carry over to the respawned player; the leases do not.
        if (original.m_128441_(RETIRED)) {
            // A copy is stored so the two players do not share one list tag.
            replacement.m_128365_(RETIRED, original.m_128423_(RETIRED).m_6426_());
        }
        replacement.m_128473_(FULL);
        replacement.m_128473_(PARTIAL);
    }
}
