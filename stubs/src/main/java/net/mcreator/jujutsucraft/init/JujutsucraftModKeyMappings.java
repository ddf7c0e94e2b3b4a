// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.network.KeyMessage;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class JujutsucraftModKeyMappings {
    public static final KeyMapping KEY_START_TECHNIQUE = key("key.jujutsucraft.start_technique", 82, KeyMessage.START_TECHNIQUE);
    public static final KeyMapping KEY_CHANGE_TECHNIQUE = key("key.jujutsucraft.change_technique", 90, KeyMessage.CHANGE_TECHNIQUE);
    public static final KeyMapping KEY_REVERSE_CURSED_TECHNIQUE = key("key.jujutsucraft.reverse_cursed_technique", 88, KeyMessage.REVERSE_CURSED_TECHNIQUE);
    public static final KeyMapping KEY_SWITCH_CURSED_TECHNIQUE = new KeyMapping("key.jujutsucraft.switch_cursed_technique", 67, "key.categories.jujutsucraft");
    public static final KeyMapping KEY_SIMPLE_DOMAIN = new KeyMapping("key.jujutsucraft.simple_domain", 71, "key.categories.jujutsucraft");
    public static final KeyMapping KEY_DOMAIN_AMPLIFICATION = new KeyMapping("key.jujutsucraft.domain_amplification", 72, "key.categories.jujutsucraft");

    /** A key whose presses and releases are sent to the server, where the key's procedure runs. */
    private static KeyMapping key(String name, int code, int id) {
        return new KeyMapping(name, code, "key.categories.jujutsucraft") {
            private boolean isDownOld = false;

            @Override
            public void m_7249_(boolean isDown) {
                super.m_7249_(isDown);
                if (isDownOld != isDown && Minecraft.m_91087_().f_91074_ != null)
                    JujutsucraftMod.PACKET_HANDLER.sendToServer(new KeyMessage(id, isDown ? 0 : 1));
                isDownOld = isDown;
            }
        };
    }

    public static void load() {}

    /** Forward, back and jump (the game's own key mappings): each change of their state is sent to the server, where it sets PRESS_W, PRESS_S or PRESS_SPACE. */
    @Mod.EventBusSubscriber(value = Dist.CLIENT)
    public static class KeyEventListener {
        private static final boolean[] held = new boolean[3];

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            Minecraft mc = Minecraft.m_91087_();
            if (event.phase != TickEvent.Phase.START || mc.f_91074_ == null) return;
            KeyMapping[] keys = {mc.f_91066_.f_92085_, mc.f_91066_.f_92087_, mc.f_91066_.f_92089_};
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].m_90857_() == held[i]) continue;
                held[i] = keys[i].m_90857_();
                JujutsucraftMod.PACKET_HANDLER.sendToServer(new KeyMessage(KeyMessage.PRESS_W + i, held[i] ? 0 : 1));
            }
        }
    }
}
