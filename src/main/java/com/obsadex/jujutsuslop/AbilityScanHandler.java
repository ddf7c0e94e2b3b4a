/*
 * Builds the list of abilities a server player can pick and sends it to that player's client in
 * one PacketSyncAbilities. scanAndSync takes the active technique and at most one other,
 * preferring the secondary over the original. For each, it asks a registered provider, or else
 * runs a trial scan over selects 0 to 21 and then ChangeTechniqueTestProcedure. The trial scan and
 * getCostForSkill both overwrite the player's JujutsuCraft variables and the map's
 * DomainExpansionRadius, run MCreator procedures, then restore and resync them. While they run,
 * the per-thread PERMISSIVE flag is true, so other code can ask isPermissive.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncAbilities;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Provides {@code scanAndSync(ServerPlayer)}, which scans the player's techniques
 * server-side and pushes the result to the owning client via {@code PacketSyncAbilities}.
 *
 * For techniques with a registered
 * {@link com.obsadex.jujutsuslop.CustomTechniqueAbilityProvider}, the provider
 * supplies the ability list directly; the MCreator scan and the
 * ChangeTechniqueTestProcedure-based availability check are skipped for those.
 */
public class AbilityScanHandler {

    /**
     * Because the flag is per thread, a scan on one thread never makes checks on another thread
     * permissive. Only getCostForSkill and permissiveScan set it to true.
     */
    private static final ThreadLocal<Boolean> PERMISSIVE =
            ThreadLocal.withInitial(() -> false);

    /**
     * Returns true while a permissive scan is running on the current thread.
     */
    public static boolean isPermissive() {
        return Boolean.TRUE.equals(PERMISSIVE.get());
    }

