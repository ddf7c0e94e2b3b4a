/*
 * Tracks casts of CSM skills that a player (the owner) makes directly or through a spirit caster,
 * along with the shared cooldown that follows them. startPaid checks ready, charges cursed energy
 * and calls begin. begin writes a CAST record on the caster and a copy with the caster's UUID and
 * dimension under OWNER_CAST on the owner, applies a cooldown effect and extends the shared
 * cooldown. The caster's side is marked finished through afterDispatch, finish or detach, which
 * record the remaining cooldown. update runs each owner tick to fold that into the shared
 * cooldown, drop stale cast state and push HUD packets through sync. All stored times are
 * overworld game ticks, so owner and caster agree across dimensions.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.TechniqueGate;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncCsmCooldown;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class CsmCastCooldowns {
  /**
   * Persistent-data key of the cast record on the caster; it holds owner UUID, skill, ticks and
   * extract, and later gains paid, finished, remaining and finished_at.
   */
  public static final String CAST = "jslop_csm_cast";
  private static final String OWNER_CAST = "jslop_csm_owner_cast";
  private CsmCastCooldowns() {}

  /**
   * Reads the overworld clock rather than the owner's own level, so every stored deadline uses one
   * time base whatever dimension the owner is in.
   */
  public static long now(ServerPlayer owner) {
    return owner.server.overworld().getGameTime();
  }

  /**
   * A nonzero "skill" value or any one of the three effects counts as busy; blockReason applies
   * this to both the owner and the spirit.
   */
  public static boolean busy(LivingEntity caster) {
    return caster.getPersistentData().getDouble("skill") != 0.0
      || caster.hasEffect(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
      || caster.hasEffect(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
      || caster.hasEffect(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
  }

  public static boolean ready(ServerPlayer owner, LivingEntity caster, int skill) {
    // Refreshes the shared cooldown and cast record first, so a cast that has just ended no longer
    // blocks the checks below.
    update(owner);
    if (!owner.isAlive() || owner.isSpectator() || !caster.isAlive()) return false;
    String blocked = blockReason(owner, caster);
    // Any non-empty reason is shown on the action bar and refuses the cast.
    if (!blocked.isEmpty()) { owner.displayClientMessage(Component.literal(blocked), true); return false; }
    // Skill 1415 cast by the owner also needs a Hanami Hand in either hand whose item cooldown has
    // expired; the main hand is chosen when both hold one.
    if (skill == 1415 && caster == owner) {
      ItemStack hand = flowerHand(owner);
      if (hand.isEmpty()
          || owner.getCooldowns().isOnCooldown(hand.getItem())) {
        owner.displayClientMessage(Component.literal(
          "Flower Offering requires a ready Hanami Hand."), true);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the first matching reason in this fixed order, or an empty string when the cast may go
   * ahead; CsmCommandStatus shows the same text on the HUD. The spirit-casting check comes before
   * the spirit-cooldown check, so a spirit in mid-cast reports "Spirit casting" even though
   * busy(caster) would also match.
   */
  public static String blockReason(ServerPlayer owner, LivingEntity caster) {
    if (TechniqueGate.blocked(owner)) return "Your technique is unavailable";
    if (TechniqueGate.blocked(caster)) return "Spirit: " + TechniqueGate.reason(caster);
    // A simple-domain effect at amplifier 0 does not block; only amplifier 1 or higher does.
    if (caster != owner && caster.hasEffect(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())
        && caster.getEffect(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()).getAmplifier() > 0)
      return "Spirit defending";
    if (CsmMeta.isOnCooldown(owner, now(owner))) return "Shared CSM cooldown";
    if (busy(owner)) return "You are busy";
    if (caster != owner && (caster.getPersistentData().getDouble("skill") != 0.0
        || caster.hasEffect(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())))
      return "Spirit casting";
    if (caster != owner && busy(caster)) return "Spirit cooldown";
    return "";
  }

  /** Charges CE and starts the cast; if the cursed-technique effect cannot be
   * applied, the cast state, shared cooldown and payment are rolled back. */
  public static int startPaid(ServerPlayer owner, LivingEntity caster, int skill,
                              String summonName, boolean extraction) {
    // Returns -1 on refusal or failure, otherwise the cooldown length in ticks from begin.
    if (!ready(owner, caster, skill)) return -1;
    CsmCastPayment.Receipt paid = CsmCastPayment.pay(owner, skill);
    if (paid == null) return -1;
    // Saved before begin extends the shared cooldown, so a failed start can restore it.
    long previousCooldown = CsmMeta.cooldownUntil(owner);
    int ticks = begin(owner, caster, skill, summonName, extraction);
    // begin has just stored the CAST compound, so this write lands in the caster's tag rather than
    // in a detached empty one.
    caster.getPersistentData().getCompound(CAST).putDouble("paid", paid.amount());
    // The effect lasts Integer.MAX_VALUE ticks with no ambient flag or particles; update treats
    // losing it as the end of the cast.
    boolean started = caster.addEffect(new MobEffectInstance(
      JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
    if (!started) {
      // Undoes what begin wrote (cooldown effect, both cast records, skill and flags, and the
      // shared cooldown), then refunds the receipt and resyncs the HUD as not casting.
      caster.removeEffect(CsmAbilityCooldowns.combat(skill)
        ? JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
        : JujutsucraftModMobEffects.COOLDOWN_TIME.get());
      caster.getPersistentData().remove(CAST);
      caster.getPersistentData().putDouble("skill", 0);
      caster.getPersistentData().putBoolean("CSM_EXTRACT_ACTIVE", false);
      caster.getPersistentData().putBoolean("PRESS_Z", false);
      owner.getPersistentData().remove(OWNER_CAST);
      owner.getPersistentData().getCompound("csm_meta").putLong("cd_until", previousCooldown);
      paid.rollback(owner);
      sync(owner, false, extraction);
      return -1;
    }
    return ticks;
  }

  /** Clears the caster's per-cast counters and arms the given skill. */
  public static void reset(LivingEntity caster, int skill, int ticks) {
    CompoundTag tag = caster.getPersistentData();
    tag.putDouble("Damage", 0);
    // Zeroes cnt1 through cnt10; cnt6 is set to -2.5 only after the loop, so moving that line
    // above the loop would lose its value.
    for (int i = 1; i <= 10; i++) tag.putDouble("cnt" + i, 0);
    tag.putBoolean("attack", false);
    tag.putBoolean("betrayal", false);
    tag.putDouble("skill", skill);
    tag.putDouble("cnt6", -2.5D);
    tag.putDouble("COOLDOWN_TICKS", ticks);
    tag.putBoolean("PRESS_Z", true);
  }

  public static int begin(ServerPlayer owner, LivingEntity caster, int skill,
                          String summonName, boolean extraction) {
    // Base ticks for the skill, summon and extraction mode are scaled by the owner's
    // jslop_qoc_cd_level.
    int ticks = CsmAbilityCooldowns.scaled(
      CsmAbilityCooldowns.baseTicks(skill, summonName, extraction),
      owner.getPersistentData().getInt("jslop_qoc_cd_level"));
    reset(caster, skill, ticks);
    CompoundTag casting = new CompoundTag();
    casting.putUUID("owner", owner.getUUID());
    casting.putInt("skill", skill);
    casting.putInt("ticks", ticks);
    casting.putBoolean("extract", extraction);
    caster.getPersistentData().put(CAST, casting);
    // The owner's copy adds the caster's UUID and dimension so update can find the caster and
    // confirm it is still running the same cast.
    CompoundTag owned = casting.copy();
    owned.putUUID("caster", caster.getUUID());
    owned.putString("dimension", caster.level().dimension().location().toString());
    owner.getPersistentData().put(OWNER_CAST, owned);
    caster.getPersistentData().putBoolean("CSM_EXTRACT_ACTIVE", extraction);
    // Combat skills get COOLDOWN_TIME_COMBAT and others COOLDOWN_TIME, for the full tick count;
    // remaining later reads whichever of the two is longer.
    caster.addEffect(new MobEffectInstance(CsmAbilityCooldowns.combat(skill)
      ? JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
      : JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ticks, 0, false, false));
    // Requests a shared cooldown ending at now plus ticks, e.g. 1000 + 80 = 1080.
    CsmMeta.extendCooldown(owner, now(owner) + ticks);
    sync(owner, true, extraction);
    return ticks;
  }

  /**
   * Longest duration of the two cooldown effects, ignoring infinite ones and any of 1,000,000
   * ticks or more; e.g. 30 and 80 give 80, and no effect gives 0.
   */
  private static int remaining(LivingEntity caster) {
    int remaining = 0;
    for (MobEffect effect : List.of(
        JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
        JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) {
      MobEffectInstance instance = caster.getEffect(effect);
      if (instance != null && !instance.isInfiniteDuration()
          && instance.getDuration() < 1_000_000)
        remaining = Math.max(remaining, instance.getDuration());
    }
    return remaining;
  }

  private static ItemStack flowerHand(ServerPlayer player) {
    if (player.getMainHandItem().is(JujutsucraftModItems.HANAMI_HAND.get()))
      return player.getMainHandItem();
    if (player.getOffhandItem().is(JujutsucraftModItems.HANAMI_HAND.get()))
      return player.getOffhandItem();
    return ItemStack.EMPTY;
  }

  /** Keeps COOLDOWN_TICKS at the cast's tick count while an unfinished cast's
   *  skill is still set on the caster. */
  @SubscribeEvent
  public static void casterTick(LivingEvent.LivingTickEvent event) {
    LivingEntity caster = event.getEntity();
    CompoundTag tag = caster.getPersistentData();
    // Fires for every living entity; only server-side entities carrying a CAST record are touched.
    if (caster.level().isClientSide || !tag.contains(CAST)) return;
    CompoundTag casting = tag.getCompound(CAST);
    // Once the cast is finished, COOLDOWN_TICKS is left alone; before that it is restored to the
    // cast's tick count on every tick in which the skill still matches.
    if (casting.getBoolean("finished")) return;
    if (tag.getDouble("skill") == casting.getInt("skill"))
      tag.putDouble("COOLDOWN_TICKS", casting.getInt("ticks"));
  }

  /** Pins COOLDOWN_TICKS to the cast's tick count while the cast is unfinished. */
  public static void pin(Entity entity) {
    if (entity == null) return;
    CompoundTag tag = entity.getPersistentData();
    // Without a CAST record this reads an empty compound whose ticks are 0, so nothing is written.
    CompoundTag casting = tag.getCompound(CAST);
    if (casting.getInt("ticks") > 0 && !casting.getBoolean("finished"))
      tag.putDouble("COOLDOWN_TICKS", casting.getInt("ticks"));
  }

  /**
   * Finishes the cast once the entity's current skill differs from the recorded one, e.g. after
   * skill has gone back to 0.
   */
  public static void afterDispatch(Entity entity) {
    if (entity == null || !entity.getPersistentData().contains(CAST)) return;
    CompoundTag tag = entity.getPersistentData();
    CompoundTag casting = tag.getCompound(CAST);
    if (tag.getDouble("skill") != casting.getInt("skill")) finish(entity);
  }

  public static void finish(Entity entity) {
    if (!(entity instanceof LivingEntity caster) || !entity.getPersistentData().contains(CAST))
      return;
    CompoundTag casting = entity.getPersistentData().getCompound(CAST);
    // Repeated calls keep the first finished_at and remaining values.
    if (casting.getBoolean("finished")) return;
    casting.putBoolean("finished", true);
    // update later takes finished_at + remaining as the cooldown end, e.g. finished at 5000 with
    // 60 ticks left gives 5060.
    casting.putInt("remaining", remaining(caster));
    if (entity.getServer() != null)
      casting.putLong("finished_at", entity.getServer().overworld().getGameTime());
  }

  public static void detach(Entity entity) {
    // Finishing first and updating the owner before the record is removed lets update see the
    // finished cast and carry its remaining cooldown into the shared cooldown.
    finish(entity);
    CompoundTag casting = entity.getPersistentData().getCompound(CAST);
    if (casting.hasUUID("owner") && entity.getServer() != null) {
      ServerPlayer owner = entity.getServer().getPlayerList()
        .getPlayer(casting.getUUID("owner"));
      if (owner != null) update(owner);
    }
    entity.getPersistentData().remove(CAST);
  }

  @SubscribeEvent
  public static void ownerTick(TickEvent.PlayerTickEvent event) {
    // Acting only in the END phase runs the update once per player tick.
    if (event.phase != TickEvent.Phase.END)
      return;
    if (event.player instanceof ServerPlayer player) update(player);
  }

  public static void update(ServerPlayer owner) {
    CompoundTag data = owner.getPersistentData();
    long currentTick = now(owner);
    CompoundTag cast = data.getCompound(OWNER_CAST);
    boolean casting = false;
    boolean extraction = cast.getBoolean("extract");
    // Without a caster UUID there is no cast to follow, and only the HUD check below runs.
    if (cast.hasUUID("caster")) {
      LivingEntity controlled = null;
      if (!cast.getUUID("caster").equals(owner.getUUID())) {
        // Every level is searched because the caster may be in another dimension; if it is not
        // found, controlled stays null and the owner's record is dropped below.
        for (ServerLevel level : owner.server.getAllLevels()) {
          Entity entity = level.getEntity(cast.getUUID("caster"));
          if (entity instanceof LivingEntity living) { controlled = living; break; }
        }
      } else {
        controlled = owner;
      }
      if (controlled != null) {
        CompoundTag actual = controlled.getPersistentData().getCompound(CAST);
        // The caster's own record must still name this owner and skill; otherwise it belongs to
        // another cast and is left untouched.
        boolean current = actual.hasUUID("owner")
          && actual.getUUID("owner").equals(owner.getUUID())
          && actual.getInt("skill") == cast.getInt("skill");
        if (current) {
          // A finished cast fixes the end at finished_at + remaining; an unfinished one uses the
          // caster's current cooldown-effect time.
          CsmMeta.extendCooldown(owner, actual.getBoolean("finished")
            ? actual.getLong("finished_at") + actual.getInt("remaining")
            : currentTick + remaining(controlled));
          // Casting needs both entities alive, the cast unfinished, the skill still set and the
          // cursed-technique effect present; losing any one of these ends it.
          casting = owner.isAlive() && controlled.isAlive()
            && !actual.getBoolean("finished")
            && controlled.getPersistentData().getDouble("skill") == cast.getInt("skill")
            && controlled.hasEffect(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
          // While still casting, keep the shared cooldown two ticks ahead;
          // otherwise drop the caster's cast state.
          if (casting) {
            CsmMeta.extendCooldown(owner, currentTick + 2L);
          } else {
            controlled.getPersistentData().remove(CAST);
            controlled.getPersistentData().putBoolean("CSM_EXTRACT_ACTIVE", false);
            // A finished cast keeps PRESS_Z while a new skill is set.
            if (controlled.getPersistentData().getDouble("skill") == 0
                || !actual.getBoolean("finished"))
              controlled.getPersistentData().putBoolean("PRESS_Z", false);
          }
        }
      }
      // Extraction of skill 1415 follows the Hanami Hand's item cooldown.
      if (extraction && cast.getInt("skill") == 1415)
        CsmMeta.extendCooldown(owner, currentTick + (int) Math.ceil(
          owner.getCooldowns().getCooldownPercent(JujutsucraftModItems.HANAMI_HAND.get(), 0) * 100.0F));
      // The owner's record is kept only while casting, so a finished or lost cast is followed for
      // one final update.
      if (!casting) data.remove(OWNER_CAST);
    }
    long until = CsmMeta.cooldownUntil(owner);
    // wasActive and the other jslop_csm_hud_* values are what sync last sent, so comparing against
    // them detects HUD changes.
    boolean wasActive = data.getBoolean("jslop_csm_hud_active");
    boolean isActive = currentTick < until;
    CsmCommandStatus command = CsmCommandStatus.forOwner(owner);
    String commandStatus = command.spiritId() + "/" + command.reason();
    // Sync on any HUD change, and every fifth tick while cooling, casting or
    // commanding a spirit.
    if (!commandStatus.equals(data.getString("jslop_csm_hud_command"))
        || casting != data.getBoolean("jslop_csm_hud_casting")
        || isActive != wasActive
        || currentTick % 5 == 0 && (isActive || casting || !command.spiritId().isEmpty())) {
      // The extract flag is refreshed only while a cast record exists; after that it is resent
      // unchanged, so the HUD keeps the last cast's extraction state.
      if (cast.hasUUID("caster")) {
        data.putBoolean("jslop_csm_hud_extract", extraction);
      }
      sync(owner, casting, data.getBoolean("jslop_csm_hud_extract"));
    }
  }

  public static void sync(ServerPlayer owner, boolean casting, boolean extraction) {
    // Remaining shared cooldown, never negative; the packet carries it at 50 per tick, e.g. 40
    // ticks become 2000.
    long ticks = Math.max(0L, CsmMeta.cooldownUntil(owner) - now(owner));
    // Stores exactly what is sent so update can tell when the HUD needs a new packet.
    owner.getPersistentData().putBoolean("jslop_csm_hud_active", ticks > 0L);
    owner.getPersistentData().putBoolean("jslop_csm_hud_casting", casting);
    owner.getPersistentData().putBoolean("jslop_csm_hud_extract", extraction);
    CsmCommandStatus command = CsmCommandStatus.forOwner(owner);
    owner.getPersistentData().putString("jslop_csm_hud_command",
      command.spiritId() + "/" + command.reason());
    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> owner),
      new PacketSyncCsmCooldown(ticks * 50L, extraction, casting,
        command.spiritId(), command.reason()));
  }
}
