// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.event.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() { return level; }

    public Explosion getExplosion() { return explosion; }

    @Cancelable
    public static class Start extends ExplosionEvent {
        public Start(Level level, Explosion explosion) { super(level, explosion); }
    }

    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entityList;
        private final List<BlockPos> blocks;

        public Detonate(Level level, Explosion explosion, List<Entity> entityList, List<BlockPos> blocks) {
            super(level, explosion);
            this.entityList = entityList;
            this.blocks = blocks;
        }

        /**
         * Affected blocks start as a new empty list here; Forge's getAffectedBlocks returns the
         * explosion's own list of blocks to destroy.
         */
        public Detonate(Level level, Explosion explosion, List<Entity> entityList) { this(level, explosion, entityList, new ArrayList<>()); }

        public List<BlockPos> getAffectedBlocks() { return blocks; }

        public List<Entity> getAffectedEntities() { return entityList; }
    }
}
