package com.obsadex.jujutsuslop.gui;

/** Marks the CSM command-seal screens (the spirit and ability menus), during which SealMovement keeps the player's movement keys live. */
public interface CsmCommandSeal {
}
