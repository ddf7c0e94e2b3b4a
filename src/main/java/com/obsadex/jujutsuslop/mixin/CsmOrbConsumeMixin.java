/*
 * Runs before the upstream orb-eaten procedure and, for orbs whose tag holds a spirit record or a
 * list of them, moves the first record into the eating player's spirit storage instead. Blocked
 * orbs and eaters with the unstable effect cancel the upstream procedure outright, while orbs
 * without spirit data fall through to it. After a transfer the stack shrinks by one, the hand
 * swings, the item gets a cooldown, a sound plays, and the technique state and client roster are
 * refreshed.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmCapturePassive;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTechnique;
import com.obsadex.jujutsuslop.network.CsmSync;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Orbs carrying serialized spirit records are taken into the owner's storage
 * one record per use. The upstream eaten procedure never runs for such orbs,
 * nor for blocked or unstable eaters.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedSpiritBallFoodEatenProcedure", remap = false)
public class CsmOrbConsumeMixin {

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void consumeSerializedOrb(LevelAccessor world, double x, double y, double z, Entity entity,
			ItemStack stack, CallbackInfo ci) {
		if (entity instanceof ServerPlayer blockedPlayer
				&& CsmCapturePassive.blockedOrb(blockedPlayer, stack)) {
			ci.cancel();
			return;
		}
		if (entity instanceof LivingEntity lv
				&& lv.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
			ci.cancel();
			return;
		}

		CompoundTag tag = stack.m_41783_();
		// 10 = compound tag, 9 = list tag
		if (tag == null || !(tag.m_128425_("jslop_csm_spirit", 10)
				|| tag.m_128425_("jslop_csm_spirits", 9)))
			return;
		// Cancel before the ownership checks, so a spirit orb never reaches the upstream
		// procedure; if the eater lacks the technique or is not the owner, nothing happens at all.
		ci.cancel();
		if (!(entity instanceof ServerPlayer player) || !CsmTechnique.hasTechnique(player))
			return;
		// The orb must carry an owner UUID equal to the eater's; an orb with no owner is rejected.
		if (!tag.m_128403_("jslop_csm_owner")
				|| !player.m_20148_().equals(tag.m_128342_("jslop_csm_owner")))
			return;
		var records = CsmCapturePassive.records(stack);
		if (records.isEmpty())
			return;
		// A copy of the first record is stored, so removing it from the list below does not change
		// what storage received.
		CompoundTag record = records.m_128728_(0).m_6426_();
		// If storage refuses the record, the orb and its records are left as they were.
		if (!CsmSpiritStorage.add(player, record))
			return;
		records.remove(0);
		// With more than one orb in the stack and records left, the rest of the stack keeps the
		// remaining records: for 3 orbs holding [A, B], A is stored and 2 orbs remain carrying
		// [B], with the type label taken from B.
		if (stack.m_41613_() > 1 && !records.isEmpty()) {
			stack.m_41774_(1);
			CompoundTag remaining = stack.m_41784_();
			remaining.m_128473_("jslop_csm_spirit");
			remaining.m_128365_("jslop_csm_spirits", records);
			remaining.m_128359_("jslop_csm_type", records.m_128728_(0).m_128461_("entity_type"));
		} else {
			stack.m_41774_(1);
		}
		// The off hand is chosen only when the stack is the same object as the off-hand item;
		// otherwise the main hand swings.
		InteractionHand hand = stack == player.m_21206_() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		player.m_21011_(hand, true);
		player.m_36335_().m_41524_(stack.m_41720_(), 1);
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12321_, SoundSource.NEUTRAL, 1.0F, 0.5F);
		// Refresh the technique first so the roster sent to the client reflects the newly stored
		// spirit.
		CsmNativeTechnique.refresh(player);
		CsmSync.sendRoster(player);
	}
}
