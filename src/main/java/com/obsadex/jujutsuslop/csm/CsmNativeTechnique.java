/*
 * Builds the list of native technique rows for the technique slot value 51 and stores the player's
 * place in that list in persistent data: the CURSOR index, the SELECTED spirit id and the
 * SELECTED_STACK key. The list holds three fixed attack rows, some conditional rows (cancel,
 * Uzumaki, creative presets, domain) and one row per stored-spirit display group. cycle,
 * selectExternal and selectStack choose a row and pass it to TechniqueDecideProcedure.
 * executeSummon turns the selected stored record into a live entity, removes it from storage and
 * registers it. For non-unique records, RAPID_STACK and RAPID_NEXT_TICK keep a timed volley going,
 * which continueRapidVolley advances. The recall paths snapshot owned entities back into storage
 * and discard them. The row list is rebuilt on every call, so a stored CURSOR index refers to
 * whatever row sits at that position in the current list.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.DecoyEscapeEventHandler;
import com.obsadex.jujutsuslop.ScannedAbility;
import com.obsadex.jujutsuslop.TechniqueGate;
import com.obsadex.jujutsuslop.TechniqueSwitches;
import com.obsadex.jujutsuslop.network.CsmSync;
import com.obsadex.jujutsuslop.progression.MissionCapturedSpirit;
import com.obsadex.jujutsuslop.progression.RankProgression;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.SkillUzumakiProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Presents stored or currently deployed spirits through Jujutsucraft's native
 * technique roster.
 */
public final class CsmNativeTechnique {
    /** Persistent-data key holding the technique cursor. */
    public static final String CURSOR = "jslop_csm_cycle_index";
    /** Persistent-data key holding the owner of a deployed spirit. */
    public static final String RUNTIME_OWNER = "JSLOP_CSM_OWNER";
    /** Persistent-data key holding the stored-spirit record id of a deployed spirit. */
    public static final String RUNTIME_RECORD_ID = "JSLOP_CSM_RECORD_ID";
    /** Stores the selected spirit identifier so equal labels cannot cross-fire. */
    private static final String SELECTED = "jslop_csm_selected_spirit";
    /**
     * Holds the stack_key of the selected record. recallAutoReturn compares it with a returning
     * spirit's stack key to decide whether the HUD needs updating.
     */
    private static final String SELECTED_STACK = "jslop_csm_selected_stack";
    /** Tracks a held rapid projectile stack and its next allowed launch tick. */
    private static final String RAPID_STACK = "jslop_csm_rapid_stack";
    /**
     * Game time, stored as a long, before which executeSummon and continueRapidVolley launch
     * nothing further.
     */
    private static final String RAPID_NEXT_TICK = "jslop_csm_rapid_next_tick";
    /**
     * Native select values written through TechniqueDecideProcedure. Every stored-spirit row
     * shares SUMMON_SELECT, so spirit rows are told apart by their spirit ids and not by this
     * value.
     */
    private static final int CANCEL_SELECT = 3;
    private static final int SUMMON_SELECT = 4;
    private static final int UZUMAKI_SELECT = 5;
    /**
     * externalNativeSelect swaps a DOMAIN_SELECT request for CANCEL_DOMAIN_SELECT while the domain
     * effect is on the player.
     */
    private static final int DOMAIN_SELECT = 20;
    private static final int CANCEL_DOMAIN_SELECT = 21;
    /** Fixed modifier identities so bonuses are replaced rather than stacked. */
    private static final UUID FINGER_HP_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    private static final UUID FINGER_ATK_UUID = UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f01234567891");
    /**
     * A separate identity from FINGER_ATK_UUID, so the parity bonus and the finger attack bonus
     * are each replaced independently and can both be present.
     */
    private static final UUID SUMMON_PARITY_ATK_UUID = UUID.fromString("c3d4e5f6-a7b8-9012-cdef-0123456789ab");

    /**
     * Holds only static members and is never instantiated.
     */
    private CsmNativeTechnique() { }

    /** Determines whether the player currently occupies the native Summon Type slot. */
    public static boolean isActive(ServerPlayer player) {
        // Checks the second slot when SecondTechnique is set and the first slot otherwise. If the
        // capability is absent, the result is false.
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(variables -> {
                    return (variables.SecondTechnique ? variables.PlayerCurseTechnique2 : variables.PlayerCurseTechnique) == 51.0D;
                })
                .orElse(false);
    }

    /** Cancels the domain and rebuilds the technique selection. */
    public static void cancelDomain(ServerPlayer player) {
        // Clears the PRESS_Z flag and the skill value before removing the two effects. Because the
        // domain effect is gone, the list rebuilt by refresh shows the domain row again (when
        // canUseDomain allows it) in place of the cancel-domain row.
        player.getPersistentData().m_128379_("PRESS_Z", false);
        player.getPersistentData().m_128347_("skill", 0.0D);
        player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        refresh(player);
    }

