package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmSkillDiscovery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Promotes a generic shikigami in one of the player's CSM slots to a unique:
 *
 * <ul>
 *   <li>Looks up the JJC slot via index ({@code data_cursed_spirit_manipulation{N}})
 *       and the live entity it points to by Y and by OWNER_UUID, falling back
 *       to Y only for entities that carry no OWNER_UUID.</li>
 *   <li>Stamps {@code CSM_YDATA} on the entity's persistent NBT so we have a
 *       stable per-slot key that doesn't depend on Y coordinate matching.</li>
 *   <li>If the slot holds a stack, the picked shiki is moved to a free Y with
 *       a new JJC slot (count=1), and the original slot keeps {@code num - 1}.
 *       If only 1 was stacked, the slot is converted in place.</li>
 *   <li>Seeds a {@link com.obsadex.jujutsuslop.csm.CsmMeta.UniqueRecord}
 *       from the skills {@link CsmSkillDiscovery} finds for the entity type.</li>
 * </ul>
 */
public final class PacketCsmMarkUnique {

    /**
     * Zero-based index into the player's CSM slots; the NBT key uses slotIdx + 1, so 0 maps to
     * data_cursed_spirit_manipulation1.
     */
    private final int slotIdx;

    public PacketCsmMarkUnique(int slotIdx) {
        this.slotIdx = slotIdx;
    }

