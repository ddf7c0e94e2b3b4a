// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core.portal;

import net.minecraft.world.entity.EntityType;

public class PortalManipulation {
    public static Portal createReversePortal(Portal portal, EntityType<Portal> entityType) {
        Portal reverse = new Portal(entityType, portal.getDestinationWorld());
        reverse.setOriginPos(portal.getDestPos());
        reverse.setDestinationDimension(portal.m_9236_().m_46472_());
        reverse.setDestination(portal.getOriginPos());
        reverse.setOrientationAndSize(portal.axisW, portal.axisH.m_82490_(-1), portal.width, portal.height);
        reverse.portalTag = portal.portalTag;
        reverse.specialShape = portal.specialShape;
        return reverse;
    }
}
