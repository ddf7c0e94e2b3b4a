/*
 * Hooks ServerPlayer.canHarmPlayer at its start and asks PartyRelations for the relation between
 * this player and the other player.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.party.PartyRelations;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Party relations decide player-versus-player harm: allies never, rivals always. */
@Mixin(ServerPlayer.class)
public class PartyHarmPlayerMixin {
    @Inject(method = "canHarmPlayer", at = @At("HEAD"), cancellable = true)
    private void jslop$party(final Player other, final CallbackInfoReturnable<Boolean> cir) {
        final PartyRelations.Relation relation = PartyRelations.relation((ServerPlayer) (Object) this, other);
        // Any relation other than ALLY or RIVAL leaves cir unset, so the game's own canHarmPlayer
        // check decides as before.
        if (relation == PartyRelations.Relation.ALLY) cir.setReturnValue(false);
        else if (relation == PartyRelations.Relation.RIVAL) cir.setReturnValue(true);
    }
}
