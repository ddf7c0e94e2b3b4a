/*
 * Declares one hook that attaches an additional biome set to its implementer, given the running
 * server.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.core.HolderSet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;

public interface RestoredMineshaft {
	void jslop$bindRestoredBiomes(MinecraftServer server, HolderSet<Biome> additional);
}
