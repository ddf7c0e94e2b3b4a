/*
 * Hooks the mod event bus to register the Sukuna entity's attributes and list its spawn egg in one
 * creative tab. The handlers are static, as the bus subscriber annotation requires.
 */
package com.obsadex.jujutsuslop.sukuna;

import com.obsadex.jujutsuslop.ModEntities;
import com.obsadex.jujutsuslop.ModItems;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SukunaRegistration {
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.RYOMEN_SUKUNA.get(), RyomenSukunaEntity.attributes().m_22265_());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is skipped, so the egg appears in this single tab only.
        if (event.getTabKey() == CreativeModeTabs.f_256731_)
            event.accept(ModItems.RYOMEN_SUKUNA_SPAWN_EGG);
    }
}
