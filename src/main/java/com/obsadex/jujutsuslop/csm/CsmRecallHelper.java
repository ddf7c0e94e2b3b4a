/*
 * Moves a deployed spirit back into the jujutsucraft cursed_spirit_manipulation_dimension by
 * serializing it, recreating the copy there and discarding the original. recallTrackedSpirit is
 * the checked entry point: it sends decoy clones to DecoyEscapeEventHandler, refuses spirits
 * already stored under the same UUID, and reports success only if recallOne removed the original.
 * Before the copy is made, recallOne merges pending skills into the owner's CsmMeta record and
 * reserves or increments a numbered data_cursed_spirit_manipulation slot in the player's
 * persistent data. The jslop_deployed_set list and the numbered roster keys are the player state
 * shared with the rest of the CSM code.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.DecoyEscapeEventHandler;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Returns tracked CSM spirits to the JujutsuCraft cursed spirit manipulation dimension.
 */
public final class CsmRecallHelper {

    private CsmRecallHelper() {}

    public static boolean recallTrackedSpirit(ServerPlayer player, Entity spirit) {
        if (spirit != null && spirit.getPersistentData().m_128471_("JSLOP_DECOY_CLONE")) {
            return DecoyEscapeEventHandler.recall(player, spirit);
        }
        if (player.m_20194_() == null || spirit == null || !spirit.m_6084_()) {
            return false;
        }
        ServerLevel csmDim = player.m_20194_().m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
        if (csmDim == null) {
            return false;
        }
        // A copy with this UUID already in storage means the live entity is a duplicate, so it is
        // only removed from the deployed set and left in the world.
        if (CsmStorageLookup.findOwnedByUuid(csmDim, player, spirit.m_20149_()) != null) {
            JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] RECALL_SINGLE skip already-stored {}", entitySummary(spirit));
            removeFromDeployedSet(player, spirit.m_20149_());
            return false;
        }
        // recallOne places the stored copy at x 0.5, z 0.5, which lies in chunk 0,0, so that chunk
        // is requested before the entity is added.
        csmDim.m_7726_().m_6692_(new ChunkPos(0, 0), true);
        csmDim.m_7726_().m_62227_(0, 0, true);
        recallOne(player, csmDim, spirit);
        // recallOne discards the original only as its final step, so a spirit that is still alive
        // means one of its early returns was taken and the recall failed.
        if (spirit.m_6084_()) {
            return false;
        }
        removeFromDeployedSet(player, spirit.m_20149_());
        return true;
    }

    public static void recallOne(ServerPlayer player, ServerLevel csmDim, Entity spirit) {
        if (spirit.getPersistentData().m_128471_("JSLOP_DECOY_CLONE")) {
            DecoyEscapeEventHandler.recall(player, spirit);
            return;
        }
        // Order matters here: cooldowns are detached, pending skills are merged and the slot is
        // ensured before serialization, and the original is discarded only after the copy has been
        // added to the dimension.
        var spd = spirit.getPersistentData();
        JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] RECALL_ONE start {}", entitySummary(spirit));

        // CSM_YDATA is the slot height that links the spirit to its roster entry; without it no
        // slot can be matched and nothing changes.
        if (!spd.m_128441_("CSM_YDATA")) {
            JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] RECALL_ONE skip missing CSM_YDATA uuid={}",
                    spirit.m_20149_());
            return;
        }

        double yData = spd.m_128459_("CSM_YDATA");

        CsmCastCooldowns.detach(spirit);
        mergePendingSkills(player, spirit);
        ensureSlotForRecall(player, spirit, yData);
        dumpRoster(player, "RECALL_ONE_AFTER_ENSURE_SLOT_" + spirit.m_20149_().substring(0, 8));

        CompoundTag entityNbt = new CompoundTag();
        spirit.m_20223_(entityNbt);
        // The copy is built from the full saved NBT, so it keeps the original's UUID, which is
        // what findOwnedByUuid matches on later.
        Optional<Entity> opt = EntityType.m_20642_(entityNbt, csmDim);
        if (opt.isEmpty()) {
            JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] RECALL_ONE EntityType.create failed uuid={}",
                    spirit.m_20149_());
            return;
        }
        Entity stored = opt.get();
        // The y coordinate is the slot's yData, so each roster slot occupies its own height at the
        // same x and z.
        stored.m_7678_(0.5, yData, 0.5, stored.m_146908_(), stored.m_146909_());
        stored.m_20242_(true);
        if (stored instanceof Mob mob) {
            mob.m_21557_(true);
        }
        CsmStorageLookup.stabilizeStored(stored);
        // Tags that only apply while deployed are stripped from the stored copy so that a later
        // deployment starts without stale display names or pending skills.
        stored.getPersistentData().m_128473_("CSM_DEPLOYED");
        stored.getPersistentData().m_128473_("CSM_DISPLAY_NAME");
        stored.getPersistentData().m_128473_("CSM_PENDING_SKILLS");
        if (stored instanceof LivingEntity living) {
            living.m_21219_();
        }
        csmDim.m_47205_(stored);
        // UpdateSkills is set on the player so that skill state is rebuilt from the changed
        // roster.
        player.getPersistentData().m_128379_("UpdateSkills", true);
        spawnRecallParticles(spirit);
        spirit.m_146870_();
        JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] RECALL_ONE stored {}", entitySummary(stored));
    }

    private static void spawnRecallParticles(Entity spirit) {
        if (!(spirit.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        double x = spirit.m_20185_();
        double y = spirit.m_20186_() + spirit.m_20206_() * 0.5;
        double z = spirit.m_20189_();
        // A DustParticleOptions colour of 0,0,0 is black; 18 dust particles at scale 2 are spread
        // around the spirit, then 10 of a second particle type.
        level.m_8767_(new DustParticleOptions(new Vector3f(0f, 0f, 0f), 2.0f), x, y, z, 18, 0.35, 0.45, 0.35, 0.02);
        level.m_8767_(ParticleTypes.f_123746_, x, y, z, 10, 0.3, 0.4, 0.3, 0.01);
    }

    /**
     * Pending skill ids are added to the record only if they are valid for the spirit's entity
     * type and not already known. For example, with discovered [3,7], pending [7,9,12] and valid
     * ids [3,7,9], the 7 is skipped as a duplicate and the 12 is skipped as invalid, so the result
     * is merged [3,7,9] and names[2] becomes skillName(9).
     */
    private static void mergePendingSkills(ServerPlayer player, Entity spirit) {
        String uuid = spirit.m_20149_();
        CsmMeta.UniqueRecord rec = CsmMeta.getRecord(player, uuid);
        if (rec == null) {
            return;
        }
        int[] pending = spirit.getPersistentData().m_128465_("CSM_PENDING_SKILLS");
        if (pending.length == 0) {
            return;
        }
        List<Integer> merged = new ArrayList<>(rec.discoveredSkills);
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(spirit.m_6095_());
        List<Integer> valid = CsmSkillDiscovery.discoverSkills(type).stream()
                .map(CsmSkillDiscovery.SkillEntry::skillId)
                .toList();
        ArrayList<String> names = new ArrayList<>(rec.abilityNames);
        for (int id : pending) {
            if (!valid.contains(id) || merged.contains(id)) {
                continue;
            }
            int index = merged.size();
            merged.add(id);
            // abilityNames may be shorter than discoveredSkills, so it is padded with empty
            // strings until the new index exists, keeping names aligned with skill positions.
            while (names.size() <= index) {
                names.add("");
            }
            names.set(index, CsmSkillDiscovery.skillName(id));
        }
        // The record is rewritten only when at least one id was added; fingers, spared and
        // defensive are carried over unchanged.
        if (merged.size() != rec.discoveredSkills.size()) {
            CsmMeta.setRecord(player, uuid, new CsmMeta.UniqueRecord(
                    rec.fingers, rec.spared, rec.defensive, names, merged));
        }
    }

    private static void ensureSlotForRecall(ServerPlayer player, Entity spirit, double yData) {
        CompoundTag pd = player.getPersistentData();
        int slot = CsmMeta.findSlotByYData(player, yData);
        // A slot whose y already equals yData just has its _num count raised by one, for example
        // from 1.0 to 2.0, and no name is written.
        if (slot > 0) {
            String key = "data_cursed_spirit_manipulation" + slot;
            double before = pd.m_128459_(key + "_num");
            pd.m_128347_(key + "_num",
                    pd.m_128459_(key + "_num") + 1.0);
            JujutsuSlop.LOGGER.warn(
                    "[JSlop-CSM-DIAG] ENSURE_SLOT existing slot={} y={} count {}->{} uuid={}",
                    slot, yData, before, pd.m_128459_(key + "_num"), spirit.m_20149_());
            return;
        }
        // The slot name falls back from CSM_SLOT_NAME to CSM_DISPLAY_NAME, and then to the text of
        // the spirit's m_5446_ component.
        String slotName = spirit.getPersistentData().m_128461_("CSM_SLOT_NAME");
        if (slotName.isEmpty()) {
            slotName = spirit.getPersistentData().m_128461_("CSM_DISPLAY_NAME");
        }
        if (slotName.isEmpty()) {
            slotName = spirit.m_5446_().getString();
        }
        int newSlot = CsmMeta.nextFreeJjcSlot(player);
        // With no free slot the method only logs, and recallOne still goes on to store the spirit
        // without a matching roster entry.
        if (newSlot < 1) {
            JujutsuSlop.LOGGER.warn(
                    "[JSlop-CSM-DIAG] ENSURE_SLOT no free slot y={} uuid={} slotName=\"{}\"",
                    yData, spirit.m_20149_(), slotName);
            return;
        }
        String key = "data_cursed_spirit_manipulation" + newSlot;
        pd.m_128347_(key, yData);
        pd.m_128359_(key + "_name", slotName);
        pd.m_128347_(key + "_num", 1.0);
        JujutsuSlop.LOGGER.warn(
                "[JSlop-CSM-DIAG] ENSURE_SLOT inserted slot={} y={} name=\"{}\" uuid={}",
                newSlot, yData, slotName, spirit.m_20149_());
        // Keep an empty terminator entry after the new slot so roster scans stop there
        String sentinel = "data_cursed_spirit_manipulation" + (newSlot + 1);
        // An existing next slot with a non-zero y is left untouched; only a missing or zero-y
        // entry is reset. For example, inserting at slot 3 zeroes slot 4 unless slot 4 is already
        // occupied.
        if (!pd.m_128441_(sentinel) || pd.m_128459_(sentinel) == 0) {
            pd.m_128347_(sentinel, 0.0);
            pd.m_128359_(sentinel + "_name", "");
            pd.m_128347_(sentinel + "_num", 0.0);
        }
    }

    private static void removeFromDeployedSet(ServerPlayer player, String uuid) {
        CompoundTag pd = player.getPersistentData();
        // 9 = list tag, 8 = string tag
        if (!pd.m_128425_("jslop_deployed_set", 9)) {
            return;
        }
        ListTag current = pd.m_128437_("jslop_deployed_set", 8);
        ListTag kept = new ListTag();
        // Every entry equal to the UUID is dropped, duplicates included, by rebuilding the list
        // instead of removing entries in place.
        for (int i = 0; i < current.size(); i++) {
            String entry = current.m_128778_(i);
            if (!uuid.equals(entry)) {
                kept.add(StringTag.m_129297_(entry));
            }
        }
        // An empty list is removed entirely rather than stored as an empty tag.
        if (kept.isEmpty()) {
            pd.m_128473_("jslop_deployed_set");
        } else {
            pd.m_128365_("jslop_deployed_set", kept);
        }
    }

    private static void dumpRoster(ServerPlayer player, String label) {
        CompoundTag pd = player.getPersistentData();
        StringBuilder sb = new StringBuilder();
        // Slots are scanned from 1 up to at most 20, and the scan stops at the first missing key
        // or zero y, matching the terminator entry written by ensureSlotForRecall.
        for (int n = 1; n <= 20; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            double y = pd.m_128459_(key);
            if (y == 0) break;
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(n).append(":y=").append(y)
                    .append(",num=").append(pd.m_128459_(key + "_num"))
                    .append(",name=\"").append(pd.m_128461_(key + "_name")).append('"');
        }
        JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] {} roster={}", label, sb);
    }

    /**
     * Builds a single-line diagnostic with the entity type, the first 8 UUID characters, the
     * position and the CSM tags, and prints none when CSM_YDATA is absent.
     */
    private static String entitySummary(Entity e) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        var pd = e.getPersistentData();
        return String.format(
                "%s uuid=%s pos=(%.2f,%.2f,%.2f) owner=%s friend=%.1f deployed=%s yData=%s slot=\"%s\" display=\"%s\"",
                key,
                e.m_20149_().substring(0, 8),
                e.m_20185_(), e.m_20186_(), e.m_20189_(),
                pd.m_128461_("OWNER_UUID"),
                pd.m_128459_("friend_num_worker"),
                pd.m_128471_("CSM_DEPLOYED"),
                pd.m_128441_("CSM_YDATA") ? Double.toString(pd.m_128459_("CSM_YDATA")) : "none",
                pd.m_128461_("CSM_SLOT_NAME"),
                pd.m_128461_("CSM_DISPLAY_NAME"));
    }
}