    /**
     * Any exception in the scan is caught and logged as a warning. In that case no packet is sent
     * for this call.
     */
    public static void scanAndSync(ServerPlayer player) {
        try {
            double ct = getPlayerCT(player);
            // getCurrentCT returns -999 when the capability or reflection fails, so that sentinel
            // ends the scan here. A CT of -1 still passes.
            if (ct < -1.0) return;

            List<ScannedAbility> withAvailability = new ArrayList<>();

            // Primary CT full scan + availability check
            withAvailability.addAll(scanTechnique(player, ct));

            // Scan the secondary/original technique if one is stored and differs from the current one
            double secondaryCT = getSecondaryCT(player);
            double originalCT = getOriginalCT(player);
            double otherCT = -999.0;
            // Each candidate counts only when it is a real value (not -999) and differs from ct,
            // so the same technique is never scanned twice. Example: ct 5, secondary 5, original 2
            // gives otherCT 2.
            if (secondaryCT >= -1.0 && secondaryCT != ct) {
                otherCT = secondaryCT;
            } else if (originalCT >= -1.0 && originalCT != ct) {
                otherCT = originalCT;
            }
            // otherCT stays at -999 when neither candidate qualifies, and the second scan is
            // skipped.
            if (otherCT >= -1.0) {
                withAvailability.addAll(scanTechnique(player, otherCT));
            }

            // Append registered Yuta techniques as selects 100+, always marked available.
            if ((int) ct == 5 || (int) otherCT == 5) {
                net.minecraft.nbt.ListTag registered =
                        player.getPersistentData().m_128437_("jslop_yuta_registered", 10);
                for (int i = 0; i < registered.size(); i++) {
                    net.minecraft.nbt.CompoundTag tech = registered.m_128728_(i);
                    withAvailability.add(new ScannedAbility(
                            5, 100 + i, tech.m_128461_("name"),
                            tech.m_128459_("ce_cost"), false, false, true));
                }
            }

            // The packet goes only to this player, with the primary entries first, then the other
            // technique's entries, then the Yuta entries.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketSyncAbilities(withAvailability));
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] AbilityScan failed: {}", e.getMessage());
        }
    }

    /**
     * A provider's list is returned as is, so its availability values stay exactly as the provider
     * set them.
     */
    private static List<ScannedAbility> scanTechnique(ServerPlayer player, double ct) throws Exception {
        java.util.Optional<CustomTechniqueAbilityProvider> provider =
                CustomTechniqueAbilityRegistry.find(ct);
        if (provider.isPresent()) {
            return provider.get().abilities(player);
        }
        return checkAvailability(player, ct, permissiveScan(player, ct));
    }

    /**
     * Returns the CE cost for the given technique-select (e.g. 111 = CT 1, select 11)
     * by snapshotting player NBT, running KeyChangeTechniqueOnKeyPressedProcedure, and restoring.
     * Returns -1 if the select isn't currently obtainable for this player.
     */
    public static double getCostForSkill(ServerPlayer player, double skill) {
        // Skill packs CT and select as ct*100 + select. Example: 521 gives CT 5 and select 21,
        // while 522 is rejected because 22 is past the highest select the scan walks. NaN,
        // infinities, zero and negatives return -1 at once.
        if (!Double.isFinite(skill) || skill <= 0 || (skill % 100) > 21) return -1.0;
        JujutsucraftModVariables.PlayerVariables vars = PlayerProgression.vars(player);
        if (vars == null) return -1.0;
        // The NBT written from vars is kept through m_6426_ and fed back to readNBT in finally.
        // This undoes every field the procedure changes, not only the five set below.
        Tag saved = vars.writeNBT().m_6426_();
        // The caller's flag is saved so that a call made during a permissive scan leaves the flag
        // on when it returns.
        boolean permissive = AbilityScanHandler.isPermissive();
        // DomainExpansionRadius lives in the map variables, outside vars, so the NBT snapshot does
        // not cover it and it is saved separately.
        double radius = JujutsucraftModVariables.MapVariables.get(player.m_9236_()).DomainExpansionRadius;
        try {
            PERMISSIVE.set(true);
            // Example: skill 111 sets CT 1 and select 11. SecondTechnique false makes CT, not CT2,
            // the active technique, as getCurrentCT reads it. The name is preset to the
            // placeholder, so an unchanged name afterwards shows that nothing matched.
            vars.PlayerCurseTechnique = Math.floor(skill / 100.0);
            vars.SecondTechnique = false;
            vars.PlayerSelectCurseTechnique = skill % 100;
            vars.PlayerSelectCurseTechniqueName = "-----";
            vars.noChangeTechnique = true;
            net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure.execute(
                    player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
            // The select counts only if the procedure left it at the requested value and replaced
            // the placeholder name. A moved select or an untouched name returns -1. The returned
            // cost is the CostOrgin field, not PlayerSelectCurseTechniqueCost.
            if (vars.PlayerSelectCurseTechnique != skill % 100
                    || "-----".equals(vars.PlayerSelectCurseTechniqueName)) return -1.0;
            return vars.PlayerSelectCurseTechniqueCostOrgin;
        } finally {
            // This runs on every return, including the early -1 returns. syncPlayerVariables then
            // pushes the restored values out.
            vars.readNBT(saved);
            net.mcreator.jujutsucraft.network.JujutsucraftModVariables.MapVariables
                    .get(player.m_9236_()).DomainExpansionRadius = radius;
            vars.syncPlayerVariables(player);
            PERMISSIVE.set(permissive);
        }
    }

    /**
     * Walks PlayerSelectCurseTechnique 0..21 for the given CT, firing the MCreator
     * technique-change procedures per step and recording every select that yields a name.
     * The player's variables and the domain expansion radius are restored afterwards.
     */
    private static List<ScannedAbility> permissiveScan(ServerPlayer player, double ct) throws Exception {
        List<ScannedAbility> result = new ArrayList<>();
        net.minecraft.world.level.LevelAccessor world = player.m_9236_();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();

        Object vars = getVars(player);
        if (vars == null) return result;
        // Each lookup throws if its field is absent. That exception leaves through scanTechnique
        // to scanAndSync, which logs it and sends nothing.
        java.lang.reflect.Field ctField      = vars.getClass().getDeclaredField("PlayerCurseTechnique");
        java.lang.reflect.Field ct2Field     = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
        java.lang.reflect.Field secondField  = vars.getClass().getDeclaredField("SecondTechnique");
        java.lang.reflect.Field selectField  = vars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
        java.lang.reflect.Field noChangeField= vars.getClass().getDeclaredField("noChangeTechnique");
        java.lang.reflect.Field nameField    = vars.getClass().getDeclaredField("PlayerSelectCurseTechniqueName");
        java.lang.reflect.Field costField    = vars.getClass().getDeclaredField("PlayerSelectCurseTechniqueCost");
        java.lang.reflect.Field costOrginField = vars.getClass().getDeclaredField("PlayerSelectCurseTechniqueCostOrgin");
        java.lang.reflect.Field physField    = vars.getClass().getDeclaredField("PhysicalAttack");
        java.lang.reflect.Field passField    = vars.getClass().getDeclaredField("PassiveTechnique");
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{
                ctField, ct2Field, secondField, selectField, noChangeField, nameField, costField, costOrginField, physField, passField}) {
            f.setAccessible(true);
        }
        java.lang.reflect.Method syncMethod =
                vars.getClass().getDeclaredMethod("syncPlayerVariables",
                        net.minecraft.world.entity.Entity.class);
        // Main KeyChangeTechniqueOnKeyPressedProcedure plus the KeyChangeTechniqueOnKeyPressed2..6
        // subprocedures; any that can't be found are skipped.
        java.lang.reflect.Method mainProc = null;
        List<java.lang.reflect.Method> subProcs = new ArrayList<>();
        try {
            // Lookup failures are swallowed. mainProc then stays null or the subprocedure list
            // gets shorter, and with none found the loop records nothing.
            mainProc = Class.forName("net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure")
                    .getMethod("execute", net.minecraft.world.level.LevelAccessor.class,
                            double.class, double.class, double.class, net.minecraft.world.entity.Entity.class);
        } catch (Exception ignored) { }
        // The subprocedures take two extra doubles, passed as the CT and the select. They are
        // tried in order from 2 to 6.
        for (int p = 2; p <= 6; p++) {
            try {
                subProcs.add(Class.forName("net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressed" + p + "Procedure")
                        .getMethod("execute", net.minecraft.world.level.LevelAccessor.class,
                                double.class, double.class, double.class,
                                net.minecraft.world.entity.Entity.class,
                                double.class, double.class));
            } catch (Exception ignored) { }
        }

        // Snapshot state to restore at the end.
        double savedCT = (Double) ctField.get(vars);
        // Every field is read before any write, so finally can restore the exact prior values.
        // That includes CT2, which the scan never sets itself.
        double savedCT2 = (Double) ct2Field.get(vars);
        boolean savedSecond = (Boolean) secondField.get(vars);
        double savedSelect = (Double) selectField.get(vars);
        boolean savedNoChange = (Boolean) noChangeField.get(vars);
        String savedName = (String) nameField.get(vars);
        double savedCost = (Double) costField.get(vars);
        double savedCostOrgin = (Double) costOrginField.get(vars);
        boolean savedPhys = (Boolean) physField.get(vars);
        boolean savedPass = (Boolean) passField.get(vars);
        // The procedures may write MapVariables.DomainExpansionRadius (a map variable, not our
        // PlayerVariables). Capture it so the scan can restore it.
        double savedDomainRadius = 0;
        java.lang.reflect.Field domainRadiusField = null;
        Object mapVars = null;
        // A failure here only logs a warning. domainRadiusField or mapVars then stays null, and
        // the radius restore in finally is skipped.
        try {
            Class<?> mapVarsClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
            java.lang.reflect.Method getMethod = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables")
                    .getMethod("get", net.minecraft.world.level.LevelAccessor.class);
            mapVars = getMethod.invoke(null, world);
            domainRadiusField = mapVarsClass.getDeclaredField("DomainExpansionRadius");
            domainRadiusField.setAccessible(true);
            savedDomainRadius = (Double) domainRadiusField.get(mapVars);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] Could not snapshot DomainExpansionRadius: {}", e.getMessage());
        }

        try {
            // CT, SecondTechnique and noChangeTechnique are set once for the whole loop.
            // syncPlayerVariables pushes each change before a procedure runs.
            PERMISSIVE.set(true);
            ctField.set(vars, ct);
            secondField.set(vars, false);
            noChangeField.set(vars, true);
            syncMethod.invoke(vars, player);

            // For each select, reset the name, set the select and let the procedures fill in
            // name, cost and flags.
            for (int sel = 0; sel <= 21; sel++) {
                final int finalSel = sel;

                // 1) Try each subprocedure with the select; keep the first that names it.
                for (java.lang.reflect.Method sub : subProcs) {
                    // Name and select are reset before every attempt, so a value left by an
                    // earlier subprocedure cannot be taken for this one's result.
                    nameField.set(vars, "-----");
                    selectField.set(vars, (double) sel);
                    syncMethod.invoke(vars, player);
                    try {
                        sub.invoke(null, world, x, y, z, player, ct, (double) sel);
                    } catch (Exception ignored) { /* proc-specific bail */ }
                    String name = (String) nameField.get(vars);
                    double resultSel = (Double) selectField.get(vars);
                    // A result is kept only if it has a real name, an unmoved select, and no entry
                    // yet for this CT and select. Example: if subprocedure 3 names select 7, the
                    // loop breaks and neither the later subprocedures nor the main procedure run
                    // for select 7.
                    if (name != null && !name.equals("-----") && (int) resultSel == finalSel
                            && !result.stream().anyMatch(a -> a.ct() == (int) ct && a.select() == finalSel)) {
                        double cost = (Double) costField.get(vars);
                        boolean phys = (Boolean) physField.get(vars);
                        boolean pass = (Boolean) passField.get(vars);
                        result.add(new ScannedAbility((int) ct, sel, name, cost, phys, pass, false));
                        break;
                    }
                }
                if (result.stream().anyMatch(a -> a.ct() == (int) ct && a.select() == finalSel)) continue;

                // 2) Fall back to the main procedure when no subprocedure named the select.
                if (mainProc != null) {
                    nameField.set(vars, "-----");
                    selectField.set(vars, (double) sel);
                    noChangeField.set(vars, true);
                    syncMethod.invoke(vars, player);
                    try {
                        mainProc.invoke(null, world, x, y, z, player);
                    } catch (Exception ignored) { /* proc-specific bail */ }
                    String name = (String) nameField.get(vars);
                    double resultSel = (Double) selectField.get(vars);
                    // Unlike step 1, this step has no duplicate check. It runs only when step 1
                    // added nothing for this select, so each select still gets at most one entry.
                    if (name != null && !name.equals("-----") && (int) resultSel == sel) {
                        double cost = (Double) costField.get(vars);
                        boolean phys = (Boolean) physField.get(vars);
                        boolean pass = (Boolean) passField.get(vars);
                        result.add(new ScannedAbility((int) ct, sel, name, cost, phys, pass, false));
                    }
                }
            }
        } finally {
            // The flag is cleared, then all ten saved fields are written back and synced in a
            // single call.
            PERMISSIVE.set(false);
            ctField.set(vars, savedCT);
            ct2Field.set(vars, savedCT2);
            secondField.set(vars, savedSecond);
            selectField.set(vars, savedSelect);
            noChangeField.set(vars, savedNoChange);
            nameField.set(vars, savedName);
            costField.set(vars, savedCost);
            costOrginField.set(vars, savedCostOrgin);
            physField.set(vars, savedPhys);
            passField.set(vars, savedPass);
            syncMethod.invoke(vars, player);
            // Restore the domain expansion radius and sync the map variables.
            if (domainRadiusField != null && mapVars != null) {
                try {
                    domainRadiusField.set(mapVars, savedDomainRadius);
                    // syncData is looked up with a LevelAccessor parameter. Any failure in setting
                    // or syncing is logged and not rethrown.
                    java.lang.reflect.Method syncMap = mapVars.getClass()
                            .getDeclaredMethod("syncData", net.minecraft.world.level.LevelAccessor.class);
                    syncMap.setAccessible(true);
                    syncMap.invoke(mapVars, world);
                } catch (Exception e) {
                    JujutsuSlop.LOGGER.warn("[JSlop] Could not restore DomainExpansionRadius: {}", e.getMessage());
                }
            }
        }
        // Entries come in select order from 0 to 21, with cost taken from
        // PlayerSelectCurseTechniqueCost. Every entry is marked unavailable until
        // checkAvailability rebuilds it.
        return result;
    }

    /**
     * Each ability is rebuilt with its availability set to the negation of
     * ChangeTechniqueTestProcedure's result, and input order is kept. A failed class or method
     * lookup throws out to scanAndSync.
     */
    private static List<ScannedAbility> checkAvailability(ServerPlayer player, double ct, List<ScannedAbility> abilities) throws Exception {
        Class<?> testClass = Class.forName(
                "net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure");
        Method testExec = testClass.getMethod("execute",
                net.minecraft.world.level.LevelAccessor.class, double.class, double.class, double.class,
                net.minecraft.world.entity.Entity.class, double.class, double.class);

        net.minecraft.world.level.LevelAccessor world = player.m_9236_();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();

        List<ScannedAbility> result = new ArrayList<>();
        for (ScannedAbility ab : abilities) {
            // CT 21 select 19 is left out entirely while the Sukuna level is 0 or less.
            if (ab.ct() == 21 && ab.select() == 19
                    && net.mcreator.jujutsucraft.procedures.GetSukunaLevelProcedure.execute(player) <= 0) {
                continue;
            }
            boolean blocked = false;
            try {
                // A true result marks the entry unavailable. Only a throwing test leaves blocked
                // at false.
                blocked = (Boolean) testExec.invoke(null, world, x, y, z, player,
                        (double) ab.ct(), (double) ab.select());
            } catch (Exception ignored) { /* test threw — assume available */ }
            result.add(new ScannedAbility(ab.ct(), ab.select(), ab.name(), ab.cost(),
                                       ab.physical(), ab.passive(), !blocked));
        }
        return result;
    }

    /**
     * The capability is fetched through reflection. Any failure, or a player without the
     * capability, yields null.
     */
    private static Object getVars(ServerPlayer player) {
        try {
            Class<?> varsClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            java.lang.reflect.Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            net.minecraftforge.common.capabilities.Capability<Object> cap =
                    (net.minecraftforge.common.capabilities.Capability<Object>) capField.get(null);
            return player.getCapability(cap, null).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static double getPlayerCT(ServerPlayer player) {
        return getCurrentCT(player);
    }

    /**
     * Returns the active CT: CT2 when SecondTechnique is true, otherwise CT.
     * Returns -999 if reflection fails.
     */
    public static double getCurrentCT(ServerPlayer player) {
        try {
            Object vars = getVars(player);
            if (vars == null) return -999.0;
            // The casts unbox the field values. A missing field or an unexpected type throws and
            // gives -999.
            java.lang.reflect.Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            java.lang.reflect.Field ctField    = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            java.lang.reflect.Field ct2Field   = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            secondField.setAccessible(true);
            ctField.setAccessible(true);
            ct2Field.setAccessible(true);
            boolean second = (Boolean) secondField.get(vars);
            return second ? (Double) ct2Field.get(vars) : (Double) ctField.get(vars);
        } catch (Exception e) {
            return -999.0;
        }
    }

    private static double getSecondaryCT(ServerPlayer player) {
        String key = "jujutsuslop_secondary_ct";
        // A missing key and a stored -1 both map to -999, so a -1 here never becomes otherCT,
        // unlike a primary CT of -1.
        if (!player.getPersistentData().m_128441_(key)) return -999.0;
        double val = player.getPersistentData().m_128459_(key);
        if (val == -1.0) return -999.0;
        return val;
    }

    private static double getOriginalCT(ServerPlayer player) {
        String key = "jujutsuslop_original_ct";
        // Same rules as getSecondaryCT, applied to the original-CT key.
        if (!player.getPersistentData().m_128441_(key)) return -999.0;
        double val = player.getPersistentData().m_128459_(key);
        if (val == -1.0) return -999.0;
        return val;
    }
}
