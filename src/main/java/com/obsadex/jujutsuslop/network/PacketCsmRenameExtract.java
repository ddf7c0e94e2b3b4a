/*
 * Renames an extracted spirit or a Rika technique, chosen by rikaMode, at a flat roster index. The
 * label is capped at 64 characters both when the packet is built and when it is encoded. The
 * handler strips the label, looks up the current label to confirm the entry exists and to skip
 * no-op renames, calls the matching CsmMeta rename, then sends a label update holding both the old
 * and the new text.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: custom display-name for a jujutsu spirit (extract) or a
 * Rika technique in the player's extract roster.
 * Blank input is ignored.
 */
public final class PacketCsmRenameExtract {
    private final int     flatIdx;
    private final String  newLabel;
    private final boolean rikaMode;

    public PacketCsmRenameExtract(int flatIdx, String newLabel, boolean rikaMode) {
        this.flatIdx   = flatIdx;
        String label   = newLabel == null ? "" : newLabel;
        // Cap the label at the 64-char wire limit.
        this.newLabel  = label.length() > 64 ? label.substring(0, 64) : label;
        this.rikaMode  = rikaMode;
    }

    public PacketCsmRenameExtract(FriendlyByteBuf buf) {
        this.flatIdx   = buf.readInt();
        this.newLabel  = buf.m_130136_(64);
        this.rikaMode  = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(flatIdx);
        // Writes with an explicit 64 cap that matches the read in the buffer constructor.
        buf.m_130072_(newLabel, 64);
        buf.writeBoolean(rikaMode);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Stripping first means input made only of whitespace is ignored and the stored label
            // has no surrounding spaces.
            String label = newLabel.strip();
            if (label.isEmpty()) return;
            // The current label does two jobs: null means flatIdx resolves to nothing, and a value
            // equal to the new label means there is nothing to change.
            String before = CsmMeta.extractLabel(player, flatIdx, rikaMode);
            if (before == null) return;
            if (before.equals(label)) return;
            if (rikaMode) CsmMeta.renameRikaTechnique(player, flatIdx, label);
            else          CsmMeta.renameExtract(player, flatIdx, label);
            // Kind 3 is sent for Rika techniques and kind 2 for extracts; the spirit id is empty
            // because the entry is addressed by flatIdx.
            new PacketCsmLabelUpdate(
                    rikaMode ? 3 : 2,
                    "",
                    flatIdx,
                    before,
                    label
            ).send(player);
        });
        ctx.setPacketHandled(true);
    }
}
