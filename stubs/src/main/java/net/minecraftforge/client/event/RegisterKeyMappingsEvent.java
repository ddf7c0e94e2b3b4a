// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    /**
     * Only collected here; Forge also adds it to the game options.
     */
    public void register(KeyMapping key) { mappings.add(key); }
}
