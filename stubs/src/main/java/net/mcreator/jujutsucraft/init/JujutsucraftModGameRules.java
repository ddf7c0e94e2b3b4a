// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.init;

import net.minecraft.world.level.GameRules;

public class JujutsucraftModGameRules {
    public static final GameRules.Key<GameRules.BooleanValue> JUJUTSUPVP = GameRules.m_46189_("jujutsuPVP", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> JUJUTSU_GAIN_FAME = GameRules.m_46189_("jujutsuGainFame", GameRules.Category.PLAYER, GameRules.BooleanValue.m_46250_(true));

    public static void load() {}
}
