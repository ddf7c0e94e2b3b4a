// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core.portal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public class Portal extends Entity {
    public String portalTag;
    public GeometryPortalShape specialShape;
    public boolean hasCrossPortalCollision;
    protected ResourceKey<Level> dimensionTo;
    protected Vec3 destination = Vec3.f_82478_;
    protected Vec3 origin = Vec3.f_82478_;
    protected Vec3 axisW = new Vec3(1, 0, 0), axisH = new Vec3(0, 1, 0);
    protected double width = 1, height = 1;
    private boolean interactable = true, teleportable = true;

    public Portal(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Both save-data overrides are empty here, so no portal field is written to or read back from
     * NBT, while Immersive Portals saves and loads them.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    public Level level() { return m_9236_(); }

    public Vec3 position() { return origin; }

    public void setOriginPos(Vec3 pos) { origin = pos; m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public Vec3 getOriginPos() { return origin; }

    public void setDestinationDimension(ResourceKey<Level> dim) { dimensionTo = dim; }

    public ResourceKey<Level> getDestDim() { return dimensionTo; }

    public void setDestination(Vec3 pos) { destination = pos; }

    public Vec3 getDestPos() { return destination; }

    public void setOrientationAndSize(Vec3 axisW, Vec3 axisH, double width, double height) {
        this.axisW = axisW.m_82541_();
        this.axisH = axisH.m_82541_();
        this.width = width;
        this.height = height;
    }

    public Vec3 getNormal() { return axisW.m_82537_(axisH).m_82541_(); }

    public Vec3 getContentDirection() { return getNormal().m_82490_(-1); }

    public Level getDestinationWorld() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || dimensionTo == null ? null : server.m_129880_(dimensionTo);
    }

    public boolean isInteractable() { return interactable; }

    public void setInteractable(boolean value) { interactable = value; }

    public boolean isTeleportable() { return teleportable; }

    public void setTeleportable(boolean value) { teleportable = value; }

    public boolean canTeleportEntity(Entity entity) { return teleportable && entity != this; }

    /**
     * Only shifts by destination minus origin here; Immersive Portals also applies the portal's
     * rotation and scale.
     */
    public Vec3 transformPoint(Vec3 pos) { return pos.m_82546_(origin).m_82549_(destination); }

    /**
     * Returned unchanged here; Immersive Portals applies rotation and scale.
     */
    public Vec3 transformLocalVec(Vec3 vec) { return vec; }

    public Vec3 transformLocalVecNonScale(Vec3 vec) { return vec; }

    public double getDistanceToPlane(Vec3 pos) { return pos.m_82546_(origin).m_82526_(getNormal()); }

    public boolean lenientIsPointInPortalProjection(Vec3 pos, double leniency) {
        Vec3 offset = pos.m_82546_(origin);
        return Math.abs(offset.m_82526_(axisW)) <= width / 2 + leniency && Math.abs(offset.m_82526_(axisH)) <= height / 2 + leniency;
    }

    public Vec3 rayTrace(Vec3 from, Vec3 to) {
        double a = getDistanceToPlane(from), b = getDistanceToPlane(to);
        if (a <= 0 || b > 0) return null;
        Vec3 hit = from.m_82549_(to.m_82546_(from).m_82490_(a / (a - b)));
        return lenientIsPointInPortalProjection(hit, 0) ? hit : null;
    }
}
