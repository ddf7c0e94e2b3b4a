// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();
    /**
     * Always null in this stub, unlike the game, which looks the owner up by UUID in its level.
     */
    default LivingEntity m_269323_() { return null; }
}
