// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.event.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class LevelEvent extends Event {
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level) { this.level = level; }

    public LevelAccessor getLevel() { return level; }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) { super(level); }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) { super(level); }
    }

    public static class Save extends LevelEvent {
        public Save(LevelAccessor level) { super(level); }
    }

    @Cancelable
    public static class PotentialSpawns extends LevelEvent {
        private final MobCategory mobcategory;
        private final BlockPos pos;
        private final List<MobSpawnSettings.SpawnerData> list;

        public PotentialSpawns(LevelAccessor level, MobCategory category, BlockPos pos, List<MobSpawnSettings.SpawnerData> oldList) {
            super(level);
            this.pos = pos;
            this.mobcategory = category;
            this.list = new ArrayList<>(oldList);
        }

        public MobCategory getMobCategory() { return mobcategory; }

        public BlockPos getPos() { return pos; }

        public List<MobSpawnSettings.SpawnerData> getSpawnerDataList() { return Collections.unmodifiableList(list); }

        public void addSpawnerData(MobSpawnSettings.SpawnerData data) { list.add(data); }

        public boolean removeSpawnerData(MobSpawnSettings.SpawnerData data) { return list.remove(data); }
    }
}
