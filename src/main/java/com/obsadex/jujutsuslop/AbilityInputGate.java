/*
 * Runs LogicStartProcedure as a trial for a technique and select the caller picks. The player's
 * four matching variables are overwritten, the procedure's answer is returned, and the finally
 * block puts the saved values back whether the procedure returns or throws.
 */
package com.obsadex.jujutsuslop;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.world.entity.player.Player;

/**
 * Checks whether a technique may start by running MCreator's LogicStartProcedure with the
 * requested technique, selector and physical/passive flags temporarily assigned. Those four
 * values are restored afterwards.
 */
public final class AbilityInputGate {
    private AbilityInputGate() {}

    public static boolean canStart(Player player, int technique, int select, boolean physical,
                                   boolean passive) {
        // Players for which m_6084_ is false or m_5833_ is true are refused before the capability
        // is read.
        if (!player.m_6084_() || player.m_5833_()) return false;
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                        .orElse(null);
        if (vars == null) return false;

        double ct = vars.PlayerCurseTechnique;
        double selection = vars.PlayerSelectCurseTechnique;
        boolean oldPhysical = vars.PhysicalAttack;
        boolean oldPassive = vars.PassiveTechnique;
        // The saved copies above are written back in finally, so a throwing procedure never leaves
        // the trial values on the player.
        try {
            vars.PlayerCurseTechnique = technique;
            vars.PlayerSelectCurseTechnique = select;
            vars.PhysicalAttack = physical;
            vars.PassiveTechnique = passive;
            return LogicStartProcedure.execute(player);
        } finally {
            vars.PlayerCurseTechnique = ct;
            vars.PlayerSelectCurseTechnique = selection;
            vars.PhysicalAttack = oldPhysical;
            vars.PassiveTechnique = oldPassive;
        }
    }
}
