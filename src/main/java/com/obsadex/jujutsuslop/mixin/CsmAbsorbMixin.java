/*
 * Runs after a cursed spirit ball is eaten and settles which storage slot the absorbed spirit
 * belongs to. For a server player with either curse technique equal to 18, it finds live spirits
 * whose name matches the ball near (0.5, y_data, 0.5) in the storage dimension and picks one. It
 * then resolves the canonical y from the player's slot list, moves the slot and the spirit when
 * that y differs, stamps the spirit with it, recounts the slot and syncs the roster. The player's
 * slot keys and each spirit's OWNER_UUID and CSM_YDATA are the shared state; the forward slot
 * scans stop at the first absent or zero slot and check at most 100.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmStorageLookup;
import com.obsadex.jujutsuslop.network.CsmSync;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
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
 * After a cursed spirit ball is eaten by a CSM player, finds the absorbed spirit in the
 * CSM storage dimension, settles its canonical y_data slot, reconciles the slot count,
 * applies post-absorb forms and pushes the roster to the client.
 *
 * Slots live in the player's persistentData as `data_cursed_spirit_manipulation{N}`
 * (the y_data) with `_name` and `_num` companions.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedSpiritBallFoodEatenProcedure", remap = false)
public class CsmAbsorbMixin
{
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void onExecuteReturn(LevelAccessor world, double x, double y, double z,
                                         Entity entity, ItemStack itemstack, CallbackInfo ci)
    {
        if (!(entity instanceof ServerPlayer sp)) return;
        if (!isCsmPlayer(sp)) return;

        MinecraftServer server = sp.m_20194_();
        if (server == null) return;

        CompoundTag ipt = itemstack.m_41783_();
        if (ipt == null || !ipt.m_128441_("y_data")) return;

        double yDataD    = ipt.m_128459_("y_data");
        String nameBall  = ipt.m_128461_("name_data");
        // A y_data of 0 is treated as no slot, which matches the scans that stop at a zero slot.
        if (yDataD == 0) return;

        ServerLevel csmWorld = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
        if (csmWorld == null) return;

        // The box around (0.5, y, 0.5) grows by 2, so it spans x and z from -1.5 to 2.5 and y from
        // y-2 to y+2; only living entities whose display name equals the ball's name count.
        Vec3 entVec = new Vec3(0.5, yDataD, 0.5);
        List<Entity> spiritsContainer = csmWorld.m_6443_(Entity.class, new AABB(entVec, entVec).m_82400_(2.0D),
                e -> e.m_6084_() && nameBall.equals(e.m_5446_().getString()));
        if (spiritsContainer.isEmpty()) return; // no live spirit with this name at the ball's y_data

        Entity spiritEntity = selectAbsorbedSpirit(sp, spiritsContainer);
        double canonicalY = resolveCanonicalYData(sp, nameBall, yDataD);
        // Y values closer than 0.01 count as the same slot; a different canonical y moves the
        // player's newest slot of this name and teleports the spirit to it.
        if (Math.abs(canonicalY - yDataD) >= 0.01) {
            moveLatestSlotForName(sp, nameBall, yDataD, canonicalY);
            spiritEntity.m_6021_(0.5D, canonicalY, 0.5D);
            JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] ABSORB_REHOME name=\"{}\" fromY={} toY={}",
                    nameBall, yDataD, canonicalY);
        }
        // Stamped even when the y is unchanged, which makes a later absorb prefer a different
        // unstamped spirit and lets the recount find this one by its stamp.
        spiritEntity.getPersistentData().m_128347_("CSM_YDATA", canonicalY);
        CsmStorageLookup.stabilizeStored(spiritEntity);

        reconcileCanonicalSlotCount(sp, csmWorld, nameBall, canonicalY);

        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(spiritEntity.m_6095_());
        String entityType = rl != null ? rl.toString() : "unknown";

        // Post-absorb form changes for specific spirits:
        if ("jujutsucraft:dagon".equals(entityType))
            applyDagonForm(spiritEntity);
        if ("jujutsucraft:zenin_naoya_cursed_spirit".equals(entityType))
            applyNaoyaFinalForm(spiritEntity);

        // Push the updated roster to the client.
        CsmSync.sendRoster(sp);
    }

    /// The canonical slot identity is the bucket where this exact type is
    /// already represented; only a free bucket may receive a first absorb.
    private static double resolveCanonicalYData(ServerPlayer player, String slotName, double physicalY) {
        // Among slots with this name, the first is kept until a later one whose y differs from the
        // physical y replaces it; a slot of another name at the physical y marks that y foreign.
        CompoundTag pd = player.getPersistentData();
        Double existing = null;
        boolean physicalYIsForeign = false;
        for (int n = 1; n <= 100; n++) {
            String slot = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(slot)) break;
            double slotY = pd.m_128459_(slot);
            if (slotY == 0.0D) break;
            String slotName_ = pd.m_128461_(slot + "_name");
            if (slotName_.equals(slotName)) {
                if (existing == null || Math.abs(slotY - physicalY) >= 0.01D)
                    existing = slotY;
            } else if (Math.abs(slotY - physicalY) < 0.01D) {
                physicalYIsForeign = true;
            }
        }
        // Example: slots A at 20 and A at 30 with physical 30 keep 20 and return it; with only A
        // at 30, the physical 30 is returned; with B at 30 and no A, a free y is picked.
        if (existing != null && Math.abs(existing - physicalY) >= 0.01D) return existing;
        return physicalYIsForeign ? findFreeYData(player) : physicalY;
    }

    /// Moves the highest-numbered slot with this name at the old y to the new y.
    private static void moveLatestSlotForName(ServerPlayer player, String slotName,
                                              double oldY, double newY) {
        CompoundTag pd = player.getPersistentData();
        // Scans down from slot 100 and, unlike the forward scans, skips gaps instead of stopping,
        // so the highest-numbered match wins; with no match nothing changes.
        for (int n = 100; n >= 1; n--) {
            String slot = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(slot)
                    || Math.abs(pd.m_128459_(slot) - oldY) >= 0.01D) continue;
            if (slotName.equals(pd.m_128461_(slot + "_name"))) {
                pd.m_128347_(slot, newY);
                return;
            }
        }
    }

    private static double findFreeYData(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        Set<Integer> occupied = new HashSet<>();
        for (int n = 1; n <= 100; n++) {
            String slot = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(slot)) break;
            // Slot y values are rounded to whole numbers before they are marked occupied.
            int y = (int)Math.round(pd.m_128459_(slot));
            if (y == 0) break;
            occupied.add(y);
        }
        // Candidates step by 10, starting at least 10 above the highest used y: with a highest of
        // 30 the first try is 40, and 50 if 40 is taken.
        int candidate = Math.max(10, CsmMeta.highestUsedYData(player) + 10);
        while (occupied.contains(candidate)) candidate += 10;
        return candidate;
    }

    /// Sets the canonical slot's `_num` to the number of live spirits of this name owned by
    /// the player that are stamped with, or standing at, the canonical y.
    private static void reconcileCanonicalSlotCount(ServerPlayer player, ServerLevel world,
                                                    String slotName, double canonicalY) {
        int physicalCount = 0;
        // Walks every entity in the storage level, counting live ones with this name and owner.
        for (Entity spirit : world.m_8583_()) {
            if (spirit.m_6084_()
                    && slotName.equals(spirit.m_5446_().getString())
                    && player.m_20149_().equals(spirit.getPersistentData().m_128461_("OWNER_UUID"))) {
                CompoundTag pd = spirit.getPersistentData();
                boolean assignedHere = pd.m_128441_("CSM_YDATA")
                        && Math.abs(pd.m_128459_("CSM_YDATA") - canonicalY) < 0.01D;
                // A spirit counts if its stamp matches within 0.01 or its own y is within 0.5 of
                // the canonical y, so an unstamped spirit standing at 30.3 counts for 30.
                boolean physicallyHere = Math.abs(spirit.m_20186_() - canonicalY) < 0.5D;
                if (assignedHere || physicallyHere) physicalCount++;
            }
        }
        // With no match, the slot's stored count is left as it was.
        if (physicalCount <= 0) return;
        CompoundTag pd = player.getPersistentData();
        for (int n = 1; n <= 100; n++) {
            String slot = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(slot)) break;
            double slotY = pd.m_128459_(slot);
            if (slotY == 0.0D) break;
            // Only the first slot that matches both y and name gets the count.
            if (Math.abs(slotY - canonicalY) < 0.01D && slotName.equals(pd.m_128461_(slot + "_name"))) {
                pd.m_128347_(slot + "_num", physicalCount);
                JujutsuSlop.LOGGER.warn(
                        "[JSlop-CSM-DIAG] ABSORB_COUNT y={} name=\"{}\" count={}",
                        canonicalY, slotName, physicalCount);
                return;
            }
        }
    }

    /**
     * Prefers an owned spirit without a stamp, then any owned spirit, then the first found; the
     * caller ensures the list is not empty.
     */
    private static Entity selectAbsorbedSpirit(ServerPlayer player, List<Entity> spirits) {
        String ownerUuid = player.m_20149_();
        for (Entity entity : spirits) {
            CompoundTag pd = entity.getPersistentData();
            if (ownerUuid.equals(pd.m_128461_("OWNER_UUID")) && !pd.m_128441_("CSM_YDATA"))
                return entity;
        }
        for (Entity entity : spirits) {
            if (ownerUuid.equals(entity.getPersistentData().m_128461_("OWNER_UUID"))) return entity;
        }
        return spirits.get(0);
    }

    /**
     * Reads the static DATA_form accessor by reflection, sets form 1, switches the texture and
     * refreshes the size; any reflection failure leaves the spirit unchanged.
     */
    @SuppressWarnings("unchecked")
    private static void applyDagonForm(Entity entity) {
        try {
            Class<?> cls = Class.forName("net.mcreator.jujutsucraft.entity.DagonEntity");
            Field f = cls.getDeclaredField("DATA_form");
            f.setAccessible(true);
            EntityDataAccessor<Integer> df =
                (EntityDataAccessor<Integer>) f.get(null);
            entity.m_20088_().m_135381_(df, 1);
            cls.getDeclaredMethod("setTexture", String.class).invoke(entity, "dagon2");
            entity.m_6210_();
        } catch (Exception ignored) {}
    }

    /**
     * Same steps as the Dagon form, with form 3 and its own texture.
     */
    @SuppressWarnings("unchecked")
    private static void applyNaoyaFinalForm(Entity entity) {
        try {
            Class<?> cls = Class.forName("net.mcreator.jujutsucraft.entity.ZeninNaoyaCursedSpiritEntity");
            Field f = cls.getDeclaredField("DATA_form");
            f.setAccessible(true);
            EntityDataAccessor<Integer> df =
                (EntityDataAccessor<Integer>) f.get(null);
            entity.m_20088_().m_135381_(df, 3);
            cls.getDeclaredMethod("setTexture", String.class).invoke(entity, "naoya_cursed_spirit3");
            entity.m_6210_();
        } catch (Exception ignored) {}
    }

    /**
     * True iff either of this player's curse techniques is CSM (18).
     * Checks the player's PlayerVariables capability via reflection.
     */
    @SuppressWarnings("unchecked")
    private static boolean isCsmPlayer(ServerPlayer sp) {
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            Capability<Object> capability =
                (Capability<Object>) capField.get(null);
            // A player without the capability is not treated as a CSM player.
            Object vars = sp.getCapability(capability, null).orElse(null);
            if (vars == null) return false;
            Field ct1 = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            Field ct2 = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct1.setAccessible(true);
            ct2.setAccessible(true);
            // Both technique fields are read as doubles; any reflection or cast failure returns
            // false.
            return (double)ct1.get(vars) == 18.0D || (double)ct2.get(vars) == 18.0D;
        } catch (Exception e) {
            return false;
        }
    }
}
