// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core.ducks;

import net.minecraft.world.phys.Vec3;

public interface IERayTraceContext {
    IERayTraceContext setStart(Vec3 start);

    IERayTraceContext setEnd(Vec3 end);
}
