/*
 * Redirects ChunkMap's generator, random state and structure state getters to a restored set
 * whenever progression worldgen applies to the level. All three getters first call one
 * synchronized preparation method and cancel only when it returns true; otherwise the original
 * return value passes through. The three cached objects are built together and reused until the
 * ChunkGenerator field points at a different object, compared by reference. Each rebuild also
 * binds restored biome sets onto the two mineshaft structures, which ProgressionMineshaftMixin
 * returns from Structure.biomes.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.ProgressionWorldgen;
import com.obsadex.jujutsuslop.progression.RestoredMineshaft;
import com.obsadex.jujutsuslop.progression.RestoredNoiseGenerator;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When progression worldgen is enabled and the level uses one of the supported
 * noise presets, {@link ChunkMap} hands out a restored generator, random state
 * and structure state instead of the level's own ones. They are rebuilt lazily
 * whenever the underlying generator changes.
 */
@Mixin(ChunkMap.class)
public abstract class ProgressionChunkMapMixin {
    @Shadow @Final private ServerLevel f_140133_;
    @Shadow private ChunkGenerator f_140136_;
    @Unique private RestoredNoiseGenerator jslop$restoredGenerator;
    /**
     * The generator the cache was built from; when it is no longer the same object as f_140136_,
     * the cache is rebuilt.
     */
    @Unique private ChunkGenerator jslop$sourceGenerator;
    @Unique private RandomState jslop$restoredRandom;
    @Unique private ChunkGeneratorStructureState jslop$restoredStructures;

    @Unique
    private synchronized boolean jslop$prepare() {
        // Returning false leaves the getters untouched, but the cached fields are kept, so they
        // are reused if the checks pass again with the same generator.
        if (!ProgressionWorldgen.enabled(this.f_140133_)
            || !(this.f_140136_ instanceof NoiseBasedChunkGenerator noise)) {
            return false;
        }
        // A settings holder without a key gives null here, and null is treated as an unsupported
        // preset.
        ResourceKey<NoiseGeneratorSettings> key = noise.m_224341_().m_203543_().orElse(null);
        // Only these three NoiseGeneratorSettings keys qualify; any other preset keeps the level's
        // own generator, random state and structure state.
        if (key == null || !(key.equals(NoiseGeneratorSettings.f_64432_)
            || key.equals(NoiseGeneratorSettings.f_188869_)
            || key.equals(NoiseGeneratorSettings.f_64433_))) {
            return false;
        }

        // Rebuild on first use or after the generator field has been replaced; otherwise the
        // existing trio is returned unchanged.
        if (this.jslop$restoredGenerator == null || this.jslop$sourceGenerator != this.f_140136_) {
            RegistryAccess access = this.f_140133_.m_9598_();
            // Each of minecraft:mineshaft and minecraft:mineshaft_mesa, if registered, is bound to
            // the server and to the biome tag minecraft:has_structure/<name>; a missing structure
            // is skipped.
            for (String name : List.of("mineshaft", "mineshaft_mesa")) {
                var structures = access.m_175515_(Registries.f_256944_);
                var structure = structures.m_7745_(new ResourceLocation("minecraft", name));
                if (structure != null) {
                    ((RestoredMineshaft) (Object) structure).jslop$bindRestoredBiomes(
                        this.f_140133_.m_7654_(),
                        access.m_175515_(Registries.f_256952_).m_203561_(TagKey.m_203882_(
                            Registries.f_256952_, new ResourceLocation("minecraft", "has_structure/" + name))));
                }
            }
            // Looks up the settings whose key path is ProgressionWorldgen.restored applied to the
            // original key's path, and falls back to the generator's own settings holder when no
            // such entry exists; the map only widens the generic type.
            Holder<NoiseGeneratorSettings> settings = access.m_175515_(Registries.f_256932_)
                .m_203636_(ResourceKey.m_135785_(Registries.f_256932_,
                    ProgressionWorldgen.restored(key.m_135782_().m_135815_())))
                .map(value -> (Holder<NoiseGeneratorSettings>) value)
                .orElse(noise.m_224341_());
            // The random state must exist before the structure state below, which is created from
            // it.
            this.jslop$restoredRandom = RandomState.m_255302_(settings.m_203334_(),
                access.m_255025_(Registries.f_256865_), this.f_140133_.m_7328_());
            this.jslop$restoredGenerator = new RestoredNoiseGenerator(noise.m_62218_(), settings, access);
            // Recorded only after the new generator is built, so the reference check above
            // compares against the generator this cache belongs to.
            this.jslop$sourceGenerator = this.f_140136_;
            // Derived from the restored generator and restored random state, so all three getters
            // hand out objects from one consistent setup.
            this.jslop$restoredStructures = this.jslop$restoredGenerator.m_255169_(
                access.m_255025_(Registries.f_256998_), this.jslop$restoredRandom, this.f_140133_.m_7328_());
        }
        return true;
    }

    /**
     * Because each getter calls jslop$prepare, the first lookup after a generator change triggers
     * the rebuild, and synchronization makes concurrent getters wait for it.
     */
    @Inject(method = "generator", at = @At("HEAD"), cancellable = true)
    private void jslop$generator(CallbackInfoReturnable<ChunkGenerator> cir) {
        if (jslop$prepare()) cir.setReturnValue(jslop$restoredGenerator);
    }

    @Inject(method = "randomState", at = @At("HEAD"), cancellable = true)
    private void jslop$random(CallbackInfoReturnable<RandomState> cir) {
        if (jslop$prepare()) cir.setReturnValue(this.jslop$restoredRandom);
    }

    @Inject(method = "generatorState", at = @At("HEAD"), cancellable = true)
    private void jslop$structures(CallbackInfoReturnable<ChunkGeneratorStructureState> cir) {
        if (jslop$prepare()) cir.setReturnValue(this.jslop$restoredStructures);
    }
}
