/*
 * Holds a spirit's PRESS_Z flag true for a short window after a control command starts. begin
 * marks the spirit and records the start time from the spirit's own level clock. The living-tick
 * handler then keeps PRESS_Z set until HOLD_TICKS have passed, or clears the markers early once
 * the spirit's skill is back to 0.
 */
package com.obsadex.jujutsuslop.csm;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CsmCommandLifecycle {
  public static final String ACTIVE = "JSLOP_CONTROL_COMMAND";
  private static final String START = "JSLOP_CONTROL_COMMAND_START";
  private static final int HOLD_TICKS = 20;
  private CsmCommandLifecycle() {}

  public static void begin(Entity spirit) {
    spirit.getPersistentData().putBoolean(ACTIVE, true);
    spirit.getPersistentData().putLong(START, spirit.level().getGameTime());
    spirit.getPersistentData().putBoolean("PRESS_Z", true);
  }

  @SubscribeEvent
  public static void onLivingTick(LivingEvent.LivingTickEvent event) {
    Entity spirit = event.getEntity();
    if (!(spirit.level() instanceof ServerLevel)
        || !spirit.getPersistentData().getBoolean(ACTIVE)) return;
    double skill = spirit.getPersistentData().getDouble("skill");
    long age = spirit.level().getGameTime()
      - spirit.getPersistentData().getLong(START);
    // A skill of 0 clears the markers without touching PRESS_Z; otherwise, for a command started
    // at tick 1000, PRESS_Z is held through tick 1019 and released at tick 1020.
    if (skill == 0.0D) clear(spirit);
    else if (age >= HOLD_TICKS) {
      spirit.getPersistentData().putBoolean("PRESS_Z", false);
      clear(spirit);
    } else {
      // Keep PRESS_Z held until the command has run for HOLD_TICKS.
      spirit.getPersistentData().putBoolean("PRESS_Z", true);
    }
  }

  private static void clear(Entity spirit) {
    spirit.getPersistentData().remove(ACTIVE);
    spirit.getPersistentData().remove(START);
  }
}
