// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_, float f_268474_) {
    public String msgId() { return f_268677_; }
}
