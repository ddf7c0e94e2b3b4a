// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;
    public boolean m_41519_(Item item) { return m_41521_(item, 0.0F) > 0.0F; }
    public boolean isOnCooldown(Item item) { return m_41519_(item); }
    public float m_41521_(Item item, float partial) {
        int[] c = cooldowns.get(item);
        if (c == null) return 0.0F;
        float total = c[1] - c[0], left = c[1] - (tickCount + partial);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }
    public float getCooldownPercent(Item item, float partial) { return m_41521_(item, partial); }
    public void m_41524_(Item item, int ticks) { cooldowns.put(item, new int[]{tickCount, tickCount + ticks}); }
    public void addCooldown(Item item, int ticks) { m_41524_(item, ticks); }
    public void m_41527_(Item item) { cooldowns.remove(item); }
    public void m_41518_() { tickCount++; cooldowns.values().removeIf(c -> c[1] <= tickCount); }
}
