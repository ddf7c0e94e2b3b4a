/*
 * Mod entry point: on construction it registers the common and client configs and loads the
 * gamerules. It then attaches each deferred register to the mod event bus and registers the
 * network channels, including those for each form.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.dabura.DaburaForm;
import com.obsadex.jujutsuslop.naoya.NaoyaForm;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.rika.PartialRikaAppearance;
import com.obsadex.jujutsuslop.rika.RikaMenuTypes;
import com.obsadex.jujutsuslop.yuki.YukiForm;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Must match MOD_ID, which other code uses as the namespace.
 */
@Mod("jujutsuslop")
public class JujutsuSlop {

    public static final String MOD_ID = "jujutsuslop";
    public static final Logger LOGGER = LogManager.getLogger();

    public JujutsuSlop() {
        // Deferred registers are attached to this mod-lifecycle bus, not to the game event bus.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Config
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ModConfigs.COMMON_SPEC);
        // Both config specs are registered before anything else in the constructor.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ModConfigs.CLIENT_SPEC);

        // Gamerules (must be referenced on both client and server)
        JslopGamerules.init();

        // Register all deferred registers
        ModItems.ITEMS.register(modEventBus);
        // Each registry is only populated once the bus fires its register events, after this
        // constructor returns.
        ModEntities.ENTITY_TYPES.register(modEventBus);
        RikaMenuTypes.MENU_TYPES.register(modEventBus);
        ModParticles.PARTICLES.register(modEventBus);
        ModSounds.SOUNDS.register(modEventBus);

        // Network packets
        ModNetwork.register();

        // Form networking
        DaburaForm.registerNetwork();
        // Each form sets up its own packets after the shared channel in ModNetwork has been
        // registered.
        YukiForm.registerNetwork();
        NaoyaForm.registerNetwork();
        PartialRikaAppearance.registerNetwork();

        // Logged after every registration step above has run.
        LOGGER.info("Jujutsu Slop initialising...");
    }
}
