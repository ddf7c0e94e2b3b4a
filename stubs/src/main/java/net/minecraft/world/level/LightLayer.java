// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
