/*
 * Carries a belt-slot click from client to server and, on the server thread, drives another mod's
 * player-variables capability and static procedures by reflection to select and fire the clicked
 * technique. The FriendlyByteBuf constructor and encode move selectValue, targetCT, press and
 * spiritRef in one fixed order. handle first switches the active cursed technique toward targetCT.
 * It then either runs a registered copied technique directly (targetCT 5, slot 100 or above), or
 * writes the selection and emulated key flags and invokes the key-press or key-release procedures.
 * Any reflective failure inside the queued work is caught and logged, and state written before it
 * stays as it is.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sent C→S when the player clicks a belt slot to activate an ability.
 *
 * <p>Selects the technique in JCC's player variables and runs JCC's key handlers
 * for it. {@code spiritRef} identifies the target spirit for Cursed Spirit
 * Manipulation slots and is empty otherwise.
 */
public class PacketActivateAbilitySlot {

    /**
     * Slot clicked: negative values make handle do nothing, 100 and above with targetCT 5 index
     * the registered copied list, and 1000 and above with targetCT 18 collapse to selection 12.
     */
    private final int     selectValue;
    /**
     * Technique id owning the slot, or -1 for shared entries, which skip the auto-switch and use
     * the shared movement-key table.
     */
    private final int     targetCT;
    /**
     * True for a press, false for a release; a release clears key flags and runs the release
     * procedure instead of the change and start procedures.
     */
    private final boolean press;
    /**
     * Never null after construction; for targetCT 18 it is either a spirit name or a UUID string,
     * and for targetCT 51 it is handed to CsmNativeTechnique.selectExternal.
     */
    private final String  spiritRef;

    /**
     * For slots with no spirit target; delegates with an empty spiritRef.
     */
    public PacketActivateAbilitySlot(int selectValue, int targetCT, boolean press) {
        this(selectValue, targetCT, press, "");
    }

    public PacketActivateAbilitySlot(int selectValue, int targetCT, boolean press, String spiritRef) {
        this.selectValue = selectValue;
        this.targetCT    = targetCT;
        this.press       = press;
        // Null becomes empty so encode and the isEmpty checks in handle never see null.
        this.spiritRef   = spiritRef == null ? "" : spiritRef;
    }

