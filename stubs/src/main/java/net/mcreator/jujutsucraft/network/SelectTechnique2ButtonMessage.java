// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.network;

import java.util.HashMap;
import net.minecraft.world.entity.player.Player;

public class SelectTechnique2ButtonMessage {
    private static final int[][] TECHNIQUES = {{0, 25}, {1, 43}, {3, 47}};

    public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z, HashMap<String, Object> guistate) {
        for (int[] row : TECHNIQUES) {
            if (row[0] != buttonID) continue;
            double technique = row[1] != 0 ? row[1] : 1 + entity.m_217043_().m_188503_(46);
            entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
                v.PlayerCurseTechnique = technique;
                v.PlayerSelectCurseTechnique = 0;
                v.syncPlayerVariables(entity);
            });
            entity.m_6915_();
        }
    }
}
