package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JslopGamerules;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While keep-curses is enabled and the dying player has cursed spirit data,
 * keepInventory is turned on for the native death procedure and turned off
 * again when it returns. With keep-curses off, stored spirits are unfrozen
 * before the native release.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.EntityDieProcedure", remap = false)
public class CsmDeathMixin {

    /** Players whose death turned keepInventory on. */
    private static final Set<UUID> keepInventoryFlipped = new HashSet<>();

    /**
     * Runs before the native death handling so keepInventory is already set when that handling
     * checks it.
     */
    @Inject(method = "onEntityDeath", at = @At("HEAD"), remap = false)
    private static void onDeathHead(LivingDeathEvent event, CallbackInfo ci) {
        // Only server players are handled; other dying entities keep native behaviour.
        if (!(event != null && event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_20194_() == null) return;
        if (!JslopGamerules.isEnabled(player, JslopGamerules.CSM_KEEP_CURSES)) {
            thawStoredSpiritsBeforeNativeRelease(player);
            return;
        }
        // A player with no cursed spirit manipulation data gets no keepInventory change.
        if (player.getPersistentData().m_128459_("data_cursed_spirit_manipulation1") == 0) return;
        // Key the restore to whether WE set it, not to what it was before: if
        // another mod already had keepInventory true we leave it untouched.
        net.minecraft.world.level.GameRules rules = player.m_20194_().m_129900_();
        if (!rules.m_46207_(net.minecraft.world.level.GameRules.f_46133_)) {
            // The player is recorded only when this call flipped the rule, so the return hook
            // knows whether to undo it.
            rules.m_46170_(net.minecraft.world.level.GameRules.f_46133_).m_46246_(true, player.m_20194_());
            keepInventoryFlipped.add(player.m_20148_());
        }
    }

    /**
     * Undoes the flip from onDeathHead after the native procedure has finished.
     */
    @Inject(method = "onEntityDeath", at = @At("RETURN"), remap = false)
    private static void onDeathReturn(LivingDeathEvent event, CallbackInfo ci) {
        if (!(event != null && event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_20194_() == null) return;
        // remove returns false for players not flipped here, so a keepInventory set elsewhere
        // stays on.
        if (keepInventoryFlipped.remove(player.m_20148_())) {
            player.m_20194_().m_129900_().m_46170_(GameRules.f_46133_).m_46246_(false, player.m_20194_());
        }
    }

    /** Unfreezes the player's spirits stored in the cursed spirit manipulation dimension. */
    private static void thawStoredSpiritsBeforeNativeRelease(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        net.minecraft.world.level.GameRules rules = server.m_129900_();
        // With keepInventory already on, the spirits are left as they are.
        if (rules.m_46207_(net.minecraft.world.level.GameRules.f_46133_)) return;
        ServerLevel csmDim = server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                Registries.f_256858_, new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
        if (csmDim == null) return;
        double friendNum = player.getPersistentData().m_128459_("friend_num");
        // A friend number of zero counts as no stored spirits.
        if (friendNum == 0) return;
        String ownerName = player.m_7755_().getString();
        for (Entity spirit : csmDim.m_8583_()) {
            // A spirit must be alive and match both the owner name and the friend number to be
            // unfrozen.
            if (spirit.m_6084_() && ownerName.equals(spirit.getPersistentData().m_128461_("owner_name_data"))
                    && spirit.getPersistentData().m_128459_("friend_num_worker") == friendNum)
                spirit.m_20242_(false);
        }
    }
}
