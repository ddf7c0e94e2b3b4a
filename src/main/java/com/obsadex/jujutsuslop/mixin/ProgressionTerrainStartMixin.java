/*
 * Adds a per-start terrain flag to StructureStart and acts on it. ProgressionTerrainSiteMixin sets
 * the flag after a successful site fit. It is written into the start's tag on save and read back
 * on load, so it survives reloads. While it is set, the bounding box grows sideways to cover the
 * landscaping radius, and placeInChunk runs StructureTerrain.landscape after the normal pieces,
 * with StructureTerrain.PLACING marking the placement in progress.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.progression.StructureTerrain;
import com.obsadex.jujutsuslop.progression.TerrainAdaptedStart;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets each instance remember and request its own terrain corrections. */
@Mixin(StructureStart.class)
public abstract class ProgressionTerrainStartMixin implements TerrainAdaptedStart {

    /**
     * False by default, so starts that are never flagged keep vanilla bounds, saving and
     * placement.
     */
    @Unique
    private boolean jslop$integrated;

    @Override
    public boolean jslop$terrainAdapted() {
        return jslop$integrated;
    }

    @Override
    public void jslop$terrainAdapted(boolean value) {
        jslop$integrated = value;
    }

    @Inject(method = "getBoundingBox", at = @At("RETURN"), cancellable = true)
    private void jslop$landscapeBounds(CallbackInfoReturnable<BoundingBox> cir) {
        if (!jslop$integrated) {
            return;
        }
        // Only the part of the landscaping radius beyond 12 widens the box. A radius of 20 gives
        // an extra of 8, and a radius of 12 or less leaves the box as returned.
        int extra = StructureTerrain.radius((StructureStart) (Object) this) - 12;
        if (extra <= 0) {
            return;
        }
        BoundingBox bounds = cir.getReturnValue();
        // In BoundingBox constructor order, the X and Z minimums drop by extra and the maximums
        // rise by it, while both Y bounds stay. The box therefore spans the landscaping radius
        // horizontally.
        cir.setReturnValue(new BoundingBox(
            bounds.m_162395_() - extra,
            bounds.m_162396_(),
            bounds.m_162398_() - extra,
            bounds.m_162399_() + extra,
            bounds.m_162400_(),
            bounds.m_162401_() + extra
        ));
    }

    @Inject(method = "createTag", at = @At("RETURN"))
    private void jslop$save(StructurePieceSerializationContext context, ChunkPos chunk, CallbackInfoReturnable<CompoundTag> cir) {
        if (jslop$integrated) {
            // Only flagged starts get the jslopTerrainIntegrated entry. jslop$load reads that same
            // key, so renaming one requires renaming the other.
            cir.getReturnValue().m_128379_("jslopTerrainIntegrated", true);
        }
    }

    @Inject(method = "loadStaticStart", at = @At("RETURN"))
    private static void jslop$load(
        StructurePieceSerializationContext context,
        CompoundTag tag,
        long seed,
        CallbackInfoReturnable<StructureStart> cir
    ) {
        StructureStart start = cir.getReturnValue();
        // A null result, or one for which m_73603_() is false, keeps the default flag.
        if (start != null && start.m_73603_()) {
            ((TerrainAdaptedStart) start).jslop$terrainAdapted(tag.m_128471_("jslopTerrainIntegrated"));
        }
    }

    @WrapMethod(method = "placeInChunk")
    private void jslop$landscape(
        WorldGenLevel level,
        StructureManager manager,
        ChunkGenerator generator,
        RandomSource random,
        BoundingBox clip,
        ChunkPos chunk,
        Operation<Void> original
    ) {
        boolean active = jslop$integrated
            && StructureTerrain.enabled(level.m_6018_())
            && StructureTerrain.allowed(((StructureStart) (Object) this).m_226861_(), level.m_9598_());

        // The value seen on entry is kept so the finally block can put it back. This leaves an
        // outer placement's flag intact and clears the value when there was none.
        Boolean parent = StructureTerrain.PLACING.get();
        StructureTerrain.PLACING.set(active);
        try {
            original.call(level, manager, generator, random, clip, chunk);
            // Landscaping runs after the pieces are placed, and it is skipped if the original call
            // throws.
            if (active) {
                StructureTerrain.landscape((StructureStart) (Object) this, level, generator, clip, chunk);
            }
        } finally {
            if (parent == null) {
                StructureTerrain.PLACING.remove();
            } else {
                StructureTerrain.PLACING.set(parent);
            }
        }
    }
}
