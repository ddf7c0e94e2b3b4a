// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    public final List<PreparableReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {}

    /**
     * Only listed here; Forge registers it with the client resource manager.
     */
    public void registerReloadListener(PreparableReloadListener reloadListener) { listeners.add(reloadListener); }
}
