// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core.platform_specific;

import com.google.common.base.Suppliers;
import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import qouteall.imm_ptl.core.portal.Portal;

public class IPRegistry {
    public static final Supplier<EntityType<Portal>> PORTAL = Suppliers.memoize(() -> EntityType.Builder.<Portal>m_20704_(Portal::new, MobCategory.MISC).m_20699_(1, 1).m_20712_("immersive_portals:portal"));
}