    /** Advances through the player's native technique list and assigns the selected entry. */
    public static boolean cycle(ServerPlayer player) {
        // If the player is not on slot value 51, returns false and leaves the cursor and selection
        // untouched.
        if (!isActive(player)) return false;
        // abilities always starts with three fixed rows, so the size is never zero and the
        // floorMod calls below cannot divide by zero.
        List<Ability> abilities = abilities(player);
        CompoundTag data = player.getPersistentData();
        // Clamps the stored cursor into the current list. For example, a stored 9 with 7 rows
        // becomes 2. This matters because rows may have appeared or disappeared since the cursor
        // was written.
        int cursor = Math.floorMod(data.m_128451_(CURSOR), abilities.size());
        boolean holdingCurrent = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(variables -> variables.noChangeTechnique).orElse(false);
        // When m_6144_ is true the cursor steps back one row, otherwise forward. Both directions
        // wrap: stepping back from 0 in a 6-row list gives 5. When noChangeTechnique is set, the
        // clamped index is reused as it is.
        if (!holdingCurrent) cursor = Math.floorMod(cursor + (player.m_6144_() ? -1 : 1), abilities.size());
        data.m_128405_(CURSOR, cursor);
        var selected = abilities.get(cursor);
        // A spirit-less row clears both selection keys, so a later executeSummon finds no record
        // and only ends the activation.
        if (selected.spiritIds().isEmpty()) {
            data.m_128473_(SELECTED);
            data.m_128473_(SELECTED_STACK);
        } else {
            // For a grouped row, the first spirit id in the group becomes the selection. The stack
            // key is copied only if that record still exists in storage.
            data.m_128359_(SELECTED, selected.spiritIds().get(0));
            CompoundTag record = CsmSpiritStorage.get(player, selected.spiritIds().get(0));
            if (record != null) data.m_128359_(SELECTED_STACK, record.m_128461_("stack_key"));
        }
        // Hands the row to the native procedure with technique 51 and the row's select value. The
        // row's name becomes the HUD label.
        TechniqueDecideProcedure.execute(player, selected.passive(),
                selected.physical(), selected.cost(), 51, selected.nativeSelect(), selected.name());
        return true;
    }

    /** Rebuilds the ability HUD without modifying the player's real selected slot. */
    public static void refresh(ServerPlayer player) {
        // Setting noChangeTechnique makes cycle reapply the clamped current index instead of
        // stepping. After rows are added or removed, that same index can point at a different row.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> capability.noChangeTechnique = true);
        cycle(player);
    }

