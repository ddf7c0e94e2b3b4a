// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core.portal;

import java.util.ArrayList;
import java.util.List;

public class GeometryPortalShape {
    public final List<TriangleInPlane> triangles = new ArrayList<>();

    public static class TriangleInPlane {
        public final double x1, y1, x2, y2, x3, y3;

        public TriangleInPlane(double x1, double y1, double x2, double y2, double x3, double y3) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
        }
    }
}
