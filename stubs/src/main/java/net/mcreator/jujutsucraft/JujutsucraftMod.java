// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings;
import net.mcreator.jujutsucraft.init.JujutsucraftModMenus;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.KeyMessage;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class JujutsucraftMod {
    public static final String MODID = "jujutsucraft";
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel PACKET_HANDLER = NetworkRegistry.newSimpleChannel(new ResourceLocation(MODID, MODID), () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
    private static int messageID = 0;

    static {
        addNetworkMessage(JujutsucraftModVariables.PlayerVariablesSyncMessage.class, JujutsucraftModVariables.PlayerVariablesSyncMessage::buffer, JujutsucraftModVariables.PlayerVariablesSyncMessage::new, JujutsucraftModVariables.PlayerVariablesSyncMessage::handler);
        addNetworkMessage(KeyMessage.class, KeyMessage::buffer, KeyMessage::new, KeyMessage::handler);
    }

    public static <T> void addNetworkMessage(Class<T> messageType, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, Supplier<NetworkEvent.Context>> messageConsumer) {
        PACKET_HANDLER.registerMessage(messageID++, messageType, encoder, decoder, messageConsumer);
    }

    public static void load() {
        JujutsucraftModMobEffects.load();
        JujutsucraftModItems.load();
        JujutsucraftModAttributes.load();
        JujutsucraftModParticleTypes.load();
        JujutsucraftModEntities.load();
        JujutsucraftModGameRules.load();
        JujutsucraftModKeyMappings.load();
        JujutsucraftModMenus.load();
    }

    @Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class Registration {
        @SubscribeEvent
        public static void commonSetup(FMLCommonSetupEvent event) { load(); }
    }
}
