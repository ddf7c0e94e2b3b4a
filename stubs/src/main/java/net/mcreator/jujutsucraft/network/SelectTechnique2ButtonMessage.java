// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.network;

import java.util.HashMap;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.entity.player.Player;

public class SelectTechnique2ButtonMessage {
    private static final int[][] TECHNIQUES = {{0, 25}, {1, 43}, {3, 47}};

    /**
     * Ignores x, y, z and guistate, skipping the base mod's check that the chunk at that position
     * is loaded.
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
