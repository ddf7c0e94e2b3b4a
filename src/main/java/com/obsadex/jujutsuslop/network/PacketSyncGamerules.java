/*
 * Carries the server's mod gamerule values to one client. sync reads nine boolean rules from the
 * player's server game rules and adds the progression length and the Mahito visual flag. encode
 * writes them in constructor order, and decode reads them back in that same order. handle then
 * pushes them into the client-side setters of JslopGamerules on the main thread. The order in
 * encode and decode is the wire format, so adding a rule means changing the constructor, both
 * codec methods, handle and sync together.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JslopGamerules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class PacketSyncGamerules {

    private final boolean domainRefinement;
    private final boolean hollowWickerBasket;
    private final boolean perfectBody;
    private final boolean cursedObjectTransform;
    private final boolean openDomain;
    private final boolean blackFlash;
    private final boolean reverseCursedTechnique;
    private final boolean shrineVisual;
    private final boolean overhauledProgression;
    /**
     * The only int in the packet; it travels between the ninth and tenth booleans, written with
     * m_130130_ and read with m_130242_.
     */
    private final int progressionLength;
    private final boolean mahitoVisual;

    /**
     * The nine boolean parameters are positional and land in the fields in declaration order, so a
     * caller that swaps two of them compiles without error and silently syncs the wrong rules.
     */
    public PacketSyncGamerules(boolean dr, boolean hwb, boolean pb, boolean cot,
                                boolean od, boolean bf, boolean rct,
                                boolean sv, boolean op,
                                int progressionLength, boolean mahitoVisual) {
        this.domainRefinement        = dr;
        this.hollowWickerBasket      = hwb;
        this.perfectBody             = pb;
        this.cursedObjectTransform   = cot;
        this.openDomain              = od;
        this.blackFlash              = bf;
        this.reverseCursedTechnique  = rct;
        this.shrineVisual            = sv;
        this.overhauledProgression   = op;
        this.progressionLength       = progressionLength;
        this.mahitoVisual            = mahitoVisual;
    }

    /**
     * Java evaluates constructor arguments left to right, so the buffer reads happen in argument
     * order: nine booleans, then the int, then the Mahito boolean, exactly mirroring encode.
     */
    public static PacketSyncGamerules decode(FriendlyByteBuf buf) {
        return new PacketSyncGamerules(
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.m_130242_(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(domainRefinement);
        buf.writeBoolean(hollowWickerBasket);
        buf.writeBoolean(perfectBody);
        buf.writeBoolean(cursedObjectTransform);
        buf.writeBoolean(openDomain);
        buf.writeBoolean(blackFlash);
        buf.writeBoolean(reverseCursedTechnique);
        buf.writeBoolean(shrineVisual);
        buf.writeBoolean(overhauledProgression);
        // Written tenth, after overhauledProgression and before mahitoVisual, which is the
        // argument position decode reads it into.
        buf.m_130130_(progressionLength);
        buf.writeBoolean(mahitoVisual);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the setter calls off the network thread onto the main thread.
        ctx.get().enqueueWork(() -> {
            com.obsadex.jujutsuslop.JslopGamerules.setClientProgressionLength(progressionLength);
            com.obsadex.jujutsuslop.JslopGamerules.setClientMahitoVisual(mahitoVisual);
            // Argument order must match JslopGamerules.setClientData.
            com.obsadex.jujutsuslop.JslopGamerules.setClientData(
                    domainRefinement, hollowWickerBasket, perfectBody, cursedObjectTransform,
                    openDomain, blackFlash, reverseCursedTechnique,
                    shrineVisual, overhauledProgression);
        });
        // Marks the message consumed as soon as the work is queued, not after it has run.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Sends only to the given player via PacketDistributor.PLAYER; progression length is resolved
     * per player through JslopGamerules.progressionLength, while the Mahito flag is read from the
     * game rules object.
     */
    public static void sync(ServerPlayer player) {
        // The values are a snapshot taken at call time, so a later rule change reaches this client
        // only if sync runs again.
        GameRules gr = player.m_20194_().m_129900_();
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncGamerules(
                        gr.m_46207_(com.obsadex.jujutsuslop.JslopGamerules.DOMAIN_REFINEMENT),
                        gr.m_46207_(com.obsadex.jujutsuslop.JslopGamerules.HOLLOW_WICKER_BASKET),
                        gr.m_46207_(com.obsadex.jujutsuslop.JslopGamerules.PERFECT_BODY),
                        gr.m_46207_(com.obsadex.jujutsuslop.JslopGamerules.CURSED_OBJECT_TRANSFORMATION),
                        gr.m_46207_(com.obsadex.jujutsuslop.JslopGamerules.OPEN_DOMAIN),
                        gr.m_46207_(com.obsadex.jujutsuslop.JslopGamerules.BLACK_FLASH),
                        gr.m_46207_(com.obsadex.jujutsuslop.JslopGamerules.REVERSE_CURSED_TECHNIQUE),
                        gr.m_46207_(com.obsadex.jujutsuslop.JslopGamerules.SHRINE_VISUAL),
                        gr.m_46207_(com.obsadex.jujutsuslop.JslopGamerules.OVERHAULED_PROGRESSION),
                        JslopGamerules.progressionLength(player),
                        JslopGamerules.isMahitoDomainVisualEnabled(gr)));
    }
}
