// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.network;

import java.util.HashMap;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.entity.player.Player;

public class SelectTechniqueButtonMessage {
    private static final int[][] TECHNIQUES = {{0, 0}, {1, 2}, {2, 6}, {3, -1}, {4, 1}, {5, 3}, {6, 5}, {7, 4}, {8, 7}, {9, 8}, {10, 9}, {11, 10}, {12, 11}, {13, 12}, {14, 13}, {15, 14}, {16, 15}, {17, 16}, {18, -99}, {19, 17}, {20, 18}, {21, 19}, {22, 20}, {23, 21}, {24, 22}, {25, 23}, {26, 24}, {27, 26}, {28, 27}, {29, 28}, {30, 29}, {31, 30}, {32, 31}, {33, 32}, {34, 33}, {35, 34}, {36, 35}, {37, 36}, {38, 37}, {39, 39}, {40, 38}, {41, 40}, {42, 41}, {43, 44}, {44, 45}, {45, 46}};

    /**
     * Ignores x, y, z and guistate, and so skips the base mod's check that the chunk at that
     * position is loaded before the button's action runs.
     */
    public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z, HashMap<String, Object> guistate) {
        for (int[] row : TECHNIQUES) {
            if (row[0] != buttonID) continue;
            double technique = row[1] != 0 ? row[1] : 1 + entity.m_217043_().m_188503_(46);
            entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
                v.PlayerCurseTechnique = technique;
                v.PlayerSelectCurseTechnique = 0;
                v.syncPlayerVariables(entity);
            });
            // Outside creative the choice uses up one cursed technique changer.
            var inv = entity.m_150109_();
            for (int i = 0; i < inv.m_6643_() && !entity.m_7500_(); i++)
                if (inv.m_8020_(i).m_150930_(JujutsucraftModItems.CURSED_TECHNIQUE_CHANGER.get())) { inv.m_7407_(i, 1); break; }
            entity.m_6915_();
        }
    }
}
