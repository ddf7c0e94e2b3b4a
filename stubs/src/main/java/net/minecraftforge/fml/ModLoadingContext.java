// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    public final List<ModConfig> configs = new ArrayList<>();
    /**
     * Fixed default container; in Forge the loader sets the active container for each mod as it
     * loads.
     */
    private ModContainer active = new ModContainer("jujutsuslop");

    public static ModLoadingContext get() { return INSTANCE; }

    public ModContainer getActiveContainer() { return active; }

    public void setActiveContainer(ModContainer container) { active = container; }

    public String getActiveNamespace() { return active.getModId(); }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        configs.add(new ModConfig(type, spec, active, active.getModId() + "-" + type.extension() + ".toml"));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        configs.add(new ModConfig(type, spec, active, fileName));
    }
}
