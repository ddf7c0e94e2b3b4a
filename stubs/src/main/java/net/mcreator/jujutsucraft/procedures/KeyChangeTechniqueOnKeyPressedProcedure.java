// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import java.util.Map;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class KeyChangeTechniqueOnKeyPressedProcedure {
    /** A few techniques' selects by name (select 0 is the physical attack), as the base mod decides them. */
    private static final Map<Integer, String[]> NAMES = Map.of(
            1, new String[]{"Attack", "Dismantle", "Cleave", "Fuga"},
            2, new String[]{"Attack", "Lapse Blue", "Reversal Red", "Hollow Purple"});

    /** With noChangeTechnique the player's current select is decided (named, costed) without moving on. */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
            String[] names = NAMES.get((int) v.PlayerCurseTechnique);
            int select = (int) v.PlayerSelectCurseTechnique;
            if (names == null || select < 0 || select >= names.length) return;
            TechniqueDecideProcedure.execute(entity, false, select == 0, 50 * select, v.PlayerCurseTechnique, select, names[select]);
        });
    }
}
