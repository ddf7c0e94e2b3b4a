/*
 * Replaces the animation fallback list that GeckoLib's GeoModel returns for the two Rika model
 * classes with fixed sets of jujutsuslop clip files; any other model keeps the original list.
 */
package com.obsadex.jujutsuslop.mixin;

import net.mcreator.jujutsucraft.entity.model.Rika2Model;
import net.mcreator.jujutsucraft.entity.model.RikaModel;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

@Mixin(value = GeoModel.class, remap = false)
public class RikaStrikeAnimationMixin {
    /**
     * Returned for RikaModel: the smash and grab clips.
     */
    private static final ResourceLocation[] CURSED = {
            new ResourceLocation("jujutsuslop", "animations/cursed_rika_smash.animation.json"),
            new ResourceLocation("jujutsuslop", "animations/cursed_rika_grab.animation.json")};

    /**
     * Returned for Rika2Model; its four entries include partial_rika_feed alongside the three
     * full_rika clips.
     */
    private static final ResourceLocation[] FULL = {
            new ResourceLocation("jujutsuslop", "animations/full_rika_smash.animation.json"),
            new ResourceLocation("jujutsuslop", "animations/full_rika_grab.animation.json"),
            new ResourceLocation("jujutsuslop", "animations/full_rika_feed.animation.json"),
            new ResourceLocation("jujutsuslop", "animations/partial_rika_feed.animation.json")};

    /**
     * require = 0 lets the mixin apply without error if no matching method is found in the loaded
     * GeckoLib.
     */
    @Inject(method = "getAnimationResourceFallbacks", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void jslop$strikeClips(GeoAnimatable animatable,
                                   CallbackInfoReturnable<ResourceLocation[]> cir) {
        // Casting through Object lets the mixin class be tested against the target's model
        // subclasses, which the compiler would reject as unrelated types.
        Object self = this;
        if (self instanceof RikaModel) cir.setReturnValue(CURSED);
        else if (self instanceof Rika2Model) cir.setReturnValue(FULL);
    }
}
