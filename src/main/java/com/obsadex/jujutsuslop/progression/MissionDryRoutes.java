/*
 * Finds standing ground on a server level and tests whether the columns around a point give dry,
 * solid footing.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

final class MissionDryRoutes {
	static BlockPos ground(ServerLevel level, int x, int z) {
		// Loads the chunk first so the heightmap and block reads see real terrain.
		level.m_6325_(x >> 4, z >> 4);
		var pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			new BlockPos(x, 0, z));
		// Sink through tagged blocks until reaching fluid or a sturdy untagged floor
		for (int attempt = 0; attempt < 64; attempt++) {
			// Capped at 64 steps, so a deep tagged stack can return a spot still resting on tagged
			// blocks.
			BlockState below = level.m_8055_(pos.m_7495_());
			if (!below.m_60819_().m_76178_()
				|| !below.m_204336_(BlockTags.f_13106_)
				&& !below.m_204336_(BlockTags.f_13035_)
				&& below.m_60783_(level, pos.m_7495_(), Direction.UP))
				break;
			pos = pos.m_7495_();
		}
		return pos;
	}

	/**
	 * Looks only at chunks already loaded and never loads new ones.
	 */
	static boolean loaded(ServerLevel level, BlockPos pos, int radius) {
		// Shift binds looser than minus, so this spans chunks (x-radius)>>4 to (x+radius)>>4; x
		// 100 with radius 20 covers chunks 5 to 7.
		for (int x = pos.m_123341_() - radius >> 4;
			x <= (pos.m_123341_() + radius >> 4); x++)
			for (int z = pos.m_123343_() - radius >> 4;
				z <= (pos.m_123343_() + radius >> 4); z++)
				if (level.m_7726_().m_7131_(x, z) == null) return false;
		return true;
	}

	static boolean dryColumn(ServerLevel level, int x, int z) {
		var floorPos = ground(level, x, z);
		var floor = level.m_8055_(floorPos.m_7495_());
		// The floor must lie above the level's bottom, be a fluid-free, sturdy, non-excluded
		// block, with no fluid in the two blocks a player would occupy.
		return floorPos.m_123342_() > level.m_141937_() + 1
			&& floor.m_60819_().m_76178_()
			&& !floor.m_60713_(Blocks.f_50126_)
			&& !floor.m_60713_(Blocks.f_50449_)
			&& floor.m_60783_(level, floorPos.m_7495_(), Direction.UP)
			&& level.m_6425_(floorPos).m_76178_()
			&& level.m_6425_(floorPos.m_7494_()).m_76178_();
	}

	/**
	 * Checks a (2r+1) by (2r+1) square, 25 columns at radius 2, and each column loads its chunk
	 * through ground.
	 */
	static boolean area(ServerLevel level, BlockPos pos, int radius) {
		for (int x = -radius; x <= radius; x++)
			for (int z = -radius; z <= radius; z++)
				if (!dryColumn(level, pos.m_123341_() + x,
					pos.m_123343_() + z)) return false;
		return true;
	}

	private MissionDryRoutes() {}
}
