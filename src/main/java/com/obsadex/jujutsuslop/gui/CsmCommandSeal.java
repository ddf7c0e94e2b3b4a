package com.obsadex.jujutsuslop.gui;

/** Marks the CSM command-seal screen, during which SealMovement keeps the player's movement keys live. */
public interface CsmCommandSeal {
}