    /** Updates the HUD label when the selected spirit is renamed. */
    public static void refreshSpiritLabel(ServerPlayer player, String spiritId, String label) {
        // Only the exact selected spirit owns the HUD text being edited.
        if (!spiritId.equals(player.getPersistentData().m_128461_(SELECTED))) return;
        // Runs only after the id check above, so renaming a spirit that is not selected leaves the
        // HUD alone.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(capability -> {
            int technique = (int) (capability.SecondTechnique ? capability.PlayerCurseTechnique2 : capability.PlayerCurseTechnique);
            // The label is changed only while a spirit row (SUMMON_SELECT) of the Summon Type
            // technique (51) is shown.
            if (technique == 51 && capability.PlayerSelectCurseTechnique == SUMMON_SELECT) {
                capability.PlayerSelectCurseTechniqueName = label;
                capability.syncPlayerVariables(player);
            }
        });
    }

    /**
     * Selects one of the native technique rows that this compatibility layer
     * publishes. Returns the native select value when the technique changed,
     * otherwise -1.
     */
    public static int selectExternal(ServerPlayer player, int nativeSelect,
            String spiritReference) {
        // Values of 1000 or more are the virtual spirit-row values handed out by scannedAbilities.
        // Such rows are matched by spiritReference instead of by select value.
        boolean reserved = nativeSelect >= 1000;
        int effectiveSelect = externalNativeSelect(player, nativeSelect);
        List<Ability> abilities = abilities(player);
        for (int index = 0; index < abilities.size(); index++) {
            Ability ability = abilities.get(index);
            // A non-reserved request matches only spirit-less rows. So a plain request for value 4
            // never selects a spirit row, because every spirit row also carries 4.
            boolean match = !reserved
                    ? ability.nativeSelect() == effectiveSelect
                            && ability.spiritIds().isEmpty()
                    : matchesSpiritReference(player, ability, spiritReference);
            if (!match) continue;

            CompoundTag data = player.getPersistentData();
            // Moves the cursor to the matched index, so a later cycle or refresh continues from
            // this row.
            data.m_128405_(CURSOR, index);
            if (ability.spiritIds().isEmpty()) {
                data.m_128473_(SELECTED);
                data.m_128473_(SELECTED_STACK);
            } else {
                String spiritId = ability.spiritIds().get(0);
                CompoundTag record = CsmSpiritStorage.get(player, spiritId);
                data.m_128359_(SELECTED, spiritId);
                if (record != null) data.m_128359_(SELECTED_STACK, record.m_128461_("stack_key"));
            }
            TechniqueDecideProcedure.execute(player, ability.passive(),
                    ability.physical(), ability.cost(), 51, ability.nativeSelect(),
                    ability.name());
            // Returns the row's own select value. For example, a request for 1003 that matches a
            // spirit row returns 4.
            return ability.nativeSelect();
        }
        // Returned when no row matched, for example a domain request while canUseDomain is false
        // and no domain is active.
        return -1;
    }

    /**
     * Maps an outside select value onto a native one. For example, 20 with the domain active gives
     * 21, 1005 gives 4, and any other value comes back unchanged.
     */
    public static int externalNativeSelect(ServerPlayer player, int nativeSelect) {
        // While a domain is active, a domain request maps to the cancel-domain row.
        if (nativeSelect == DOMAIN_SELECT && player.m_21023_(
                JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            return CANCEL_DOMAIN_SELECT;
        }
        return nativeSelect >= 1000 ? SUMMON_SELECT : nativeSelect;
    }

    /**
     * A reference matches a group when it equals any member's spirit id, or that member's stored
     * stack_key or display_name. A null or empty reference never matches, and neither does a
     * spirit-less row.
     */
    private static boolean matchesSpiritReference(ServerPlayer player, Ability ability,
            String spiritReference) {
        if (spiritReference == null || spiritReference.isEmpty()
                || ability.spiritIds().isEmpty()) {
            return false;
        }
        for (String spiritId : ability.spiritIds()) {
            if (spiritReference.equals(spiritId)) return true;
            // Members whose record is missing from storage are skipped, though a direct id match
            // above still counts for them.
            CompoundTag record = CsmSpiritStorage.get(player, spiritId);
            if (record != null && (spiritReference.equals(record.m_128461_("stack_key"))
                    || spiritReference.equals(record.m_128461_("display_name")))) {
                return true;
            }
        }
        return false;
    }

    /** Summons the selected spirit, continuing a rapid volley for stacked spirits. */
    public static void executeSummon(ServerPlayer player) {
        // Covers two cases: a first summon, and the continuation of a volley that is already
        // running. The presence of RAPID_STACK is what marks the second case.
        CompoundTag playerData = player.getPersistentData();
        boolean continuingVolley = playerData.m_128441_(RAPID_STACK);
        if (continuingVolley) {
            // Releasing Z cancels the volley.
            if (!playerData.m_128471_("PRESS_Z")) {
                stopRapidVolley(player);
                return;
            }
            // A continuation called before the scheduled tick returns without changing any state,
            // leaving the volley armed.
            if (player.m_284548_().m_46467_() < playerData.m_128454_(RAPID_NEXT_TICK)) return;
        }
        // The record is looked up by the SELECTED id, which cycle, selectExternal, selectStack or
        // the volley code wrote.
        String recordId = player.getPersistentData().m_128461_(SELECTED);
        CompoundTag selectedRecord = CsmSpiritStorage.get(player, recordId);
        // rapidMember is decided from the record before the reservation check below can null it.
        boolean rapidMember = selectedRecord != null && isRapidProjectile(selectedRecord);
        // A reserved record is not deployed. Control then falls through to the final
        // finishActivation and refresh.
        if (CsmSpiritStorage.isReserved(player, recordId)) {
            selectedRecord = null;
        }
        if (selectedRecord != null && player.m_9236_() instanceof ServerLevel level) {
            CompoundTag authoritative = selectedRecord.m_128469_("entity_data").m_6426_();
            // The stored entity_data is passed through MissionCapturedSpirit.sanitize before the
            // entity is rebuilt from it.
            MissionCapturedSpirit.sanitize(authoritative);
            // If the entity cannot be built, nothing is spawned, launchedStack stays null, and the
            // code after this block ends the activation.
            Entity spirit = EntityType.m_20645_(authoritative, level, entity -> entity);
            String launchedStack = null;
            if (spirit != null) {
                Vec3 eye = player.m_146892_();
                // Casts a ray from the eyes 5 blocks along the look direction against block
                // outlines, ignoring fluids. On a miss the spirit spawns at the full 5-block
                // point; with a wall 2 blocks away it spawns at the hit point on that wall.
                Vec3 reach = eye.m_82549_(player.m_20154_().m_82490_(5.0D));
                HitResult hit = level.m_45547_(new ClipContext(eye, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                Vec3 spawn = hit.m_6662_() == HitResult.Type.MISS ? reach : hit.m_82450_();
                // Takes yaw from the player but keeps the spirit's own pitch.
                spirit.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, player.m_146908_(), spirit.m_146909_());

                CompoundTag spiritData = spirit.getPersistentData();
                spiritData.m_128379_("CSM_DEPLOYED", true);
                // RUNTIME_OWNER and RUNTIME_RECORD_ID are the first ownership test in
                // isOwnedDeployment and recallWithoutRefresh. The record id also lets a recall
                // release this spirit's registry entry.
                spiritData.m_128359_(RUNTIME_OWNER, player.m_20149_());
                spiritData.m_128359_(RUNTIME_RECORD_ID, recordId);
                // Record fields are mirrored onto the live entity. recallAutoReturn later reads
                // CSM_STACK_KEY here, and hasUzumakiFuel reads CSM_SPARED.
                spiritData.m_128379_("CSM_UNIQUE", selectedRecord.m_128471_("unique"));
                spiritData.m_128359_("CSM_STACK_KEY", selectedRecord.m_128461_("stack_key"));
                spiritData.m_128405_("CSM_FINGERS", selectedRecord.m_128451_("fingers"));
                spiritData.m_128379_("CSM_SPARED", selectedRecord.m_128471_("spared"));
                spiritData.m_128379_("CSM_DEFENSIVE", selectedRecord.m_128471_("defensive"));
                spiritData.m_128365_("CSM_ABILITY_NAMES", selectedRecord.m_128437_("ability_names",
                        Tag.TAG_STRING).m_6426_());
                spiritData.m_128365_("CSM_DISCOVERED_SKILLS", selectedRecord.m_128437_("discovered_skills",
                        Tag.TAG_INT).m_6426_());
                spiritData.m_128405_("csm_discovery_version",
                        selectedRecord.m_128451_("csm_discovery_version"));
                // Setting OWNER_UUID together with CSM_DEPLOYED also satisfies the second
                // ownership test.
                spiritData.m_128359_("OWNER_UUID", player.m_20149_());
                spiritData.m_128359_("TARGET_UUID", "");
                // The player's friend_num value is written into both friend fields of the spirit.
                double friendLimit = player.getPersistentData().m_128459_("friend_num");
                spiritData.m_128347_("friend_num", friendLimit);
                spiritData.m_128347_("friend_num_worker", friendLimit);
                spiritData.m_128379_("Player", true);
                spiritData.m_128379_("JujutsuSorcerer", player.getPersistentData()
                        .m_128471_("JujutsuSorcerer"));
                spiritData.m_128379_("CurseUser", player.getPersistentData()
                        .m_128471_("CurseUser"));
                // Clear stale targeting state carried over from the stored entity.
                spiritData.m_128347_("cnt_target", 0.0D);
                spiritData.m_128347_("modement_mode", 0.0D);
                spiritData.m_128347_("cnt_settarget", 0.0D);
                spirit.m_20331_(false);
                if (spirit instanceof Mob mob) mob.m_21557_(false);

                String displayName = selectedRecord.m_128461_("display_name");
                // Only unique records with a non-empty display name get a custom name. Stacked
                // spirits keep their default name.
                if (selectedRecord.m_128471_("unique") && !displayName.isEmpty()) {
                    spirit.m_6593_(Component.m_237113_(displayName));
                }
                if (spirit instanceof LivingEntity livingSpirit
                        && selectedRecord.m_128471_("unique")) {
                    // Finger bonuses apply only to unique records. The parity bonus below applies
                    // to every living spirit.
                    applyFingerBonuses(livingSpirit, selectedRecord.m_128451_("fingers"));
                }
                if (spirit instanceof LivingEntity livingSpirit) {
                    applySummonParity(player, livingSpirit);
                }
                // Storage removal, registry entry and effects happen only if the level accepts the
                // entity. If it does not, the record stays stored and launchedStack stays null.
                if (level.m_7967_(spirit)) {
                    launchedStack = selectedRecord.m_128461_("stack_key");
                    CsmSpiritStorage.remove(player, recordId);
                    CsmDeploymentRegistry.markDeployed(player, recordId, selectedRecord, spirit);
                    CsmSpiritParticles.manifestationBurst(level, spirit);
                    initializeProjectileSpirit(spirit);
                }
            }
            // A non-unique launch with another eligible record of the same stack keeps the volley
            // going. The first follow-up is allowed 5 ticks later, later ones 2 ticks apart:
            // launching at tick 100 gives 105, then 107, then 109.
            if (rapidMember && launchedStack != null) {
                String next = nextInStack(player, launchedStack);
                if (next != null) {
                    // Writes the next id straight into SELECTED instead of calling cycle, so the
                    // cursor does not move.
                    player.getPersistentData().m_128359_(SELECTED, next);
                    player.getPersistentData().m_128347_("skill", 5104.0D);
                    player.getPersistentData().m_128359_(RAPID_STACK, launchedStack);
                    player.getPersistentData().m_128356_(RAPID_NEXT_TICK,
                            player.m_284548_().m_46467_()
                                    + (continuingVolley ? 2L : 5L));
                    // Points the HUD at the stack's row, whose count is now one lower. The return
                    // skips finishActivation, so the activation stays open for the next launch.
                    updateRapidHud(player, launchedStack);
                    CsmSync.sendRoster(player);
                    return;
                }
            }
            // Reached when the volley ends: a unique spirit, a failed spawn, or an emptied stack.
            // The rapid keys are cleared and the activation is ended.
            player.getPersistentData().m_128473_(RAPID_STACK);
            player.getPersistentData().m_128473_(RAPID_NEXT_TICK);
            finishActivation(player);
            // For a unique spawn, selectStack tries to keep another record with the same stack key
            // selected; if there is none, the list is rebuilt. A non-unique launch that emptied
            // its stack triggers neither call.
            if (!rapidMember && (launchedStack == null
                    || !selectStack(player, launchedStack))) {
                refresh(player);
            }
            CsmSync.sendRoster(player);
            return;
        }
        // Reached when no usable record exists (missing or reserved) or the level is not a
        // ServerLevel.
        finishActivation(player);
        refresh(player);
    }

    private static boolean isRapidProjectile(CompoundTag record) {
        // Every non-unique record counts as a rapid projectile, so any stacked spirit can form a
        // volley.
        return !record.m_128471_("unique");
    }

    /**
     * Returns the first record in storage order that has this stack key, is not unique and is not
     * reserved, or null when none is left.
     */
    private static String nextInStack(ServerPlayer player, String stackKey) {
        for (CompoundTag record : CsmSpiritStorage.orderedRecords(player)) {
            String id = record.m_128461_("spirit_id");
            if (stackKey.equals(record.m_128461_("stack_key"))
                    && !record.m_128471_("unique")
                    && !CsmSpiritStorage.isReserved(player, id)) {
                return id;
            }
        }
        return null;
    }

    /**
     * Selects the first row whose first spirit carries the stack key and runs the native selection
     * for it. Returns false when no such row exists.
     */
    private static boolean selectStack(ServerPlayer player, String stackKey) {
        List<Ability> abilities = abilities(player);
        for (int index = 0; index < abilities.size(); index++) {
            Ability ability = abilities.get(index);
            if (ability.spiritIds().isEmpty()) continue;
            CompoundTag record = CsmSpiritStorage.get(player, ability.spiritIds().get(0));
            if (record == null || !stackKey.equals(record.m_128461_("stack_key"))) continue;
            player.getPersistentData().m_128405_(CURSOR, index);
            player.getPersistentData().m_128359_(SELECTED, ability.spiritIds().get(0));
            player.getPersistentData().m_128359_(SELECTED_STACK, stackKey);
            TechniqueDecideProcedure.execute(player, ability.passive(), ability.physical(),
                    ability.cost(), 51, ability.nativeSelect(), ability.name());
            return true;
        }
        return false;
    }

    /** Updates only the HUD; it does not run another native technique selection. */
    private static boolean updateRapidHud(ServerPlayer player, String stackKey) {
        List<Ability> abilities = abilities(player);
        for (int index = 0; index < abilities.size(); index++) {
            Ability ability = abilities.get(index);
            if (ability.spiritIds().isEmpty()) continue;
            CompoundTag record = CsmSpiritStorage.get(player, ability.spiritIds().get(0));
            if (record == null || !stackKey.equals(record.m_128461_("stack_key"))) continue;
            CompoundTag data = player.getPersistentData();
            data.m_128405_(CURSOR, index);
            data.m_128359_(SELECTED, ability.spiritIds().get(0));
            data.m_128359_(SELECTED_STACK, stackKey);
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                    .ifPresent(capability -> {
                        capability.PlayerSelectCurseTechnique = SUMMON_SELECT;
                        capability.PlayerSelectCurseTechniqueName = ability.name();
                        capability.PlayerSelectCurseTechniqueCost = ability.cost();
                        capability.PassiveTechnique = ability.passive();
                        capability.PhysicalAttack = ability.physical();
                        capability.syncPlayerVariables(player);
                    });
            return true;
        }
        return false;
    }

    /** Executes only when the native Summon Type currently exposes the Uzumaki row. */
    public static void executeUzumaki(LevelAccessor world,
            double x, double y, double z, ServerPlayer player) {
        // Checks again the conditions abilities uses to show the Uzumaki row, because the row the
        // player triggered may be stale. A failed check ends the activation and rebuilds the list.
        if (!canUseUzumaki(player) || !hasUzumakiFuel(player)) {
            finishActivation(player);
            refresh(player);
            CsmSync.sendRoster(player);
            return;
        }
        SkillUzumakiProcedure.execute(world, x, y, z, player);
    }

    /** Adds one of the creative-mode spirit presets to storage. */
    public static void executeCreativePreset(ServerPlayer player, int preset) {
        // Outside creative mode, or with a preset outside 1 to 3, only ends the activation, with
        // no refresh or message.
        if (!player.m_7500_() || preset < 1 || preset > 3) {
            finishActivation(player);
            return;
        }
        // Each entry is a pair {type, count}: count copies of the type are created and stored.
        int[][][] presets = {
            {{8,8},{10,8},{12,4},{13,8},{17,20},{103,2},{104,4},{112,4},{201,1},{203,1},{205,1},{208,1},{209,1}},
            {{6,20},{11,4},{13,8},{14,20},{18,20},{109,4},{111,2},{112,4},{201,1},{202,1},{205,1},{303,1},{308,1}},
            {{12,4},{15,20},{105,4},{110,2},{112,4},{206,1},{304,1},{305,1},{306,1},{307,1}}
        };
        int added = 0;
        for (int[] entry : presets[preset - 1]) {
            int type = entry[0];
            // The hundreds band picks the name prefix and the remainder is appended. For example,
            // type 103 gives "cursed_spirit_grade_2" plus 3, which is "cursed_spirit_grade_23",
            // and type 8 gives "cursed_spirit_grade_38".
            String entityName = type < 100 ? "cursed_spirit_grade_3" + type
                    : type < 200 ? "cursed_spirit_grade_2" + (type - 100)
                    : type < 300 ? "cursed_spirit_grade_1" + (type - 200)
                    : "cursed_spirit_grade_0" + (type - 300);
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(
                    new ResourceLocation("jujutsucraft", entityName));
            // Names that are not in the entity registry are skipped for the whole entry.
            if (entityType == null) continue;
            for (int count = 0; count < entry[1]; count++) {
                Entity template = entityType.m_20615_(player.m_284548_());
                if (template == null) continue;
                // The flag is set before the snapshot is taken.
                template.getPersistentData().m_128379_("CursedSpirit", true);
                try {
                    // added counts only successful adds, and that count is what the message below
                    // reports.
                    if (CsmSpiritStorage.add(player, CsmSpiritStorage.snapshot(template))) added++;
                } catch (RuntimeException ignored) {
                    // Entries that cannot be stored are skipped.
                }
                // The template only supplies the stored snapshot.
                template.m_146870_();
            }
        }
        finishActivation(player);
        refresh(player);
        CsmSync.sendRoster(player);
        player.m_5661_(Component.m_237110_(
                "message.jujutsuslop.csm_preset_added", added), true);
    }

    /** Recalls a deployed spirit into storage and rebuilds the technique selection. */
    public static boolean recall(ServerPlayer player, Entity entity) {
        // The list rebuild and roster sync run only after a successful recall.
        boolean recalled = recallWithoutRefresh(player, entity);
        if (recalled) {
            refresh(player);
            CsmSync.sendRoster(player);
        }
        return recalled;
    }

    /** Recalls a spirit automatically without rebuilding the technique selection. */
    public static boolean recallAutoReturn(ServerPlayer player, Entity entity) {
        // The stack key is read before recalling, because the entity is discarded during the
        // recall.
        String deployedStack = entity.getPersistentData().m_128461_("CSM_STACK_KEY");
        boolean recalled = recallWithoutRefresh(player, entity);
        if (recalled) {
            // Only the HUD of the currently selected stack is updated.
            if (!deployedStack.isEmpty() && deployedStack.equals(
                    player.getPersistentData().m_128461_(SELECTED_STACK))) {
                updateRapidHud(player, deployedStack);
            }
            CsmSync.sendRoster(player);
        }
        return recalled;
    }

    /** Launches the next spirit of a held rapid volley once it is due. */
    public static void continueRapidVolley(ServerPlayer player) {
        // Does nothing when no volley is running. Player state, the slot and TechniqueGate are
        // checked on each call, and a failed check stops the volley.
        CompoundTag data = player.getPersistentData();
        String stackKey = data.m_128461_(RAPID_STACK);
        if (stackKey.isEmpty()) return;
        if (!isActive(player) || !player.m_6084_() || player.m_5833_()
                || TechniqueGate.blocked(player)) {
            stopRapidVolley(player);
            return;
        }
        if (!data.m_128471_("PRESS_Z")) { stopRapidVolley(player); return; }
        long now = player.m_284548_().m_46467_();
        if (now < data.m_128454_(RAPID_NEXT_TICK)) return;
        String next = nextInStack(player, stackKey);
        // When the stack is exhausted, the rapid keys are cleared and the activation is ended,
        // without a refresh or roster sync.
        if (next == null) {
            data.m_128473_(RAPID_STACK);
            data.m_128473_(RAPID_NEXT_TICK);
            finishActivation(player);
            return;
        }
        // Do not call cycle(): it would advance the native HUD cursor every launch.
        data.m_128359_(SELECTED, next);
        // executeSummon sees RAPID_STACK, checks PRESS_Z and the timer again, then launches the
        // record now in SELECTED.
        executeSummon(player);
    }

    /**
     * Returns early when no volley is running, so calling it again does not end the activation a
     * second time.
     */
    public static void stopRapidVolley(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(RAPID_STACK)) return;
        data.m_128473_(RAPID_STACK);
        data.m_128473_(RAPID_NEXT_TICK);
        finishActivation(player);
        CsmSync.sendRoster(player);
    }

    /** Recalls every currently deployed spirit belonging to the player. */
    public static void recallAll(ServerPlayer player) {
        // Unlike recallAllForLogout, this ends the activation, rebuilds the list and syncs the
        // roster.
        recallAllInternal(player);
        finishActivation(player);
        refresh(player);
        CsmSync.sendRoster(player);
    }

    /** Recalls regular deployed spirits, leaving domain entities active. */
    public static void recallForTechniqueSwitch(ServerPlayer player) {
        // Also collect owned spirits that are missing from the deployment registry.
        List<Entity> owned = new ArrayList<>(CsmDeploymentRegistry.deployedEntities(player));
        // Scans every entity in every server level and adds owned ones that are not already in the
        // list, so no entity is recalled twice.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (isOwnedDeployment(player, entity) && !owned.contains(entity)) owned.add(entity);
            }
        }
        for (Entity entity : owned) {
            // Entities that TechniqueSwitches treats as domain entities stay in the world. No
            // activation reset or list rebuild happens here.
            if (TechniqueSwitches.domainEntity(entity)) continue;
            recallWithoutRefresh(player, entity);
        }
        CsmSync.sendRoster(player);
    }

    /** Stores deployed spirits during logout. */
    public static void recallAllForLogout(ServerPlayer player) {
        // At logout, only storage is updated, with no HUD rebuild or sync.
        recallAllInternal(player);
    }

    private static void recallAllInternal(ServerPlayer player) {
        // The decoy escape is interrupted before any spirit is collected.
        DecoyEscapeEventHandler.interruptForTechniqueSwitch(player);

        // Only spirits owned by this player are collected from the levels.
        List<Entity> deployed = new ArrayList<>(CsmDeploymentRegistry.deployedEntities(player));
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!isOwnedDeployment(player, entity) || deployed.contains(entity)) continue;
                deployed.add(entity);
            }
        }
        for (Entity entity : deployed) recallWithoutRefresh(player, entity);
    }

    private static boolean recallWithoutRefresh(ServerPlayer player, Entity entity) {
        // Decoy clones are passed to DecoyEscapeEventHandler.recall, and the ownership tests below
        // are skipped for them.
        if (entity.getPersistentData().m_128471_("JSLOP_DECOY_CLONE")) {
            return DecoyEscapeEventHandler.recall(player, entity);
        }
        CompoundTag data = entity.getPersistentData();
        String ownerUuid = player.m_20149_();
        // Applies the same two ownership tests as isOwnedDeployment: owner plus a non-empty record
        // id, or the deployed flag plus OWNER_UUID.
        boolean ownedByRuntime = ownerUuid.equals(data.m_128461_(RUNTIME_OWNER))
                && !data.m_128461_(RUNTIME_RECORD_ID).isEmpty();
        boolean ownedByLegacyReplacement = data.m_128471_("CSM_DEPLOYED")
                && ownerUuid.equals(data.m_128461_("OWNER_UUID"));
        if (!ownedByRuntime && !ownedByLegacyReplacement) return false;

        try {
            String recallingRecordId = data.m_128461_(RUNTIME_RECORD_ID);
            // If storage refuses the snapshot, false is returned and the entity stays in the world
            // with its registry entry intact.
            if (!CsmSpiritStorage.add(player, CsmSpiritStorage.snapshot(entity))) return false;
            // Entities that pass only the second ownership test carry no record id, so there is no
            // session or registry entry to release.
            if (!recallingRecordId.isEmpty()) {
                CsmControlSession.unavailable(player, recallingRecordId);
                CsmDeploymentRegistry.release(player, recallingRecordId);
            }
            if (entity.m_9236_() instanceof ServerLevel level) {
                CsmSpiritParticles.manifestationBurst(level, entity);
            }
            // The entity is discarded only after its snapshot has been stored.
            entity.m_146870_();
            return true;
        } catch (RuntimeException ignoredCorruptOrFullStorage) {
            return false;
        }
    }

    /** Lists all usable techniques as scanned abilities. */
    public static List<ScannedAbility> scannedAbilities(ServerPlayer player) {
        // Mirrors abilities in the same order, but gives spirit rows unique numbers. Attack rows
        // keep 0, 1 and 2, spirit groups get 1000, 1001 and so on, and the domain row keeps 20.
        List<ScannedAbility> scanned = new ArrayList<>();
        // Spirit rows get virtual select values from 1000 upwards so they cannot
        // collide with the fixed rows.
        int spiritSelect = 1000;
        for (Ability ability : abilities(player)) {
            int selectValue = ability.nativeSelect();
            String externalId = "";
            if (!ability.spiritIds().isEmpty()) {
                selectValue = spiritSelect++;
                CompoundTag record = CsmSpiritStorage.get(player, ability.spiritIds().get(0));
                if (record != null) {
                    // Unique spirits are identified by spirit_id and stacks by stack_key. Both are
                    // references that matchesSpiritReference accepts.
                    externalId = record.m_128471_("unique")
                            ? record.m_128461_("spirit_id")
                            : record.m_128461_("stack_key");
                }
            }
            // Every row reports technique 51 with the flag set to true. externalId stays empty for
            // fixed rows.
            scanned.add(new ScannedAbility(51, selectValue,
                    ability.name(), ability.cost(), ability.physical(), ability.passive(), true,
                    externalId));
        }
        return scanned;
    }

    /**
     * The three attack rows always come first, so indexes 0 to 2 never shift. Rows after them
     * appear and disappear with game state, which changes the index of every row that follows.
     */
    private static List<Ability> abilities(ServerPlayer player) {
        List<Ability> result = new ArrayList<>();
        result.add(new Ability(Component.m_237115_("jujutsu.technique.attack1").getString(),
                List.of(), 0.0D, false, true, 0));
        result.add(new Ability(Component.m_237115_("jujutsu.technique.attack2").getString(),
                List.of(), 0.0D, false, true, 1));
        result.add(new Ability(Component.m_237115_("jujutsu.technique.attack3").getString(),
                List.of(), 0.0D, false, true, 2));
        // The cancel row appears only while the deployment registry lists at least one entity for
        // the player.
        if (hasDeployedSpirit(player)) {
            result.add(new Ability(Component.m_237115_("jujutsu.technique.cancel").getString(),
                    List.of(), 0.0D, true, true, CANCEL_SELECT));
        }
        if (canUseUzumaki(player) && hasUzumakiFuel(player)) {
            result.add(new Ability(Component.m_237115_("jujutsu.technique.uzumaki").getString(),
                    List.of(), 700.0D, true, false, UZUMAKI_SELECT));
        }
        // Creative mode adds three preset rows with select values 17 to 19 and costs of 1500, 1750
        // and 2000.
        if (player.m_7500_()) {
            result.add(new Ability(Component.m_237115_("jujutsu.technique.geto_set1").getString(),
                    List.of(), 1500.0D, true, false, 17));
            result.add(new Ability(Component.m_237115_("jujutsu.technique.geto_set2").getString(),
                    List.of(), 1750.0D, true, false, 18));
            result.add(new Ability(Component.m_237115_("jujutsu.technique.geto_set3").getString(),
                    List.of(), 2000.0D, true, false, 19));
        }

        // Each storage display group becomes one row. Its first record supplies the name and the
        // cost.
        for (List<CompoundTag> bucket : CsmSpiritStorage.displayGroups(player)) {
            CompoundTag representative = bucket.get(0);
            String name = representative.m_128461_("display_name");
            if (name.isEmpty()) name = representative.m_128461_("entity_type");
            // A group of three gets its name plus " x3", and a single record gets no suffix.
            if (bucket.size() > 1) name += " x" + bucket.size();
            // A repeated stack remains one visible technique.
            List<String> spiritIds = bucket.stream()
                    .map(record -> record.m_128461_("spirit_id")).toList();
            // All ids in the group go into the row. Selection code uses the first id as the
            // representative.
            result.add(new Ability(name, spiritIds, summonCost(representative), true, false, SUMMON_SELECT));
        }
        // An active domain offers only the cancel row. The domain row itself needs canUseDomain.
        if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            result.add(new Ability(Component.m_237115_("jujutsu.technique.cancel_domain").getString(),
                    List.of(), 0.0D, true, true, CANCEL_DOMAIN_SELECT));
        } else if (canUseDomain(player)) {
            result.add(new Ability(Component.m_237115_("entity.jujutsucraft.entity_womb_profusion").getString(),
                    List.of(), 1250.0D, false, false, DOMAIN_SELECT));
        }

        return result;
    }

    private static boolean hasDeployedSpirit(ServerPlayer player) {
        return !CsmDeploymentRegistry.deployedEntities(player).isEmpty();
    }

    /** Uzumaki requires grade 6 or higher. */
    public static boolean canUseUzumaki(ServerPlayer player) {
        // Uses the rank grade from RankProgression; grades 6 and above qualify.
        return RankProgression.grade(player) >= 6;
    }

    /** Whether at least one non-spared stored or deployed spirit can feed Uzumaki. */
    public static boolean hasUzumakiFuel(ServerPlayer player) {
        // Spared and reserved records are excluded.
        for (CompoundTag record : CsmSpiritStorage.orderedRecords(player)) {
            // Spared and reserved records are skipped; the first other stored record is enough.
            if (record.m_128471_("spared")
                    || CsmSpiritStorage.isReserved(player, record.m_128461_("spirit_id"))) continue;
            return true;
        }
        for (Entity deployed : CsmDeploymentRegistry.deployedEntities(player)) {
            // Any deployed spirit counts unless its CSM_SPARED flag is set.
            if (!deployed.getPersistentData().m_128471_("CSM_SPARED")) return true;
        }
        return false;
    }

    /**
     * An entity is owned when it carries this player's runtime owner and record id,
     * or the deployed flag together with this player's OWNER_UUID.
     */
    private static boolean isOwnedDeployment(ServerPlayer player, Entity entity) {
        CompoundTag data = entity.getPersistentData();
        String ownerUuid = player.m_20149_();
        return (ownerUuid.equals(data.m_128461_(RUNTIME_OWNER))
                && !data.m_128461_(RUNTIME_RECORD_ID).isEmpty())
                || data.m_128471_("CSM_DEPLOYED") && ownerUuid.equals(data.m_128461_("OWNER_UUID"));
    }

    /** Creative mode, the Sukuna effect or domain mastery unlocks the domain row. */
    private static boolean canUseDomain(ServerPlayer player) {
        if (player.m_7500_() || player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) return true;
        // The mastery advancement is looked up by id. If it cannot be found, the result is false.
        Advancement advancement = player.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation("jujutsucraft", "mastery_domain_expansion"));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static double summonCost(CompoundTag spiritData) {
        // The cost scales with the Strength amplifier stored in the entity payload.
        ListTag effects = spiritData.m_128469_("entity_data").m_128437_("ActiveEffects", Tag.TAG_COMPOUND);
        // The stored effect Id is read as an unsigned byte and compared with the Strength id.
        int strengthId = MobEffect.m_19459_(MobEffects.f_19600_);
        for (int index = 0; index < effects.size(); index++) {
            CompoundTag effect = effects.m_128728_(index);
            if (Byte.toUnsignedInt(effect.m_128445_("Id")) == strengthId) {
                // Amplifier 2 gives a cost of 10. Amplifier 0 gives 0 and amplifier 1 gives 5, so
                // both end up at the 5 floor, as does a negative amplifier.
                return Math.max(5.0D, effect.m_128445_("Amplifier") * 5.0D);
            }
        }
        return 5.0D;
    }

    /** Adds per-finger health and attack bonuses derived from the base values. */
    private static void applyFingerBonuses(LivingEntity spirit, int fingers) {
        // The bonus is replaced, never accumulated.
        if (spirit.m_21204_().m_22171_(Attributes.f_22276_)) {
            // The old modifier is removed before the new one is added, so a spirit deployed again
            // keeps a single bonus. The bonus is base × fingers × the per-finger constant, so zero
            // fingers gives zero.
            var maxHealth = spirit.m_21051_(Attributes.f_22276_);
            maxHealth.m_22120_(FINGER_HP_UUID);
            double baseHealth = spirit.m_21172_(Attributes.f_22276_);
            maxHealth.m_22118_(new AttributeModifier(FINGER_HP_UUID,
                    "csm_finger_hp", baseHealth * fingers * CsmSpiritData.FINGER_HP_BONUS_PER, AttributeModifier.Operation.ADDITION));
        }
        if (spirit.m_21204_().m_22171_(Attributes.f_22281_)) {
            var attack = spirit.m_21051_(Attributes.f_22281_);
            attack.m_22120_(FINGER_ATK_UUID);
            double baseAttack = spirit.m_21172_(Attributes.f_22281_);
            attack.m_22118_(new AttributeModifier(FINGER_ATK_UUID,
                    "csm_finger_atk", baseAttack * fingers * CsmSpiritData.FINGER_ATK_BONUS_PER, AttributeModifier.Operation.ADDITION));
        }
        // Health is set to the new maximum, so the spirit spawns at full health including the
        // bonus.
        spirit.m_21153_((float) spirit.m_21133_(Attributes.f_22276_));
    }

    /** Adds an attack bonus from the player's and spirit's Strength levels. */
    private static void applySummonParity(ServerPlayer player, LivingEntity spirit) {
        // A grade is the Strength amplifier plus 1, or 0 without Strength. For example, amplifier
        // 1 gives grade 2.
        int playerGrade = player.m_21023_(MobEffects.f_19600_)
                ? player.m_21124_(MobEffects.f_19600_).m_19564_() + 1 : 0;
        int summonGrade = spirit.m_21023_(MobEffects.f_19600_)
                ? spirit.m_21124_(MobEffects.f_19600_).m_19564_() + 1 : 0;

        if (spirit.m_21204_().m_22171_(Attributes.f_22281_)) {
            var attack = spirit.m_21051_(Attributes.f_22281_);
            attack.m_22120_(SUMMON_PARITY_ATK_UUID);
            // The floor of 1 prevents division by zero. With playerGrade 2 and summonGrade 0 the
            // strengths are 6 and 1, so source is 2 × 1.5 × (5/6) = 2.5.
            double playerStrength = Math.max(playerGrade * 3.0D, 1.0D);
            double summonStrength = Math.max(summonGrade * 3.0D, 1.0D);
            double source = playerGrade * 1.5D * ((playerStrength - summonStrength)
                    / playerStrength);
            // Only the part of source above the attribute's current m_22115_ reading is added. A
            // summon as strong as or stronger than the player, or a player without Strength, makes
            // source 0 or less, so nothing is added.
            double delta = Math.max(0.0D, source - attack.m_22115_());
            if (delta > 0.0D) {
                attack.m_22118_(new AttributeModifier(SUMMON_PARITY_ATK_UUID,
                        "csm_summon_parity", delta, AttributeModifier.Operation.ADDITION));
            }
        }

        // A summon grade of 9 or more writes -5 into the player's cnt1 value.
        if (summonGrade >= 9) {
            player.getPersistentData().m_128347_("cnt1", -5.0D);
        }
    }

    /** Launches the two projectile spirit types forward with their technique state. */
    private static void initializeProjectileSpirit(Entity entity) {
        // Only the two listed registry ids are set up. Every other spawned spirit is left as it
        // is.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null
                || !("jujutsucraft:cursed_spirit_grade_13".equals(id.toString())
                || "jujutsucraft:cursed_spirit_grade_23".equals(id.toString()))) {
            return;
        }
        ResetCounterProcedure.execute(entity);
        // The launch velocity is the look vector times 6.5, and the power fields store half of
        // each component. Looking straight along +x gives a velocity of (6.5, 0, 0) and x_power
        // 3.25.
        Vec3 look = entity.m_20154_().m_82490_(6.5D);
        entity.m_20256_(look);
        if (entity instanceof LivingEntity living) {
            // The cooldown effect lasts 50 ticks and the cursed technique effect uses
            // Integer.MAX_VALUE as its duration. Both are applied without ambient or particle
            // flags.
            living.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 50, 0, false, false));
            living.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
        }

        CompoundTag data = entity.getPersistentData();
        data.m_128347_("skill", 1706.0D);
        data.m_128347_("cnt1", 6.0D);
        data.m_128347_("cnt6", -2.5D);
        data.m_128347_("yaw", entity.m_146908_());
        data.m_128347_("pitch", entity.m_146909_());
        data.m_128347_("x_power", look.f_82479_ * 0.5D);
        data.m_128347_("y_power", look.f_82480_ * 0.5D);
        data.m_128347_("z_power", look.f_82481_ * 0.5D);
    }

    /** Ends the current activation and removes the cursed technique effect. */
    private static void finishActivation(ServerPlayer player) {
        // skill is always reset to 0. The effect is looked up by registry id and removed only if
        // that id is registered.
        player.getPersistentData().m_128347_("skill", 0.0D);
        var cursedTechnique = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("jujutsucraft", "cursed_technique"));
        if (cursedTechnique != null) player.m_21195_(cursedTechnique);
    }

    /**
     * spiritIds is empty for fixed rows and lists every member for a stacked group; passive,
     * physical and cost are passed unchanged to the native procedure.
     */
    private record Ability(String name, List<String> spiritIds, double cost,
            boolean passive, boolean physical, int nativeSelect) { }
}
