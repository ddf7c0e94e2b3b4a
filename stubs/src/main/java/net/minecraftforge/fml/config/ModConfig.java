// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.fml.config;

import net.minecraftforge.fml.ModContainer;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public IConfigSpec<?> getSpec() { return spec; }

    public String getModId() { return container.getModId(); }

    public String getFileName() { return fileName; }
}
