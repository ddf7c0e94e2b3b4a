/*
 * Carries a rename request for one entry in a player's registered Yuta technique list. The
 * constructors and encode move an int index and a name through the buffer, and handle applies the
 * change on the queued work. The handler checks the sender, the Yuta CT, the index and the trimmed
 * name. It then overwrites the entry's "name", stores the list back in persistent data, and
 * resyncs techniques and abilities.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AbilityScanHandler;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.YutaTechniqueRegistry;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: oyuncu bir Yuta yakalanmış tekniğinin adını değiştirdi.
 *
 * Index, {@code jslop_yuta_registered} NBT list'indeki konumu; server autoritatif
 * kaynak. Invalid index sessizce reddedilir (client cache yanılmış olabilir —
 * bir sonraki sync düzeltir).
 */
public class PacketRenameYutaTechnique {

    /**
     * Used both as the read limit in the buffer constructor and as the cut-off length in handle.
     */
    private static final int MAX_NAME_LENGTH = 50;

    private final int index;
    private final String newName;

    public PacketRenameYutaTechnique(int index, String newName) {
        this.index = index;
        this.newName = newName;
    }

    public PacketRenameYutaTechnique(FriendlyByteBuf buf) {
        this.index = buf.readInt();
        this.newName = buf.m_130136_(MAX_NAME_LENGTH);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(index);
        buf.m_130070_(newName);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            if (!YutaTechniqueRegistry.hasYutaCT(player)) return;

            ListTag list = YutaTechniqueRegistry.getList(player);
            // The valid range is 0 to size minus one, so with three entries an index of 3 or -1 is
            // dropped without any reply.
            if (index < 0 || index >= list.size()) return;

            // Stripping happens before both checks, so "  Foo  " becomes "Foo" and whitespace-only
            // input is dropped instead of being stored.
            String trimmed = newName.strip();
            if (trimmed.isEmpty()) return;
            if (trimmed.length() > MAX_NAME_LENGTH) {
                trimmed = trimmed.substring(0, MAX_NAME_LENGTH);
            }

            CompoundTag entry = list.m_128728_(index);
            entry.m_128359_("name", trimmed);

            // List tag'inin kendisi değişti (in-place mutate); root tag'e yeniden yaz.
            player.getPersistentData().m_128365_("jslop_yuta_registered", list);

            PacketSyncYutaTechniques.sync(player);
            AbilityScanHandler.scanAndSync(player);

            JujutsuSlop.LOGGER.info("[JSlop] Yuta technique renamed: player={} idx={} name={}",
                    player.m_7755_().getString(), index, trimmed);
        });
        // The packet is marked handled at once, because the queued work runs later and its early
        // returns cannot affect this step.
        ctx.get().setPacketHandled(true);
    }
}
