/*
 * Turns a client roster index into a selection: the index names a JJC slot in the player's
 * persistent data, which must hold a non-zero Y and a positive count. The handler then searches
 * the CSM dimension near that Y for a live entity owned by the player, falling back to ownerless
 * ones. A match with a CsmMeta record becomes the target unique; otherwise the target is cleared
 * and JJC's selection name is set by reflection to the slot's name and count. Each path that gets
 * past these checks ends with a roster sync.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;

import java.lang.reflect.Field;
import java.util.List;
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
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.network.NetworkEvent;

public final class PacketCsmSetRosterIdx {

    private final int idx;

    public PacketCsmSetRosterIdx(int idx) { this.idx = idx; }
    public PacketCsmSetRosterIdx(FriendlyByteBuf buf) { this.idx = buf.readInt(); }
    public void encode(FriendlyByteBuf buf) { buf.writeInt(idx); }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (player.m_20194_() == null) return;
            CompoundTag pd = player.getPersistentData();
            // The index is zero-based while slot keys start at 1, so idx 0 reads
            // data_cursed_spirit_manipulation1 and its _num and _name siblings.
            String key = "data_cursed_spirit_manipulation" + (idx + 1);
            if (!pd.m_128441_(key)) return;
            double yDataD = pd.m_128459_(key);
            if (yDataD == 0) return;
            // The count is stored as a double, and rounding keeps a value such as 2.9999 from
            // truncating to 2.
            int slotNum = (int) Math.round(pd.m_128459_(key + "_num"));
            if (slotNum <= 0) return;

            // Try to match a live CSM entity at this slot's Y
            ServerLevel csmDim = player.m_20194_().m_129880_(
                    ResourceKey.m_135785_(
                            Registries.f_256858_,
                            new ResourceLocation(
                                    "jujutsucraft", "cursed_spirit_manipulation_dimension")));
            if (csmDim == null) return;
            String uniqueUuid = "";
            // Chunk 0,0 is force-loaded before the search so entities standing at x,z 0.5 are
            // loaded for the lookup.
            csmDim.m_7726_().m_62227_(0, 0, true);
            Vec3 center = new Vec3(0.5, yDataD, 0.5);
            // The box is a 1x1x1 cube around (0.5, yDataD, 0.5); for Y 20 it spans 19.5 to 20.5,
            // and slotMatchesYData then narrows it by tag or by current Y.
            List<Entity> found = csmDim.m_6443_(Entity.class,
                    new AABB(center, center).m_82400_(0.5),
                    e -> e.m_6084_() && slotMatchesYData(e, yDataD)
                            && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")));
            // Entities owned by another player are never chosen; ownerless ones are tried only
            // when no owned match exists.
            if (found.isEmpty()) {
                // fallback: slot match for entities without an owner tag
                found = csmDim.m_6443_(Entity.class,
                        new AABB(center, center).m_82400_(0.5),
                        e -> e.m_6084_() && slotMatchesYData(e, yDataD)
                                && e.getPersistentData().m_128461_("OWNER_UUID").isEmpty());
            }
            if (!found.isEmpty()) {
                uniqueUuid = found.get(0).m_20149_();
            }

            String slotName = pd.m_128461_(key + "_name");
            // Only an entity with a CsmMeta record counts as a unique; a generic one is handled
            // like a slot with no entity.
            if (!uniqueUuid.isEmpty()) {
                CsmMeta.UniqueRecord rec = CsmMeta.getRecord(player, uniqueUuid);
                if (rec != null) {
                    CsmMeta.setTargetUnique(player, uniqueUuid);
                } else {
                    // Generic shiki without a meta record — select the slot by name.
                    CsmMeta.clearTargetUnique(player);
                    // The label joins name and count with a multiplication sign, so slot name "X"
                    // with count 3 gives "X ×3".
                    setJjcSelectionName(player, slotName + " \u00d7" + slotNum);
                }
            } else {
                // no live entity found — set JJC selection name directly
                CsmMeta.clearTargetUnique(player);
                setJjcSelectionName(player, slotName + " \u00d7" + slotNum);
            }

            CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }

    /** True if {@code e}'s CSM_YDATA matches {@code yDataD}, OR its current Y
     *  is within 0.5 of {@code yDataD}. */
    private static boolean slotMatchesYData(Entity e, double yDataD) {
        CompoundTag epd = e.getPersistentData();
        if (epd.m_128441_("CSM_YDATA")) {
            double tagged = epd.m_128459_("CSM_YDATA");
            // The 0.01 tolerance absorbs floating-point drift in the stored tag; if the tag
            // differs, the current-Y test can still match.
            if (Math.abs(tagged - yDataD) < 0.01) return true;
        }
        return Math.abs(e.m_20186_() - yDataD) < 0.5;
    }

    /** Sets PlayerSelectCurseTechniqueName on JJC's player variables capability
     *  via reflection; failures are ignored. */
    private static void setJjcSelectionName(ServerPlayer player, String name) {
        try {
            // If the class, either field or the capability lookup throws, nothing is set and no
            // error is reported.
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            player.getCapability(cap, null).ifPresent(vars -> {
                try {
                    Field namef = vars.getClass().getDeclaredField("PlayerSelectCurseTechniqueName");
                    namef.setAccessible(true);
                    namef.set(vars, name);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }
}
