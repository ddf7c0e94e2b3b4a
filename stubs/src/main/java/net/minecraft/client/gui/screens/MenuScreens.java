// Stand-in for the host (Minecraft client): the menu-type to screen table that opens a container's screen.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> { U m_96214_(T menu, Inventory inv, Component title); }
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /**
     * A second registration replaces the first, where Minecraft throws.
     */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> ctor) { SCREENS.put(type, ctor); }

    /** What the client does on an open-container packet: builds its own menu and the registered screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends AbstractContainerMenu> void m_96201_(MenuType<T> type, Minecraft mc, int id, Component title) {
        ScreenConstructor ctor = SCREENS.get(type);
        // Returns silently; Minecraft logs a warning here.
        if (ctor == null || mc.f_91074_ == null) return;
        T menu = type.m_39985_(id, mc.f_91074_.m_150109_());
        Screen screen = ctor.m_96214_(menu, mc.f_91074_.m_150109_(), title);
        mc.f_91074_.f_36096_ = menu;
        mc.m_91152_(screen);
    }
}
