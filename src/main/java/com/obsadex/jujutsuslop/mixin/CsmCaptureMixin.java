/*
 * Takes over JJC's cancel-technique procedure for cursed spirit manipulation users. The HEAD hook
 * gathers the spirits this player has deployed and sorts them into three groups: already stored,
 * returning on their own, or recallable by hand. It recalls the last group into the storage
 * dimension and cancels the native procedure. If nothing is tracked, the native recall runs
 * instead, and the RETURN hook then cleans up the spirits that JJC moved into storage. It merges
 * skills learned while deployed, stamps each spirit's roster y, and moves spirits that share a
 * lane into new lanes and slots. Both hooks share state in the player's persistent data: the
 * jslop_deployed_set list, the numbered roster slots data_cursed_spirit_manipulationN, and the
 * active unique kept in CsmMeta.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.DecoyEscapeEventHandler;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.csm.CsmCastCooldowns;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmRecallHelper;
import com.obsadex.jujutsuslop.csm.CsmSkillDiscovery;
import com.obsadex.jujutsuslop.csm.CsmStorageLookup;
import com.obsadex.jujutsuslop.network.CsmSync;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * CSM recall via JJC's cancel technique procedure.
 */
@Mixin(
    targets = "net.mcreator.jujutsucraft.procedures.GetoCancelTechniqueProcedure",
    remap = false
)
public class CsmCaptureMixin {

