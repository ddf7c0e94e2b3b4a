/*
 * Adds behaviour at the start and end of a summon procedure's execute method, and only for players
 * whose reflected curse technique field equals 18.0. The head hook reads the numbered slot keys in
 * the player's persistent data and finds the stored spirit entity in a dedicated dimension. It
 * stamps the slot identity onto that spirit and leaves its UUID in jslop_summon_uuid. The return
 * hook reads and removes that key, finds the entity in the overworld, marks it deployed, records
 * it in the player's deployed set, applies finger bonuses for registered uniques and syncs the
 * result. The two hooks therefore depend on running in that order within one call, and most steps
 * also write warn-level diagnostic logs.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.CsmBarrierHandler;
import com.obsadex.jujutsuslop.DecoyEscapeEventHandler;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.network.CsmSync;

import java.lang.reflect.Field;
import java.util.List;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.Test2Procedure", remap = false)
public class CsmSummonMixin {

    /**
     * These fixed modifier IDs let applyFingerBonuses remove the previous bonus before adding a
     * new one, so repeated summons replace the finger modifiers instead of stacking them.
     */
    private static final UUID FINGER_HP_UUID  = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    private static final UUID FINGER_ATK_UUID = UUID.fromString("b2c3d4e5-f6a7-8901-bcde-f01234567891");

    /**
     * Runs before the procedure body. Cancelling the callback returns early, so the body is
     * skipped.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void onSummonHead(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!isCsmPlayer(player)) return;
        // A player with an active decoy can't summon at all: the call is cancelled before any slot
        // lookup.
        if (DecoyEscapeEventHandler.hasActiveDecoy(player.m_20148_())) {
            ci.cancel();
            return;
        }

        // The target unique is read and then cleared at once, so it affects only this one summon.
        // An empty value selects the native path below.
        String targetUuid = CsmMeta.getTargetUnique(player);
        CsmMeta.clearTargetUnique(player);
        // Diagnostic: log the current JJC selection and deployed set.
        JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] SUMMON_HEAD player={} targetUnique={} selectionBefore=\"{}\" deployedSetBefore={}",
                player.m_7755_().getString(), targetUuid, getJjcSelectionName(player), deployedSetString(player));
        if (player.m_20194_() == null) return;

        // Stored spirits are looked up in the jujutsucraft dimension. If that level isn't
        // available, nothing is stamped and the procedure runs unchanged.
        ServerLevel csmDim = player.m_20194_().m_129880_(
                ResourceKey.m_135785_(
                        Registries.f_256858_,
                        new ResourceLocation(
                                "jujutsucraft", "cursed_spirit_manipulation_dimension")));
        if (csmDim == null) return;

        CompoundTag pd = player.getPersistentData();

        if (targetUuid.isEmpty()) {
            // No target-unique set -> native JJC summon; use the curse
            // technique selection to find the right slot and stamp
            // CSM_YDATA on the matched entity.
            String techniqueName = getJjcSelectionName(player);
            // Without a selection name no slot can be matched, so the procedure runs unchanged.
            if (techniqueName.isEmpty()) return;

            // Slots are numbered from 1 and read up to 100. A y value of 0 ends the roster, and an
            // absent key also reads as 0.
            for (int n = 1; n <= 100; n++) {
                String key = "data_cursed_spirit_manipulation" + n;
                double yData = pd.m_128459_(key);
                if (yData == 0) break;
                String slotName = pd.m_128461_(key + "_name");
                if (slotName.isEmpty()) continue;
                // A slot matches when the selection starts with its name plus " ×". For example,
                // the selection "Grasshopper ×3" matches the slot named "Grasshopper". Slots with
                // an empty name are skipped.
                if (!techniqueName.startsWith(slotName + " ×")) continue;

                // Each slot's spirit is expected near x=0.5, z=0.5 at height yData. The search box
                // is that point widened by 2 blocks on each axis: yData 64 gives x and z from -1.5
                // to 2.5 and y from 62 to 66.
                Vec3 center = new Vec3(0.5, yData, 0.5);
                AABB area = new AABB(center, center).m_82400_(2.0);
                // Only live entities whose OWNER_UUID string equals this player's UUID count. If
                // several match, the first one is used.
                List<Entity> found = csmDim.m_6443_(Entity.class, area,
                        e -> e.m_6084_()
                                && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")));
                if (found.isEmpty()) {
                    JujutsuSlop.LOGGER.warn(
                            "[JSlop-CSM-DIAG] SUMMON_HEAD_NATIVE no entity found for slot={} y={} slotName=\"{}\" selection=\"{}\"",
                            n, yData, slotName, techniqueName);
                    // The loop stops at the first slot whose name matches, even if no entity is
                    // found there. jslop_summon_uuid then stays unset, and the return hook only
                    // logs.
                    break;
                }
                Entity ent = found.get(0);
                String uuid = ent.m_20149_();
                // Storing CSM_YDATA lets matchesTargetSlot identify this spirit later by its slot
                // height rather than its current Y.
                ent.getPersistentData().m_128347_("CSM_YDATA", yData);
                ent.getPersistentData().m_128359_("CSM_SLOT_NAME", slotName);
                CsmMeta.UniqueRecord rec = CsmMeta.getRecord(player, uuid);
                // The barrier check applies only to registered uniques. A UUID string that can't
                // be parsed is ignored, and the summon goes ahead.
                if (rec != null) {
                    try {
                        if (CsmBarrierHandler.hasActiveBarrierForSpirit(UUID.fromString(uuid))) {
                            ci.cancel();
                            return;
                        }
                    } catch (IllegalArgumentException ignored) {}
                }
                // This key is the hand-off to onSummonReturn, which reads it after the procedure
                // body has run.
                player.getPersistentData().m_128359_("jslop_summon_uuid", uuid);
                JujutsuSlop.LOGGER.warn(
                        "[JSlop-CSM-DIAG] SUMMON_HEAD_NATIVE matched slot={} y={} slotName=\"{}\" uuid={} found={} entity={}",
                        n, yData, slotName, uuid, found.size(), entitySummary(ent));
                dumpRoster(player, "SUMMON_HEAD_NATIVE_AFTER_STAMP");
                // No selection swap on the native path.
                break;
            }
            return;
        }

        // Target path: the same roster is scanned, but each key's presence is checked before its
        // value is read.
        for (int n = 1; n <= 100; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            double yData = pd.m_128459_(key);
            if (yData == 0) break;

            Vec3 center = new Vec3(0.5, yData, 0.5);
            AABB area = new AABB(center, center).m_82400_(2.0);
            // A spirit qualifies only if it has the requested UUID and belongs to this slot's
            // height, as judged by matchesTargetSlot.
            List<Entity> found = csmDim.m_6443_(Entity.class, area,
                    e -> e.m_6084_() && matchesTargetSlot(e, targetUuid, yData));

            if (!found.isEmpty()) {
                Entity target = found.get(0);
                try {
                    if (CsmBarrierHandler.hasActiveBarrierForSpirit(
                            UUID.fromString(target.m_20149_()))) {
                        ci.cancel();
                        return;
                    }
                } catch (IllegalArgumentException ignored) {}

                String slotName = pd.m_128461_(key + "_name");
                // The slot number is stored as a double and rounded here; for example, 2.9999
                // becomes 3.
                int slotNum = (int) Math.round(pd.m_128459_(key + "_num"));
                // Stamp slot identity onto the spirit and clear its deployed flag.
                target.getPersistentData().m_128347_("CSM_YDATA", yData);
                target.getPersistentData().m_128359_("CSM_SLOT_NAME", slotName);
                // The deployed flag is cleared now; onSummonReturn sets it again once the spirit
                // has been summoned.
                target.getPersistentData().m_128473_("CSM_DEPLOYED");
                player.getPersistentData().m_128359_("jslop_summon_uuid", target.m_20149_());
                JujutsuSlop.LOGGER.warn(
                        "[JSlop-CSM-DIAG] SUMMON_HEAD_TARGET matched slot={} y={} slotName=\"{}\" slotNum={} uuid={} entity={}",
                        n, yData, slotName, slotNum, target.m_20149_(), entitySummary(target));
                dumpRoster(player, "SUMMON_HEAD_TARGET_AFTER_STAMP");
                // The selection is rewritten to the targeted slot in the same "name ×num" form the
                // native path matches against. For example, "Grasshopper" and 3 give "Grasshopper
                // ×3".
                setJjcSelectionName(player, slotName + " ×" + slotNum);
                break;
            }
        }
    }

    /**
     * Runs only when execute returns normally. It relies on the head hook having stored
     * jslop_summon_uuid during the same call.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void onSummonReturn(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!isCsmPlayer(player)) return;
        if (player.m_20194_() == null) return;

        String summonUuidStr = player.getPersistentData().m_128461_("jslop_summon_uuid");
        // The key is removed right after it is read, so a stale value can't carry over into a
        // later summon.
        player.getPersistentData().m_128473_("jslop_summon_uuid");
        if (summonUuidStr.isEmpty()) {
            JujutsuSlop.LOGGER.warn(
                    "[JSlop-CSM-DIAG] SUMMON_RETURN no jslop_summon_uuid selection=\"{}\" deployedSet={}",
                    getJjcSelectionName(player), deployedSetString(player));
            dumpRoster(player, "SUMMON_RETURN_NO_UUID");
            return;
        }

        Entity spirit;
        try {
            UUID summonUuid = UUID.fromString(summonUuidStr);
            // The lookup is made only in the overworld, so a spirit in any other dimension reads
            // as not found.
            spirit = player.m_20194_().m_129783_().m_8791_(summonUuid);
        } catch (IllegalArgumentException e) {
            return;
        }

        if (spirit == null || !spirit.m_6084_()) {
            JujutsuSlop.LOGGER.warn(
                    "[JSlop-CSM-DIAG] SUMMON_RETURN uuid={} not found/alive in overworld",
                    summonUuidStr);
            dumpRoster(player, "SUMMON_RETURN_NOT_FOUND");
            return;
        }

        // The spirit is flagged as deployed, then made vulnerable, given AI and gravity again,
        // tagged Ambush and kept from despawning.
        spirit.getPersistentData().m_128379_("CSM_DEPLOYED", true);
        spirit.m_20331_(false);
        if (spirit instanceof Mob mob) {
            mob.m_21557_(false);
        }
        spirit.m_20242_(false);
        spirit.getPersistentData().m_128379_("Ambush", true);
        if (spirit instanceof Mob persistentMob) {
            persistentMob.m_21530_();
        }
        String displayName = spirit.m_5446_().getString();
        // The current display name is cached on the spirit under CSM_DISPLAY_NAME.
        spirit.getPersistentData().m_128359_("CSM_DISPLAY_NAME", displayName);
        // Record the spirit in the player's deployed set.
        String spiritUuid = spirit.m_20149_();
        // The spirit is recorded before the unique lookup, so plain spirits are tracked as
        // deployed too.
        addToDeployedSet(player, spiritUuid);
        JujutsuSlop.LOGGER.warn(
                "[JSlop-CSM-DIAG] SUMMON_RETURN deployed uuid={} entity={} yData={} slotName=\"{}\" display=\"{}\" deployedSetAfter={}",
                spiritUuid, entitySummary(spirit),
                spirit.getPersistentData().m_128441_("CSM_YDATA") ? spirit.getPersistentData().m_128459_("CSM_YDATA") : "none",
                spirit.getPersistentData().m_128461_("CSM_SLOT_NAME"),
                spirit.getPersistentData().m_128461_("CSM_DISPLAY_NAME"),
                deployedSetString(player));
        dumpRoster(player, "SUMMON_RETURN_AFTER_DEPLOY");

        // Registered uniques get finger bonuses (if any) and become the active unique.
        CsmMeta.UniqueRecord rec = CsmMeta.getRecord(player, spiritUuid);
        JujutsuSlop.LOGGER.warn(
                "[JSlop-CSM-DIAG] SUMMON_RETURN uniqueLookup uuid={} recPresent={} activeBefore={}",
                spiritUuid, rec != null, CsmMeta.getActiveUnique(player));
        // Finger bonuses need three things: a registered record, a positive finger count and a
        // living entity. Any registered record still becomes the active unique.
        if (rec != null && rec.fingers > 0 && spirit instanceof LivingEntity living) {
            applyFingerBonuses(living, rec);
        }
        if (rec != null) {
            CsmMeta.setActiveUnique(player, spiritUuid);
        }
        JujutsuSlop.LOGGER.warn(
                "[JSlop-CSM-DIAG] SUMMON_RETURN activeAfter={}",
                CsmMeta.getActiveUnique(player));

        // The sync is sent only after all player and spirit state above has been updated.
        CsmSync.send(player);
    }

    /**
     * Keeps a list of string tags; tag type 9 is a list and type 8 a string. An existing UUID
     * returns early, so the list acts as a set. The list is written back because a newly created
     * one isn't stored yet.
     */
    private static void addToDeployedSet(ServerPlayer player, String uuid) {
        CompoundTag pd = player.getPersistentData();
        ListTag list = pd.m_128425_("jslop_deployed_set", 9)
                ? pd.m_128437_("jslop_deployed_set", 8)
                : new ListTag();
        for (int i = 0; i < list.size(); i++) {
            if (uuid.equals(list.m_128778_(i))) return;
        }
        list.add(StringTag.m_129297_(uuid));
        pd.m_128365_("jslop_deployed_set", list);
    }

    /**
     * The UUID must match first. The stored CSM_YDATA is preferred, and the entity's current Y is
     * used only when that is absent. Either value must lie within 0.01 of the slot height, so
     * 64.005 matches slot 64.0 but 64.02 does not.
     */
    private static boolean matchesTargetSlot(Entity entity, String targetUuid, double yData) {
        if (!targetUuid.equals(entity.m_20149_())) return false;
        CompoundTag pd = entity.getPersistentData();
        if (pd.m_128441_("CSM_YDATA")) {
            return Math.abs(pd.m_128459_("CSM_YDATA") - yData) < 0.01;
        }
        return Math.abs(entity.m_20186_() - yData) < 0.01;
    }

    /**
     * Builds a compact log string using only the first 8 characters of each UUID. A missing list
     * gives "[]".
     */
    private static String deployedSetString(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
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

    /**
     * Logs at most the first 20 slots, using the same end rules as the summon loops: a missing key
     * or a y of 0 stops the scan.
     */
    private static void dumpRoster(ServerPlayer player, String label) {
        CompoundTag pd = player.getPersistentData();
        StringBuilder sb = new StringBuilder();
        for (int n = 1; n <= 20; n++) {
            String key = "data_cursed_spirit_manipulation" + n;
            if (!pd.m_128441_(key)) break;
            double y = pd.m_128459_(key);
            if (y == 0) break;
            if (sb.length() > 0) sb.append(" | ");
            sb.append(n).append(":y=").append(y)
              .append(",num=").append(pd.m_128459_(key + "_num"))
              .append(",name=\"").append(pd.m_128461_(key + "_name")).append('"');
        }
        JujutsuSlop.LOGGER.warn("[JSlop-CSM-DIAG] {} roster={}", label, sb);
    }

    /**
     * Formats one log line: registry key, shortened UUID, position and the CSM tags read from
     * persistent data.
     */
    private static String entitySummary(Entity e) {
        ResourceLocation key =
                ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        CompoundTag pd = e.getPersistentData();
        return String.format("%s uuid=%s pos=(%.2f,%.2f,%.2f) owner=%s friend=%.1f deployed=%s yData=%s slot=\"%s\"",
                key, e.m_20149_().substring(0, 8), e.m_20185_(), e.m_20186_(), e.m_20189_(),
                pd.m_128461_("OWNER_UUID"),
                pd.m_128459_("friend_num_worker"),
                pd.m_128471_("CSM_DEPLOYED"),
                pd.m_128441_("CSM_YDATA") ? Double.toString(pd.m_128459_("CSM_YDATA")) : "none",
                pd.m_128461_("CSM_SLOT_NAME"));
    }

    /**
     * Each bonus is computed from the attribute's base value, so earlier modifiers never compound.
     * Four fingers on a base max health of 20 add 20 × 4 × 0.05 = 4. Four fingers on an attack
     * base of 6 add 6 × 4 × 0.03 = 0.72. The old modifier with the same fixed UUID is removed
     * first.
     */
    private static void applyFingerBonuses(LivingEntity living, CsmMeta.UniqueRecord rec) {
        if (living.m_21204_().m_22171_(Attributes.f_22276_)) {
            AttributeInstance attr =
                    living.m_21051_(Attributes.f_22276_);
            attr.m_22120_(FINGER_HP_UUID);
            double bonus = living.m_21172_(Attributes.f_22276_) * rec.fingers * 0.05;
            attr.m_22118_(new AttributeModifier(
                    FINGER_HP_UUID, "csm_finger_hp", bonus,
                    AttributeModifier.Operation.ADDITION));
        }
        if (living.m_21204_().m_22171_(Attributes.f_22281_)) {
            AttributeInstance attr =
                    living.m_21051_(Attributes.f_22281_);
            attr.m_22120_(FINGER_ATK_UUID);
            double bonus = living.m_21172_(Attributes.f_22281_) * rec.fingers * 0.03;
            attr.m_22118_(new AttributeModifier(
                    FINGER_ATK_UUID, "csm_finger_atk", bonus,
                    AttributeModifier.Operation.ADDITION));
        }
        // Current health below the new maximum is raised to it, so the spirit arrives at full
        // health with the bonus included.
        double newMax = living.m_21133_(Attributes.f_22276_);
        if (living.m_21223_() < newMax) {
            living.m_21153_((float) newMax);
        }
    }

    /**
     * Reads the curse technique selection name through reflection on the capability object. A
     * missing capability, a null field or any reflection failure gives "".
     */
    private static String getJjcSelectionName(ServerPlayer player) {
        try {
            Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field cap = vars.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            cap.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> c = (Capability<Object>) cap.get(null);
            Object v = player.getCapability(c, null).orElse(null);
            if (v == null) return "";
            Field f = v.getClass().getDeclaredField("PlayerSelectCurseTechniqueName");
            f.setAccessible(true);
            String name = (String) f.get(v);
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes the selection name through the same reflection path. If the capability is absent or
     * the write fails, the call has no effect.
     */
    private static void setJjcSelectionName(ServerPlayer player, String name) {
        try {
            Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field cap = vars.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            cap.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> c = (Capability<Object>) cap.get(null);
            player.getCapability(c, null).ifPresent(v -> {
                try {
                    Field f = v.getClass().getDeclaredField("PlayerSelectCurseTechniqueName");
                    f.setAccessible(true);
                    f.set(v, name);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Either of the two technique fields must equal 18.0. Any reflection or cast failure, or a
     * missing capability, returns false, and both hooks then leave the procedure alone.
     */
    private static boolean isCsmPlayer(ServerPlayer player) {
        try {
            Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field cap = vars.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            cap.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> c = (Capability<Object>) cap.get(null);
            Object v = player.getCapability(c, null).orElse(null);
            if (v == null) return false;
            Field ct  = v.getClass().getDeclaredField("PlayerCurseTechnique");
            Field ct2 = v.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct.setAccessible(true);
            ct2.setAccessible(true);
            return (double) ct.get(v) == 18.0 || (double) ct2.get(v) == 18.0;
        } catch (Exception e) {
            return false;
        }
    }
}
