/*
 * Tracks each server player's active technique number on every player tick and, when it changes
 * away from a positive value with the swap-cleanup gamerule on, bumps a per-player epoch counter
 * and runs finish to tear down the outgoing technique. Temporary items and owned entities are
 * stamped with the owner's UUID and the epoch at stamping time, and any stamp that no longer
 * matches is stale: items are deleted and entities recalled. Entities spawned inside a domain,
 * detected by the thread-local depth between enterDomain and leaveDomain or by tags and type
 * names, are exempt. The CLEANING set keeps observe from re-entering while finish runs.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmControlSession;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import com.obsadex.jujutsuslop.projection.AlternateProjection;
import com.obsadex.jujutsuslop.projection.ProjectionSuite;
import com.obsadex.jujutsuslop.projection.SuiteFx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AnimationResetProcedure;
import net.mcreator.jujutsucraft.procedures.DieTenShadowsTechniqueProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class TechniqueSwitches {
   /**
    * Last technique number seen per player, with weak keys so entries for gone players can be
    * collected; a missing previous value (first sighting) never triggers cleanup.
    */
   private static final Map<ServerPlayer, Integer> ACTIVE = new WeakHashMap<>();
   /**
    * Players whose finish cleanup is in progress; observe skips them so changes made during
    * cleanup cannot start a nested cleanup.
    */
   private static final Set<ServerPlayer> CLEANING = Collections.newSetFromMap(new WeakHashMap<>());
   /**
    * Per-thread nesting count of enterDomain/leaveDomain; while positive, spawned entities are
    * tagged as domain manifestations and markTemporaryItem leaves stacks unmarked.
    */
   private static final ThreadLocal<Integer> DOMAIN_DEPTH = ThreadLocal.withInitial(() -> 0);
   private static final String DOMAIN_SPAWN = "jslop_domain_manifestation";
   /**
    * Per-player counter key; item and entity stamps store the owner's value at stamping time, and
    * a mismatch marks them stale.
    */
   private static final String EPOCH = "jslop_technique_epoch";
   private static final String OWNER = "jslop_manifestation_owner";
   /**
    * Entity types treated as Ten Shadows summons; recall runs that technique's death procedure on
    * them before removing them.
    */
   private static final TagKey<EntityType<?>> SHADOWS = TagKey.m_203882_(
      Registries.f_256939_, new ResourceLocation("jujutsucraft", "ten_shadows_technique")
   );
   /**
    * Ammo-tagged entities count as manifestations unless flagged no_cursed_technique or of type
    * throwing_item.
    */
   private static final TagKey<EntityType<?>> AMMO = TagKey.m_203882_(
      Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo")
   );
   /**
    * Type paths in the jujutsucraft namespace that count as manifestations without needing any
    * owner tag.
    */
   private static final Set<String> SUMMONS = Set.of(
      "rika",
      "rika_2",
      "garuda",
      "garuda_ball",
      "moon_dregs",
      "shikigami_heterocephalus_glaber",
      "shikigami_pterosaur",
      "rozetsu_shikigami",
      "rozetsu_shikigami_vessel",
      "rozetsu_shikigami_vessel_2",
      "crow",
      "doll_1",
      "transfigured_human",
      "human_car",
      "cockroach_larva"
   );
   /**
    * Only stacks carrying this flag can ever be expired by expiredItem.
    */
   private static final String TEMPORARY_ITEM = "jslop_temporary_technique_item";

   private TechniqueSwitches() {
   }

   /**
    * Reads the player-variables capability and returns the second technique when SecondTechnique
    * is set, else the first, truncated from double to int. Returns 0 when the capability is
    * absent, which observe treats as no technique, so no cleanup follows.
    */
   public static int active(ServerPlayer p) {
      JujutsucraftModVariables.PlayerVariables v = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
      if (v == null) {
         return 0;
      } else {
         // Technique 5 with technique 3 as the second technique still counts as 5
         return v.PlayerCurseTechnique == 5.0 && v.SecondTechnique && v.PlayerCurseTechnique2 == 3.0
            ? 5
            : (int)(v.SecondTechnique ? v.PlayerCurseTechnique2 : v.PlayerCurseTechnique);
      }
   }

   /**
    * When this gamerule is off, a technique change neither triggers finish nor makes items stamped
    * with another technique number expire.
    */
   private static boolean swapCleanup(ServerPlayer p) {
      return JslopGamerules.isEnabled(p, JslopGamerules.TECHNIQUE_SWAP_CLEANUP);
   }

   /**
    * 18 and 51 are the two numbers treated as the CSM technique, here and in finish.
    */
   public static boolean csmActive(ServerPlayer p) {
      int ct = active(p);
      return ct == 18 || ct == 51;
   }

   /**
    * Lets other handlers see that a player is mid-cleanup; false for anything that is not a
    * ServerPlayer.
    */
   public static boolean cleaning(Entity entity) {
      return entity instanceof ServerPlayer p && CLEANING.contains(p);
   }

   /**
    * Must be paired with leaveDomain around domain code, or later spawns on this thread stay
    * tagged as domain manifestations.
    */
   public static void enterDomain() {
      DOMAIN_DEPTH.set(DOMAIN_DEPTH.get() + 1);
   }

   /**
    * Clamped at zero so an unmatched leave cannot drive the depth negative.
    */
   public static void leaveDomain() {
      DOMAIN_DEPTH.set(Math.max(0, DOMAIN_DEPTH.get() - 1));
   }

   /**
    * Records the current technique and compares it with the last one. Example: previous 18, next
    * 2, player alive, gamerule on: epoch goes 4 to 5 and finish(p, 18) runs. A switch from 0 only
    * records the new value. Skipped entirely during permissive scans and while the player is
    * already being cleaned.
    */
   public static void observe(ServerPlayer p) {
      if (!AbilityScanHandler.isPermissive() && !CLEANING.contains(p)) {
         int next = active(p);
         Integer previous = ACTIVE.put(p, next);
         if (previous != null && previous != next && previous > 0 && p.m_6084_() && swapCleanup(p)) {
            // Bumping the epoch invalidates everything tagged under the previous technique
            p.getPersistentData().m_128356_("jslop_technique_epoch", p.getPersistentData().m_128454_("jslop_technique_epoch") + 1L);
            // The epoch is bumped first so the expireTemporaryItems call inside finish already
            // sees every earlier stamp as stale.
            finish(p, previous);
         }
      }
   }

   /**
    * Handles both tick phases, so observe runs twice per tick; item expiry runs only at END.
    */
   @SubscribeEvent
   public static void tick(TickEvent.PlayerTickEvent event) {
      if (event.player instanceof ServerPlayer p) {
         observe(p);
         if (event.phase == TickEvent.Phase.END) {
            expireTemporaryItems(p);
         }
      }
   }

   /**
    * Observes first so a pending switch bumps the epoch before the stack is stamped with flag,
    * owner UUID, epoch and technique. Inside a domain (depth above 0) the stack stays unmarked and
    * never expires.
    */
   public static void markTemporaryItem(ServerPlayer p, ItemStack stack) {
      if (DOMAIN_DEPTH.get() <= 0) {
         observe(p);
         CompoundTag tag = stack.m_41784_();
         tag.m_128379_("jslop_temporary_technique_item", true);
         tag.m_128362_("jslop_manifestation_owner", p.m_20148_());
         tag.m_128356_("jslop_technique_epoch", p.getPersistentData().m_128454_("jslop_technique_epoch"));
         tag.m_128405_("jslop_item_technique", active(p));
      }
   }

   /**
    * A flagged stack is stale if it has no owner, belongs to another player, carries an old epoch,
    * or, with the gamerule on, records a technique other than the current one; the last && binds
    * before the ||. Untagged or unflagged stacks never expire.
    */
   private static boolean expiredItem(ServerPlayer p, ItemStack stack) {
      CompoundTag tag = stack.m_41783_();
      return tag != null
         && tag.m_128471_("jslop_temporary_technique_item")
         && (
            !tag.m_128403_("jslop_manifestation_owner")
               || !p.m_20148_().equals(tag.m_128342_("jslop_manifestation_owner"))
               || tag.m_128454_("jslop_technique_epoch") != p.getPersistentData().m_128454_("jslop_technique_epoch")
               || tag.m_128451_("jslop_item_technique") != active(p) && swapCleanup(p)
         );
   }

   /**
    * Checks every menu slot, every inventory index and the stack held on the cursor, replacing
    * stale ones with the empty stack; the trailing inventory and menu calls run only when
    * something was removed.
    */
   private static void expireTemporaryItems(ServerPlayer p) {
      boolean changed = false;

      for (Slot slot : p.f_36096_.f_38839_) {
         if (expiredItem(p, slot.m_7993_())) {
            slot.m_5852_(ItemStack.f_41583_);
            changed = true;
         }
      }

      for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
         if (expiredItem(p, p.m_150109_().m_8020_(i))) {
            p.m_150109_().m_6836_(i, ItemStack.f_41583_);
            changed = true;
         }
      }

      if (expiredItem(p, p.f_36096_.m_142621_())) {
         p.f_36096_.m_142503_(ItemStack.f_41583_);
         changed = true;
      }

      if (changed) {
         p.m_150109_().m_6596_();
         p.f_36096_.m_38946_();
      }
   }

   /**
    * Using a stale item shrinks it to zero and cancels the use, so its action never fires.
    */
   @SubscribeEvent
   public static void useTemporaryItem(PlayerInteractEvent.RightClickItem event) {
      if (event.getEntity() instanceof ServerPlayer p && expiredItem(p, event.getItemStack())) {
         event.getItemStack().m_41764_(0);
         event.setCanceled(true);
         p.f_36096_.m_38946_();
      }
   }

   /**
    * A stale item being picked up is discarded with its item entity instead of entering the
    * inventory.
    */
   @SubscribeEvent
   public static void collectTemporaryItem(EntityItemPickupEvent event) {
      if (event.getEntity() instanceof ServerPlayer p && expiredItem(p, event.getItem().m_32055_())) {
         event.getItem().m_146870_();
         event.setCanceled(true);
      }
   }

   /**
    * Freshly spawned non-player entities drop any epoch and owner copied into their data, so the
    * audit restamps them for their current owner; entities loaded from disk keep their stamps and
    * are audited at once.
    */
   @SubscribeEvent
   public static void joined(EntityJoinLevelEvent event) {
      if (!event.getLevel().m_5776_() && !event.loadedFromDisk() && !(event.getEntity() instanceof Player)) {
         event.getEntity().getPersistentData().m_128473_("jslop_technique_epoch");
         event.getEntity().getPersistentData().m_128473_("jslop_manifestation_owner");
      }

      // Spawns during a domain call are tagged so domainEntity exempts them from recall.
      if (!event.getLevel().m_5776_() && DOMAIN_DEPTH.get() > 0) {
         event.getEntity().getPersistentData().m_128379_("jslop_domain_manifestation", true);
      }

      if (!event.getLevel().m_5776_() && event.loadedFromDisk()) {
         auditManifestation(event.getEntity());
      }
   }

   /**
    * Every living entity is audited each server tick, so a living manifestation from an old epoch
    * is recalled within a tick of its owner switching.
    */
   @SubscribeEvent
   public static void livingTick(LivingEvent.LivingTickEvent event) {
      if (!event.getEntity().m_9236_().m_5776_()) {
         auditManifestation(event.getEntity());
      }
   }

   /**
    * Carries the epoch to the new player object; a death adds one, so everything stamped before
    * dying goes stale. Example: epoch 7 becomes 8 after death, stays 7 otherwise.
    */
   @SubscribeEvent
   public static void cloned(PlayerEvent.Clone event) {
      event.getEntity().getPersistentData().m_128356_(
         "jslop_technique_epoch", event.getOriginal().getPersistentData().m_128454_("jslop_technique_epoch") + (event.isWasDeath() ? 1 : 0)
      );
   }

   /**
    * True for Ten Shadows types, CSM-deployed or CSM-owned entities, non-exempt ammo, and
    * jujutsucraft entities that are in SUMMONS or carry an OWNER_UUID without no_cursed_technique.
    * throwing_item is excluded on both the ammo and owner paths.
    */
   private static boolean manifestation(Entity e) {
      CompoundTag d = e.getPersistentData();
      ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
      return e.m_6095_().m_204039_(SHADOWS)
         || d.m_128471_("CSM_DEPLOYED")
         || !d.m_128461_("JSLOP_CSM_OWNER").isEmpty()
         || e.m_6095_().m_204039_(AMMO) && !d.m_128471_("no_cursed_technique") && id != null && !id.m_135815_().equals("throwing_item")
         || id != null
            && id.m_135827_().equals("jujutsucraft")
            && (
               SUMMONS.contains(id.m_135815_())
                  || !d.m_128461_("OWNER_UUID").isEmpty() && !d.m_128471_("no_cursed_technique") && !id.m_135815_().equals("throwing_item")
            );
   }

   /**
    * Removed and non-manifestation entities are ignored, and domain entities are tagged instead of
    * recalled. The owner is the stamped UUID if that player is online, else the first online
    * player that owned() matches. The first audit with an owner stamps owner and epoch; later
    * audits recall on an epoch mismatch unless CSM's auto-return takes the entity. With no owner
    * online nothing happens.
    */
   public static void auditManifestation(Entity e) {
      if (!e.m_213877_() && manifestation(e)) {
         if (domainEntity(e)) {
            e.getPersistentData().m_128379_("jslop_domain_manifestation", true);
         } else {
            CompoundTag d = e.getPersistentData();
            ServerPlayer owner = null;
            if (d.m_128403_("jslop_manifestation_owner")) {
               owner = e.m_20194_().m_6846_().m_11259_(d.m_128342_("jslop_manifestation_owner"));
            }

            if (owner == null) {
               for (ServerPlayer player : e.m_20194_().m_6846_().m_11314_()) {
                  if (owned(player, e)) {
                     owner = player;
                     break;
                  }
               }
            }

            if (owner != null) {
               if (!d.m_128441_("jslop_technique_epoch")) {
                  d.m_128362_("jslop_manifestation_owner", owner.m_20148_());
                  d.m_128356_("jslop_technique_epoch", owner.getPersistentData().m_128454_("jslop_technique_epoch"));
               } else if (d.m_128454_("jslop_technique_epoch") != owner.getPersistentData().m_128454_("jslop_technique_epoch")
                  && !CsmNativeTechnique.recallAutoReturn(owner, e)) {
                  recall(owner, e);
               }
            }
         }
      }
   }

   /**
    * Walks up to 8 parent links and stops at a player, so a projectile fired by a domain entity
    * also counts as part of the domain.
    */
   public static boolean domainEntity(Entity e) {
      for (int depth = 0; e != null && depth < 8; e = parent(e)) {
         if (directDomainEntity(e)) {
            return true;
         }

         if (e instanceof Player) {
            break;
         }

         depth++;
      }

      return false;
   }

   /**
    * Tags or the domain expansion class decide first; otherwise the registry path is matched
    * against fixed prefixes and names, and an unregistered type is not a domain entity.
    */
   private static boolean directDomainEntity(Entity e) {
      CompoundTag d = e.getPersistentData();
      if (!d.m_128471_("domain_entity")
         && !d.m_128471_("jslop_domain_manifestation")
         && !(e instanceof DomainExpansionEntityEntity)) {
         ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
         if (id == null) {
            return false;
         } else {
            String name = id.m_135815_();
            return name.startsWith("entity_malevolent_shrine")
               || name.startsWith("entity_domain_")
               || name.startsWith("entity_jinichi_domain_")
               || name.equals("entity_rozetsu_domain")
               || name.equals("entity_witness_stand")
               || name.equals("judgeman");
         }
      } else {
         return true;
      }
   }

   /**
    * CLEANING covers the whole run, and the finally block sets COOLDOWN_TICKS to at least its
    * starting value and clears the set even if a step throws, so nothing in the cleanup can
    * shorten the cooldown.
    */
   private static void finish(ServerPlayer p, int outgoing) {
      CLEANING.add(p);
      CompoundTag d = p.getPersistentData();
      double cooldown = d.m_128459_("COOLDOWN_TICKS");

      try {
         AlternateProjection.interruptForDodge(p);
         ProjectionSuite.cut(p, SuiteFx.END_SWITCH);
         CsmNativeTechnique.stopRapidVolley(p);
         // CSM-specific teardown runs only for outgoing 18 or 51.
         if (outgoing == 18 || outgoing == 51) {
            CsmBarrierHandler.interruptForTechniqueSwitch(p);
            DecoyEscapeEventHandler.interruptForTechniqueSwitch(p);
            CsmControlSession.clear(p);
         }

         d.m_128405_("jslop_decoy_cnt", 0);
         // A negative skill value is kept as is, and then the cursed-technique effect and the
         // counter and animation resets are left alone as well.
         boolean frozen = d.m_128459_("skill") < 0.0;
         if (!frozen) {
            d.m_128347_("skill", 0.0);
         }

         d.m_128379_("attack", false);

         for (String key : new String[]{"PRESS_Z", "PRESS_W", "PRESS_SPACE", "jslop_yuta_keybind_active", "jslop_teleport_auth", "jslop_fwd_inject", "jslop_decoy_auth"}) {
            d.m_128379_(key, false);
         }

         if (!frozen) {
            p.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            ResetCounterProcedure.execute(p);
            AnimationResetProcedure.execute(p);
         }

         MobEffectInstance blood = p.m_21124_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get());
         // When neither technique slot still holds 10, the attack base is lowered by 0.6 per
         // amplifier level after the effect is removed, e.g. amplifier 3 lowers it by 1.8;
         // otherwise only the effect is removed.
         if (outgoing == 10 && blood != null && blood.m_19564_() > 0) {
            JujutsucraftModVariables.PlayerVariables v = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
            boolean nativeRemoval = v != null && (v.PlayerCurseTechnique == 10.0 || v.PlayerCurseTechnique2 == 10.0);
            int amplifier = blood.m_19564_();
            p.m_21195_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get());
            if (!nativeRemoval) {
               AttributeInstance attack = p.m_21051_(Attributes.f_22281_);
               if (attack != null) {
                  attack.m_22100_(attack.m_22115_() - amplifier * 0.6);
               }
            }
         }

         // Effects are looked up by name each time; names not in the registry are skipped.
         for (String effect : new String[]{
            "infinity_effect",
            "convergence",
            "star_rage",
            "comedian",
            "prayer_song",
            "insect_armor_technique",
            "instant_spirit_bodyof_distorted_killing_effect",
            "effect_kirin",
            "effect_reiki",
            "high_speed"
         }) {
            MobEffect fx = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", effect));
            if (fx != null) {
               p.m_21195_(fx);
            }
         }

         d.m_128379_("infinity", false);
         if (outgoing == 7) {
            p.m_21195_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
         }

         // Owned manifestations from every level are collected first and recalled afterwards, so
         // no entity is removed during the level scans.
         List<Entity> manifestations = new ArrayList<>();

         for (ServerLevel level : p.f_8924_.m_129785_()) {
            for (Entity e : level.m_8583_()) {
               if (owned(p, e) && !domainEntity(e) && manifestation(e)) {
                  manifestations.add(e);
               }
            }
         }

         // CSM's own recall runs before the generic loop, which re-checks removal so entities it
         // already removed are skipped.
         if (outgoing == 18 || outgoing == 51) {
            CsmNativeTechnique.recallForTechniqueSwitch(p);
         }

         for (Entity ex : manifestations) {
            if (!ex.m_213877_() && !CsmNativeTechnique.recallAutoReturn(p, ex)) {
               recall(p, ex);
            }
         }

         // For outgoing 6 or 16, a Mahoraga wheel worn on the head is cleared.
         if (outgoing == 6 || outgoing == 16) {
            ItemStack wheel = p.m_6844_(EquipmentSlot.HEAD);
            if (wheel.m_150930_(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get())) {
               p.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            }
         }

         // Runs after observe's epoch bump, so every temporary item stamped before the switch is
         // cleared here.
         expireTemporaryItems(p);
      } finally {
         d.m_128347_("COOLDOWN_TICKS", Math.max(cooldown, d.m_128459_("COOLDOWN_TICKS")));
         CLEANING.remove(p);
      }
   }

   /**
    * Follows parent links up to 8 steps, matching the player's UUID string against OWNER_UUID or
    * JSLOP_CSM_OWNER at each step, or finding the player as parent. Example: arrow shot by a
    * summon whose OWNER_UUID is p: no match on the arrow, parent is the summon, which matches at
    * step 2. Players, removed entities and p itself are never owned.
    */
   public static boolean owned(ServerPlayer p, Entity e) {
      if (e != p && !(e instanceof Player) && !e.m_213877_()) {
         Entity current = e;
         Entity parent;

         for (int depth = 0; depth < 8 && current != null; current = parent) {
            CompoundTag tag = current.getPersistentData();
            if (p.m_20149_().equals(tag.m_128461_("OWNER_UUID")) || p.m_20149_().equals(tag.m_128461_("JSLOP_CSM_OWNER"))) {
               return true;
            }

            parent = parent(current);
            if (parent == p) {
               return true;
            }

            if (parent == current) {
               return false;
            }

            depth++;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Uses the projectile owner first; otherwise resolves OWNER_UUID, falling back to
    * JSLOP_CSM_OWNER, in the entity's own server level, so owners in other levels give null. A
    * self-reference becomes null so walks cannot loop on it.
    */
   private static Entity parent(Entity e) {
      Entity parent = e instanceof Projectile projectile ? projectile.m_19749_() : null;
      if (parent == null && e.m_9236_() instanceof ServerLevel level) {
         String owner = e.getPersistentData().m_128461_("OWNER_UUID");
         if (owner.isEmpty()) {
            owner = e.getPersistentData().m_128461_("JSLOP_CSM_OWNER");
         }

         if (!owner.isEmpty()) {
            try {
               parent = level.m_8791_(UUID.fromString(owner));
            } catch (IllegalArgumentException invalidUuid) {
               // malformed owner UUID: treat as having no parent
            }
         }
      }

      return parent == e ? null : parent;
   }

   /**
    * Ten Shadows types get ambush cleared with Ambush_Number 1 and Despawn set before their death
    * procedure runs; every entity then gets 12 particles at mid-height, is detached from riding
    * links and removed.
    */
   private static void recall(ServerPlayer p, Entity e) {
      CompoundTag tag = e.getPersistentData();
      if (e.m_6095_().m_204039_(SHADOWS)) {
         if (tag.m_128471_("Ambush")) {
            tag.m_128379_("Ambush", false);
            tag.m_128347_("Ambush_Number", 1.0);
         }

         tag.m_128379_("Despawn", true);
         DieTenShadowsTechniqueProcedure.execute(e.m_9236_(), e);
      }

      if (e.m_9236_() instanceof ServerLevel level) {
         level.m_8767_(ParticleTypes.f_123762_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), 12, 0.35, 0.5, 0.35, 0.025);
      }

      e.m_8127_();
      e.m_20153_();
      e.m_146870_();
   }
}