    /**
     * Reads in exactly the order encode writes; changing one side without the other desynchronises
     * the buffer.
     */
    public PacketActivateAbilitySlot(FriendlyByteBuf buf) {
        this.selectValue = buf.readInt();
        this.targetCT    = buf.readInt();
        this.press       = buf.readBoolean();
        this.spiritRef   = buf.m_130277_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(selectValue);
        buf.writeInt(targetCT);
        buf.writeBoolean(press);
        buf.m_130070_(spiritRef);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        // The lambda runs later on the server thread, while setPacketHandled at the end is called
        // right away.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Negative slots are dropped before any reflection is attempted.
            if (selectValue < 0) return;

            try {
                // Load JCC classes reflectively — no compile-time dependency.
                Class<?> varsClass = Class.forName(
                        "net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
                Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
                capField.setAccessible(true);
                // The unchecked cast relies on the static field holding a Capability; anything
                // else throws and ends in the outer catch.
                Capability<Object> cap = (Capability<Object>) capField.get(null);
                // A player without the capability attached gets no effect at all.
                Object vars = player.getCapability(cap, null).orElse(null);
                if (vars == null) return;

                // Read current technique state for auto-switch.
                Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
                secondField.setAccessible(true);
                boolean jccSecondActive = (boolean) secondField.get(vars);

                Field ct1Field = vars.getClass().getDeclaredField("PlayerCurseTechnique");
                ct1Field.setAccessible(true);
                // Technique ids are stored as boxed Doubles, so each is unboxed and truncated to
                // int; a value of another type throws ClassCastException and aborts the click.
                int primaryCT = (int)(double)(Double) ct1Field.get(vars);

                Field ct2Field = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
                ct2Field.setAccessible(true);
                int jccSecondaryCT = (int)(double)(Double) ct2Field.get(vars);

                // Read Yuta absorbed-technique state from persistent data.
                CompoundTag data = player.getPersistentData();
                // A missing secondary-ct key yields -1, which can never match targetCT inside the
                // switch block because that block requires targetCT != -1.
                boolean cotActive      = data.m_128471_("jujutsuslop_absorbed_active");
                int     cotSecondaryCT = data.m_128441_("jujutsuslop_secondary_ct")
                        ? (int) data.m_128459_("jujutsuslop_secondary_ct") : -1;

                // ── Auto-switch active CT ─────────────────────────────────────
                // targetCT = the CT whose slot was clicked.
                // If the target CT is not currently active, switch to it first.
                //
                // activeCT formula (JCC layer):
                //   SecondTechnique=false → primaryCT
                //   SecondTechnique=true  → jccSecondaryCT
                int activeCT = jccSecondActive ? jccSecondaryCT : primaryCT;
                // Example: primaryCT 5, jccSecondaryCT 18, SecondTechnique false, targetCT 18:
                // activeCT is 5, the inactive id is 18 and matches, so the switch procedure flips
                // to 18 before selection.
                if (targetCT != -1 && activeCT != targetCT) {
                    int jccInactiveCT = jccSecondActive ? primaryCT : jccSecondaryCT;
                    if (jccInactiveCT == targetCT) {
                        Class<?> switchClass = Class.forName(
                                "net.mcreator.jujutsucraft.procedures.KeySwitchCursedTechniqueOnKeyPressedProcedure");
                        switchClass.getMethod("execute", LevelAccessor.class,
                                double.class, double.class, double.class, Entity.class)
                                .invoke(null, player.m_9236_(),
                                        player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                    } else if (cotSecondaryCT == targetCT && !cotActive) {
                        // Absorbed technique's CT clicked — toggle it on.
                        PacketToggleAbsorbedTechnique.toggle(player);
                    } else {
                        // Otherwise the target is only reachable when the absorbed
                        // technique is active and targetCT is the original CT;
                        // anything else is a no-op.
                        if (!cotActive) return;
                        // Defaults to -1, which cannot equal targetCT here, so a missing key
                        // returns.
                        int originalCT = data.m_128441_("jujutsuslop_original_ct")
                                ? (int) data.m_128459_("jujutsuslop_original_ct") : -1;
                        if (originalCT != targetCT) return;
                        // Switch away from the JCC secondary slot if it is active.
                        if (jccSecondActive) {
                            Class<?> switchClass = Class.forName(
                                    "net.mcreator.jujutsucraft.procedures.KeySwitchCursedTechniqueOnKeyPressedProcedure");
                            switchClass.getMethod("execute", LevelAccessor.class,
                                            double.class, double.class, double.class, Entity.class)
                                    .invoke(null, player.m_9236_(),
                                            player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
                        }
                        // Toggle the absorbed technique off before firing.
                        PacketToggleAbsorbedTechnique.toggle(player);
                    }
                }

                // ── Yuta copied techniques (slot ≥ 100) ──────────────────────
                // These bypass JCC's normal activation and are driven directly.
                if (targetCT == 5 && selectValue >= 100) {
                    // Example: selectValue 103 gives regIdx 3, the fourth entry of
                    // jslop_yuta_registered.
                    int regIdx = selectValue - 100;
                    ListTag regList = player.getPersistentData()
                            .m_128437_("jslop_yuta_registered", 10);

                    // Release: clear the keybind flags before any slot validation.
                    if (!press) {
                        // Release clears both flags before the index is validated, so releasing a
                        // slot that is no longer registered still clears them.
                        player.getPersistentData().m_128379_("jslop_yuta_keybind_active", false);
                        player.getPersistentData().m_128379_("PRESS_Z", false);
                        return;
                    }

                    // Press: validate slot is registered.
                    if (regIdx >= regList.size()) return;

                    // Only the upper bound needs checking, since selectValue ≥ 100 makes regIdx
                    // non-negative.
                    CompoundTag tech = regList.m_128728_(regIdx);
                    double regSkill    = tech.m_128459_("skill");
                    double regCooldown = tech.m_128459_("cooldown_ticks");

                    // ── Rika prerequisite ─────────────────────────────────────
                    // Requires Rika to be present or an active domain expansion.
                    boolean rikaPresent = false;
                    // Any reflective failure, including a non-boolean result, leaves rikaPresent
                    // false, so the domain_expansion effect is then the only way past this check.
                    try {
                        rikaPresent = (boolean) Class.forName(
                                "net.mcreator.jujutsucraft.procedures.LocateRikaProcedure")
                                .getMethod("execute", LevelAccessor.class, Entity.class)
                                .invoke(null, player.m_9236_(), player);
                    } catch (Exception ignored) {}
                    MobEffect domainFx2 = ForgeRegistries.MOB_EFFECTS
                            .getValue(new ResourceLocation("jujutsucraft", "domain_expansion"));
                    boolean domainActive = domainFx2 != null && player.m_21023_(domainFx2);
                    if (!rikaPresent && !domainActive) {
                        player.m_5661_(
                                Component.m_237115_("message.jujutsuslop.yuta_rika_required"), true);
                        return;
                    }

                    // Blocked while on cooldown, except in creative.
                    MobEffect cooldownFx = ForgeRegistries.MOB_EFFECTS
                            .getValue(new ResourceLocation("jujutsucraft", "cooldown_time"));
                    // cooldownFx is looked up once here and reused at the end to start the new
                    // cooldown.
                    if (!player.m_7500_() && cooldownFx != null && player.m_21023_(cooldownFx)) return;

                    double baseCeCost = tech.m_128459_("ce_cost");
                    String techName   = tech.m_128461_("name");

                    // Step 1: let JCC decide the technique's cost and selection.
                    try {
                        // The 5.0 and 100 + regIdx arguments equal targetCT and selectValue on
                        // this path; failures are swallowed and the cost step reads whatever the
                        // cost field then holds.
                        Class.forName("net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure")
                                .getMethod("execute", Entity.class, boolean.class, boolean.class,
                                        double.class, double.class, double.class, String.class)
                                .invoke(null, player, false, false, baseCeCost,
                                        5.0, (double)(100 + regIdx), techName);
                    } catch (Exception ignored) {}

                    // Step 2: deduct the effective cost from cursed energy (skipped in creative).
                    try {
                        Field ce = vars.getClass().getDeclaredField("PlayerCursePower");
                        Field ct = vars.getClass().getDeclaredField("PlayerSelectCurseTechniqueCost");
                        ce.setAccessible(true); ct.setAccessible(true);
                        // Example: cost 40 with 100 energy leaves 60; with 30 energy the cast
                        // stops with a message before any skill or key flag is written.
                        double effectiveCost = (double) ct.get(vars);
                        if (!player.m_7500_() && effectiveCost > 0.0) {
                            double currentCE = (double) ce.get(vars);
                            if (currentCE < effectiveCost) {
                                player.m_5661_(Component.m_237113_("Not enough cursed energy."), true);
                                return;
                            }
                            ce.set(vars, currentCE - effectiveCost);
                        }
                        // Sync runs even in creative or at zero cost, so a changed selection still
                        // reaches the client.
                        vars.getClass().getDeclaredMethod("syncPlayerVariables", Entity.class).invoke(vars, player);
                    } catch (Exception e) {
                        // A failure here is only logged and does not stop the cast, so the skill
                        // and key flags below are still set.
                        JujutsuSlop.LOGGER.warn("[JSlop] CE cost field setup failed: {}", e.getMessage());
                    }

                    // Step 3: reset JCC's counters.
                    try {
                        Class.forName("net.mcreator.jujutsucraft.procedures.ResetCounterProcedure")
                                .getMethod("execute", Entity.class)
                                .invoke(null, player);
                    } catch (Exception ignored) {}

                    // PRESS_Z and jslop_yuta_keybind_active mark the technique as held until the
                    // release path above clears them.
                    player.getPersistentData().m_128347_("skill", regSkill);
                    player.getPersistentData().m_128347_("COOLDOWN_TICKS", regCooldown);
                    player.getPersistentData().m_128379_("PRESS_Z", true);
                    player.getPersistentData().m_128379_("jslop_yuta_keybind_active", true);

                    // Re-apply cursed_technique as a fresh, effectively permanent instance.
                    MobEffect cursedTechFx = ForgeRegistries.MOB_EFFECTS
                            .getValue(new ResourceLocation("jujutsucraft", "cursed_technique"));
                    if (cursedTechFx != null) {
                        player.m_21195_(cursedTechFx);
                        player.m_7292_(new MobEffectInstance(
                                cursedTechFx, Integer.MAX_VALUE, 0, false, false));
                    }
                    // Set the cooldown timer with the technique's cooldown duration.
                    // Skip for creative; remove first so the new instance replaces it.
                    if (!player.m_7500_() && cooldownFx != null) {
                        player.m_21195_(cooldownFx);
                        // regCooldown is truncated toward zero, so a stored 59.9 gives 59 ticks.
                        player.m_7292_(new MobEffectInstance(
                                cooldownFx, (int) regCooldown, 0, false, false));
                    }

                    // Copied techniques end here and never reach the normal selection path.
                    return;
                }

                // ── Determine effective select value ──────────────────────────
                // Cursed Spirit Manipulation spirit slots (≥ 1000) map to select value 12,
                // with the target spirit given by spiritRef.
                int effectiveSelect = selectValue;
                // Stays empty unless a spirit label is found; the press branch re-applies it only
                // when non-empty.
                String csmSummonName = "";
                if (targetCT == 51) {
                    // Selection is delegated for targetCT 51; a negative result aborts the whole
                    // click.
                    effectiveSelect = CsmNativeTechnique.selectExternal(player, selectValue, spiritRef);
                    if (effectiveSelect < 0) return;
                }
                // Example: selectValue 1003 with targetCT 18 becomes effectiveSelect 12, with
                // spiritRef naming which spirit.
                if (targetCT == 18 && selectValue >= 1000) {
                    effectiveSelect = 12;

                    if (!spiritRef.isEmpty()) {
                    CompoundTag pd = player.getPersistentData();
                    CsmMeta.UniqueRecord csmRec = CsmMeta.getRecord(player, spiritRef);
                    // A null record means spiritRef is treated as a spirit name rather than an id.
                    if (csmRec == null) {
                        // No metadata record: spiritRef is a spirit name; find its
                        // slot to build the selection label.
                        outer:
                        for (int n = 1; n <= 100; n++) {
                            String slotKey = "data_cursed_spirit_manipulation" + n;
                            if (!pd.m_128441_(slotKey) || (int) pd.m_128459_(slotKey) == 0) break;
                            String slotName = pd.m_128461_(slotKey + "_name");
                            if (slotName.equals(spiritRef)) {
                                // The count is rounded, so a slot named X with _num 2.6 is
                                // labelled "X ×3".
                                int slotNum = (int) Math.round(pd.m_128459_(slotKey + "_num"));
                                csmSummonName = slotName + " ×" + slotNum;
                                setJjcSelectionName(player, csmSummonName);
                                // A name-based pick clears any stored unique target.
                                CsmMeta.clearTargetUnique(player);
                                break outer;
                            }
                        }
                    } else {
                        // spiritRef is the spirit's UUID: target it, and label the
                        // selection by its display name.
                        CsmMeta.setTargetUnique(player, spiritRef);
                        if (player.m_20194_() != null) {
                            // The entity is looked up in the cursed_spirit_manipulation_dimension
                            // level; a missing server, level or entity leaves the label empty
                            // while the target set above still stands.
                            ServerLevel csmDimRef = player.m_20194_().m_129880_(ResourceKey.m_135785_(
                                    Registries.f_256858_,
                                    new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
                            if (csmDimRef != null) {
                                try {
                                    // A spiritRef that is not a valid UUID string throws
                                    // IllegalArgumentException, which is caught below with no
                                    // label set.
                                    Entity spiritEnt = csmDimRef.m_8791_(UUID.fromString(spiritRef));
                                    if (spiritEnt != null) {
                                        String displayName = spiritEnt.m_5446_().getString();
                                        // Same contiguous scan as the name case, matched against
                                        // the entity's display name.
                                        for (int n = 1; n <= 100; n++) {
                                            String sk = "data_cursed_spirit_manipulation" + n;
                                            if (!pd.m_128441_(sk) || pd.m_128459_(sk) == 0.0) break;
                                            if (pd.m_128461_(sk + "_name").equals(displayName)) {
                                                int num = (int) Math.round(pd.m_128459_(sk + "_num"));
                                                csmSummonName = displayName + " ×" + num;
                                                setJjcSelectionName(player, csmSummonName);
                                                break;
                                            }
                                        }
                                    }
                                } catch (IllegalArgumentException ignored) {}
                            }
                        }
                    }
                    }
                }

                // Determine which movement keys to emulate.
                boolean needsForward = false;
                boolean needsSpace   = false;
                // On release both stay false. Example: CT-specific slot 4 sets only PRESS_SPACE,
                // shared slot 6 sets only PRESS_SPACE, and shared slot 4 sets neither.
                if (press) {
                    if (targetCT == -1) {
                        // Shared entries: 5 and 7 hold W, 6 presses space.
                        if (effectiveSelect == 5 || effectiveSelect == 7)
                            needsForward = true;
                        if (effectiveSelect == 6)
                            needsSpace = true;
                    } else {
                        // CT-specific slots: 3-4 press space, 5-7 hold W.
                        if (effectiveSelect == 3 || effectiveSelect == 4)
                            needsSpace = true;
                        if (effectiveSelect == 5 || effectiveSelect == 6 || effectiveSelect == 7)
                            needsForward = true;
                    }
                }
                // Written on every click, so a release always clears both keys here.
                player.getPersistentData().m_128379_("PRESS_W",     needsForward);
                player.getPersistentData().m_128379_("PRESS_SPACE", needsSpace);
                // jslop_fwd_inject is only ever set to true by this handler: once on a forward
                // press here, and again on a forward release below.
                if (press && needsForward) {
                    // One-shot flag so this cast is treated as if W were held.
                    player.getPersistentData().m_128379_("jslop_fwd_inject", true);
                }

                // ── Select the technique ──────────────────────────────────────
                Field selectField = vars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
                selectField.setAccessible(true);
                // Stored as a double because the variable is a Double field.
                selectField.set(vars, (double) effectiveSelect);

                Field noChangeField = vars.getClass().getDeclaredField("noChangeTechnique");
                noChangeField.setAccessible(true);
                noChangeField.set(vars, true);

                // Sync the fields before calling the JCC handlers.
                vars.getClass().getDeclaredMethod("syncPlayerVariables", Entity.class)
                        .invoke(vars, player);

                // ── Run JCC's key handlers ────────────────────────────────────
                Level world = player.m_9236_();
                // Position is captured once and shared by the change and start procedures.
                double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();

                if (press) {
                    // Authentic Mutual Love (slot 20) requires the
                    // skill_curseis_lifted advancement.
                    if (targetCT == 5 && selectValue == 20) {
                        Advancement adv = player.m_20194_()
                                .m_129889_()
                                .m_136041_(new ResourceLocation("jujutsucraft", "skill_curseis_lifted"));
                        // A missing advancement counts as not earned; the cast stops before any
                        // key procedure runs, though the selection was already written and synced
                        // above.
                        if (adv == null || !player.m_8960_().m_135996_(adv).m_8193_()) {
                            player.m_5661_(Component.m_237113_(
                                    "Authentic Mutual Love requires Pure Love to have been used first."),
                                    true);
                            return;
                        }
                    }
                    // Keyed on the raw selectValue, not effectiveSelect, so this applies for any
                    // targetCT.
                    if (selectValue == 9) {
                        // Authorize the teleport.
                        player.getPersistentData().m_128379_("jslop_teleport_auth", true);
                    }

                    // The change procedure must run before the start procedure; both get the same
                    // world and position.
                    Class<?> changeClass = Class.forName(
                            "net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure");
                    changeClass.getMethod("execute", LevelAccessor.class, double.class, double.class, double.class, Entity.class)
                            .invoke(null, world, x, y, z, player);

                    Class<?> startClass = Class.forName(
                            "net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure");
                    startClass.getMethod("execute", LevelAccessor.class, double.class, double.class, double.class, Entity.class)
                            .invoke(null, world, x, y, z, player);
                    // Done after the start procedure so the label and skill are the last values
                    // written for a spirit summon.
                    if (targetCT == 18 && effectiveSelect == 12) {
                        // Re-apply the spirit label and set the summon skill.
                        if (!csmSummonName.isEmpty()) setJjcSelectionName(player, csmSummonName);
                        player.getPersistentData().m_128347_("skill", 1812.0);
                        // Keep targeting the selected spirit.
                        if (!spiritRef.isEmpty()
                                && CsmMeta.getRecord(player, spiritRef) != null) {
                            CsmMeta.setTargetUnique(player, spiritRef);
                        }
                    }
                } else {
                    // Release: re-arm the forward flag for executors that hold W.
                        boolean releasedForward = targetCT == -1
                            ? (effectiveSelect == 5 || effectiveSelect == 7)
                            : (effectiveSelect == 5 || effectiveSelect == 6 || effectiveSelect == 7);
                    // Same table as the press branch: releasing CT-specific slot 6 re-arms the
                    // flag, releasing shared slot 6 does not.
                    if (releasedForward) {
                        player.getPersistentData().m_128379_("jslop_fwd_inject", true);
                    }
                    player.getPersistentData().m_128379_("PRESS_W", false);
                    player.getPersistentData().m_128379_("PRESS_SPACE", false);

                    Class<?> releaseClass = Class.forName(
                            "net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure");
                    // The release procedure takes only the entity, unlike the press procedures.
                    releaseClass.getMethod("execute", Entity.class)
                            .invoke(null, player);

                    // Slot 9: if the release left a cooldown, shorten it to 30 ticks.
                    if (selectValue == 9) {
                        // Keyed on the raw selectValue like the teleport flag; only a
                        // cooldown_time effect still present after the release procedure is
                        // replaced, with 30 ticks, which is 1.5 seconds at 20 ticks per second.
                        MobEffect cdFx9 = ForgeRegistries.MOB_EFFECTS.getValue(
                                new ResourceLocation("jujutsucraft", "cooldown_time"));
                        if (cdFx9 != null && player.m_21023_(cdFx9)) {
                            player.m_21195_(cdFx9);
                            player.m_7292_(new MobEffectInstance(cdFx9, 30, 0, false, false));
                        }
                    }
                }

            } catch (Exception e) {
                // Any missing class, renamed field, or bad cast ends here; fields and flags
                // written before the failure are not rolled back.
                JujutsuSlop.LOGGER.warn("Could not activate ability slot: {}", e.getMessage());
            }
        });
        ctx.setPacketHandled(true);
    }


    /**
     * Sets PlayerSelectCurseTechniqueName in JCC's player capability.
     */
    private static void setJjcSelectionName(ServerPlayer player, String name) {
        // Repeats the capability lookup because this static helper has no vars object; it doesn't
        // sync, so a label set after handle's sync reaches the client only with a later sync.
        try {
            Class<?> vars = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field cap = vars.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            cap.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> c = (Capability<Object>) cap.get(null);
            // ifPresent makes this a no-op when the capability is absent, and every reflective
            // failure is swallowed so labelling never aborts a cast.
            player.getCapability(c, null).ifPresent(v -> {
                try {
                    Field f = v.getClass().getDeclaredField("PlayerSelectCurseTechniqueName");
                    f.setAccessible(true);
                    f.set(v, name);
                } catch (Exception ignored2) {}
            });
        } catch (Exception ignored) {}
    }
}
