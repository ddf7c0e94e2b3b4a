/*
 * Fills one vanilla creative tab with the cursed remnant arm item, followed by one item per
 * remnant kind.
 */
package com.obsadex.jujutsuslop.remnant;

import com.obsadex.jujutsuslop.ModItems;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Adds the remnant items to a creative tab. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RemnantRegistration {
    private RemnantRegistration() {}

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is left unchanged.
        if (event.getTabKey() != CreativeModeTabs.f_256968_) return;
        event.accept(ModItems.CURSED_REMNANTS);
        // Kinds are added in enum declaration order.
        for (Remnant r : Remnant.values()) event.accept(ModItems.REMNANTS.get(r));
    }
}
