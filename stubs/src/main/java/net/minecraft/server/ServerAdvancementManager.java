// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();
    public void register(Advancement a) { advancements.put(a.m_138327_(), a); }
    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }
    public Advancement getAdvancement(ResourceLocation id) { return m_136041_(id); }
    public Collection<Advancement> m_136028_() { return advancements.values(); }
}