    // ── Recall logic ──────────────────────────────────────────────────────────

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onRecallHead(
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            CallbackInfo ci
    ) {
        // Only server players who pass isCsmPlayer get custom handling; anyone else falls through
        // to the native procedure.
        if (!(entity instanceof ServerPlayer player)) return;
        if (!isCsmPlayer(player)) return;
        if (player.m_20194_() == null) return;
        // Any decoy escape in progress is interrupted before spirits are moved.
        DecoyEscapeEventHandler.interruptForTechniqueSwitch(player);

        // Resolves the storage dimension by its registry key; the recall needs this level loaded.
        ServerLevel csmDim = player.m_20194_().m_129880_(
                ResourceKey.m_135785_(
                        Registries.f_256858_,
                        new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")
                )
        );
        // Without the storage level nothing is cancelled, so the native procedure still runs.
        if (csmDim == null) return;

        JujutsuSlop.LOGGER.warn(
                "[JSlop-CSM-DIAG] RECALL_HEAD fired player={} deployedSetBefore={} activeUnique={}",
                player.m_7755_().getString(), deployedSetString(player), CsmMeta.getActiveUnique(player)
        );
        dumpRoster(player, "RECALL_HEAD_BEFORE");
        // Tracked spirits come from the deployed set, the active unique and a nearby scan, with
        // duplicates removed.
        List<Entity> deployed = findTrackedDeployed(player);
        List<Entity> manualRecallable = new ArrayList<>();
        List<Entity> autoReturning = new ArrayList<>();
        List<Entity> alreadyStored = new ArrayList<>();
        // The already-stored check runs first, so a spirit whose UUID already has a stored
        // counterpart is never recalled again, even if it also looks auto-returning.
        for (Entity spirit : deployed) {
            Entity storedCounterpart = CsmStorageLookup.findOwnedByUuid(csmDim, player, spirit.m_20149_());
            if (storedCounterpart != null) {
                alreadyStored.add(spirit);
                JujutsuSlop.LOGGER.warn(
                        "[JSlop-CSM-DIAG] RECALL_HEAD stale-tracked already-stored tracked={} stored={}",
                        entitySummary(spirit), entitySummary(storedCounterpart));
                continue;
            }
            if (isAutoReturnInFlight(spirit)) {
                autoReturning.add(spirit);
                continue;
            }
            manualRecallable.add(spirit);
        }
        JujutsuSlop.LOGGER.warn(
                "[JSlop-CSM-DIAG] RECALL_HEAD foundTracked count={} manualRecallable={} autoReturning={} alreadyStored={}",
                deployed.size(), manualRecallable.size(), autoReturning.size(), alreadyStored.size());
        for (Entity spirit : deployed)
            JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] RECALL_HEAD tracked {}", entitySummary(spirit));
        // Returning without cancelling lets JJC's own recall run, and the RETURN hook below then
        // handles cleanup.
        if (deployed.isEmpty()) {
            JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] RECALL_HEAD no tracked spirits; allowing JJC native recall");
            return;
        }
        for (Entity spirit : autoReturning)
            JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] RECALL_HEAD skip auto-returning {}", entitySummary(spirit));
        if (!alreadyStored.isEmpty()) {
            dumpStorageLaneDiagnostics(player, csmDim, alreadyStored, "RECALL_HEAD_ALREADY_STORED");
        }

        // Keep the storage origin chunk loaded while spirits are moved into it.
        csmDim.m_7726_().m_6692_(new ChunkPos(0, 0), true);
        csmDim.m_7726_().m_62227_(0, 0, true);
        // Each recallable spirit is moved into storage one at a time by CsmRecallHelper.
        for (Entity spirit : manualRecallable) CsmRecallHelper.recallOne(player, csmDim, spirit);
        // A spirit that recallOne left in the world is still deployed.
        for (Entity spirit : manualRecallable) if (spirit.m_6084_()) autoReturning.add(spirit);

        // Spirits still returning on their own, or left deployed, stay tracked.
        writeDeployedSet(player, autoReturning);
        String activeUnique = CsmMeta.getActiveUnique(player);
        // The active unique is kept only if it is one of the spirits still tracked; otherwise it
        // is cleared.
        if (!activeUnique.isEmpty()
                && autoReturning.stream().noneMatch(s -> activeUnique.equals(s.m_20149_()))) {
            CsmMeta.clearActiveUnique(player);
        }
        // The client is synced with the trimmed deployed set and active unique before the native
        // procedure is cancelled.
        CsmSync.send(player);
        dumpRoster(player, "RECALL_HEAD_AFTER");
        // Cancelling at HEAD returns before the original body runs, so onRecall never fires for
        // this call.
        ci.cancel();
    }

    /**
     * Runs only when the HEAD hook did not cancel, which means JJC's native recall has just moved
     * spirits into storage.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void onRecall(
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            CallbackInfo ci
    ) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!isCsmPlayer(player)) return;
        if (player.m_20194_() == null) return;
        DecoyEscapeEventHandler.interruptForTechniqueSwitch(player);

        ServerLevel csmDim = player.m_20194_().m_129880_(
                ResourceKey.m_135785_(
                        Registries.f_256858_,
                        new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")
                )
        );
        // As in the HEAD hook, nothing is done when the storage dimension is not loaded.
        if (csmDim == null) return;

        JujutsuSlop.LOGGER.warn(
                "[JSlop-CSM-DIAG] RECALL_RETURN fired; native JJC recall was not cancelled. deployedSet={} activeUnique={}",
                deployedSetString(player), CsmMeta.getActiveUnique(player)
        );
        dumpRoster(player, "RECALL_RETURN_BEFORE");
        // When the player has no unique records, spirit processing is skipped, but the deployed
        // set is still cleared below.
        Map<String, CsmMeta.UniqueRecord> allMeta = CsmMeta.getAllEntries(player);
        if (!allMeta.isEmpty()) {
            // Spirits of this player that are still marked deployed inside the storage area.
            List<Entity> recalled = csmDim.m_6443_(
                    Entity.class,
                    new AABB(-2, 0, -2, 2, 500, 2),
                    e -> e.m_6084_()
                            && e.getPersistentData().m_128441_("CSM_DEPLOYED")
                            && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID"))
            );
            JujutsuSlop.LOGGER.debug("[JSlop-CSM] Recall for {}. {} spirits with CSM_DEPLOYED.",
                    player.m_7755_().getString(), recalled.size());
            for (Entity s : recalled)
                JujutsuSlop.LOGGER.debug("[JSlop-CSM]   {} uuid={} entityY={} CSM_YDATA={}",
                        s.m_7755_().getString(), s.m_20149_(), s.m_20186_(),
                        s.getPersistentData().m_128441_("CSM_YDATA") ? s.getPersistentData().m_128459_("CSM_YDATA") : "none");
            // These UUIDs limit reconcileAfterRecall to spirits recalled in this call.
            Set<String> recalledUuids = new HashSet<>();
            for (Entity spirit : recalled) recalledUuids.add(spirit.m_20149_());

            // This is a local copy that is blanked after its first match, so at most one spirit
            // triggers clearing the active unique.
            String activeUuid = CsmMeta.getActiveUnique(player);
            for (Entity spirit : recalled) {
                String uuid = spirit.m_20149_();
                // Cast cooldowns are detached from the spirit as it leaves the field.
                CsmCastCooldowns.detach(spirit);
                CsmMeta.UniqueRecord rec = CsmMeta.getRecord(player, uuid);
                if (rec != null) {
                    // Merge skills learned while deployed into the stored record.
                    int[] pending = spirit.getPersistentData().m_128465_("CSM_PENDING_SKILLS");
                    if (pending.length > 0) {
                        List<Integer> merged = new ArrayList<>(rec.discoveredSkills);
                        ArrayList<String> names = new ArrayList<>(rec.abilityNames);
                        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(spirit.m_6095_());
                        // Only skill ids that CsmSkillDiscovery lists for this entity type can be
                        // merged.
                        List<Integer> valid = CsmSkillDiscovery.discoverSkills(type)
                                .stream().map(CsmSkillDiscovery.SkillEntry::skillId).toList();
                        // Each new valid id is appended, and names is padded with empty strings so
                        // it lines up with merged. Example: with 2 known skills and 1 name, new id
                        // 5 lands at index 2, names becomes [old, "", name of 5].
                        for (int id : pending) {
                            if (valid.contains(id) && !merged.contains(id)) {
                                int index = merged.size();
                                merged.add(id);
                                while (names.size() <= index) names.add("");
                                names.set(index, CsmSkillDiscovery.skillName(id));
                            }
                        }
                        // The record is rewritten only when at least one skill was actually added.
                        if (merged.size() != rec.discoveredSkills.size())
                            CsmMeta.setRecord(player, uuid, new CsmMeta.UniqueRecord(
                                    rec.fingers, rec.spared, rec.defensive, names, merged));
                    }
                }
                // Clearing these markers keeps later scans from treating the spirit as deployed.
                spirit.getPersistentData().m_128473_("CSM_DEPLOYED");
                spirit.getPersistentData().m_128473_("CSM_DISPLAY_NAME");
                spirit.getPersistentData().m_128473_("CSM_PENDING_SKILLS");
                CsmStorageLookup.stabilizeStored(spirit);
                // Living spirits also have their active effects cleared.
                if (spirit instanceof LivingEntity le) le.m_21219_();
                if (!activeUuid.isEmpty() && activeUuid.equals(uuid)) {
                    CsmMeta.clearActiveUnique(player);
                    activeUuid = "";
                }
            }
            reconcileAfterRecall(player, csmDim, allMeta, recalledUuids);
        }
        // After a native recall, the whole deployed set is dropped instead of being trimmed.
        player.getPersistentData().m_128473_("jslop_deployed_set");
        CsmSync.send(player);
        dumpRoster(player, "RECALL_RETURN_AFTER");
    }

    /**
     * Stamps each recalled spirit's roster slot y onto CSM_YDATA, and moves a spirit that
     * shares its storage lane with other owned entities into a new lane and roster slot.
     */
    private static void reconcileAfterRecall(ServerPlayer player, ServerLevel csmDim,
                                             Map<String, CsmMeta.UniqueRecord> allMeta,
                                             Set<String> recalledUuids) {
        // Nothing is recalled, so there is nothing to reconcile.
        if (recalledUuids.isEmpty()) return;
        CompoundTag pd = player.getPersistentData();
        String pid = player.m_20149_();
        // Only living spirits owned by this player that have a meta record and were recalled in
        // this call are reconciled.
        List<Entity> uniques = csmDim.m_6443_(
                Entity.class,
                new AABB(-2, 0, -2, 2, 500, 2),
                e -> e.m_6084_()
                        && allMeta.containsKey(e.m_20149_())
                        && recalledUuids.contains(e.m_20149_())
                        && pid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))
        );
        if (uniques.isEmpty()) return;

        // Slot y values already in the roster; relocated spirits must avoid them.
        Set<Integer> usedY = new HashSet<>();
        // The roster is read in order until a slot key is missing or its y is 0, which marks its
        // end; at most 100 slots are read.
        for (int n = 1; n <= 100; n++) {
            String k = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(k)) break;
            int sy = (int) pd.m_128459_(k);
            if (sy == 0) break;
            usedY.add(sy);
        }

        for (Entity s : uniques) {
            double yD = s.m_20186_();
            int slotN = -1;
            double canonicalY = yD;
            // The slot whose y lies within 1.0 of the spirit's y is taken, and the spirit's y is
            // snapped to that slot. Example: a spirit at y 70.4 with slot 3 at y 70 gets slotN 3
            // and canonicalY 70.
            for (int n = 1; n <= 100; n++) {
                String k = "data_cursed_spirit_manipulation" + n;
                if (!pd.m_128441_(k)) break;
                double sy = pd.m_128459_(k);
                if (sy == 0.0) break;
                if (Math.abs(sy - yD) < 1.0) { slotN = n; canonicalY = sy; break; }
            }
            // A spirit that matches no roster slot gets no CSM_YDATA stamp and is never relocated.
            if (slotN < 0) {
                JujutsuSlop.LOGGER.warn(
                        "[JSlop-CSM] reconcileAfterRecall: no slot for {} at y={}",
                        s.m_20149_(), yD);
                continue;
            }

            s.getPersistentData().m_128347_("CSM_YDATA", canonicalY);
            JujutsuSlop.LOGGER.debug(
                    "[JSlop-CSM] Stamped CSM_YDATA={} on {} (entityY={})",
                    canonicalY, s.m_20149_(), yD);

            // Other owned entities stored in the same lane.
            String uid = s.m_20149_();
            // The lane box covers x and z from -0.5 to 1.5 and reaches 2 below and 3 above the
            // spirit's y.
            List<Entity> others = csmDim.m_6443_(
                    Entity.class,
                    new AABB(-0.5, yD - 2, -0.5, 1.5, yD + 3, 1.5),
                    e -> e.m_6084_()
                            && !e.m_20149_().equals(uid)
                            && pid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))
            );
            // A spirit alone in its lane keeps its slot.
            if (others.isEmpty()) continue;

            JujutsuSlop.LOGGER.warn(
                    "[JSlop-CSM] Collision at y={} (slot {}): separating {}",
                    canonicalY, slotN, uid);
            String slotKey  = "data_cursed_spirit_manipulation" + slotN;
            // The old slot's name and count are copied now, because the new slot reuses the name
            // and the old count is decremented.
            String slotName = pd.m_128461_(slotKey + "_name");
            double oldCount = pd.m_128459_(slotKey + "_num");

            // The new lane is 10 above the highest used y, stepping on by 10 past used values;
            // with no used y it starts at 70. Example: used {70, 80} gives 90. A result above 370
            // leaves the spirit in place.
            int maxY = usedY.isEmpty() ? 60 : Collections.max(usedY);
            int newY = maxY + 10;
            while (usedY.contains(newY)) newY += 10;
            if (newY > 370) continue;
            int newN = CsmMeta.nextFreeJjcSlot(player);
            // If no JJC slot is free the spirit stays where it is and its old count is kept.
            if (newN < 0 || newN > 100) continue;
            // The new y is reserved at once, so a later spirit in this loop picks a different
            // lane.
            usedY.add(newY);

            // Move the spirit into the new lane; the old slot loses one count and a new
            // slot with count 1 is added for it.
            s.m_6021_(0.5, newY, 0.5);
            s.getPersistentData().m_128347_("CSM_YDATA", newY);
            // The old slot's count is floored at 0, so it never goes negative.
            pd.m_128347_(slotKey + "_num", Math.max(0.0, oldCount - 1.0));

            String newK = "data_cursed_spirit_manipulation" + newN;
            pd.m_128347_(newK, newY);
            pd.m_128359_(newK + "_name", slotName);
            pd.m_128347_(newK + "_num", 1.0);
            // Terminate the roster after the new slot unless a slot already follows it.
            String sentinel = "data_cursed_spirit_manipulation" + (newN + 1);
            if (!pd.m_128441_(sentinel) || pd.m_128459_(sentinel) == 0.0) {
                pd.m_128347_(sentinel, 0.0);
                pd.m_128359_(sentinel + "_name", "");
                pd.m_128347_(sentinel + "_num", 0.0);
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static boolean isCsmPlayer(ServerPlayer player) {
        try {
            // Reads JJC's player-variables capability by reflection; any lookup or cast failure
            // makes the player count as not a CSM user.
            Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field cap = vars.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            cap.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> c = (Capability<Object>) cap.get(null);
            Object v = player.getCapability(c, null).orElse(null);
            if (v == null) return false;
            Field ct  = v.getClass().getDeclaredField("PlayerCurseTechnique");
            Field ct2 = v.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct.setAccessible(true); ct2.setAccessible(true);
            // Matches when either technique field holds 18.0.
            return (double) ct.get(v) == 18.0 || (double) ct2.get(v) == 18.0;
        } catch (Exception e) {
            return false;
        }
    }

    private static List<Entity> findTrackedDeployed(ServerPlayer player) {
        List<Entity> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        CompoundTag pd = player.getPersistentData();
        // Tag type 9 is a list and 8 is a string, so a deployed set stored in any other shape is
        // ignored.
        if (pd.m_128425_("jslop_deployed_set", 9)) {
            ListTag list = pd.m_128437_("jslop_deployed_set", 8);
            for (int i = 0; i < list.size(); i++) {
                String uuidStr = list.m_128778_(i);
                try {
                    Entity spirit = findEntityAcrossLevels(player, UUID.fromString(uuidStr));
                    // Malformed UUID strings are skipped, and dead or duplicate entries are
                    // dropped.
                    if (spirit != null && spirit.m_6084_() && seen.add(uuidStr)) result.add(spirit);
                } catch (IllegalArgumentException ignored) {}
            }
        }

        String activeUnique = CsmMeta.getActiveUnique(player);
        // The active unique is marked seen before the lookup, so even when it is not found, the
        // nearby scan will not add it a second time.
        if (!activeUnique.isEmpty() && seen.add(activeUnique)) {
            try {
                Entity spirit = findEntityAcrossLevels(player, UUID.fromString(activeUnique));
                if (spirit != null && spirit.m_6084_()) result.add(spirit);
            } catch (IllegalArgumentException ignored) {}
        }

        // Also pick up deployed spirits near the player that the set above missed.
        if (player.m_9236_() instanceof ServerLevel currentLevel) {
            Vec3 pos = player.m_20182_();
            // The nearby scan covers 512 blocks around the player in the current level and needs
            // CSM_DEPLOYED to be true, not just present.
            currentLevel.m_6443_(
                    Entity.class,
                    new AABB(pos, pos).m_82400_(512.0),
                    e -> e.m_6084_()
                            && e.getPersistentData().m_128471_("CSM_DEPLOYED")
                            && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID"))
            ).forEach(e -> {
                if (seen.add(e.m_20149_())) result.add(e);
            });
        }
        return result;
    }

    private static Entity findEntityAcrossLevels(ServerPlayer player, UUID uuid) {
        // Levels are searched in server order, and the first match wins; null means the UUID is
        // not loaded anywhere.
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            Entity found = level.m_8791_(uuid);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean isAutoReturnInFlight(Entity spirit) {
        CompoundTag pd = spirit.getPersistentData();
        // A spirit counts as returning on its own when modement_mode is non-zero or skill equals
        // 1706.0.
        return pd.m_128459_("modement_mode") != 0.0 || pd.m_128459_("skill") == 1706.0;
    }

    private static void writeDeployedSet(ServerPlayer player, List<Entity> spirits) {
        CompoundTag pd = player.getPersistentData();
        // An empty list removes the key, so other readers see no deployed set rather than an empty
        // one.
        if (spirits.isEmpty()) {
            pd.m_128473_("jslop_deployed_set");
            return;
        }
        ListTag list = new ListTag();
        for (Entity spirit : spirits) list.add(StringTag.m_129297_(spirit.m_20149_()));
        pd.m_128365_("jslop_deployed_set", list);
    }

    private static void dumpStorageLaneDiagnostics(ServerPlayer player, ServerLevel csmDim,
                                                   List<Entity> spirits, String label) {
        // Spirits are grouped by distinct CSM_YDATA so each lane is logged once; spirits without
        // the key are left out.
        Set<Double> yDataValues = new HashSet<>();
        for (Entity spirit : spirits) {
            CompoundTag pd = spirit.getPersistentData();
            if (pd.m_128441_("CSM_YDATA")) yDataValues.add(pd.m_128459_("CSM_YDATA"));
        }
        for (double yData : yDataValues) {
            List<Entity> lane = CsmStorageLookup.findOwnedAtSlot(csmDim, player, yData);
            StringBuilder sb = new StringBuilder();
            for (Entity stored : lane) {
                if (sb.length() > 0) sb.append(" | ");
                sb.append(entitySummary(stored));
            }
            JujutsuSlop.LOGGER.warn(
                    "[JSlop-CSM-DIAG] {} laneY={} storedCount={} entities={}",
                    label, yData, lane.size(), sb
            );
        }
    }

    private static String deployedSetString(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        // Logs only the first 8 characters of each UUID to keep the line short.
        if (!pd.m_128425_("jslop_deployed_set", 9)) return "[]";
        ListTag list = pd.m_128437_("jslop_deployed_set", 8);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            String uuid = list.m_128778_(i);
            sb.append(uuid.length() > 8 ? uuid.substring(0, 8) : uuid);
        }
        return sb.append(']').toString();
    }

    private static void dumpRoster(ServerPlayer player, String label) {
        CompoundTag pd = player.getPersistentData();
        StringBuilder sb = new StringBuilder();
        // Unlike reconcileAfterRecall, which reads up to 100 slots, this dump stops after 20 slots
        // or at the first missing or zero-y slot.
        for (int n = 1; n <= 20; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            double y = pd.m_128459_(key);
            if (y == 0.0) break;
            if (sb.length() > 0) sb.append(" | ");
            sb.append(n).append(":y=").append(y)
              .append(",num=").append(pd.m_128459_(key + "_num"))
              .append(",name=\"").append(pd.m_128461_(key + "_name")).append('"');
        }
        JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] {} roster={}", label, sb);
    }

    private static String entitySummary(Entity e) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        CompoundTag pd = e.getPersistentData();
        // Builds a one-line log summary of type, short UUID, position, owner and the CSM
        // persistent-data markers; a missing CSM_YDATA prints as none.
        return String.format(
                "%s uuid=%s pos=(%.2f,%.2f,%.2f) owner=%s friend=%.1f deployed=%s"
                        + " yData=%s slot=\"%s\" display=\"%s\"",
                key, e.m_20149_().substring(0, 8), e.m_20185_(), e.m_20186_(), e.m_20189_(),
                pd.m_128461_("OWNER_UUID"), pd.m_128459_("friend_num_worker"),
                pd.m_128471_("CSM_DEPLOYED"),
                pd.m_128441_("CSM_YDATA") ? Double.toString(pd.m_128459_("CSM_YDATA")) : "none",
                pd.m_128461_("CSM_SLOT_NAME"), pd.m_128461_("CSM_DISPLAY_NAME"));
    }
}
