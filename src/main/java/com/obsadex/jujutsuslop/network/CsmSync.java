/*
 * Builds a roster of a player's cursed spirits and sends it as a PacketSyncCsmRoster over
 * ModNetwork.CHANNEL to that player alone. For a player who owns technique 51.0, send hands off to
 * sendReplacementRoster, which reads grouped storage metadata from CsmSpiritStorage. Otherwise
 * send walks numbered slot keys in the player's persistent data and matches each slot to an entity
 * in the manipulation dimension by its y-value, through resolveEntityUuid and slotMatchesYData.
 * Each path adds the live spirits the player owns, groups the extraction or Rika technique labels
 * under spirit headers, and then sends the packet.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.csm.CsmCastCooldowns;
import com.obsadex.jujutsuslop.csm.CsmDiscoveryMigration;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTabEntry;
import com.obsadex.jujutsuslop.csm.CsmTechnique;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public final class CsmSync {
    private CsmSync() {}

    /**
     * Refreshes cast cooldowns, then picks a path. Without technique 51.0 it builds one tab entry
     * per stored slot, may add the active unique spirit, collects owned spirits near the player
     * and groups the labels for the active mode.
     */
    public static void send(ServerPlayer player) {
        // The dimension lookup below calls m_129880_ on this value, so a null result ends the sync
        // before anything is sent.
        if (player.m_20194_() == null) return;
        CsmCastCooldowns.update(player);
        // Owners of technique 51.0 get only the storage-based roster. The slot scan and the
        // dimension chunk calls below do not run for them.
        if (CsmTechnique.ownsTechnique(player, 51.0)) {
            sendReplacementRoster(player);
            return;
        }
        ResourceKey<Level> csmDimKey = ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension"));
        ServerLevel csmDim = player.m_20194_().m_129880_(csmDimKey);
        if (csmDim != null) {
            // Both calls target chunk (0,0) before any slot is resolved, because resolveEntityUuid
            // searches around x=0.5, z=0.5, which lies in that chunk.
            csmDim.m_7726_().m_6692_(new ChunkPos(0, 0), true);
            csmDim.m_7726_().m_62227_(0, 0, true);
        }

        List<CsmTabEntry> entries = new ArrayList<>();
        CompoundTag pd = player.getPersistentData();

        Map<String, CsmMeta.UniqueRecord> metaMap = CsmMeta.getAllEntries(player);
        String activeUnique = CsmMeta.getActiveUnique(player);
        JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] CSM_SYNC begin activeUnique={} metaEntries={}", activeUnique, metaMap.keySet());
        boolean activeUniqueAssigned = false;

        // Slots must run in order from 1. The loop stops at the first missing key or zero value,
        // so if keys 1, 2 and 4 exist, only two entries are built. It never reads more than 100
        // slots.
        for (int n = 1; n <= 100; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            double yDataD = pd.m_128459_(key);
            // A stored value of 0.0 also counts as the end of the list, because 0.0 is never used
            // as a slot's y-value.
            if (yDataD == 0.0) break;

            String slotName = pd.m_128461_(key + "_name");
            // The count is stored as a double and rounded, so 2.6 becomes 3.
            int slotCount = (int) Math.round(pd.m_128459_(key + "_num"));

            // This returns an empty string when the dimension is missing or no entity matches the
            // y-value.
            String entityUuid = resolveEntityUuid(player, csmDim, yDataD);
            // Fallback: if entity can't be resolved but we have an unassigned activeUnique in meta, use it
            if (entityUuid.isEmpty() && !activeUniqueAssigned && !activeUnique.isEmpty()
                    && metaMap.containsKey(activeUnique)) {
                // The flag lets activeUnique fill at most one unresolved slot. It also stops the
                // direct add after the loop.
                entityUuid = activeUnique;
                activeUniqueAssigned = true;
            }
            // The record is null when no UUID was found or when the UUID has no metadata. Either
            // case gives a plain stackable entry.
            CsmMeta.UniqueRecord rec = entityUuid.isEmpty() ? null : metaMap.get(entityUuid);

            JujutsuSlop.LOGGER.debug("[JSlop-CSM] Slot {}: y={} name=\"{}\" count={} uuid={} unique={}",
                    n, yDataD, slotName, slotCount,
                    entityUuid.isEmpty() ? "none" : entityUuid.substring(0, 8) + "…",
                    rec != null);

            entries.add(rec != null
                    ? CsmTabEntry.unique(slotName, slotCount, entityUuid, rec)
                    : CsmTabEntry.stackable(slotName, slotCount));
        }

        // If the activeUnique still wasn't matched to a slot, add it directly
        // when it is alive in the player's current level.
        if (!activeUnique.isEmpty() && !activeUniqueAssigned && metaMap.containsKey(activeUnique)
                && player.m_9236_() instanceof ServerLevel overworld) {
            // UUID.fromString throws IllegalArgumentException when activeUnique is not a
            // well-formed UUID. The entry is then skipped and the sync goes on.
            try {
                Entity deployed = overworld.m_8791_(UUID.fromString(activeUnique));
                if (deployed != null && deployed.m_6084_()) {
                    String name = deployed.getPersistentData().m_128461_("CSM_DISPLAY_NAME");
                    if (name.isEmpty()) name = deployed.m_5446_().getString();
                    // This entry has a count of 0 because it stands for a living entity, not a
                    // stored slot.
                    entries.add(CsmTabEntry.unique(name, 0, activeUnique, metaMap.get(activeUnique)));
                }
            } catch (IllegalArgumentException ignored) {}
        }

        JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] CSM_SYNC built entries={} activeUnique={} activeAssigned={}",
                entries.size(), activeUnique, activeUniqueAssigned);

        // Each element is a pair of entity UUID string and display name. Only living entities
        // tagged CursedSpirit whose OWNER_UUID matches the player are kept, from a box built
        // around the player's position with m_82400_(512).
        List<String[]> deployed = new ArrayList<>();
        if (player.m_9236_() instanceof ServerLevel sl) {
            Vec3 pos = player.m_20182_();
            sl.m_6443_(Entity.class, new AABB(pos, pos).m_82400_(512),
                    e -> e.m_6084_() && e.getPersistentData().m_128471_("CursedSpirit")
                            && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")))
              .forEach(e -> {
                  String name = e.getPersistentData().m_128461_("CSM_DISPLAY_NAME");
                  if (name.isEmpty()) name = e.m_5446_().getString();
                  deployed.add(new String[]{e.m_20149_(), name});
              });
        }

        boolean rikaMode = CsmMeta.isRikaDeployed(player);
        // Also check CSM storage for a stored Rika
        boolean hasRika = rikaMode || hasRikaInStorage(player, csmDim);

        // Only send labels for the active mode — don't mix rika and summon extraction lists
        List<String> uzumakiLabels = new ArrayList<>();
        List<String> groupHeaders  = new ArrayList<>();
        List<Integer> groupSizes   = new ArrayList<>();
        List<Integer> groupIds     = new ArrayList<>();
        // Labels are grouped by runs of the same spirit name. A name that comes back later starts
        // a new group, so names A, A, B, A give headers [A, B, A] and sizes [2, 1, 1]. The sizes
        // always add up to the number of labels.
        if (rikaMode) {
            List<CsmMeta.RikaTechnique> vault = CsmMeta.getRikaTechniques(player);
            String prevSpirit = null;
            int    curGroupSize = 0;
            for (CsmMeta.RikaTechnique rt : vault) {
                uzumakiLabels.add(rt.label);
                // groupIds stays the same length as uzumakiLabels, so each Rika label gets -1 to
                // keep the two lists in step.
                groupIds.add(-1); // sentinel: not a summon entry
                // prevSpirit starts as null, and equals(null) is false, so the first technique
                // always opens a group.
                if (!rt.spiritName.equals(prevSpirit)) {
                    if (prevSpirit != null) groupSizes.add(curGroupSize);
                    groupHeaders.add(rt.spiritName.isEmpty() ? "Unknown Spirit" : rt.spiritName);
                    prevSpirit   = rt.spiritName;
                    curGroupSize = 0;
                }
                curGroupSize++;
            }
            // Closes the last open group. An empty vault adds no size, which keeps the header and
            // size lists the same length.
            if (!vault.isEmpty()) groupSizes.add(curGroupSize);
        } else {
            List<CsmMeta.UzumakiExtract> rawExtracts = CsmMeta.getExtracts(player);
            // Integer.MIN_VALUE marks that no group has been seen yet. Extracts are grouped by
            // groupId, not by name, so two runs with the same spirit name but different ids stay
            // separate.
            int prevGroupId = Integer.MIN_VALUE;
            int curGroupSize = 0;
            for (CsmMeta.UzumakiExtract e : rawExtracts) {
                uzumakiLabels.add(e.label);
                groupIds.add(e.groupId);
                if (e.groupId != prevGroupId) {
                    if (prevGroupId != Integer.MIN_VALUE) groupSizes.add(curGroupSize);
                    groupHeaders.add(e.spiritName.isEmpty() ? "Unknown Spirit" : e.spiritName);
                    prevGroupId  = e.groupId;
                    curGroupSize = 0;
                }
                curGroupSize++;
            }
            if (!rawExtracts.isEmpty()) groupSizes.add(curGroupSize);
        }

        // The active unique, selected ability and selected extraction are read again here. This
        // path also sends groupIds, which the replacement path leaves out.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncCsmRoster(entries, CsmMeta.getActiveUnique(player),
                        CsmMeta.getSelectedAbility(player), deployed,
                        uzumakiLabels, CsmMeta.getSelectedUzumaki(player), groupHeaders, groupSizes, groupIds, rikaMode, hasRika));
    }

    /**
     * Builds one entry per storage metadata group, using the first tag of the group and the group
     * size as its count. It then scans every entity in every level the server returns from
     * m_129785_, looking for deployed spirits the player owns.
     */
    private static void sendReplacementRoster(ServerPlayer player) {
        List<CsmTabEntry> entries = new ArrayList<>();
        boolean hasRika = false;
        boolean replacementRikaDeployed = false;
        for (List<CompoundTag> group : CsmSpiritStorage.displayMetadataGroups(player)) {
            // Groups with no tags are skipped because all entry fields come from the first
            // element.
            if (group.isEmpty()) continue;
            CompoundTag first = group.get(0);
            String name = first.m_128461_("display_name");
            // When there is no display name, the raw entity_type string is shown instead.
            if (name.isEmpty()) name = first.m_128461_("entity_type");
            String id = first.m_128461_("spirit_id");
            boolean unique = first.m_128471_("unique");
            List<String> abilityNames = CsmSpiritStorage.abilityNames(first);
            int skillCount = CsmSpiritStorage.discoveredSkills(first).size();
            entries.add(new CsmTabEntry(name, group.size(), unique, id,
                    first.m_128451_("fingers"), first.m_128471_("spared"), first.m_128471_("defensive"),
                    abilityNames, skillCount));
            String type = first.m_128461_("entity_type");
            if ("jujutsucraft:rika".equals(type) || "jujutsucraft:rika_2".equals(type)) {
                hasRika = true;
            }
        }

        List<String[]> deployed = new ArrayList<>();
        String owner = player.m_20149_();
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                CompoundTag data = entity.getPersistentData();
                // This path needs the CSM_DEPLOYED tag, where send filters on CursedSpirit and
                // distance from the player.
                if (!entity.m_6084_() || !data.m_128471_("CSM_DEPLOYED") || !owner.equals(data.m_128461_("OWNER_UUID"))) {
                    continue;
                }
                String name = data.m_128461_("CSM_DISPLAY_NAME");
                if (name.isEmpty()) name = entity.m_5446_().getString();
                deployed.add(new String[]{entity.m_20149_(), name});
                if (data.m_128471_("CSM_UNIQUE")) {
                    // Migration runs before CSM_DISCOVERED_SKILLS is read, so the skill count
                    // reflects its result.
                    CsmDiscoveryMigration.runtime(entity);
                    java.util.List<String> abilityNames = new java.util.ArrayList<>();
                    // NBT list type 8 holds string tags, and type 3 in the skill read below holds
                    // int tags. Elements of any other type are not returned.
                    ListTag nameTags = data.m_128437_("CSM_ABILITY_NAMES", 8);
                    for (int i = 0; i < nameTags.size(); i++) abilityNames.add(nameTags.m_128778_(i));
                    int skillCount = data.m_128437_("CSM_DISCOVERED_SKILLS", 3).size();
                    // A deployed unique spirit gets its own entry with a count of 0, in addition
                    // to its place in the deployed list.
                    entries.add(new CsmTabEntry(name, 0, true, entity.m_20149_(),
                            data.m_128451_("CSM_FINGERS"), data.m_128471_("CSM_SPARED"),
                            data.m_128471_("CSM_DEFENSIVE"), abilityNames, skillCount));
                }
                ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                if (type != null && ("jujutsucraft:rika".equals(type.toString()) || "jujutsucraft:rika_2".equals(type.toString()))) {
                    hasRika = true;
                    replacementRikaDeployed = true;
                }
            }
        }

        // Rika mode needs both a deployed Rika entity and the jslop_qoc_perm_extractions flag. A
        // Rika found only in storage sets hasRika alone.
        boolean rikaMode = replacementRikaDeployed
                && player.getPersistentData().m_128471_("jslop_qoc_perm_extractions");
        List<String> labels = new ArrayList<>();
        List<String> headers = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        if (rikaMode) {
            // Headers here are the raw spirit names, with no "Unknown Spirit" substitute. Each
            // header is added when its group closes, so names A, A, B give headers [A, B] and
            // sizes [2, 1].
            String group = null;
            int size = 0;
            for (CsmMeta.RikaTechnique tech : CsmMeta.getRikaTechniques(player)) {
                labels.add(tech.label);
                if (!tech.spiritName.equals(group)) {
                    if (group != null) { headers.add(group); sizes.add(size); }
                    group = tech.spiritName;
                    size = 0;
                }
                size++;
            }
            if (group != null) { headers.add(group); sizes.add(size); }
        } else {
            String group = null;
            int size = 0;
            for (CsmMeta.UzumakiExtract extract : CsmMeta.getExtracts(player)) {
                labels.add(extract.label);
                if (!extract.spiritName.equals(group)) {
                    if (group != null) { headers.add(group); sizes.add(size); }
                    group = extract.spiritName;
                    size = 0;
                }
                size++;
            }
            if (group != null) { headers.add(group); sizes.add(size); }
        }

        // This packet leaves out the group id list that send passes.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncCsmRoster(entries, CsmMeta.getActiveUnique(player),
                        CsmMeta.getSelectedAbility(player), deployed, labels,
                        CsmMeta.getSelectedUzumaki(player), headers, sizes, rikaMode, hasRika));
    }

    /** Same as {@link #send(ServerPlayer)}. */
    public static void sendRoster(ServerPlayer player) {
        send(player);
    }

    /**
     * Returns true only for a living Rika or Rika 2 entity in the storage dimension whose
     * OWNER_UUID equals the player's. It returns false when the dimension is absent.
     */
    private static boolean hasRikaInStorage(ServerPlayer player, ServerLevel csmDim) {
        if (csmDim == null) return false;
        String pid = player.m_20149_();
        ResourceLocation rikaRl  = new ResourceLocation("jujutsucraft", "rika");
        ResourceLocation rika2Rl = new ResourceLocation("jujutsucraft", "rika_2");
        for (Entity e : csmDim.m_8583_()) {
            if (!e.m_6084_()) continue;
            ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            if (rikaRl.equals(rl) || rika2Rl.equals(rl)) {
                if (pid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))) return true;
            }
        }
        return false;
    }

    /**
     * Runs two passes over the same box around (0.5, y, 0.5), widened by 2. The first pass keeps
     * only the player's own spirits and the second takes any owner, so an owned match always wins.
     * For y=37.0 the box spans y 35 to 39. The first entity in the returned list is used.
     */
    private static String resolveEntityUuid(ServerPlayer player, ServerLevel csmDim, double yDataD) {
        if (csmDim == null) return "";
        Vec3 center = new Vec3(0.5, yDataD, 0.5);
        // Search within 2 blocks of the slot's y-value, first for the player's own spirit, then for any.
        List<Entity> found = csmDim.m_6443_(Entity.class,
                new AABB(center, center).m_82400_(2),
                e -> e.m_6084_()
                        && slotMatchesYData(e, yDataD)
                        && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")));
        if (!found.isEmpty()) return found.get(0).m_20149_();

        found = csmDim.m_6443_(Entity.class,
                new AABB(center, center).m_82400_(2),
                e -> e.m_6084_() && slotMatchesYData(e, yDataD));
        if (!found.isEmpty()) return found.get(0).m_20149_();

        JujutsuSlop.LOGGER.debug("[JSlop-CSM] resolveEntityUuid: no entity at y={} for {}",
                yDataD, player.m_7755_().getString());
        return "";
    }

    /** Matches entity to slot y-value via the CSM_YDATA tag, falling back to the entity's Y position. */
    private static boolean slotMatchesYData(Entity e, double yDataD) {
        // The tag check is strict: 37.005 matches a slot at 37.0, but 37.02 does not. Without the
        // tag, any entity within 2.0 of the slot's y-value matches.
        CompoundTag epd = e.getPersistentData();
        if (epd.m_128441_("CSM_YDATA")) {
            return Math.abs(epd.m_128459_("CSM_YDATA") - yDataD) < 0.01;
        }
        // Without the tag, compare against the entity's world Y position.
        return Math.abs(e.m_20186_() - yDataD) < 2.0;
    }
}
