/*
 * Subscribes to Forge bus events to run this mod's per-player rules on top of the
 * JujutsucraftModVariables capability, which it reads and writes by reflection through its
 * PLAYER_VARIABLES_CAPABILITY field. Most of the work is driven by onPlayerTick. On each END-phase
 * server tick it calls a fixed list of checks, several of which throttle themselves on the tick
 * counter (every 2, 10 or 20 ticks). State kept between ticks lives in static maps keyed by player
 * UUID and in each player's persistent NBT. Death handling is split by priority. HIGHEST handlers
 * snapshot NBT into deathDataCache, or take the snapshot made earlier when a mythical_beast_amber
 * effect was removed, and strip sukuna_effect from nearby players. LOWEST handlers put that effect
 * back, and onPlayerRespawn writes the snapshot onto the new player and re-syncs the client.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.csm.CsmRoster;
import com.obsadex.jujutsuslop.csm.CsmSpiritData;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.network.CsmSync;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncCopyToggle;
import com.obsadex.jujutsuslop.network.PacketSyncGamerules;
import com.obsadex.jujutsuslop.network.PacketSyncKeybinds;
import com.obsadex.jujutsuslop.network.PacketSyncPerfectBodyVisible;
import com.obsadex.jujutsuslop.network.PacketSyncYutaTechniques;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EventListeners {

    /**
     * Holds one death snapshot per player. onPlayerDeath writes it at HIGHEST priority and
     * onPlayerRespawn removes it. That removal is the only place an entry leaves the map.
     */
    private static final Map<UUID, CompoundTag> deathDataCache = new HashMap<>();
    /**
     * Holds one pending snapshot per player, taken when a jujutsucraft mythical_beast_amber effect
     * is removed. A later removal overwrites it. onPlayerDeath moves it into deathDataCache, and
     * onPlayerRespawn uses it as a fallback.
     */
    private static final Map<UUID, CompoundTag> mbaPreDeathCache = new HashMap<>();

    /**
     * Counts the ticks a player has spent with hwb_active, for spawnHwbParticle. The count is
     * reset when HWB breaks in onPlayerHurtCancelHwb and when the player dies, so each activation
     * starts again from 1.
     */
    private static final Map<UUID, Integer> hwbParticleTick = new HashMap<>();

    /**
     * Holds the PlayerCurseTechnique value last seen by checkCTChanged. onPlayerLoggedIn seeds it,
     * so the first pass after login only rescans if the CT really differs from the login value.
     */
    private static final Map<UUID, Double> lastKnownCT = new HashMap<>();
    // Last cnt5 value each tick, used by chantBoost to detect counter increment.
    private static final Map<UUID, Double> lastCnt5 = new HashMap<>();

    /**
     * The same UUID tags the Perfect Body modifier on every attribute applyPerfectBodyStats
     * touches. Looking this UUID up on an attribute instance is the only record of whether the
     * bonus is on. That lookup is what keeps the per-tick add and remove from stacking.
     */
    private static final UUID PERFECT_BODY_MODIFIER_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    private static final String PERFECT_BODY_MODIFIER_NAME = "perfect_body_bonus";

    /**
     * These persistent NBT keys are public for other classes to use. The death snapshots copy the
     * two CT keys only when they are present. KEY_ABSORBED_ACTIVE is always written false on both
     * the snapshot and the respawned player.
     */
    public static final String KEY_SECONDARY_CT = "jujutsuslop_secondary_ct";
    public static final String KEY_ORIGINAL_CT = "jujutsuslop_original_ct";
    public static final String KEY_ABSORBED_ACTIVE = "jujutsuslop_absorbed_active";
    // Sentinel value for "no technique".
    public static final double NO_TECHNIQUE = -1.0;

    /**
     * Holds the same string that the death and mythical_beast_amber snapshots copy as a literal
     * key.
     */
    public static final String KEY_COT_UNLOCKED = "cursed_object_transform_unlocked";


    /**
     * Entity type ids that let a nearby player witness HWB in checkWitnessedHWB. A teacher only
     * counts while it also carries the simple_domain effect.
     */
    private static final List<String> HWB_TEACHERS = List.of(
            "jujutsucraft:sukuna_perfect",
            "jujutsucraft:sukuna",
            "jujutsucraft:sukuna_fushiguro",
            "jujutsucraft:reggie_star",
            "jujutsucraft:kashimo_hajime"
    );

    // All Sukuna-adjacent entity types used for the Mahito restriction system.
    private static final List<String> SUKUNA_ENTITY_TYPES = List.of(
            "jujutsucraft:sukuna",
            "jujutsucraft:sukuna_fushiguro",
            "jujutsucraft:sukuna_perfect"
    );

    // Per-player cooldown to prevent spamming damage every tick.
    private static final Map<UUID, Integer> mahitoPunishCooldown = new HashMap<>();

    /**
     * Holds the perfect_body state last broadcast for each player. It is seeded at login, and
     * checkPerfectBodyChanged compares against it so that a packet goes out only when the state
     * changes.
     */
    private static final Map<UUID, Boolean> lastKnownPerfectBody = new HashMap<>();

    /**
     * Effect registry ids that stripDomainEffects removes on every tick while hwb_active is set.
     */
    private static final List<String> HWB_STRIP_EFFECTS = List.of(
            "jujutsucraft:neutralization",
            "jujutsucraft:brain_damage"
    );

    /**
     * Entity type ids of non-players that count as casting an Open Domain in isOpenDomainActive,
     * and only while they carry domain_expansion.
     */
    private static final List<String> OPEN_DOMAIN_NPC_TYPES = List.of(
            "jujutsucraft:kenjaku",
            "jujutsucraft:sukuna",
            "jujutsucraft:sukuna_fushiguro",
            "jujutsucraft:sukuna_perfect"
    );

    /**
     * Each callee checks its own gate, such as an NBT flag, an advancement or a tick modulus,
     * before doing any work. A step added here needs its own gate as well. The tick counter is
     * shared, so steps using %20 == 0 all land on the same tick, and checkPerfectBodyChanged sits
     * on %20 == 3 to avoid them.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Forge fires this event in both START and END phases. Without this filter every check
        // would run twice per tick. The ServerPlayer pattern also drops the client-side copies of
        // players.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        AdvTechPoints.onTick(player);
        checkCTChanged(player);
        checkWitnessedHWB(player);
        checkWitnessedOpenDomain(player);
        stripDomainEffects(player);
        spawnHwbParticle(player);
        applyHwbActionLock(player);
        applyPerfectBodyStats(player);
        applyPerfectBodyEffects(player);
        boostChantIfPerfectBody(player);
        applyRikaCEBoost(player);
        enforceMahitoSukunaRestriction(player);
        applySpecialGradeDoubleJump(player);
        checkPerfectBodyChanged(player);

        // Scan every 10 ticks rather than every tick to limit the overhead.
        if (player.f_19797_ % 10 == 0 && CsmRoster.hasRoster(player)) {
            // The scan in observeDeployedSpiritSkills covers a 256-block box. That makes it the
            // costliest call here, which is why it runs only every 10 ticks and only for players
            // that hold a CSM roster.
            observeDeployedSpiritSkills(player);
        }

        // Once per second this reconciles the running flag open_domain with the player's wish,
        // open_domain_toggled. A restricted CT loses the running flag, and an unrestricted one
        // regains it. If the CT is restricted but the domain is not active, neither branch runs
        // and the flag stays off until the CT changes.
        if (player.f_19797_ % 20 == 0) {
            // isRestrictedCT returns false when the reflection fails. A player whose capability
            // cannot be read is therefore treated as unrestricted and can have open_domain
            // restarted.
            boolean restricted = isRestrictedCT(player);
            boolean activeFlag = player.getPersistentData().m_128471_("open_domain");
            boolean toggledFlag = player.getPersistentData().m_128471_("open_domain_toggled");

            if (restricted && activeFlag) {
                // Restricted CT + open_domain active → strip it.
                player.getPersistentData().m_128379_("open_domain", false);
                OpenDomain.sync(player);
            } else if (!restricted && toggledFlag && !activeFlag) {
                // Not restricted + player wants it on but isn't running → restart.
                // Guard: never stack on top of an already-running domain expansion.
                boolean hasDomainEffect = player.m_21220_().stream().anyMatch(e -> {
                    // Effects are matched by registry id string because the domain_expansion
                    // effect is not held as a field here. An effect with no registry key never
                    // matches.
                    net.minecraft.resources.ResourceLocation loc =
                            net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_());
                    return loc != null && loc.toString().equals("jujutsucraft:domain_expansion");
                });
                // While a domain expansion is running, the restart waits. The check repeats on
                // every 20-tick pass, so open_domain comes back on the first pass after the effect
                // ends.
                if (!hasDomainEffect) {
                    player.getPersistentData().m_128379_("open_domain", true);
                    OpenDomain.sync(player);
                }
            }
        }
    }

    // Records the current skill of each of the player's deployed spirits in that spirit's
    // CSM_PENDING_SKILLS list.
    private static void observeDeployedSpiritSkills(ServerPlayer player) {
        // Returns early when the level is not a server level. The search box is the player's
        // position inflated by 256 blocks on each axis. It matches live entities flagged
        // CursedSpirit whose OWNER_UUID string equals the player's UUID string.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Vec3 pos = player.m_20182_();
        level.m_6443_(net.minecraft.world.entity.Entity.class,
                new AABB(pos, pos).m_82400_(256.0),
                e -> e.m_6084_()
                        && e.getPersistentData().m_128471_("CursedSpirit")
                        && e.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_()))
                .forEach(e -> {
                    // skill is stored as a double, and only positive whole numbers are recorded.
                    // For example, 3.0 becomes id 3, while 0.0, -2.0 and 2.5 are skipped.
                    double skill = e.getPersistentData().m_128459_("skill");
                    if (skill <= 0 || skill != Math.floor(skill)) return;
                    int skillId = (int) skill;
                    // Skip skills that are already pending.
                    int[] existing = e.getPersistentData().m_128465_("CSM_PENDING_SKILLS");
                    // An id that is already in the list returns early, so the list acts as a set
                    // kept in insertion order. An absent key reads as an empty array, so the first
                    // id recorded produces a one-element array.
                    for (int v : existing) if (v == skillId) return;
                    // Java arrays cannot grow, so appending copies the old ids into an array one
                    // longer, puts the new id last and writes the whole array back under the same
                    // key.
                    int[] updated = new int[existing.length + 1];
                    System.arraycopy(existing, 0, updated, 0, existing.length);
                    updated[existing.length] = skillId;
                    e.getPersistentData().m_128385_("CSM_PENDING_SKILLS", updated);
                });
    }

    // Returns the current PlayerCurseTechnique value, or -1.0 if reflection fails.
    private static double getPlayerCT(ServerPlayer player) {
        // The capability is looked up by class and field name on every call. Any missing class or
        // field, a player without the capability, or a field holding something other than a Double
        // ends with NO_TECHNIQUE. Callers cannot tell a failure apart from a stored -1.0.
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return NO_TECHNIQUE;
            Field ctField = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            ctField.setAccessible(true);
            return (double) ctField.get(vars);
        } catch (Exception e) {
            return NO_TECHNIQUE;
        }
    }

    // Returns the current PlayerCurseTechnique2 value, or -1.0 if reflection fails.
    private static double getPlayerCT2(ServerPlayer player) {
        // Uses the same lookup as getPlayerCT but reads PlayerCurseTechnique2, and falls back to
        // NO_TECHNIQUE the same way.
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return NO_TECHNIQUE;
            Field ct2Field = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct2Field.setAccessible(true);
            return (double) ct2Field.get(vars);
        } catch (Exception e) {
            return NO_TECHNIQUE;
        }
    }

    // CT 1, 18 or 41 is restricted, either as the primary technique or as the active second technique.
    private static boolean isRestrictedCT(ServerPlayer player) {
        // The primary CT decides first. The second CT counts only while SecondTechnique is true.
        // For example, CT 5 with CT2 18 and SecondTechnique false gives false, and the same values
        // with SecondTechnique true give true. Any reflection failure gives false.
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return false;

            Field ctField = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            ctField.setAccessible(true);
            double ct = (double) ctField.get(vars);

            // The CT fields are compared as doubles, so only exact values 1.0, 18.0 or 41.0 match.
            if (ct == 1 || ct == 18 || ct == 41) return true;

            Field ct2Field = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct2Field.setAccessible(true);
            double ct2 = (double) ct2Field.get(vars);

            Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            secondField.setAccessible(true);
            boolean secondActive = (boolean) secondField.get(vars);

            return secondActive && (ct2 == 1 || ct2 == 18 || ct2 == 41);
        } catch (Exception e) {
            return false;
        }
    }

    // Apply +25% max health, armor and armor toughness to Perfect Body holders, except while
    // sukuna_effect is present with Health Boost above amplifier 9.
    // Knockback resistance +1 applies whenever perfect_body is set.
    private static void applyPerfectBodyStats(ServerPlayer player) {
        // perfectBody alone gates the knockback bonus. The 25% bonuses also need the sukuna case
        // to be absent. A Perfect Body player with sukuna_effect and Health Boost amplifier 10 or
        // more loses the 25% bonuses but keeps the knockback resistance.
        boolean perfectBody = player.getPersistentData().m_128471_("perfect_body");
        boolean fingerHbActive = hasSukunaEffect(player) && getHbAmplifier(player) > 9;
        boolean shouldApply = perfectBody && !fingerHbActive;

        List<Attribute> multiplied = List.of(
                Attributes.f_22276_,  // MAX_HEALTH
                Attributes.f_22284_,  // ARMOR
                Attributes.f_22285_   // ARMOR_TOUGHNESS
        );

        // Multiply-type modifiers: +25% and remove when gate turns false.
        for (Attribute attribute : multiplied) {
            // An attribute the player lacks returns null and is skipped.
            AttributeInstance inst = player.m_21051_(attribute);
            if (inst == null) continue;
            // Because the modifier's presence is checked first, each branch below fires once per
            // change of the gate, not on every tick.
            AttributeModifier existing = inst.m_22111_(PERFECT_BODY_MODIFIER_UUID);
            if (shouldApply && existing == null) {
                // MULTIPLY_TOTAL with 0.25 multiplies the attribute's final value by 1.25, after
                // the other modifiers have been applied.
                inst.m_22125_(new AttributeModifier(PERFECT_BODY_MODIFIER_UUID,
                        PERFECT_BODY_MODIFIER_NAME, 0.25, AttributeModifier.Operation.MULTIPLY_TOTAL));
                // For max health, the base is recomputed from the maximum read after the modifier
                // was added, as if the base were the only term. For example, base 20 with no other
                // modifiers gives max 25. ceil(25/2)*2 is 26, the base becomes 20.8, and 20.8 ×
                // 1.25 gives a max of 26.
                if (attribute == Attributes.f_22276_) {
                    // Compute the correct base so the effective max is always even.
                    double currentMax = player.m_21233_();
                    double roundedMax = Math.ceil(currentMax / 2.0) * 2.0;
                    inst.m_22100_(roundedMax / 1.25);
                    // Health is clamped to the new maximum after the base changes, so current
                    // health never sits above the max.
                    player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));
                }
            } else if (!shouldApply && existing != null) {
                // This runs once, when the gate turns false while the modifier is still present.
                inst.m_22120_(PERFECT_BODY_MODIFIER_UUID);
                // Restore base HP to the vanilla default of 20 when stripping the modifier.
                if (attribute == Attributes.f_22276_) {
                    // The base is set to 20.0 no matter what it was before the bonus went on.
                    // Health is then clamped. For example, with no other modifiers, 26 of 26 drops
                    // to 20.
                    inst.m_22100_(20.0);
                    player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));
                }
            }
        }

        // Addition-type modifier: +1 knockback resistance (active whenever perfectBody is held).
        AttributeInstance kbInst = player.m_21051_(Attributes.f_22278_);
        // Knockback resistance is a ranged attribute capped at 1.0, so adding 1.0 saturates it
        // whatever its base value.
        if (kbInst != null) {
            AttributeModifier kbExisting = kbInst.m_22111_(PERFECT_BODY_MODIFIER_UUID);
            // This check uses perfectBody and not shouldApply, so the sukuna case above does not
            // remove this modifier.
            if (perfectBody && kbExisting == null) {
                kbInst.m_22125_(new AttributeModifier(PERFECT_BODY_MODIFIER_UUID,
                        PERFECT_BODY_MODIFIER_NAME, 1.0, AttributeModifier.Operation.ADDITION));
            } else if (!perfectBody && kbExisting != null) {
                kbInst.m_22120_(PERFECT_BODY_MODIFIER_UUID);
            }
        }
    }

    // Keep Resistance IV and Health Boost X applied while perfect_body is set.
    private static void applyPerfectBodyEffects(ServerPlayer player) {
        // Nothing here removes the effects once they are on. This method only adds or strengthens
        // them.
        if (!isPerfectBodyActive(player)) return;

        MobEffect resistance = MobEffects.f_19606_;  // amp 3 = Resistance IV
        MobEffectInstance existingRes = player.m_21124_(resistance);
        // The effect is reapplied only when it is missing or weaker than amplifier 3, so a
        // stronger Resistance from elsewhere is left alone. A duration of Integer.MAX_VALUE means
        // it does not wear off, and ambient false with visible false hides it.
        if (existingRes == null || existingRes.m_19564_() < 3) {
            player.m_7292_(new MobEffectInstance(resistance, Integer.MAX_VALUE, 3, false, false));
        }

        MobEffect healthBoost = MobEffects.f_19616_;  // amp 9 = Health Boost X
        MobEffectInstance existingHb = player.m_21124_(healthBoost);
        // Amplifier 9 sits one step below the >9 threshold in applyPerfectBodyStats. This effect
        // on its own therefore never switches the 25% bonuses off.
        if (existingHb == null || existingHb.m_19564_() < 9) {
            player.m_7292_(new MobEffectInstance(healthBoost, Integer.MAX_VALUE, 9, false, false));
        }
    }

    // While perfect_body is set, every rise of the chant counter cnt5 (below 20) gets one extra step.
    // A drop of the counter is logged as an interrupted chant.
    private static void boostChantIfPerfectBody(ServerPlayer player) {
        // lastCnt5 is only updated while perfect_body is set. After a gap without Perfect Body,
        // the first comparison uses whatever value was stored last.
        if (!isPerfectBodyActive(player)) return;

        double cnt5 = player.getPersistentData().m_128459_("cnt5");
        // put stores the new value and returns the old one in one step. On a player's first run
        // there is no previous value, so that tick only seeds the map.
        Double prev = lastCnt5.put(player.m_20148_(), cnt5);

        // For example, prev 4 and cnt5 5 are boosted to 6, and 6 is stored as prev. The next tick
        // then compares against the boosted value and does not count the added step as another
        // rise. 19 becomes 20, and at 20 or more there is no boost.
        if (prev != null && cnt5 > prev && cnt5 < 20.0) {
            double boosted = cnt5 + 1.0;
            player.getPersistentData().m_128347_("cnt5", boosted);
            lastCnt5.put(player.m_20148_(), boosted);
            JujutsuSlop.LOGGER.debug("[JSlop] chantBoost {} cnt5 {} → {}",
                    player.m_36316_().getName(), cnt5, boosted);
        } else if (prev != null && cnt5 < prev && prev > 0.0) {
            // A fall from a positive value is only logged at info level, together with whether
            // cooldown_time is present. cnt5 itself is left as it is.
            JujutsuSlop.LOGGER.info("[JSlop] chantBoost {} interrupted: cnt5 {} → {} cooldown_time={}",
                    player.m_36316_().getName(), prev, cnt5, hasCooldownTime(player));
        }
    }

    private static boolean hasCooldownTime(ServerPlayer player) {
        // The effect is looked up by registry id on every call. If it is not registered, the
        // result is false.
        MobEffect fx = ForgeRegistries.MOB_EFFECTS.getValue(
                new net.minecraft.resources.ResourceLocation("jujutsucraft", "cooldown_time"));
        return fx != null && player.m_21023_(fx);
    }

    // True when the player holds Perfect Body.
    private static boolean isPerfectBodyActive(ServerPlayer player) {
        return player.getPersistentData().m_128471_("perfect_body");
    }

    // True when sukuna_effect is present.
    private static boolean hasSukunaEffect(ServerPlayer player) {
        MobEffect sukunaFx = ForgeRegistries.MOB_EFFECTS.getValue(
                new net.minecraft.resources.ResourceLocation("jujutsucraft", "sukuna_effect"));
        return sukunaFx != null && player.m_21023_(sukunaFx);
    }

    // Returns the amplifier of Health Boost, or -1 when absent.
    private static int getHbAmplifier(ServerPlayer player) {
        // Returns -1 when Health Boost is absent. That value can never pass the >9 test in
        // applyPerfectBodyStats.
        MobEffectInstance hb = player.m_21124_(MobEffects.f_19616_);
        return hb != null ? hb.m_19564_() : -1;
    }

    // Block actions while HWB is active by keeping short COOLDOWN_TIME and COOLDOWN_TIME_COMBAT
    // effects applied. Perfect Body exempts the player.
    private static void applyHwbActionLock(ServerPlayer player) {
        // Perfect Body returns before the hwb_active check, so a Perfect Body player with HWB
        // active gets no action lock at all.
        if (player.getPersistentData().m_128471_("perfect_body")) return;
        if (!player.getPersistentData().m_128471_("hwb_active")) return;
        try {
            // Both effects are registry suppliers held in static fields, fetched by reflection and
            // resolved through their get method. A 5-tick duration reapplied every tick keeps them
            // on without a gap. They fall off within 5 ticks of hwb_active clearing. A failure
            // logs a warning on every tick while HWB stays active.
            Class<?> effectsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects");
            for (String fieldName : List.of("COOLDOWN_TIME", "COOLDOWN_TIME_COMBAT")) {
                Field f = effectsClass.getDeclaredField(fieldName);
                f.setAccessible(true);
                Object supplier = f.get(null);
                MobEffect effect = (MobEffect) supplier.getClass().getMethod("get").invoke(supplier);
                player.m_7292_(new MobEffectInstance(effect, 5, 0, true, false));
            }
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("HWB: could not apply action lock: {}", e.getMessage());
        }
    }

    // Spawn the hollow wicker basket particle behind the player every 2 ticks.
    private static void spawnHwbParticle(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_("hwb_active")) return;
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;

        // merge starts the counter at 1 and adds 1 on each call. Odd values spawn a particle, so
        // particles appear on the 1st, 3rd, 5th and later active ticks.
        int tick = hwbParticleTick.merge(player.m_20148_(), 1, Integer::sum);
        if (tick % 2 != 1) return;

        try {
            Class<?> particleClass = Class.forName(
                    "net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes");
            Field f = particleClass.getDeclaredField("PARTICLE_HOLLOW_WICKER_BASKET");
            f.setAccessible(true);
            Object supplier = f.get(null);
            SimpleParticleType particleType = (SimpleParticleType) supplier.getClass()
                    .getMethod("get").invoke(supplier);

            // Adding 90 degrees to the yaw turns it into an angle whose cosine and sine give the
            // facing direction on x and z. Multiplying by (-1 - width) puts the point behind the
            // player, shortened by cos(pitch), at half body height. For example, width 0.6 at
            // pitch 0 puts it 1.6 blocks behind.
            double yaw   = Math.toRadians(player.m_146908_() + 90f);
            double pitch = Math.toRadians(player.m_146909_());
            double xPos = player.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * (-1f - player.m_20205_());
            double yPos = player.m_20186_() + player.m_20206_() * 0.5;
            double zPos = player.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * (-1f - player.m_20205_());

            // A count of 0 with zero offsets and zero speed sends one particle with no motion to
            // the clients in range.
            serverLevel.m_8767_(particleType, xPos, yPos, zPos, 0, 0.0, 0.0, 0.0, 0.0);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("HWB: could not spawn particle: {}", e.getMessage());
        }
    }

    // Remove the effects listed in HWB_STRIP_EFFECTS while HWB is active.
    private static void stripDomainEffects(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_("hwb_active")) return;
        // The matching effect is first found through a stream and removed only after findFirst
        // returns. This keeps the active-effect collection from being changed while it is being
        // streamed. A player holds at most one instance per effect, so a single removal per id
        // clears it.
        for (String effectId : HWB_STRIP_EFFECTS) {
            player.m_21220_().stream()
                    .filter(e -> {
                        net.minecraft.resources.ResourceLocation loc =
                                net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_());
                        return loc != null && loc.toString().equals(effectId);
                    })
                    .map(net.minecraft.world.effect.MobEffectInstance::m_19544_)
                    .findFirst()
                    .ifPresent(player::m_21195_);
        }
    }

    /**
     * Marks witnessed_hwb once a player holding both advancements is within 100 blocks of a
     * teacher entity that carries simple_domain. After that the first line returns at once, so the
     * scan stops for good after the first sighting.
     */
    private static void checkWitnessedHWB(ServerPlayer player) {
        if (player.getPersistentData().m_128471_("witnessed_hwb")) return;
        if (!(player.m_9236_() instanceof ServerLevel)) return;

        // Must have Mastery (Simple Domain) and Sorcerer (Grade 1) to understand what they are seeing.
        if (!hasAdvancement(player, "jujutsucraft:mastery_simple_domain")) return;
        if (!hasAdvancement(player, "jujutsucraft:sorcerer_grade_1")) return;

        Vec3 pos = player.m_20182_();
        // The search box is the player's position inflated by 100 blocks on each axis, with the
        // player excluded. The teacher type check runs before the effect scan in the predicate.
        List<net.minecraft.world.entity.Entity> nearby = player.m_9236_().m_6249_(player,
                new AABB(pos, pos).m_82400_(100),
                e -> isHwbTeacher(e) && hasSimpleDomainEffect(e));

        if (!nearby.isEmpty()) {
            player.getPersistentData().m_128379_("witnessed_hwb", true);
            // The true flag shows the translated message on the action bar rather than in chat.
            player.m_5661_(Component.m_237115_("message.jujutsuslop.hwb_witnessed"), true);
            JujutsuSlop.LOGGER.debug("{} has witnessed Hollow Wicker Basket.", player.m_7755_().getString());
            AdvTechPoints.sync(player);
        }
    }

    private static void checkWitnessedOpenDomain(ServerPlayer player) {
        // Works like checkWitnessedHWB, except that the only prerequisite is the special-grade
        // advancement and the sighting is judged by isOpenDomainActive.
        if (player.getPersistentData().m_128471_("witnessed_open_domain")) return;
        if (!(player.m_9236_() instanceof ServerLevel)) return;

        // Sorcerer (Special Grade) is the prerequisite to understand an Open Domain.
        if (!hasAdvancement(player, "jujutsucraft:sorcerer_grade_special")) return;

        Vec3 pos = player.m_20182_();
        List<net.minecraft.world.entity.Entity> nearby = player.m_9236_().m_6249_(player,
                new AABB(pos, pos).m_82400_(100),
                e -> isOpenDomainActive(e, player));

        if (!nearby.isEmpty()) {
            player.getPersistentData().m_128379_("witnessed_open_domain", true);
            player.m_5661_(Component.m_237115_("message.jujutsuslop.open_domain_witnessed"), true);
            JujutsuSlop.LOGGER.debug("{} witnessed an Open Domain.", player.m_7755_().getString());
            OpenDomain.sync(player);
        }
    }

    /**
     * Another player counts by their own open_domain flag, whatever their entity type. The
     * observer falls through to the NPC branch, where the player type id is not in
     * OPEN_DOMAIN_NPC_TYPES, so it returns false.
     */
    private static boolean isOpenDomainActive(net.minecraft.world.entity.Entity entity, ServerPlayer observer) {
        if (entity instanceof ServerPlayer other && other != observer) {
            return other.getPersistentData().m_128471_("open_domain");
        }
        // NPC fallback — only for entity types known to cast Open Domains.
        net.minecraft.resources.ResourceLocation type =
                net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (type == null) return false;
        if (!OPEN_DOMAIN_NPC_TYPES.contains(type.toString())) return false;
        // A listed NPC type still counts only if it is a living entity currently carrying
        // domain_expansion. A non-living entity of a listed type gives false.
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            return living.m_21220_().stream().anyMatch(e -> {
                net.minecraft.resources.ResourceLocation loc =
                        net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_());
                return loc != null && loc.toString().equals("jujutsucraft:domain_expansion");
            });
        }
        return false;
    }

    private static boolean isHwbTeacher(net.minecraft.world.entity.Entity entity) {
        // An entity type with no registry key gives false rather than throwing.
        net.minecraft.resources.ResourceLocation type =
                net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (type == null) return false;
        return HWB_TEACHERS.contains(type.toString());
    }

    // Only the simple_domain effect counts.
    private static boolean hasSimpleDomainEffect(net.minecraft.world.entity.Entity entity) {
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            return living.m_21220_().stream()
                    .anyMatch(e -> {
                        net.minecraft.resources.ResourceLocation loc =
                                net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_());
                        return loc != null && loc.toString().equals("jujutsucraft:simple_domain");
                    });
        }
        return false;
    }

    /**
     * The id is resolved through the server's advancement list, and an unknown id returns false.
     * Otherwise the result is whether every criterion of the player's progress for that
     * advancement is done.
     */
    private static boolean hasAdvancement(ServerPlayer player, String id) {
        net.minecraft.advancements.Advancement adv = player.f_8924_.m_129889_()
                .m_136041_(new net.minecraft.resources.ResourceLocation(id));
        if (adv == null) return false;
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    // Break HWB when a hit deals at least 30% of max health or leaves the player below 35%.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerHurtCancelHwb(LivingHurtEvent event) {
        // LOWEST priority lets earlier handlers change the damage amount first, so the check below
        // uses the amount as they left it.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.getPersistentData().m_128471_("hwb_active")) return;

        float maxHp = player.m_21233_();
        // A maximum of zero or less would make the ratios below meaningless, so nothing is done in
        // that case.
        if (maxHp <= 0f) return;

        // For example, max 40, health 20 and a hit of 8 give 8/40 = 0.20, which is not a heavy
        // blow. But (20 - 8)/40 = 0.30 is under 0.35, so HWB breaks.
        float healthAfter = player.m_21223_() - event.getAmount();
        boolean heavyBlow = (event.getAmount() / maxHp) >= 0.30f;
        boolean lowHealth = ((healthAfter / maxHp) < 0.35f);

        if (heavyBlow || lowHealth) {
            player.getPersistentData().m_128379_("hwb_active", false);

            // Short cooldown to prevent immediate reactivation.
            player.getPersistentData().m_128356_("jslop_hwb_cooldown_until",
                    player.m_9236_().m_46467_() + 200L);

            // Reset particle counter so next activation starts fresh.
            hwbParticleTick.remove(player.m_20148_());

            // Reset the ANIMATION_1 / ANIMATION_2 attributes to zero.
            try {
                Class<?> attrsClass = Class.forName(
                        "net.mcreator.jujutsucraft.init.JujutsucraftModAttributes");
                // ANIMATION_1 and ANIMATION_2 are attribute suppliers resolved through their get
                // method. Each attribute the player has gets its base set to 0.0, and missing ones
                // are skipped. A reflection failure aborts the rest of the loop and is logged.
                for (String field : new String[]{"ANIMATION_1", "ANIMATION_2"}) {
                    Field f = attrsClass.getDeclaredField(field);
                    f.setAccessible(true);
                    Object supplier = f.get(null);
                    net.minecraft.world.entity.ai.attributes.Attribute attr =
                            (net.minecraft.world.entity.ai.attributes.Attribute)
                                    supplier.getClass().getMethod("get").invoke(supplier);
                    net.minecraft.world.entity.ai.attributes.AttributeInstance inst =
                            player.m_21051_(attr);
                    if (inst != null) inst.m_22100_(0.0);
                }
            } catch (Exception e) {
                JujutsuSlop.LOGGER.warn("HWB break: could not reset animation: {}", e.getMessage());
            }
        }
    }

    @SubscribeEvent
    public static void onItemUseStart(LivingEntityUseItemEvent.Start event) {
        // Cancelling the Start event stops item use before it begins, so no item can be used while
        // hwb_active is set.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.getPersistentData().m_128471_("hwb_active")) {
            event.setCanceled(true);
        }
    }


    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends every synced state to the joining player. loadFromNbt runs before getSlots, so the
        // keybind packet is built from the slots just loaded from this player's NBT. The CT
        // tracker is seeded before scanAndSync runs.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RefinementPoints.sync(player);
        AdvTechPoints.sync(player);
        OpenDomain.sync(player);
        PacketSyncYutaTechniques.sync(player);
        RctPoints.sync(player);
        BlackFlashPoints.sync(player);
        PacketSyncGamerules.sync(player);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncCopyToggle(player.getPersistentData().m_128471_("jslop_disable_copy")));
        KeybindConfig.loadFromNbt(player.getPersistentData());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncKeybinds(KeybindConfig.getSlots()));
        // Seed CT tracker so checkCTChanged doesn't fire immediately on the next tick.
        double ct = AbilityScanHandler.getCurrentCT(player);
        lastKnownCT.put(player.m_20148_(), ct);
        // Scan and sync abilities on every login.
        AbilityScanHandler.scanAndSync(player);
        // Sync CSM spirit roster to client for the screen.
        CsmSync.sendRoster(player);
        // Sync this player's perfect body state to everyone, and sync all existing holders to this player.
        boolean myState = player.getPersistentData().m_128471_("perfect_body");
        // Seeding the map here keeps checkPerfectBodyChanged from broadcasting the same state
        // again on its next pass.
        lastKnownPerfectBody.put(player.m_20148_(), myState);
        broadcastPerfectBodyToAll(player, myState);
        // Send all players who currently have perfect body (and are not hiding four arms) to the newly joined player.
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other == player) continue;
            boolean otherState = other.getPersistentData().m_128471_("perfect_body")
                    && !other.getPersistentData().m_128471_("jslop_hide_four_arms");
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncPerfectBodyVisible(other.m_20148_(), otherState));
        }
    }

    /**
     * Runs on removal of any jujutsucraft effect whose path contains mythical_beast_amber. HIGHEST
     * priority takes the snapshot before other Remove handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMbaEffectExpire(MobEffectEvent.Remove event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A Remove event can carry no effect instance, and without one there is no effect id to
        // check.
        if (event.getEffectInstance() == null) return;
        net.minecraft.resources.ResourceLocation effectKey =
                ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_());
        if (effectKey == null || !effectKey.m_135827_().equals("jujutsucraft")) return;
        if (!effectKey.m_135815_().contains("mythical_beast_amber")) return;

        // Copies the refinement, advtech, HWB, Perfect Body, open domain and cursed object keys,
        // plus the two CT keys when present. KEY_ABSORBED_ACTIVE is forced to false.
        CompoundTag snap = new CompoundTag();
        CompoundTag data = player.getPersistentData();
        snap.m_128347_("refinement_points_available", data.m_128459_("refinement_points_available"));
        snap.m_128347_("domain_refinement", data.m_128459_("domain_refinement"));
        snap.m_128347_("advtech_points_available", data.m_128459_("advtech_points_available"));
        snap.m_128347_("advtech_last_known_fame", data.m_128459_("advtech_last_known_fame"));
        snap.m_128379_("unlocked_hwb", data.m_128471_("unlocked_hwb"));
        snap.m_128379_("witnessed_hwb", data.m_128471_("witnessed_hwb"));
        snap.m_128379_("perfect_body", data.m_128471_("perfect_body"));
        snap.m_128379_("witnessed_open_domain", data.m_128471_("witnessed_open_domain"));
        snap.m_128379_("open_domain_unlocked", data.m_128471_("open_domain_unlocked"));
        snap.m_128379_("open_domain_toggled", data.m_128471_("open_domain_toggled"));
        snap.m_128379_("cursed_object_transform_unlocked", data.m_128471_("cursed_object_transform_unlocked"));
        snap.m_128379_(KEY_ABSORBED_ACTIVE, false);
        if (data.m_128441_(KEY_SECONDARY_CT)) snap.m_128347_(KEY_SECONDARY_CT, data.m_128459_(KEY_SECONDARY_CT));
        if (data.m_128441_(KEY_ORIGINAL_CT))  snap.m_128347_(KEY_ORIGINAL_CT,  data.m_128459_(KEY_ORIGINAL_CT));
        // Snapshot the current CT so onPlayerRespawn can write it back after a Mythical Beast Amber death.
        try {
            Class<?> mbaVarsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field mbaCapField = mbaVarsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            mbaCapField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> mbaCap = (Capability<Object>) mbaCapField.get(null);
            Object mbaVars = player.getCapability(mbaCap, null).orElse(null);
            if (mbaVars != null) {
                Field mbaCtField = mbaVars.getClass().getDeclaredField("PlayerCurseTechnique");
                mbaCtField.setAccessible(true);
                snap.m_128347_("mba_pre_ct", (double) mbaCtField.get(mbaVars));
            }
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("Could not snapshot CT for MBA: {}", e.getMessage());
        }
        // Replaces any earlier pending snapshot for this player. onPlayerDeath or onPlayerRespawn
        // removes it.
        mbaPreDeathCache.put(player.m_20148_(), snap);
    }

    // sukuna_effect instances taken off nearby players during a death event, restored afterwards.
    private static final java.util.Map<UUID, MobEffectInstance> sukunaEffectCache
            = new java.util.concurrent.ConcurrentHashMap<>();

    // Persistent keys tracking the Rika CE boost.
    private static final String NBT_RIKA_CE_BOOSTED = "jslop_rika_ce_boosted";
    /**
     * Holds the CE maximum from before the Rika boost. This is the value restored once Rika is
     * gone.
     */
    private static final String NBT_RIKA_BASE_CE_MAX = "jslop_rika_base_ce_max";
    /**
     * Holds the maximum applyRikaCEBoost last wrote. It is compared with the live
     * PlayerCursePowerMAX to detect changes made elsewhere.
     */
    private static final String NBT_RIKA_LAST_SET_MAX = "jslop_rika_last_set_max";

    // Polls PlayerCurseTechnique every second and re-runs ability detection if the CT has changed.
    private static void checkCTChanged(ServerPlayer player) {
        // Runs on ticks where the counter is divisible by 20. A missing previous value also
        // triggers a scan. Reflection failures are swallowed, so the scan is then skipped.
        if (player.f_19797_ % 20 != 0) return;
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return;

            Field ctField = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            ctField.setAccessible(true);
            double ct = (double) ctField.get(vars);

            Double prev = lastKnownCT.get(player.m_20148_());
            // prev != ct unboxes prev, so the two values are compared as numbers and not as object
            // references.
            if (prev == null || prev != ct) {
                lastKnownCT.put(player.m_20148_(), ct);
                AbilityScanHandler.scanAndSync(player);
            }
        } catch (Exception ignored) {}
    }

    // HIGHEST — remove sukuna_effect from players within 40 blocks of a death and cache it,
    // so onEntityDeathRestoreSukuna can put it back at LOWEST.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityDeathStripSukuna(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // Runs for every living death, not only player deaths. The client side returns early.
        if (event.getEntity().m_9236_().m_5776_()) return;
        net.minecraft.world.level.LevelAccessor lvl = event.getEntity().m_9236_();
        double px = event.getEntity().m_20185_();
        double py = event.getEntity().m_20186_();
        double pz = event.getEntity().m_20189_();
        // The box is an 80-block cube centred on the dead entity, 40 blocks each way on every
        // axis. If the dead entity is a player inside it, that player is included too.
        lvl.m_45976_(net.minecraft.server.level.ServerPlayer.class,
                new net.minecraft.world.phys.AABB(px - 40, py - 40, pz - 40, px + 40, py + 40, pz + 40))
            .forEach(player -> {
                try {
                    net.minecraft.resources.ResourceLocation sukunaKey =
                        new net.minecraft.resources.ResourceLocation("jujutsucraft", "sukuna_effect");
                    net.minecraft.world.effect.MobEffect sukunaEffect =
                        net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getValue(sukunaKey);
                    if (sukunaEffect != null && player.m_21023_(sukunaEffect)) {
                        net.minecraft.world.effect.MobEffectInstance instance = player.m_21124_(sukunaEffect);
                        if (instance != null) {
                            // Cache a copy of the exact instance before removing it.
                            sukunaEffectCache.put(player.m_20148_(), new net.minecraft.world.effect.MobEffectInstance(instance));
                            // This removal itself fires MobEffectEvent.Remove. onMbaEffectExpire
                            // ignores it because sukuna_effect does not contain
                            // mythical_beast_amber.
                            player.m_21195_(sukunaEffect);
                        }
                    }
                } catch (Exception e) {
                    com.obsadex.jujutsuslop.JujutsuSlop.LOGGER.warn(
                        "Could not strip sukuna_effect for fame: {}", e.getMessage());
                }
            });
    }

    // LOWEST — restore the cached sukuna_effect after the other death handlers have run.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityDeathRestoreSukuna(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // Uses the same box as the strip handler. remove empties each cache entry as it is used,
        // so one death restores an effect at most once.
        if (event.getEntity().m_9236_().m_5776_()) return;
        net.minecraft.world.level.LevelAccessor lvl = event.getEntity().m_9236_();
        double px = event.getEntity().m_20185_();
        double py = event.getEntity().m_20186_();
        double pz = event.getEntity().m_20189_();
        lvl.m_45976_(net.minecraft.server.level.ServerPlayer.class,
                new net.minecraft.world.phys.AABB(px - 40, py - 40, pz - 40, px + 40, py + 40, pz + 40))
            .forEach(player -> {
                net.minecraft.world.effect.MobEffectInstance cached =
                    sukunaEffectCache.remove(player.m_20148_());
                if (cached != null) {
                    // Adds back the copy taken at HIGHEST, with the duration and amplifier it had
                    // at that moment.
                    player.m_7292_(cached);
                }
            });
    }

    // Snapshot real data on HIGHEST so it is saved before any handler mutates it.
    // A pending Mythical Beast Amber snapshot is used instead when present.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // A pending mythical_beast_amber snapshot wins and returns at once. The HWB reset, the
        // full snapshot and the CSM release below are skipped for this death.
        CompoundTag mbaSnap = mbaPreDeathCache.remove(player.m_20148_());
        if (mbaSnap != null) {
            deathDataCache.put(player.m_20148_(), mbaSnap);
            return;
        }

        // hwb_active is cleared on the dying player itself. The snapshot has no HWB-active key, so
        // HWB is never active after respawn.
        player.getPersistentData().m_128379_("hwb_active", false);
        hwbParticleTick.remove(player.m_20148_());

        // To carry a new key over death, add it here and in onPlayerRespawn.
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128347_("refinement_points_available", player.getPersistentData().m_128459_("refinement_points_available"));
        snapshot.m_128347_("domain_refinement", player.getPersistentData().m_128459_("domain_refinement"));
        snapshot.m_128347_("advtech_points_available", player.getPersistentData().m_128459_("advtech_points_available"));
        snapshot.m_128347_("advtech_last_known_fame", player.getPersistentData().m_128459_("advtech_last_known_fame"));
        snapshot.m_128379_("unlocked_hwb", player.getPersistentData().m_128471_("unlocked_hwb"));
        snapshot.m_128379_("witnessed_hwb", player.getPersistentData().m_128471_("witnessed_hwb"));
        snapshot.m_128379_("perfect_body", player.getPersistentData().m_128471_("perfect_body"));
        snapshot.m_128379_("witnessed_open_domain", player.getPersistentData().m_128471_("witnessed_open_domain"));
        snapshot.m_128379_("open_domain_unlocked", player.getPersistentData().m_128471_("open_domain_unlocked"));
        snapshot.m_128379_("open_domain_toggled", player.getPersistentData().m_128471_("open_domain_toggled"));
        snapshot.m_128379_("cursed_object_transform_unlocked", player.getPersistentData().m_128471_("cursed_object_transform_unlocked"));
        snapshot.m_128379_("binding_vow_purchased", player.getPersistentData().m_128471_("binding_vow_purchased"));
        snapshot.m_128379_("jslop_csm_decoy_unlocked", player.getPersistentData().m_128471_("jslop_csm_decoy_unlocked"));
        snapshot.m_128379_("jslop_csm_decoy_enabled", player.getPersistentData().m_128471_("jslop_csm_decoy_enabled"));
        snapshot.m_128379_("jslop_csm_guard_unlocked", player.getPersistentData().m_128471_("jslop_csm_guard_unlocked"));
        snapshot.m_128379_("jslop_csm_guard_enabled", player.getPersistentData().m_128471_("jslop_csm_guard_enabled"));
        snapshot.m_128379_("jslop_qoc_perm_extractions", player.getPersistentData().m_128471_("jslop_qoc_perm_extractions"));
        snapshot.m_128405_("jslop_qoc_cd_level", player.getPersistentData().m_128451_("jslop_qoc_cd_level"));
        snapshot.m_128405_("jslop_qoc_ce_level", player.getPersistentData().m_128451_("jslop_qoc_ce_level"));
        if (player.getPersistentData().m_128441_(KEY_SECONDARY_CT)) snapshot.m_128347_(KEY_SECONDARY_CT, player.getPersistentData().m_128459_(KEY_SECONDARY_CT));
        if (player.getPersistentData().m_128441_(KEY_ORIGINAL_CT))  snapshot.m_128347_(KEY_ORIGINAL_CT,  player.getPersistentData().m_128459_(KEY_ORIGINAL_CT));
        snapshot.m_128379_(KEY_ABSORBED_ACTIVE, false);
        // Reads the list as a list of compound tags (type 10) and stores a copy, so later edits to
        // the player's data do not change the snapshot.
        if (player.getPersistentData().m_128441_("jslop_yuta_registered"))
            snapshot.m_128365_("jslop_yuta_registered",
                player.getPersistentData().m_128437_("jslop_yuta_registered", 10).m_6426_());
        if (player.getPersistentData().m_128441_("jslop_yuta_domain_idx"))
            snapshot.m_128405_("jslop_yuta_domain_idx", player.getPersistentData().m_128451_("jslop_yuta_domain_idx"));
        snapshot.m_128405_("rct_exp",                player.getPersistentData().m_128451_("rct_exp"));
        snapshot.m_128350_("rct_exp_accumulator",    player.getPersistentData().m_128457_("rct_exp_accumulator"));
        snapshot.m_128405_("rct_output_tier",        player.getPersistentData().m_128451_("rct_output_tier"));
        snapshot.m_128405_("rct_proficiency_tier",   player.getPersistentData().m_128451_("rct_proficiency_tier"));
        snapshot.m_128379_("rct_auto_unlocked",      player.getPersistentData().m_128471_("rct_auto_unlocked"));
        snapshot.m_128379_("rct_burnout_unlocked",   player.getPersistentData().m_128471_("rct_burnout_unlocked"));
        snapshot.m_128379_("rct_auto_enabled",       player.getPersistentData().m_128471_("rct_auto_enabled"));

        snapshot.m_128405_("bf_exp",                 player.getPersistentData().m_128451_("bf_exp"));
        snapshot.m_128405_("bf_chance_tier",         player.getPersistentData().m_128451_("bf_chance_tier"));
        snapshot.m_128405_("bf_fatigue_tier",        player.getPersistentData().m_128451_("bf_fatigue_tier"));
        snapshot.m_128405_("bf_energy_tier",         player.getPersistentData().m_128451_("bf_energy_tier"));
        snapshot.m_128405_("bf_brain_tier",          player.getPersistentData().m_128451_("bf_brain_tier"));
        snapshot.m_128379_("bf_at_will_unlocked",    player.getPersistentData().m_128471_("bf_at_will_unlocked"));
        snapshot.m_128379_("bf_at_will_charged",     false); // always false on respawn
        snapshot.m_128356_("bf_at_will_cooldown_end", player.getPersistentData().m_128454_("bf_at_will_cooldown_end"));

        // Captured spirits are kept in the snapshot with the keep-curses gamerule, else freed here.
        if (JslopGamerules.isEnabled(player, JslopGamerules.CSM_KEEP_CURSES))
            snapshot.m_128365_("jslop_csm_storage", CsmSpiritStorage.copyStorage(player));
        else CsmSpiritStorage.releaseAll(player);

        // Always snapshot the roster; respawn decides whether to keep it.
        if (CsmRoster.hasRoster(player)) {
            // The roster compound is copied into the snapshot whatever the gamerule says.
            // onPlayerRespawn decides whether to keep it.
            snapshot.m_128365_("csm_roster", player.getPersistentData().m_128469_("csm_roster").m_6426_());
            // When curses are not kept, release up to 5 of each captured spirit around the death position.
            if (player.m_20194_() != null && !JslopGamerules.isEnabled(player, JslopGamerules.CSM_KEEP_CURSES)
                    && player.m_9236_() instanceof ServerLevel deathLevel) {
                try {
                    double px = player.m_20185_();
                    double py = player.m_20186_();
                    double pz = player.m_20189_();
                    // Walks every roster entry. Entries with a count of zero or less, or with an
                    // entity type id the registry does not know, are skipped.
                    for (CsmSpiritData spirit : CsmRoster.getSpirits(player)) {
                        if (spirit.count <= 0) continue;
                        net.minecraft.resources.ResourceLocation rl =
                                new net.minecraft.resources.ResourceLocation(spirit.entityType);
                        net.minecraft.world.entity.EntityType<?> type =
                                ForgeRegistries.ENTITY_TYPES.getValue(rl);
                        if (type == null) continue;
                        // Each entry releases at most 5 spirits. For example, a count of 12 spawns
                        // 5, and a count of 3 spawns 3.
                        int spawnCount = Math.min(spirit.count, 5);
                        for (int i = 0; i < spawnCount; i++) {
                            // Scatter curses in a circle around the player's death position
                            // so they don't all stack on top of one another.
                            double angle = Math.random() * Math.PI * 2;
                            // The radius falls between 1.5 and 4.0 blocks from the death position,
                            // at a random angle and at the death y.
                            double radius = 1.5 + Math.random() * 2.5;
                            // Entity creation can return null, and such spawns are skipped.
                            net.minecraft.world.entity.Entity released = type.m_20615_(deathLevel);
                            if (released != null) {
                                released.m_6034_(
                                        px + Math.cos(angle) * radius,
                                        py,
                                        pz + Math.sin(angle) * radius);
                                // Only a non-empty displayName is set as a custom name. Otherwise
                                // the type's default name shows.
                                if (!spirit.displayName.isEmpty()) {
                                    released.m_6593_(Component.m_237113_(spirit.displayName));
                                }
                                deathLevel.m_7967_(released);
                            }
                        }
                    }
                } catch (Exception e) {
                    JujutsuSlop.LOGGER.warn("[JSlop] CSM death-release failed: {}", e.getMessage());
                }
            }
        }

        // This runs after the release, so the snapshot is stored even when the release loop threw.
        deathDataCache.put(player.m_20148_(), snapshot);
    }

    // LOWEST — write the death snapshot back onto the respawned player.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // LOWEST priority lets this write run after other respawn handlers. deathDataCache is
        // preferred, and the mythical_beast_amber snapshot is a fallback. With neither present,
        // nothing is restored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UUID uuid = player.m_20148_();
        CompoundTag snapshot;

        if (deathDataCache.containsKey(uuid)) {
            snapshot = deathDataCache.remove(uuid);
        } else if (mbaPreDeathCache.containsKey(uuid)) {
            // Fallback: use the pending Mythical Beast Amber snapshot.
            snapshot = mbaPreDeathCache.remove(uuid);
        } else return;

        // The keys below are written without checking that they exist. A key missing from the
        // snapshot therefore overwrites the player's value with 0 or false.
        player.getPersistentData().m_128347_("refinement_points_available", snapshot.m_128459_("refinement_points_available"));
        player.getPersistentData().m_128347_("domain_refinement", snapshot.m_128459_("domain_refinement"));
        player.getPersistentData().m_128347_("advtech_points_available", snapshot.m_128459_("advtech_points_available"));
        player.getPersistentData().m_128347_("advtech_last_known_fame", snapshot.m_128459_("advtech_last_known_fame"));
        player.getPersistentData().m_128379_("unlocked_hwb", snapshot.m_128471_("unlocked_hwb"));
        player.getPersistentData().m_128379_("witnessed_hwb", snapshot.m_128471_("witnessed_hwb"));
        player.getPersistentData().m_128379_("perfect_body", snapshot.m_128471_("perfect_body"));
        player.getPersistentData().m_128379_("witnessed_open_domain", snapshot.m_128471_("witnessed_open_domain"));
        player.getPersistentData().m_128379_("open_domain_unlocked", snapshot.m_128471_("open_domain_unlocked"));
        player.getPersistentData().m_128379_("open_domain_toggled", snapshot.m_128471_("open_domain_toggled"));
        // Re-enable the open domain if the player had it toggled on.
        player.getPersistentData().m_128379_("open_domain", snapshot.m_128471_("open_domain_toggled"));
        player.getPersistentData().m_128379_("cursed_object_transform_unlocked", snapshot.m_128471_("cursed_object_transform_unlocked"));
        player.getPersistentData().m_128379_("binding_vow_purchased", snapshot.m_128471_("binding_vow_purchased"));
        player.getPersistentData().m_128379_("jslop_csm_decoy_unlocked", snapshot.m_128471_("jslop_csm_decoy_unlocked"));
        player.getPersistentData().m_128379_("jslop_csm_decoy_enabled", snapshot.m_128471_("jslop_csm_decoy_enabled"));
        player.getPersistentData().m_128379_("jslop_csm_guard_unlocked", snapshot.m_128471_("jslop_csm_guard_unlocked"));
        player.getPersistentData().m_128379_("jslop_csm_guard_enabled", snapshot.m_128471_("jslop_csm_guard_enabled"));
        player.getPersistentData().m_128379_("jslop_qoc_perm_extractions", snapshot.m_128471_("jslop_qoc_perm_extractions"));
        player.getPersistentData().m_128405_("jslop_qoc_cd_level", snapshot.m_128451_("jslop_qoc_cd_level"));
        player.getPersistentData().m_128405_("jslop_qoc_ce_level", snapshot.m_128451_("jslop_qoc_ce_level"));
        if (snapshot.m_128441_(KEY_SECONDARY_CT)) player.getPersistentData().m_128347_(KEY_SECONDARY_CT, snapshot.m_128459_(KEY_SECONDARY_CT));
        if (snapshot.m_128441_(KEY_ORIGINAL_CT)) {
            // The original CT is written both to NBT and to the capability field, and then
            // syncPlayerVariables is invoked with the player.
            double originalCt = snapshot.m_128459_(KEY_ORIGINAL_CT);
            player.getPersistentData().m_128347_(KEY_ORIGINAL_CT, originalCt);
            // Write the original CT back into the player variables.
            try {
                Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
                Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
                capField.setAccessible(true);
                @SuppressWarnings("unchecked")
                Capability<Object> cap = (Capability<Object>) capField.get(null);
                Object vars = player.getCapability(cap, null).orElse(null);
                if (vars != null) {
                    Field ctField = vars.getClass().getDeclaredField("PlayerCurseTechnique");
                    ctField.setAccessible(true);
                    ctField.set(vars, originalCt);
                    vars.getClass().getDeclaredMethod("syncPlayerVariables", net.minecraft.world.entity.Entity.class)
                        .invoke(vars, player);
                }
            } catch (Exception e) {
                JujutsuSlop.LOGGER.warn("Could not restore PlayerCurseTechnique on respawn: {}", e.getMessage());
            }
        }
        // The absorbed state never carries over a death.
        player.getPersistentData().m_128379_(KEY_ABSORBED_ACTIVE, false);
        player.getPersistentData().m_128405_("rct_exp",               snapshot.m_128451_("rct_exp"));
        player.getPersistentData().m_128350_("rct_exp_accumulator",   snapshot.m_128457_("rct_exp_accumulator"));
        player.getPersistentData().m_128405_("rct_output_tier",       snapshot.m_128451_("rct_output_tier"));
        player.getPersistentData().m_128405_("rct_proficiency_tier",  snapshot.m_128451_("rct_proficiency_tier"));
        player.getPersistentData().m_128379_("rct_auto_unlocked",     snapshot.m_128471_("rct_auto_unlocked"));
        player.getPersistentData().m_128379_("rct_burnout_unlocked",  snapshot.m_128471_("rct_burnout_unlocked"));
        player.getPersistentData().m_128379_("rct_auto_enabled",      snapshot.m_128471_("rct_auto_enabled"));
        RctPoints.sync(player);

        player.getPersistentData().m_128405_("bf_exp",                  snapshot.m_128451_("bf_exp"));
        player.getPersistentData().m_128405_("bf_chance_tier",          snapshot.m_128451_("bf_chance_tier"));
        player.getPersistentData().m_128405_("bf_fatigue_tier",         snapshot.m_128451_("bf_fatigue_tier"));
        player.getPersistentData().m_128405_("bf_energy_tier",          snapshot.m_128451_("bf_energy_tier"));
        player.getPersistentData().m_128405_("bf_brain_tier",           snapshot.m_128451_("bf_brain_tier"));
        player.getPersistentData().m_128379_("bf_at_will_unlocked",     snapshot.m_128471_("bf_at_will_unlocked"));
        // The charged flag is written false directly, not read back from the snapshot.
        player.getPersistentData().m_128379_("bf_at_will_charged",      false);
        player.getPersistentData().m_128356_("bf_at_will_cooldown_end", snapshot.m_128454_("bf_at_will_cooldown_end"));
        BlackFlashPoints.sync(player);

        // Restore the CT captured when Mythical Beast Amber expired, if any.
        // This runs after the KEY_ORIGINAL_CT restore, so when both are present mba_pre_ct is the
        // value that stays.
        if (snapshot != null && snapshot.m_128441_("mba_pre_ct")) {
            double realCt = snapshot.m_128459_("mba_pre_ct");
            try {
                Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
                Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
                capField.setAccessible(true);
                @SuppressWarnings("unchecked")
                Capability<Object> cap = (Capability<Object>) capField.get(null);
                Object vars = player.getCapability(cap, null).orElse(null);
                if (vars != null) {
                    Field ctField = vars.getClass().getDeclaredField("PlayerCurseTechnique");
                    ctField.setAccessible(true);
                    ctField.set(vars, realCt);
                    vars.getClass().getDeclaredMethod("syncPlayerVariables", net.minecraft.world.entity.Entity.class)
                        .invoke(vars, player);
                }
            } catch (Exception e) {
                JujutsuSlop.LOGGER.warn("Could not restore CT after MBA death: {}", e.getMessage());
            }
        }

        // Storage is restored only when the snapshot holds it, which onPlayerDeath arranges only
        // while CSM_KEEP_CURSES is on. sendRoster runs either way.
        if (snapshot.m_128441_("jslop_csm_storage"))
            CsmSpiritStorage.restoreStorage(player, snapshot.m_128469_("jslop_csm_storage"));
        CsmSync.sendRoster(player);

        // Restore the roster only if the gamerule says to keep curses; otherwise clear it.
        if (snapshot.m_128441_("csm_roster") && player.m_20194_() != null) {
            // The gamerule is read at respawn time, so its value then, not at death, decides
            // whether the roster is kept.
            if (JslopGamerules.isEnabled(player, JslopGamerules.CSM_KEEP_CURSES)) {
                player.getPersistentData().m_128365_("csm_roster",
                        snapshot.m_128469_("csm_roster").m_6426_());
                // Re-save the roster through CsmRoster.
                CsmRoster.setSpirits(player, CsmRoster.getSpirits(player));
                // Reset the cycling position so the player always starts on the first spirit
                // after respawn.
                try {
                    Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
                    Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
                    capField.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    Capability<Object> cap = (Capability<Object>) capField.get(null);
                    Object vars = player.getCapability(cap, null).orElse(null);
                    if (vars != null) {
                        Field selectField = vars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
                        selectField.setAccessible(true);
                        selectField.set(vars, 0);
                        vars.getClass().getDeclaredMethod("syncPlayerVariables", net.minecraft.world.entity.Entity.class)
                                .invoke(vars, player);
                    }
                } catch (Exception e) {
                    JujutsuSlop.LOGGER.warn("[JSlop] Could not reset cycling position on respawn: {}", e.getMessage());
                }
            } else {
                // Without the gamerule the roster key is deleted. This matches the spirits freed
                // at the death position.
                player.getPersistentData().m_128473_("csm_roster");
            }
            // Sync to client regardless so the screen reflects the correct (maybe empty) state.
            com.obsadex.jujutsuslop.network.CsmSync.sendRoster(player);
        }

        RefinementPoints.sync(player);
        AdvTechPoints.sync(player);
        OpenDomain.sync(player);
        // The Yuta keys are restored only when present in the snapshot.
        // PacketSyncYutaTechniques.sync follows them.
        if (snapshot.m_128441_("jslop_yuta_registered"))
            player.getPersistentData().m_128365_("jslop_yuta_registered",
                snapshot.m_128437_("jslop_yuta_registered", 10).m_6426_());
        if (snapshot.m_128441_("jslop_yuta_domain_idx"))
            player.getPersistentData().m_128405_("jslop_yuta_domain_idx", snapshot.m_128451_("jslop_yuta_domain_idx"));
        PacketSyncYutaTechniques.sync(player);
    }

    // Compares the current perfect_body state to last known; broadcasts only on change.
    // Throttled to one check every 20 ticks so we don't spam on a steady state.
    private static void checkPerfectBodyChanged(ServerPlayer player) {
        // Runs on ticks where the counter mod 20 is 3, so it is offset from the checks that run on
        // %20 == 0.
        if (player.f_19797_ % 20 != 3) return;
        boolean current = player.getPersistentData().m_128471_("perfect_body");
        Boolean prev = lastKnownPerfectBody.get(player.m_20148_());
        // A missing entry, for a player not seeded at login, also counts as a change and triggers
        // a broadcast.
        if (prev == null || prev != current) {
            lastKnownPerfectBody.put(player.m_20148_(), current);
            broadcastPerfectBodyToAll(player, current);
        }
    }

    /**
     * Pushes the current perfect-body state for {@code subject} to every online player
     * so the client can toggle the four-arm model layer.
     * Hide-four-arms overrides the broadcast state to false for all viewers — the subject
     * has visually chosen to appear two-armed even though the game state is unchanged.
     */
    public static void broadcastPerfectBodyToAll(ServerPlayer subject, boolean state) {
        boolean effectiveState = state && !subject.getPersistentData().m_128471_("jslop_hide_four_arms");
        // A single packet instance is sent to every online player, the subject included.
        PacketSyncPerfectBodyVisible pkt = new PacketSyncPerfectBodyVisible(subject.m_20148_(), effectiveState);
        for (ServerPlayer recipient : subject.f_8924_.m_6846_().m_11314_()) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), pkt);
        }
    }

    // A CT 15 player below special grade who uses skill 1505 or 1520 while a Sukuna is nearby
    // is punished: 10 damage, slowness, mining fatigue and a 60-tick COOLDOWN_TIME, and the
    // skill and cnt1 are zeroed to cancel the ability.
    // Range is checked per-skill: 10 blocks for skill=1505, 30 blocks for skill=1520.
    private static void enforceMahitoSukunaRestriction(ServerPlayer player) {
        // The cooldown counts down by one each tick and skips every check while it is above zero.
        // After a punishment it is set to 40, so the next check comes 40 ticks later.
        int cd = mahitoPunishCooldown.getOrDefault(player.m_20148_(), 0);
        if (cd > 0) {
            mahitoPunishCooldown.put(player.m_20148_(), cd - 1);
            return;
        }

        double skill = player.getPersistentData().m_128459_("skill");
        // The cheapest checks come first: the skill id, then the reflected CT, then the
        // advancement, and last the entity scan.
        if (skill != 1505.0 && skill != 1520.0) return;
        if (getPlayerCT(player) != 15.0) return;

        if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_special")) return;

        // For example, skill 1505 checks a 10-block box and skill 1520 a 30-block box.
        double range = (skill == 1505.0) ? 10.0 : 30.0;
        if (!isSukunaNearby(player, range)) return;

        player.m_6469_(player.m_9236_().m_269111_().m_269425_(), 10.0f);

        // Amplifier 3 and amplifier 2 last 60 ticks, which is three seconds. Both are hidden, like
        // the other effects here.
        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.f_19597_, 60, 3, false, false));
        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.f_19599_, 60, 2, false, false));

        // Apply COOLDOWN_TIME directly for 60 ticks.
        try {
            Class<?> effectsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects");
            Field f = effectsClass.getDeclaredField("COOLDOWN_TIME");
            f.setAccessible(true);
            Object supplier = f.get(null);
            net.minecraft.world.effect.MobEffect cooldownFx =
                    (net.minecraft.world.effect.MobEffect) supplier.getClass().getMethod("get").invoke(supplier);
            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(cooldownFx, 60, 0, false, false));
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] Mahito restrict: could not apply COOLDOWN_TIME: {}", e.getMessage());
        }
        // Zeroing skill after the effects cancels the running technique. When the cooldown ends,
        // the skill test returns early until a listed skill is used again.
        player.getPersistentData().m_128347_("skill", 0.0D);
        player.getPersistentData().m_128347_("cnt1",  0.0D);

        // The leading section-sign code colours the action-bar message red.
        player.m_5661_(Component.m_237113_("\u00a7cSukuna's soul repels your technique!"), true);
        mahitoPunishCooldown.put(player.m_20148_(), 40); // check again in 2 seconds
    }

    // Returns true if any entity within range is a Sukuna entity type, or another player
    // with sukuna_effect, jujutsuslop_secondary_ct 1.0 or CT 1.
    private static boolean isSukunaNearby(ServerPlayer player, double range) {
        // The search area is a cube reaching range blocks each way, not a sphere, with the player
        // excluded.
        Vec3 pos = player.m_20182_();
        return !player.m_9236_().m_6249_(player,
                new AABB(pos, pos).m_82400_(range),
                e -> isSukunaTarget(e, player)).isEmpty();
    }

    /**
     * A type match comes first and covers NPCs and players alike. For another player the checks
     * run in order: sukuna_effect, then KEY_SECONDARY_CT equal to 1.0, then a reflected CT of 1.0.
     * An absent KEY_SECONDARY_CT reads as 0.0 and does not match.
     */
    private static boolean isSukunaTarget(net.minecraft.world.entity.Entity entity, ServerPlayer except) {
        net.minecraft.resources.ResourceLocation type =
                ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (type != null && SUKUNA_ENTITY_TYPES.contains(type.toString())) return true;
        if (entity instanceof ServerPlayer other && other != except) {
            MobEffect sukunaFx = ForgeRegistries.MOB_EFFECTS.getValue(
                    new net.minecraft.resources.ResourceLocation("jujutsucraft", "sukuna_effect"));
            if (sukunaFx != null && other.m_21023_(sukunaFx)) return true;
            if (other.getPersistentData().m_128459_(KEY_SECONDARY_CT) == 1.0) return true;
            return getPlayerCT(other) == 1.0;
        }
        return false;
    }

    // Special grade sorcerers on the ground build double_jump_effect up to amplifier 4.
    private static void applySpecialGradeDoubleJump(ServerPlayer player) {
        // Runs on odd ticks. Each run raises the amplifier by one, so on the ground it goes from
        // none to 4 after five runs, about 10 ticks.
        if (player.f_19797_ % 2 != 1) return;
        if (!hasAdvancement(player, "jujutsucraft:sorcerer_grade_special")) return;
        if (!player.m_20096_()) return; // only boost while on the ground

        MobEffect djFx = ForgeRegistries.MOB_EFFECTS.getValue(
                new net.minecraft.resources.ResourceLocation("jujutsucraft", "double_jump_effect"));
        if (djFx == null) return;

        MobEffectInstance existing = player.m_21124_(djFx);
        // -1 for an absent effect makes the first apply use amplifier 0.
        int currentAmp = (existing != null) ? existing.m_19564_() : -1;
        if (currentAmp < 4) {
            // The duration is 999999 ticks. Leaving the ground stops the climb but keeps whatever
            // amplifier was reached.
            player.m_7292_(new MobEffectInstance(djFx, 999999, currentAmp + 1, false, false));
        } else if (existing.m_19557_() < 20) {
            // Refresh duration so the effect doesn't expire.
            player.m_7292_(new MobEffectInstance(djFx, 999999, 4, false, false));
        }
    }

    // While Rika is present, multiply max CE by 2 (5 with skill_curseis_lifted) and add matching
    // bonus regen. Once she is gone, restore the stored base max.
    private static void applyRikaCEBoost(ServerPlayer player) {
        // Runs every 10 ticks and skips spectators. A CT of exactly 0.0 returns before anything
        // else, including the restore branch.
        if (player.f_19797_ % 10 != 0) return;
        if (player.m_5833_()) return;
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return;
            Field ctField = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            ctField.setAccessible(true);
            if ((double) ctField.get(vars) == 0.0) return;

            // The procedure is called statically with the level and the player, and its result is
            // unboxed as a boolean.
            boolean rikaPresent = (boolean) Class.forName(
                    "net.mcreator.jujutsucraft.procedures.LocateRikaProcedure")
                    .getMethod("execute", net.minecraft.world.level.LevelAccessor.class,
                               net.minecraft.world.entity.Entity.class)
                    .invoke(null, player.m_9236_(), player);

            Field ceField      = vars.getClass().getDeclaredField("PlayerCursePower");
            Field ceMaxField   = vars.getClass().getDeclaredField("PlayerCursePowerMAX");
            Field lvlField     = vars.getClass().getDeclaredField("PlayerLevel");
            ceField.setAccessible(true);
            ceMaxField.setAccessible(true);
            lvlField.setAccessible(true);

            double currentCE  = (double) ceField.get(vars);
            double currentMax = (double) ceMaxField.get(vars);
            double playerLevel = (double) lvlField.get(vars);

            boolean currentlyBoosted = player.getPersistentData().m_128471_(NBT_RIKA_CE_BOOSTED);
            double storedBaseMax = player.getPersistentData().m_128459_(NBT_RIKA_BASE_CE_MAX);
            double lastSetMax = player.getPersistentData().m_128459_(NBT_RIKA_LAST_SET_MAX);

            if (rikaPresent) {
                boolean hasPureLove = hasAdvancement(player, "jujutsucraft:skill_curseis_lifted");
                double multiplier = hasPureLove ? 5.0 : 2.0;
                // On the first boosted run, or when no base is stored, the current maximum becomes
                // the base and CE is filled to the boosted maximum at once. For example, base 1000
                // with multiplier 2 sets both the maximum and CE to 2000.
                if (!currentlyBoosted || storedBaseMax <= 0.0) {
                    storedBaseMax = currentMax;
                    player.getPersistentData().m_128347_(NBT_RIKA_BASE_CE_MAX, storedBaseMax);
                    player.getPersistentData().m_128379_(NBT_RIKA_CE_BOOSTED, true);

                    double fillMax = storedBaseMax * multiplier;
                    ceMaxField.set(vars, fillMax);
                    ceField.set(vars, fillMax);
                    vars.getClass().getMethod("syncPlayerVariables", net.minecraft.world.entity.Entity.class)
                        .invoke(vars, player);
                    player.getPersistentData().m_128347_(NBT_RIKA_LAST_SET_MAX, fillMax);
                    return;
                }

                // Re-base when PlayerCursePowerMAX no longer matches the max last written here,
                // i.e. it was changed elsewhere.
                if (lastSetMax > 0.0 && Math.abs(currentMax - lastSetMax) > 1.0) {
                    storedBaseMax = currentMax;
                    player.getPersistentData().m_128347_(NBT_RIKA_BASE_CE_MAX, storedBaseMax);
                }
                double newMax = storedBaseMax * multiplier;
                // Bonus regen: the extra (multiplier - 1) share of the base regen amount.
                double baseRegen = 1.0 + (2.0 + playerLevel) / 1.1 * 0.2;
                if (player.m_21223_() >= player.m_21233_()) {
                    baseRegen *= 2.0;
                }
                MobEffect zoneFx = ForgeRegistries.MOB_EFFECTS.getValue(
                        new net.minecraft.resources.ResourceLocation("jujutsucraft", "zone"));
                if (zoneFx != null && player.m_21023_(zoneFx)) {
                    baseRegen *= 1.2;
                }
                double bonusRegen = Math.round(baseRegen) * (multiplier - 1.0);
                // CE is capped at the boosted maximum.
                double newCE = Math.min(currentCE + bonusRegen, newMax);

                boolean changed = false;
                // The comparisons are exact, and the sync call runs only when one of the two
                // fields actually changed.
                if (currentMax != newMax) { ceMaxField.set(vars, newMax); changed = true; }
                if (newCE != currentCE) { ceField.set(vars, newCE); changed = true; }
                if (changed) {
                    vars.getClass().getMethod("syncPlayerVariables",
                        net.minecraft.world.entity.Entity.class).invoke(vars, player);
                }
                // The written maximum is stored even when nothing changed, so the next run
                // compares against it.
                player.getPersistentData().m_128347_(NBT_RIKA_LAST_SET_MAX, newMax);
            } else if (currentlyBoosted && storedBaseMax > 0.0) {
                // Rika is gone. Restore the base max unless the max was changed elsewhere
                // since we last wrote it.
                if (lastSetMax <= 0.0 || Math.abs(currentMax - lastSetMax) < 2.0) {
                    ceMaxField.set(vars, storedBaseMax);
                    ceField.set(vars, Math.min(currentCE, storedBaseMax));
                    vars.getClass().getMethod("syncPlayerVariables",
                        net.minecraft.world.entity.Entity.class).invoke(vars, player);
                }
                // The tracking keys are cleared whether or not the maximum was restored, so the
                // next time Rika appears the base is taken fresh.
                player.getPersistentData().m_128473_(NBT_RIKA_CE_BOOSTED);
                player.getPersistentData().m_128473_(NBT_RIKA_BASE_CE_MAX);
                player.getPersistentData().m_128473_(NBT_RIKA_LAST_SET_MAX);
            }
        } catch (Exception ignored) {
        }
    }

    // When a CSM (CT 18) player right-clicks one of their own deployed spirits, recall it
    // into the roster and remove the entity.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCsmSpiritRightClickRecall(PlayerInteractEvent.EntityInteract event) {
        // Cancelling at HIGHEST priority keeps default-priority listeners that do not receive
        // cancelled events, such as onRikaInteract, from handling this click.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isCsmPlayer(player)) return;

        net.minecraft.world.entity.Entity target = event.getTarget();
        if (target == null || !target.m_6084_()) return;
        if (target instanceof Player) return;
        if (!target.getPersistentData().m_128471_("CursedSpirit")) return;
        // The spirit's select value must be 0.0, and an absent key reads as 0.0.
        if (target.getPersistentData().m_128459_("select") != 0.0) return;

        // Must have a spirit UUID (real roster entry or a "DEPLOYED:" marker).
        String spiritMarker = target.getPersistentData().m_128461_("CSM_SPIRIT_UUID");
        // An empty marker, which includes an absent key, means the entity is not a roster spirit,
        // and the click passes through.
        if (spiritMarker.isEmpty()) return;
        if (!target.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_())) return;
        // The player's friend_num must be non-zero and must equal the spirit's friend_num_worker.
        double friendNum = player.getPersistentData().m_128459_("friend_num");
        if (friendNum == 0.0) return;
        if (target.getPersistentData().m_128459_("friend_num_worker") != friendNum) return;

        event.setCanceled(true);

        // A DEPLOYED: marker is passed to restoreSpirit as an empty UUID, while a real UUID is
        // passed through unchanged.
        String resolvedUuid = spiritMarker.startsWith("DEPLOYED:") ? "" : spiritMarker;
        String csmRosterType = target.getPersistentData().m_128461_("CSM_ROSTER_TYPE");
        net.minecraft.resources.ResourceLocation rl =
                ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // The type comes from CSM_ROSTER_TYPE first, then from the registry id, and otherwise is
        // the string "unknown". The display name falls back in the same way from CSM_DISPLAY_NAME
        // to the entity's display name.
        String entityType = !csmRosterType.isEmpty() ? csmRosterType
                : (rl != null ? rl.toString() : "unknown");
        String csmDisplayName = target.getPersistentData().m_128461_("CSM_DISPLAY_NAME");
        String displayName = !csmDisplayName.isEmpty() ? csmDisplayName
                : target.m_5446_().getString();

        CsmRoster.restoreSpirit(player, entityType, resolvedUuid, displayName);
        // The recalled entity's own UUID string is compared with the selected UUID, and the
        // selection is cleared when they match.
        if (target.m_20149_().equals(CsmRoster.getSelectedUuid(player))) {
            CsmRoster.setSelectedUuid(player, "");
        }
        target.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        com.obsadex.jujutsuslop.network.CsmSync.sendRoster(player);
    }

    /**
     * CT 18 in either slot counts, whatever the SecondTechnique flag says. Any reflection failure
     * gives false.
     */
    private static boolean isCsmPlayer(ServerPlayer player) {
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return false;
            Field ct1 = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            Field ct2 = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct1.setAccessible(true);
            ct2.setAccessible(true);
            return (double) ct1.get(vars) == 18.0 || (double) ct2.get(vars) == 18.0;
        } catch (Exception e) {
            return false;
        }
    }

    // When the owner right-clicks Rika, open the Rika inventory.
    private static final net.minecraft.resources.ResourceLocation RIKA_RL =
            new net.minecraft.resources.ResourceLocation("jujutsucraft", "rika");
    /**
     * Both Rika entity ids are handled the same way by onRikaInteract.
     */
    private static final net.minecraft.resources.ResourceLocation RIKA_2_RL =
            new net.minecraft.resources.ResourceLocation("jujutsucraft", "rika_2");

    @SubscribeEvent
    public static void onRikaInteract(net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        // There is no side check here. The owner's click is cancelled on whichever side sees it,
        // but only the server-side player gets the menu opened.
        net.minecraft.world.entity.Entity target = event.getTarget();
        if (target == null) return;
        net.minecraft.resources.ResourceLocation entityType =
                net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (!RIKA_RL.equals(entityType) && !RIKA_2_RL.equals(entityType)) return;

        // Only intercept for the summoner — other players get vanilla behaviour.
        String ownerUUID = target.getPersistentData().m_128461_("OWNER_UUID");
        // An entity with no OWNER_UUID lets every click through unchanged.
        if (ownerUUID.isEmpty()) return;
        net.minecraft.world.entity.player.Player player = event.getEntity();
        if (!player.m_20149_().equals(ownerUUID)) return;

        event.setCanceled(true);
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            // The inventory is loaded fresh on each click, and the same instance is handed to the
            // menu the provider builds.
            com.obsadex.jujutsuslop.rika.RikaInventory rikaInv =
                    com.obsadex.jujutsuslop.rika.RikaInventory.load(serverPlayer);
            // The container opens on the server, and the client is told to show it under the
            // translated rika_inventory title.
            net.minecraftforge.network.NetworkHooks.openScreen(
                    serverPlayer,
                    new net.minecraft.world.SimpleMenuProvider(
                            (id, playerInv, p) -> new com.obsadex.jujutsuslop.rika.RikaInventoryMenu(id, playerInv, rikaInv),
                            net.minecraft.network.chat.Component.m_237115_("container.jujutsuslop.rika_inventory")));
        }
    }
}
