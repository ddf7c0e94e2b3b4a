// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;

public class ForgeEventFactory {
    /**
     * Always true here and posts no event; Forge posts a block-destroy event and returns false
     * when it is cancelled.
     */
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) { return true; }

    /**
     * Reads only a game rule and posts no event; Forge posts a mob-griefing event whose result can
     * override the rule.
     */
    public static boolean getMobGriefingEvent(Level level, Entity entity) { return level.m_46469_().m_46207_(GameRules.f_46132_); }

    /** -1 when a handler cancels the pickup, 1 when one allows it outright, 0 by default. */
    public static int onItemPickup(ItemEntity item, Player player) {
        Event event = new EntityItemPickupEvent(player, item);
        if (MinecraftForge.EVENT_BUS.post(event)) return -1;
        return event.getResult() == Event.Result.ALLOW ? 1 : 0;
    }

    public static void firePlayerItemPickupEvent(Player player, ItemEntity item, ItemStack taken) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, item, taken));
    }

    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData, CompoundTag spawnTag) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), difficulty, spawnType, spawnData, spawnTag);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isSpawnCancelled() || event.isCanceled()) return null;
        return mob.m_6518_(level, event.getDifficulty(), event.getSpawnType(), event.getSpawnData(), event.getSpawnTag());
    }
}
