package com.obsadex.jujutsuslop.mixin;

import java.util.concurrent.Executor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes three private MinecraftServer fields, the level storage access, the executor and the
 * player data storage, through generated accessors for code that casts the server to this
 * interface.
 */
@Mixin(MinecraftServer.class)
public interface ProgressionServerAccess
{
	@Accessor("storageSource")
	LevelStorageSource.LevelStorageAccess jslop$storage();

	@Accessor("executor")
	Executor jslop$executor();

	@Accessor("playerDataStorage")
	PlayerDataStorage jslop$playerStorage();
}
