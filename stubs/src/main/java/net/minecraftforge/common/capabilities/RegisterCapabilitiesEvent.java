// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    public RegisterCapabilitiesEvent() {}

    public <T> void register(Class<T> type) { CapabilityManager.INSTANCE.register(type); }
}
