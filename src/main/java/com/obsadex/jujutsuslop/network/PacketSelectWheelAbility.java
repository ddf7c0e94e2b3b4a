/*
 * Applies a wheel choice on the server by reaching into another mod's player-variable capability
 * through reflection. It first reads which of the two stored techniques is active. It then calls
 * that mod's switch procedure and/or PacketToggleAbsorbedTechnique.toggle until the target
 * technique is active. Next it writes the chosen selection, sets the no-change flag, syncs the
 * variables and runs that mod's change-technique procedure. Persistent-data keys of this mod
 * describe the absorbed technique, and the CSM helpers rewrite the selection for targets 51 and
 * 18. Any reflective failure is logged and ends the attempt.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import com.obsadex.jujutsuslop.csm.CsmSummonSelection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server packet sent when the player selects an ability from the wheel.
 *
 * Steps:
 *  1. If targetCT differs from the player's current active technique, swaps via
 *     KeySwitchCursedTechniqueOnKeyPressedProcedure and/or the absorbed-technique toggle.
 *  2. Sets PlayerSelectCurseTechnique to the chosen ability and calls
 *     KeyChangeTechniqueOnKeyPressedProcedure to activate it via JJC's system.
 */
public class PacketSelectWheelAbility {

    /**
     * Selection index; a negative value makes the server ignore the packet.
     */
    private final int selectValue;
    /**
     * Technique to make active before selecting; -1 means select within whatever technique is
     * already active.
     */
    private final int targetCT;
    private final String spiritRef;

    public PacketSelectWheelAbility(int selectValue, int targetCT, String spiritRef) {
        this.selectValue = selectValue;
        this.targetCT = targetCT;
        // Null becomes an empty string, so encode always has a string to write and the later
        // isEmpty checks hold.
        this.spiritRef = spiritRef == null ? "" : spiritRef;
    }

