// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.util.random;

import java.util.List;

public class WeightedRandomList<E> {
    private final List<E> items;
    private WeightedRandomList(List<? extends E> items) { this.items = List.copyOf(items); }
    public static <E> WeightedRandomList<E> m_146328_(List<E> items) { return new WeightedRandomList<>(items); }
    public static <E> WeightedRandomList<E> create(List<E> items) { return m_146328_(items); }
    public static <E> WeightedRandomList<E> m_146332_() { return new WeightedRandomList<>(List.of()); }
    public List<E> m_146338_() { return items; }
    public List<E> unwrap() { return items; }
    public boolean m_146337_() { return items.isEmpty(); }
}
