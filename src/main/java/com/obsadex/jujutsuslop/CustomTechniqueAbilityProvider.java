package com.obsadex.jujutsuslop;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Supplies the scanned abilities of a mod-native technique for a player. */
public interface CustomTechniqueAbilityProvider { List<ScannedAbility> abilities(ServerPlayer player); }
