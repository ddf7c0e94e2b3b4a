// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_();
    boolean m_7983_();
    ItemStack m_8020_(int slot);
    ItemStack m_7407_(int slot, int count);
    ItemStack m_8016_(int slot);
    void m_6836_(int slot, ItemStack stack);
    default void m_6596_() {}
    /**
     * Defaults to true here, whereas in Minecraft stillValid has no default.
     */
    default boolean m_6542_(Player player) { return true; }
    void m_6211_();
    default int m_6893_() { return 64; }
    default int m_18947_(Item item) { int n = 0; for (int i = 0; i < m_6643_(); i++) { ItemStack s = m_8020_(i); if (s.m_41720_() == item) n += s.m_41613_(); } return n; }
    default int getContainerSize() { return m_6643_(); }
    default ItemStack getItem(int slot) { return m_8020_(slot); }
    default void setItem(int slot, ItemStack stack) { m_6836_(slot, stack); }
}
