// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"), EYES("eyes");
        private final String name;
        Anchor(String name) { this.name = name; }
        public Vec3 m_90377_(Entity e) { return this == FEET ? e.m_20182_() : new Vec3(e.m_20185_(), e.m_20188_(), e.m_20189_()); }
        public Vec3 apply(Entity e) { return m_90377_(e); }
        public static Anchor m_90384_(String name) { for (Anchor a : values()) if (a.name.equals(name)) return a; return null; }
    }
}
