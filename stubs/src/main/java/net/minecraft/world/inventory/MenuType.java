// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public interface MenuSupplier<T extends AbstractContainerMenu> { T m_39994_(int id, Inventory inventory); }
    private final MenuSupplier<T> constructor;
    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }
    public T m_39985_(int id, Inventory inventory) { return constructor.m_39994_(id, inventory); }
    public T create(int id, Inventory inventory) { return m_39985_(id, inventory); }
}