    public PacketCsmMarkUnique(FriendlyByteBuf buf) {
        this.slotIdx = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(slotIdx);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (player.m_20194_() == null) return;
            if (com.obsadex.jujutsuslop.csm.CsmTechnique.hasTechnique(player)) {
                var groups = com.obsadex.jujutsuslop.csm.CsmSpiritStorage.displayGroups(player);
                if (slotIdx < 0 || slotIdx >= groups.size() || groups.get(slotIdx).isEmpty()) return;
                if (com.obsadex.jujutsuslop.csm.CsmSpiritStorage.setUnique(player, groups.get(slotIdx).get(0).m_128461_("spirit_id"), true)) {
                    com.obsadex.jujutsuslop.csm.CsmNativeTechnique.refresh(player);
                    CsmSync.sendRoster(player);
                }
                return;
            }
            // Resolves the CSM dimension by registry key; if that level isn't loaded on this
            // server the packet does nothing.
            ServerLevel csmDim = player.m_20194_().m_129880_(
                    ResourceKey.m_135785_(
                            Registries.f_256858_,
                            new ResourceLocation(
                                    "jujutsucraft", "cursed_spirit_manipulation_dimension")));
            if (csmDim == null) return;

            CompoundTag pd = player.getPersistentData();
            // Slot keys are one-based while slotIdx is zero-based, e.g. slotIdx 2 reads
            // data_cursed_spirit_manipulation3.
            String key = "data_cursed_spirit_manipulation" + (slotIdx + 1);
            if (!pd.m_128441_(key)) return;
            double yDataD = pd.m_128459_(key);
            // A stored Y of 0 marks an empty slot, so there is nothing to promote.
            if (yDataD == 0) return;

            // Force-load chunk so the entity getter sees them.
            csmDim.m_7726_().m_62227_(0, 0, true);

            // Find the entity at THIS slot — primary: CSM_YDATA tag or Y match plus owner
            Vec3 center = new Vec3(0.5, yDataD, 0.5);
            // The box spans Y ±0.5 around the slot, so an entity that has drifted further away is
            // only found while it stays inside that box; the CSM_YDATA tag in slotMatchesYData
            // does not widen the search.
            List<Entity> atYData = csmDim.m_6443_(Entity.class,
                    new AABB(center, center).m_82400_(0.5),
                    e -> e.m_6084_() && slotMatchesYData(e, yDataD)
                            && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")));
            // The ownerless fallback runs only when no owned match exists, so another player's
            // tagged shiki at the same Y is never picked.
            if (atYData.isEmpty()) {
                // Fallback: slot match for entities without an owner tag
                atYData = csmDim.m_6443_(Entity.class,
                        new AABB(center, center).m_82400_(0.5),
                        e -> e.m_6084_() && slotMatchesYData(e, yDataD)
                                && e.getPersistentData().m_128461_("OWNER_UUID").isEmpty());
            }
            if (atYData.isEmpty()) return;
            // When several entities match, the first one returned is promoted; the choice among
            // stacked duplicates is not defined further.
            Entity target = atYData.get(0);
            String uuid = target.m_20149_();

            // Idempotent — if already tagged, no-op.
            if (CsmMeta.getRecord(player, uuid) != null) return;

            // Seed the meta record from the skills discovered for the entity type.
            ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
            // An unregistered entity type is looked up as unknown:unknown instead of passing null
            // to discovery.
            List<CsmSkillDiscovery.SkillEntry> seeded = CsmSkillDiscovery.discoverSkills(
                    rl != null ? rl : new ResourceLocation("unknown", "unknown"));
            // Names and IDs are parallel lists: names has 1 entry per discovered
            // skill (padded to 8 with empty), skillIds is index-aligned 1:1 with
            // names[0..seeded.size()].
            List<Integer> skillIds = new ArrayList<>();
            // Padding names to 8 gives the record a fixed 8-slot name list, the range the ability
            // packets accept (0..7).
            List<String> skillNames = new ArrayList<>();
            for (CsmSkillDiscovery.SkillEntry e : seeded) {
                skillIds.add(e.skillId());
                skillNames.add(e.name());
            }
            while (skillNames.size() < 8) skillNames.add("");

            // Split logic: if stack has num>1, the picked shiki is moved to a free Y
            // as a fresh unique (count=1) and the original slot keeps num-1.
            // If num<=1, the shiki IS the whole slot — convert it in place
            // without allocating a new slot.
            int slotNum = (int) Math.round(pd.m_128459_(key + "_num"));
            String slotName = pd.m_128461_(key + "_name");

            if (slotNum <= 1) {
                // Single shiki in its own slot — just stamp the tag and create meta.
                target.getPersistentData().m_128347_("CSM_YDATA", yDataD);
                CsmMeta.setRecord(player, uuid, new CsmMeta.UniqueRecord(
                        0, false, false, skillNames, skillIds));
            } else {
                // Stack >1 — find a free Y, allocate new JJC slot, split stack.
                int newYData = findFreeYData(player);
                // No free Y up to 300 means the stack can't be split, so nothing changes.
                if (newYData < 0) return;
                int newN = CsmMeta.nextFreeJjcSlot(player);
                // Slot numbers are capped at 100, matching the scan limit in findFreeYData. With
                // no free slot nothing is moved and the stack keeps its count.
                if (newN < 0 || newN > 100) return;
                target.m_6021_(0.5, newYData, 0.5);
                target.getPersistentData().m_128347_("CSM_YDATA", newYData);

                pd.m_128347_(key + "_num", slotNum - 1);

                String newKey = "data_cursed_spirit_manipulation" + newN;
                pd.m_128347_(newKey, newYData);
                pd.m_128359_(newKey + "_name", slotName);
                pd.m_128347_(newKey + "_num", 1);
                // Sentinel one past the new slot
                String sentinel = "data_cursed_spirit_manipulation" + (newN + 1);
                // Writes a zero terminator after the new slot unless a live slot already follows,
                // because slot scans stop at the first missing or zero entry.
                if (!pd.m_128441_(sentinel) || pd.m_128459_(sentinel) == 0) {
                    pd.m_128347_(sentinel, 0);
                    pd.m_128359_(sentinel + "_name", "");
                    pd.m_128347_(sentinel + "_num", 0);
                }
                CsmMeta.setRecord(player, uuid, new CsmMeta.UniqueRecord(
                        0, false, false, skillNames, skillIds));
            }

            // Sent after every successful change so the client roster reflects the split or
            // conversion.
            CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }

    /** True if {@code e}'s CSM_YDATA matches {@code yDataD}, OR its current Y
     *  is within 0.5 of {@code yDataD}. */
    private static boolean slotMatchesYData(Entity e, double yDataD) {
        // The CSM_YDATA tag is checked first so an entity moved away from its slot Y still matches
        // its slot.
        CompoundTag epd = e.getPersistentData();
        if (epd.m_128441_("CSM_YDATA")) {
            double tagged = epd.m_128459_("CSM_YDATA");
            // 0.01 tolerance absorbs double rounding, since the tag and the slot Y are both stored
            // as doubles.
            if (Math.abs(tagged - yDataD) < 0.01) return true;
        }
        return Math.abs(e.m_20186_() - yDataD) < 0.5;
    }

    /** Next free Y in steps of 10 above the highest used slot Y, or -1 past 300. */
    private static int findFreeYData(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        Set<Integer> used = new HashSet<>();
        // Stops at the first missing or zero slot, so used Ys after a gap are not collected.
        for (int n = 1; n <= 100; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            int y = (int) pd.m_128459_(key);
            if (y == 0) break;
            used.add(y);
        }
        // Steps past the highest used Y, e.g. highest 30 gives a candidate of 40; with no slots
        // the first candidate is 10.
        int candidate = (used.isEmpty() ? 0 : CsmMeta.highestUsedYData(player)) + 10;
        while (used.contains(candidate)) candidate += 10;
        return candidate <= 300 ? candidate : -1;
    }
}
