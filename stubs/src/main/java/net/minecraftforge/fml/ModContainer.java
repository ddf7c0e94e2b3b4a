// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.fml;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }
}
