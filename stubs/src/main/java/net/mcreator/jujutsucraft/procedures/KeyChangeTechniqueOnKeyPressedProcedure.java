// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import java.util.Map;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class KeyChangeTechniqueOnKeyPressedProcedure {
    /**
     * The selections the mod's code uses, per technique, in cycling order: {select, cost, name}. Select 0
     * is the physical attack and select 20 the domain (skill = technique x 100 + select). Costs are the
     * mod's where its code names one (Teleport, its CSM cost table), else 50 x select.
     */
    private static final Map<Integer, Object[][]> SELECTS = Map.of(
            1, new Object[][]{{0, 0, "Attack"}, {6, 300, "Cleave"}, {7, 350, "Furnace"}, {20, 1250, "Malevolent Shrine"}},
            2, new Object[][]{{0, 0, "Attack"}, {9, 100, "Teleport"}, {20, 1250, "Unlimited Void"}},
            15, new Object[][]{{0, 0, "Attack"}, {5, 100, "Idle Transfiguration"}, {20, 1250, "Self-Embodiment of Perfection"}},
            19, new Object[][]{{0, 0, "Attack"}, {5, 250, "Projection Sorcery"}, {10, 125, "Air Freeze"}, {20, 1250, "Domain Expansion"}});

    /**
     * Moves to the next selection (the previous one while sneaking) and decides it (named, costed); with
     * noChangeTechnique the current selection is decided without moving on, and the flag is used up.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
            double technique = v.SecondTechnique ? v.PlayerCurseTechnique2 : v.PlayerCurseTechnique;
            Object[][] selects = SELECTS.get((int) technique);
            boolean move = !v.noChangeTechnique;
            v.noChangeTechnique = false;
            if (selects == null) return;
            int at = -1;
            for (int i = 0; i < selects.length; i++) if ((int) selects[i][0] == (int) v.PlayerSelectCurseTechnique) at = i;
            if (move) at = Math.floorMod(at + (entity.m_6144_() && at >= 0 ? -1 : 1), selects.length);
            if (at < 0) return;
            int select = (int) selects[at][0];
            TechniqueDecideProcedure.execute(entity, false, select == 0, (int) selects[at][1], technique, select, (String) selects[at][2]);
            v.syncPlayerVariables(entity);
        });
    }
}
