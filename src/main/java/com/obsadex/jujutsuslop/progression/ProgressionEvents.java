/*
 * Routes Forge events into the progression, rank-assignment and mission code. The per-tick handler
 * drives missions, keeps earned experience at least as high as fame allows, counts down Focused
 * Study, and periodically applies and syncs progression. Clone, login and logout handlers carry
 * data across respawns and close assignments. Damage handlers stop contract members from hurting
 * each other and trace owned attackers for BreakthroughStudy. Contract links live in persistent
 * data under jslop_promotion_contract and jslop_contract_player, and the join, targeting,
 * interaction and drop handlers read them.
 */
package com.obsadex.jujutsuslop.progression;

import com.obsadex.jujutsuslop.item.BindingVowItem;
import com.obsadex.jujutsuslop.item.CursedFingerItem;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ProgressionEvents {

    /**
     * Mission hooks run first, whatever the progression state. After that, a disabled player
     * departs and is disabled, and a player with m_6084_ false departs with the defeat message and
     * stops studying. Only the remaining players reach the study countdown and the periodic apply
     * and sync.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        MissionDebrief.tick(p);
        if (p.f_19797_ % 20 == 0) MissionSummons.restore(p);
        if (RiverDistrict.visiting(p)) MissionInstances.tick(p);
        // Send the player back once nothing keeps them in a mission instance.
        if (p.m_6084_() && !RankProgression.active(p) && !MissionDebrief.active(p)
                && !RiverDistrict.visiting(p) && !PartyMissions.companion(p)
                && MissionInstances.hasReturn(p)) MissionInstances.leave(p);
        // While the overhaul is disabled, keep earned experience in step with the player's fame.
        if (p.m_6084_() && p.f_19797_ % 20 == 0 && !PlayerProgression.enabled(p)) {
            PlayerProgression.initialize(p);
            var d = PlayerProgression.data(p);
            var v = PlayerProgression.vars(p);
            if (v != null) {
                // Uses the same never-lower rule as the main path. With 300 stored and a fame
                // worth 200, earned stays 300 and no sync is sent.
                int earned = Math.max(d.m_128451_("earned"), ProgressionRules.earned(v.PlayerFame));
                if (earned != d.m_128451_("earned")) {
                    d.m_128405_("earned", earned);
                    PlayerProgression.sync(p);
                }
            }
        }
        // The disabled case returns here on every tick, not just every twentieth, so depart and
        // disable are called repeatedly while the overhaul stays off.
        if (!PlayerProgression.enabled(p)) {
            RankProgression.depart(p, "Assignment closed: progression disabled.");
            PlayerProgression.disable(p);
            return;
        }
        if (!p.m_6084_()) {
            RankProgression.depart(p, "Assignment failed: sorcerer defeated.");
            PlayerProgression.stopStudy(p);
            return;
        }

        PlayerProgression.initialize(p);
        var d = PlayerProgression.data(p);
        var v = PlayerProgression.vars(p);
        if (v == null) return;

        RankProgression.tick(p);

        d.m_128405_("earned", Math.max(d.m_128451_("earned"), ProgressionRules.earned(v.PlayerFame)));
        if (d.m_128451_("studyCooldown") > 0) d.m_128405_("studyCooldown", d.m_128451_("studyCooldown") - 1);

        if (PlayerProgression.study(p)) {
            // Study ends early if either of the first two player-state checks holds, if the player
            // already has the flag named by studyFlag, or if either technique value differs from
            // the one stored under studyCT1 or studyCT2.
            if (p.m_7500_() || p.m_5833_()
                    || PlayerProgression.has(p, d.m_128461_("studyFlag"))
                    || v.PlayerCurseTechnique != d.m_128459_("studyCT1")
                    || v.PlayerCurseTechnique2 != d.m_128459_("studyCT2")) {
                PlayerProgression.stopStudy(p);
            } else {
                // Counts down by one per tick; a study started at 3 reaches 0 on the third tick
                // and is then stopped.
                d.m_128405_("studyTicks", d.m_128451_("studyTicks") - 1);
                if (d.m_128451_("studyTicks") == 0) {
                    // Leave a non-zero marker before stopping the finished study.
                    d.m_128405_("studyTicks", 1);
                    PlayerProgression.stopStudy(p);
                }
            }
        }

        // apply runs on every tenth value of f_19797_, independent of the sync interval below.
        if (p.f_19797_ % 10 == 0) PlayerProgression.apply(p);
        // Sync more often while an assignment, debrief or party mission is running.
        if (p.f_19797_ % (RankProgression.active(p) || MissionDebrief.active(p)
                || PartyMissions.companion(p) ? 5 : 20) == 0) PlayerProgression.sync(p);
    }

    /**
     * Departs the old player's assignment, then copies its progression tag onto the new entity. On
     * the copy, the four applied-state flags are reset to false. An unfinished study (studyTicks
     * above 0) gets a 1200 cooldown, and the study target is cleared to -1.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        if (e.getOriginal() instanceof ServerPlayer p) RankProgression.depart(p,
                "Assignment interrupted by respawn.");
        if (e.getOriginal().getPersistentData().m_128441_("jslop_progression_v1")) {
            var copy = PlayerProgression.data(e.getOriginal()).m_6426_();
            copy.m_128379_("applied", false);
            copy.m_128379_("capacitySet", false);
            copy.m_128379_("ownStrength", false);
            copy.m_128379_("ownResistance", false);
            if (copy.m_128451_("studyTicks") > 0) copy.m_128405_("studyCooldown", 1200);
            copy.m_128405_("studyTicks", 0);
            copy.m_128405_("studyTarget", -1);
            e.getEntity().getPersistentData().m_128365_("jslop_progression_v1", copy);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) RankProgression.depart(p,
                "Assignment closed on disconnect. Earned recommendations retained.");
        // Study is stopped on logout even for entities that are not server players.
        PlayerProgression.stopStudy(e.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            PartyMissions.login(p);
            RankProgression.cancel(p, "Interrupted assignment closed on login.");
            if (PlayerProgression.enabled(p)) {
                PlayerProgression.initialize(p);
                RankProgression.initialize(p);
                PlayerProgression.stopStudy(p);
                PlayerProgression.apply(p);
            }
            PlayerProgression.restoreLoadedHealth(p);
            if (PlayerProgression.enabled(p)) PlayerProgression.sync(p);
        }
    }

    /**
     * Cancels the hurt event when attacker and victim carry the same contract UUID. Self-inflicted
     * damage and damage with no attributed entity pass through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void contractFriendlyFire(LivingHurtEvent e) {
        var victim = e.getEntity().getPersistentData();
        Entity source = e.getSource().m_7639_();
        if (source == null || source == e.getEntity()) return;
        if (victim.m_128403_("jslop_promotion_contract")
                && source.getPersistentData().m_128403_("jslop_promotion_contract")
                && victim.m_128342_("jslop_promotion_contract")
                        .equals(source.getPersistentData().m_128342_("jslop_promotion_contract")))
            e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent e) {
        // Rank damage accounting sees the directly attributed entity, before the owner chain below
        // is followed.
        RankProgression.damage(e.getEntity(), e.getSource().m_7639_(), e.getAmount());

        // Follow owner links from projectiles and owned entities back to the responsible attacker.
        Entity source = e.getSource().m_7639_();
        // Follows at most five hops. For example, an arrow fired by a summon whose OWNER_UUID
        // names a player goes from arrow to summon through the projectile owner, then from summon
        // to player through the tag, and stops at the ServerPlayer. Catalogued structure-only or
        // mission-only living entities count as attackers themselves. An entity with no owner, or
        // one whose OWNER_UUID does not parse, leaves source null.
        for (int guard = 0; source != null && guard < 5; guard++) {
            var id = ForgeRegistries.ENTITY_TYPES.getKey(source.m_6095_());
            var entry = JjcEntityCatalog.entries().get(id);
            if (source instanceof ServerPlayer || (source instanceof LivingEntity && entry != null
                    && (entry.policy() == JjcEntityCatalog.Policy.STRUCTURE_ONLY
                            || entry.policy() == JjcEntityCatalog.Policy.MISSION_ONLY))) break;
            Entity owner = source instanceof Projectile projectile ? projectile.m_19749_() : null;
            if (owner == null && source.m_9236_() instanceof ServerLevel level) {
                try {
                    owner = level.m_8791_(java.util.UUID.fromString(
                            source.getPersistentData().m_128461_("OWNER_UUID")));
                } catch (IllegalArgumentException ignored) {}
            }
            // A self-owned entity has no attacker to follow.
            if (owner == source) {
                source = null;
                break;
            }
            source = owner;
        }

        // If the victim is an enabled player and the traced source is living, the victim's
        // encounter is recorded with true. Otherwise, an enabled player source records it with
        // false. When both sides are enabled players, only the victim's branch runs.
        if (e.getAmount() > 0f && e.getEntity() instanceof ServerPlayer p && PlayerProgression.enabled(p)
                && source instanceof LivingEntity attacker) {
            BreakthroughStudy.encounter(p, attacker, e.getAmount(), true);
        } else if (e.getAmount() > 0f && source instanceof ServerPlayer player
                && PlayerProgression.enabled(player)) {
            BreakthroughStudy.encounter(player, e.getEntity(), e.getAmount(), false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(PlayerInteractEvent.RightClickItem e) {
        // Cancels right-click use of items that BreakthroughStudy blocks, but only while the user
        // has progression enabled.
        if (PlayerProgression.enabled(e.getEntity()) && BreakthroughStudy.blockedItem(e.getItemStack())) {
            e.setCanceled(true);
            e.getEntity().m_5661_(Component.m_237113_(
                    "Learn this ability through jujutsu practice, Focused Study or a teacher. Mastery items do not work while the progression overhaul is enabled."),
                    true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && MissionInstances.hasReturn(p)) {
            // Move the dropped items to the player's return point.
            var level = MissionInstances.returnLevel(p);
            var pos = MissionInstances.returnPosition(p);
            for (ItemEntity drop : e.getDrops()) {
                // Each drop is spawned again as a copy of its stack at the return position. The
                // list is then cleared, so the originals do not also drop where the player died.
                ItemEntity returned = new ItemEntity(level, pos.f_82479_, pos.f_82480_,
                        pos.f_82481_, drop.m_32055_().m_41777_());
                // Let the returned items be picked up at once.
                returned.m_32060_();
                level.m_7967_(returned);
            }
            e.getDrops().clear();
        }
        // Contract entities drop nothing and skip the blocked-item filter below.
        if (e.getEntity().getPersistentData().m_128403_("jslop_promotion_contract")) {
            e.getDrops().clear();
            return;
        }
        if (!ProgressionWorldgen.enabled(e.getEntity().m_9236_())) return;
        // Blocked items are filtered only when ProgressionWorldgen reports the dying entity's
        // level as enabled.
        e.getDrops().removeIf(item -> BreakthroughStudy.blockedItem(item.m_32055_()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        RankProgression.death(e.getEntity());
        if (e.getEntity() instanceof ServerPlayer p) RankProgression.depart(p,
                "Assignment failed: sorcerer defeated.");
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent e) {
        // On the server side, a living entity that leaves its level while dead, or with the KILLED
        // removal reason, is also passed to RankProgression.death. A killed entity can therefore
        // reach it both here and through the death handler.
        if (!e.getLevel().m_5776_() && e.getEntity() instanceof LivingEntity living && (
                living.m_21224_() || living.m_146911_() == Entity.RemovalReason.KILLED))
            RankProgression.death(living);
    }

    /**
     * Returns true only for a server player whose contract matches a non-observer target and who
     * holds either a cursed finger or a binding vow. Because && binds tighter than ||, the
     * isMahito check applies to the binding vow alone.
     */
    private static boolean takeoverAllowed(Player player, Entity target, ItemStack item) {
        return player instanceof ServerPlayer p && RankProgression.matches(p, target)
                && !target.getPersistentData().m_128471_("jslop_contract_observer")
                && (item.m_41720_() instanceof CursedFingerItem
                        || item.m_41720_() instanceof BindingVowItem && BindingVowItem.isMahito(target));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void observerInteraction(PlayerInteractEvent.EntityInteract e) {
        if (e.getTarget().getPersistentData().m_128471_("jslop_contract_observer")) e.setCanceled(true);
    }

    /**
     * Repeats the observer check at lowest priority, so the interaction is cancelled at both ends
     * of the handler order.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void contractInteraction(PlayerInteractEvent.EntityInteract e) {
        if (e.getTarget().getPersistentData().m_128471_("jslop_contract_observer")) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void contractInteractionSpecific(PlayerInteractEvent.EntityInteractSpecific e) {
        if (e.getTarget().getPersistentData().m_128471_("jslop_contract_observer")) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void observerTarget(LivingChangeTargetEvent e) {
        if (e.getEntity().m_9236_().m_5776_()) return;
        // Observers never keep a target: any new target is cleared.
        if (e.getEntity().getPersistentData().m_128471_("jslop_contract_observer")) {
            e.setNewTarget(null);
            return;
        }
        // Entities aiming at an observer turn to their contract player instead, if that player still matches.
        if (e.getNewTarget() != null && e.getNewTarget().getPersistentData().m_128471_("jslop_contract_observer")) {
            CompoundTag tag = e.getEntity().getPersistentData();
            // The contract player is looked up by UUID among online players. If that player is
            // missing, has m_6084_ false, or no longer matches, the attacker gets no target
            // instead.
            ServerPlayer player = tag.m_128403_("jslop_contract_player")
                    ? e.getEntity().m_20194_().m_6846_().m_11259_(tag.m_128342_("jslop_contract_player")) : null;
            e.setNewTarget(player != null && player.m_6084_() && RankProgression.matches(player, e.getEntity())
                    ? player : null);
        }
    }

    @SubscribeEvent
    public static void contractJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_()) return;
        CompoundTag tag = e.getEntity().getPersistentData();
        // Owned entities inherit their owner's contract.
        if (!tag.m_128403_("jslop_promotion_contract") && e.getLevel() instanceof ServerLevel level) {
            // Tries OWNER_UUID and then Owner, reading each as a stored UUID or else parsing it
            // from a string; a key that does not parse is skipped. The first owner found with a
            // contract supplies both the contract UUID and the player UUID.
            for (String key : new String[]{"OWNER_UUID", "Owner"}) {
                try {
                    UUID uuid = tag.m_128403_(key) ? tag.m_128342_(key) : UUID.fromString(tag.m_128461_(key));
                    Entity parent = level.m_8791_(uuid);
                    if (parent != null && parent.getPersistentData().m_128403_("jslop_promotion_contract")) {
                        tag.m_128362_("jslop_promotion_contract",
                                parent.getPersistentData().m_128342_("jslop_promotion_contract"));
                        tag.m_128362_("jslop_contract_player",
                                parent.getPersistentData().m_128342_("jslop_contract_player"));
                        break;
                    }
                } catch (IllegalArgumentException ignored) {}
            }
        }
        if (!tag.m_128403_("jslop_promotion_contract")) return;
        ServerPlayer p = e.getLevel().m_7654_().m_6846_().m_11259_(tag.m_128342_("jslop_contract_player"));
        // A player counts only while online, enabled and matching the entity. Matching mobs get
        // MissionKechizuCombat.prepare; everything else is removed.
        if (p != null && PlayerProgression.enabled(p) && RankProgression.matches(p, e.getEntity())) {
            if (e.getEntity() instanceof Mob mob) MissionKechizuCombat.prepare(mob);
        } else {
            // Contract entities without a matching player are removed.
            e.setCanceled(true);
            e.getEntity().m_146870_();
        }
    }
}
