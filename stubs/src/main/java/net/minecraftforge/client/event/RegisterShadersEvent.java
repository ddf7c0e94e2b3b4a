// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;
    public final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceProvider resourceProvider) { this.resourceProvider = resourceProvider; }

    public ResourceProvider getResourceProvider() { return resourceProvider; }

    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shaderInstance);
        // Calls back at once; Forge queues the pair and calls back only after the shaders load.
        onLoaded.accept(shaderInstance);
    }
}
