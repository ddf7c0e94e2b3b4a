/*
 * Client-only setup on the mod bus: it registers particle sprite providers, the Rika inventory
 * screen and the key mappings. It also provides isLocalPlayerCsm, the technique check used by the
 * input handlers. That check reads the jujutsucraft player capability by reflection and treats
 * technique values 18 and 51 as Cursed Spirit Manipulation.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.client.JaggedSparkParticle;
import com.obsadex.jujutsuslop.client.SolidSquareParticle;
import com.obsadex.jujutsuslop.client.remnant.CursedMoteParticle;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The MOD bus carries the registration and setup events handled below. ClientForgeEvents listens
 * on the FORGE bus instead.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {

    /**
     * Returns true if the local player's primary OR secondary Cursed Technique is Cursed Spirit Manipulation.
     */
    public static boolean isLocalPlayerCsm(net.minecraft.client.Minecraft mc) {
        if (mc.f_91074_ == null) return false;
        // Any reflection failure, missing field or absent capability returns false, so callers
        // never see an exception.
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            java.lang.reflect.Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            net.minecraftforge.common.capabilities.Capability<Object> cap =
                    (net.minecraftforge.common.capabilities.Capability<Object>) capField.get(null);
            Object vars = mc.f_91074_.getCapability(cap, null).orElse(null);
            if (vars == null) return false;
            java.lang.reflect.Field ct1 = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            java.lang.reflect.Field ct2 = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct1.setAccessible(true);
            ct2.setAccessible(true);
            double primary = (double) ct1.get(vars);
            double secondary = (double) ct2.get(vars);
            // Example: primary 5 with secondary 51 gives true, primary 18 alone gives true, and
            // primary 5 with secondary 3 gives false.
            return primary == 18 || secondary == 18 || primary == 51 || secondary == 51;
        } catch (Exception e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.SOLID_SQUARE.get(), SolidSquareParticle.Provider::new);
        event.registerSpriteSet(ModParticles.JAGGED_SPARK.get(),  JaggedSparkParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CURSED_MOTE.get(),   CursedMoteParticle.Provider::new);
    }

    @SubscribeEvent
    public static void onClientSetup(net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent event) {
        // enqueueWork defers the screen registration to the main thread instead of running it
        // during parallel setup.
        event.enqueueWork(() -> net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                com.obsadex.jujutsuslop.rika.RikaMenuTypes.RIKA_INVENTORY.get(), com.obsadex.jujutsuslop.rika.RikaInventoryScreen::new));
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Every binding polled by ClientForgeEvents is registered here. RETURN_FROM_MISSION,
        // TOGGLE_QUEST_HUD and each entry of ABILITY_SLOTS are registered too.
        event.register(KeyBindings.OPEN_ADVANCED_MENU);
        event.register(KeyBindings.OPEN_STATUS_MENU);
        event.register(KeyBindings.HOLLOW_WICKER_BASKET);
        event.register(KeyBindings.TOGGLE_OPEN_DOMAIN);
        event.register(KeyBindings.TRANSFORM_TO_CURSED_OBJECT);
        event.register(KeyBindings.TOGGLE_ABSORBED_TECHNIQUE);
        event.register(KeyBindings.GIVE_TECHNIQUE_STARTER);
        event.register(KeyBindings.OPEN_KEYBIND_MENU);
        event.register(KeyBindings.AT_WILL_BLACK_FLASH);
        event.register(KeyBindings.BURNOUT_RECOVERY);
        event.register(KeyBindings.REGISTER_COPY);
        event.register(KeyBindings.CSM_SPIRIT_MENU);
        event.register(KeyBindings.CSM_SHOW_ABILITIES);
        event.register(KeyBindings.CSM_ACTIVATE_ABILITY);
        event.register(KeyBindings.WHEEL_OPEN);
        event.register(KeyBindings.WHEEL_CONFIG);
        event.register(KeyBindings.RETURN_FROM_MISSION);
        event.register(KeyBindings.TOGGLE_QUEST_HUD);
        for (var slot : KeyBindings.ABILITY_SLOTS) event.register(slot);
    }
}
