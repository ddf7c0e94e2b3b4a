/*
 * Server-to-client sync of the cursed-spirit roster and related menu state. It covers tab entries
 * as tags, the active id, the selected ability, deployed pairs, uzumaki labels and groups, and two
 * flags. The static decode reads the buffer in the same order encode writes it, then builds a new
 * instance. handle passes every field to ClientCsmCache.update on the client thread. Most counts
 * are fixed ints, but the group-id count uses a different count method, and decode mirrors that.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.ClientCsmCache;
import com.obsadex.jujutsuslop.csm.CsmTabEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class PacketSyncCsmRoster {
    private final List<CsmTabEntry> entries;
    /**
     * Never null; null becomes an empty string, so encode always has a string to write.
     */
    private final String activeUniqueUuid;
    private final int selectedAbility;
    /**
     * Each element is a pair; encode sends only indexes 0 and 1, so every array needs at least two
     * elements.
     */
    private final List<String[]> deployed;
    private final List<String> uzumakiLabels;
    private final int selectedUzumaki;
    /**
     * Headers, sizes and ids are parallel group lists sent as separate counted lists. Nothing here
     * checks that their lengths agree.
     */
    private final List<String> uzumakiGroupHeaders;
    private final List<Integer> uzumakiGroupSizes;
    private final List<Integer> uzumakiGroupIds;
    private final boolean uzumakiIsPermanent;
    private final boolean hasRika;

    /**
     * Ten-argument form for callers without group ids; it passes an empty id list.
     */
    public PacketSyncCsmRoster(List<CsmTabEntry> entries, String activeUniqueUuid, int selectedAbility, List<String[]> deployed, List<String> uzumakiLabels, int selectedUzumaki, List<String> uzumakiGroupHeaders, List<Integer> uzumakiGroupSizes, boolean uzumakiIsPermanent, boolean hasRika) {
        this(entries, activeUniqueUuid, selectedAbility, deployed, uzumakiLabels, selectedUzumaki, uzumakiGroupHeaders, uzumakiGroupSizes, java.util.List.of(), uzumakiIsPermanent, hasRika);
    }

    public PacketSyncCsmRoster(List<CsmTabEntry> entries, String activeUniqueUuid, int selectedAbility, List<String[]> deployed, List<String> uzumakiLabels, int selectedUzumaki, List<String> uzumakiGroupHeaders, List<Integer> uzumakiGroupSizes, List<Integer> uzumakiGroupIds, boolean uzumakiIsPermanent, boolean hasRika) {
        this.entries = entries;
        this.activeUniqueUuid = activeUniqueUuid == null ? "" : activeUniqueUuid;
        this.selectedAbility = selectedAbility;
        this.deployed = deployed;
        this.uzumakiLabels = uzumakiLabels;
        this.selectedUzumaki = selectedUzumaki;
        this.uzumakiGroupHeaders = uzumakiGroupHeaders;
        this.uzumakiGroupSizes = uzumakiGroupSizes;
        this.uzumakiGroupIds = uzumakiGroupIds;
        this.uzumakiIsPermanent = uzumakiIsPermanent;
        this.hasRika = hasRika;
    }

    public void encode(FriendlyByteBuf buf) {
        // Each entry is turned into a tag with toNbt and written as one tag; decode rebuilds it
        // with fromNbt.
        buf.writeInt(this.entries.size());
        for (CsmTabEntry e : this.entries) {
            buf.m_130079_(e.toNbt());
        }
        buf.m_130070_(this.activeUniqueUuid);
        buf.writeInt(this.selectedAbility);
        buf.writeInt(this.deployed.size());
        for (String[] d : this.deployed) {
            buf.m_130070_(d[0]);
            buf.m_130070_(d[1]);
        }
        buf.writeInt(this.uzumakiLabels.size());
        for (String lbl : this.uzumakiLabels) {
            buf.m_130070_(lbl);
        }
        buf.writeInt(this.selectedUzumaki);
        buf.writeInt(this.uzumakiGroupHeaders.size());
        for (String h : this.uzumakiGroupHeaders) {
            buf.m_130070_(h);
        }
        buf.writeInt(this.uzumakiGroupSizes.size());
        for (int size : this.uzumakiGroupSizes) {
            buf.writeInt(size);
        }
        // This count uses a different count method from the other lists, and decode reads it with
        // the matching method.
        buf.m_130130_(this.uzumakiGroupIds.size());
        for (int id : this.uzumakiGroupIds) {
            buf.writeInt(id);
        }
        buf.writeBoolean(this.uzumakiIsPermanent);
        buf.writeBoolean(this.hasRika);
    }

    public static PacketSyncCsmRoster decode(FriendlyByteBuf buf) {
        int count = buf.readInt();
        ArrayList<CsmTabEntry> entries = new ArrayList<CsmTabEntry>(count);
        for (int i = 0; i < count; ++i) {
            CompoundTag tag = buf.m_130260_();
            // A null tag is skipped, so the decoded list can be shorter than count while the
            // buffer stays in step.
            if (tag == null) continue;
            entries.add(CsmTabEntry.fromNbt(tag));
        }
        String activeUuid = buf.m_130277_();
        int selectedAbility = buf.readInt();
        int dc = buf.readInt();
        ArrayList<String[]> deployed = new ArrayList<String[]>(dc);
        for (int i = 0; i < dc; ++i) {
            // The array initializer evaluates its reads left to right, keeping each pair in the
            // order encode wrote d[0] and d[1].
            deployed.add(new String[]{buf.m_130277_(), buf.m_130277_()});
        }
        int uc = buf.readInt();
        ArrayList<String> uzumakiLabels = new ArrayList<String>(uc);
        for (int i = 0; i < uc; ++i) {
            uzumakiLabels.add(buf.m_130277_());
        }
        int selUzumaki = buf.readInt();
        int ghc = buf.readInt();
        ArrayList<String> groupHeaders = new ArrayList<String>(ghc);
        for (int i = 0; i < ghc; ++i) {
            groupHeaders.add(buf.m_130277_());
        }
        int gsc = buf.readInt();
        ArrayList<Integer> groupSizes = new ArrayList<Integer>(gsc);
        for (int i = 0; i < gsc; ++i) {
            groupSizes.add(buf.readInt());
        }
        int gic = buf.m_130242_();
        ArrayList<Integer> groupIds = new ArrayList<Integer>(gic);
        for (int i = 0; i < gic; ++i) {
            groupIds.add(buf.readInt());
        }
        boolean isPermanent = buf.readBoolean();
        boolean hasRika = buf.readBoolean();
        return new PacketSyncCsmRoster(entries, activeUuid, selectedAbility, deployed, uzumakiLabels, selUzumaki, groupHeaders, groupSizes, groupIds, isPermanent, hasRika);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Runs only on the client dist, on the main thread; the cache receives these lists
        // directly.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientCsmCache.update(this.entries, this.activeUniqueUuid, this.selectedAbility, this.deployed, this.uzumakiLabels, this.selectedUzumaki, this.uzumakiGroupHeaders, this.uzumakiGroupSizes, this.uzumakiGroupIds, this.uzumakiIsPermanent, this.hasRika)));
        ctx.setPacketHandled(true);
    }
}
