// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.init;

import net.minecraft.client.KeyMapping;

public class JujutsucraftModKeyMappings {
    public static final KeyMapping KEY_START_TECHNIQUE = new KeyMapping("key.jujutsucraft.start_technique", 82, "key.categories.jujutsucraft");
    public static final KeyMapping KEY_CHANGE_TECHNIQUE = new KeyMapping("key.jujutsucraft.change_technique", 90, "key.categories.jujutsucraft");
    public static final KeyMapping KEY_SWITCH_CURSED_TECHNIQUE = new KeyMapping("key.jujutsucraft.switch_cursed_technique", 67, "key.categories.jujutsucraft");
    public static final KeyMapping KEY_SIMPLE_DOMAIN = new KeyMapping("key.jujutsucraft.simple_domain", 71, "key.categories.jujutsucraft");
    public static final KeyMapping KEY_DOMAIN_AMPLIFICATION = new KeyMapping("key.jujutsucraft.domain_amplification", 72, "key.categories.jujutsucraft");

    public static void load() {}
}
