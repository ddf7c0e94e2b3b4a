/*
 * Prices and charges the cursed energy for a CSM skill on the server. pay reads the owner's
 * player-variables capability, subtracts the price from PlayerCursePower and syncs it, then
 * returns a Receipt whose rollback adds the same amount back. A null return means the owner was
 * refused and has been told why on the action bar.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.progression.PlayerProgression;

import java.util.Locale;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/** Server-side CSM payment. Returns a receipt for rollback
 * if downstream state commitment fails. */
public final class CsmCastPayment {
  public record Receipt(JujutsucraftModVariables.PlayerVariables variables, double amount) {
    public void rollback(ServerPlayer owner) {
      variables.PlayerCursePower += amount;
      variables.syncPlayerVariables(owner);
    }
  }

  /**
   * Creative owners pay 0. Otherwise the base cost is scaled by the reserve multiplier, halved
   * under the Sukuna effect, multiplied by 0.1 raised to the Six Eyes amplifier plus one, and
   * rounded after each step, then multiplied by the progression cost factor. For example, a base
   * of 100 with multiplier 1.5 and Six Eyes amplifier 0 gives 150, then 15.
   */
  public static double price(ServerPlayer owner, int skill) {
    if (owner.isCreative()) return 0.0D;
    double value = CsmAbilityCosts.baseCost(skill);
    value = Math.round(value * CsmAbilityCosts.reserveMultiplier(
      owner.getPersistentData().getInt("jslop_qoc_ce_level")));
    if (owner.hasEffect(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) value = Math.round(value * 0.5D);
    MobEffectInstance eyes = owner.getEffect(JujutsucraftModMobEffects.SIX_EYES.get());
    if (eyes != null) value = Math.round(value *
      Math.pow(0.1D, Math.max(0, eyes.getAmplifier()) + 1));
    return value * PlayerProgression.costFactor(owner);
  }

  public static Receipt pay(ServerPlayer owner, int skill) {
    JujutsucraftModVariables.PlayerVariables vars = owner.getCapability(
      JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
    if (vars == null) { refuse(owner, "Cursed energy is unavailable."); return null; }
    double cost = price(owner, skill);
    // A negative pending change reduces what can be spent, while a positive one is ignored; e.g.
    // 100 power with a change of -30 leaves 70.
    double available = vars.PlayerCursePower + Math.min(0.0D, vars.PlayerCursePowerChange);
    if (!Double.isFinite(cost) || cost < 0.0D || !Double.isFinite(available)) {
      refuse(owner, "Cursed energy is unavailable."); return null;
    }
    if (!owner.isCreative() && available < cost) {
      refuse(owner, "Not enough cursed energy (" + format(cost) + " CE required).");
      return null;
    }
    vars.PlayerCursePower -= cost;
    vars.syncPlayerVariables(owner);
    return new Receipt(vars, cost);
  }

  private static String format(double cost) {
    // Whole costs print without decimals and others with one, e.g. 12.0 as 12 and 7.46 as 7.5.
    return cost == Math.rint(cost) ? Long.toString((long) cost)
      : String.format(Locale.ROOT, "%.1f", cost);
  }

  private static void refuse(ServerPlayer owner, String message) {
    owner.displayClientMessage(Component.literal(message), true);
  }

  private CsmCastPayment() {}
}
