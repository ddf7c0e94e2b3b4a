// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<ResourceLocation, IGuiOverlay> overlays;
    private final List<ResourceLocation> orderedOverlays;

    public RegisterGuiOverlaysEvent(Map<ResourceLocation, IGuiOverlay> overlays, List<ResourceLocation> orderedOverlays) {
        this.overlays = overlays;
        this.orderedOverlays = orderedOverlays;
    }

    public RegisterGuiOverlaysEvent() { this(new LinkedHashMap<>(), new ArrayList<>()); }

    public Map<ResourceLocation, IGuiOverlay> getOverlays() { return overlays; }

    public List<ResourceLocation> getOrderedOverlays() { return orderedOverlays; }

    private ResourceLocation key(String id) { return new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id); }

    private void put(ResourceLocation key, IGuiOverlay overlay, boolean above) {
        // A repeated id throws IllegalStateException in this stub; Forge's own check throws
        // IllegalArgumentException for the same case.
        if (overlays.putIfAbsent(key, overlay) != null) throw new IllegalStateException("Overlay already registered: " + key);
        if (above) orderedOverlays.add(key);
        else orderedOverlays.add(0, key);
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) { put(key(id), overlay, true); }

    public void registerBelowAll(String id, IGuiOverlay overlay) { put(key(id), overlay, false); }
}