    public PacketSelectWheelAbility(FriendlyByteBuf buf) {
        this.selectValue = buf.readInt();
        this.targetCT = buf.readInt();
        this.spiritRef = buf.m_130277_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(selectValue);
        buf.writeInt(targetCT);
        buf.m_130070_(spiritRef);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender is read inside the queued task; without a sender, or with a negative
            // selection, nothing changes.
            if (player == null || selectValue < 0) return;
            try {
                Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
                Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
                capField.setAccessible(true);

                // The capability is a static field, hence the null receiver.
                Capability<?> cap = (Capability<?>) capField.get(null);

                @SuppressWarnings("unchecked")
                Capability<Object> playerVarsCap = (Capability<Object>) cap;
                // A player without the capability is skipped silently.
                Object vars = player.getCapability(playerVarsCap, null).orElse(null);
                if (vars == null) return;

                // ── 1. If the target CT differs from the current active technique, swap ──
                Field secondTechniqueField = vars.getClass().getDeclaredField("SecondTechnique");
                secondTechniqueField.setAccessible(true);
                // Unboxing a null here throws, and the exception lands in the catch below.
                boolean jccSecondActive = (Boolean) secondTechniqueField.get(vars);

                Field ct1Field = vars.getClass().getDeclaredField("PlayerCurseTechnique");
                ct1Field.setAccessible(true);
                // Technique ids are stored as Double and truncated toward zero, so 7.0 and 7.9
                // both become 7.
                int primaryCT = (int) ((Double) ct1Field.get(vars)).doubleValue();

                Field ct2Field = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
                ct2Field.setAccessible(true);
                int jccSecondaryCT = (int) ((Double) ct2Field.get(vars)).doubleValue();

                CompoundTag data = player.getPersistentData();

                // Get COT technique state
                boolean cotActive = data.m_128471_("jujutsuslop_absorbed_active");
                // -1 means no absorbed technique is recorded.
                int cotSecondaryCT = data.m_128441_("jujutsuslop_secondary_ct")
                        ? (int) data.m_128459_("jujutsuslop_secondary_ct") : -1;

                // Determine which technique is currently active from the SecondTechnique pointer
                int activeCT = jccSecondActive ? jccSecondaryCT : primaryCT;
                // Example: primary 3, secondary 7 and SecondTechnique false give active 3; target
                // 7 needs a swap, while target 3 or -1 does not.
                boolean needSwap = targetCT != -1 && activeCT != targetCT;

                if (needSwap) {
                    // Continuing the example, the inactive slot holds 7, so target 7 is reached
                    // with a single switch call.
                    int jccInactiveCT = jccSecondActive ? primaryCT : jccSecondaryCT;

                    if (jccInactiveCT == targetCT) {
                        Class<?> keySwitch = Class.forName(
                                "net.mcreator.jujutsucraft.procedures.KeySwitchCursedTechniqueOnKeyPressedProcedure");
                        Method switchMethod = keySwitch.getMethod("execute",
                                LevelAccessor.class, double.class, double.class, double.class, Entity.class);
                        switchMethod.invoke(null, player.m_9236_(),
                                player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                    } else if (cotSecondaryCT == targetCT && !cotActive) {
                        // This branch runs when the target is the recorded absorbed technique and
                        // that technique is not active. The switch procedure runs first only while
                        // the secondary slot is active, and the absorbed toggle runs after it.
                        if (jccSecondActive) {
                            Class<?> keySwitch = Class.forName(
                                    "net.mcreator.jujutsucraft.procedures.KeySwitchCursedTechniqueOnKeyPressedProcedure");
                            Method switchMethod = keySwitch.getMethod("execute",
                                    LevelAccessor.class, double.class, double.class, double.class, Entity.class);
                            switchMethod.invoke(null, player.m_9236_(),
                                    player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                        }
                        PacketToggleAbsorbedTechnique.toggle(player);
                    } else {
                        if (cotActive) {
                            // While the absorbed technique is active, the only other target this
                            // code can reach is the one stored as original; -1 when none is
                            // stored.
                            int originalCT = data.m_128441_("jujutsuslop_original_ct")
                                    ? (int) data.m_128459_("jujutsuslop_original_ct") : -1;
                            if (originalCT == targetCT) {
                                if (jccSecondActive) {
                                    Class<?> keySwitch = Class.forName(
                                            "net.mcreator.jujutsucraft.procedures.KeySwitchCursedTechniqueOnKeyPressedProcedure");
                                    Method switchMethod = keySwitch.getMethod("execute",
                                            LevelAccessor.class, double.class, double.class, double.class, Entity.class);
                                    switchMethod.invoke(null, player.m_9236_(),
                                            player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                                }
                                PacketToggleAbsorbedTechnique.toggle(player);
                            } else {
                                // Any other target has no swap path, so the method returns before
                                // touching the selection fields.
                                return;
                            }
                        } else {
                            // With no absorbed technique active and no slot holding the target,
                            // the selection is left unchanged.
                            return;
                        }
                    }
                }

                // ── 2. Activate the selected ability via JJC's selection system ──
                int effectiveSelect = selectValue;
                String csmSummonName = "";
                // For target 51, CsmNativeTechnique maps the wheel value and spiritRef to a
                // selection; a negative result aborts, after any swap above has already happened.
                if (targetCT == 51) {
                    effectiveSelect = CsmNativeTechnique.selectExternal(player, selectValue, spiritRef);
                    if (effectiveSelect < 0) return;
                }
                // Under target 18, wheel values of 1000 and up are summons: the selection becomes
                // 12, and the resolved summon name is stored before the procedure runs.
                if (targetCT == 18 && selectValue >= 1000) {
                    effectiveSelect = 12;
                    csmSummonName = CsmSummonSelection.resolveAndPrepare(player, spiritRef);
                    CsmSummonSelection.setJjcSelectionName(player, csmSummonName);
                }

                // Set PlayerSelectCurseTechnique to the selected ability
                Field selectField = vars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
                selectField.setAccessible(true);
                // The field holds a Double, so the int is widened before the reflective set.
                selectField.set(vars, (double) effectiveSelect);

                // Set JJC's noChangeTechnique flag
                Field noChangeField = vars.getClass().getDeclaredField("noChangeTechnique");
                noChangeField.setAccessible(true);
                noChangeField.set(vars, true);

                // Sync variables back to the player entity
                java.lang.reflect.Method syncMethod = vars.getClass().getDeclaredMethod("syncPlayerVariables", Entity.class);
                // The variables are synced to the player after both field writes and before the
                // change procedure is invoked.
                syncMethod.invoke(vars, player);

                // Call JJC's KeyChangeTechniqueOnKeyPressedProcedure to activate
                Class<?> keyChange = Class.forName(
                        "net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure");
                Method changeMethod = keyChange.getMethod("execute",
                        LevelAccessor.class, double.class, double.class, double.class, Entity.class);
                changeMethod.invoke(null, player.m_9236_(),
                        player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                // Runs for target 18 whenever the selection ends up as 12, including a plain wheel
                // value of 12. The name is set only when a summon was resolved, and the target is
                // recorded only when spiritRef has a CsmMeta record.
                if (targetCT == 18 && effectiveSelect == 12) {
                    // The summon name is written again after the procedure, so it is the last
                    // write to that selection name.
                    if (!csmSummonName.isEmpty()) CsmSummonSelection.setJjcSelectionName(player, csmSummonName);
                    if (!spiritRef.isEmpty() && CsmMeta.getRecord(player, spiritRef) != null) {
                        CsmMeta.setTargetUnique(player, spiritRef);
                    }
                }

            } catch (Exception e) {
                // Missing classes, fields or methods, bad casts and exceptions thrown by the
                // invoked procedures all end here. Steps already done, such as a technique switch,
                // are not undone.
                JujutsuSlop.LOGGER.warn("Could not select wheel ability: {}", e.getMessage());
            }
        });
        // The packet is marked handled right away, before the queued task runs.
        ctx.get().setPacketHandled(true);
    }
}
