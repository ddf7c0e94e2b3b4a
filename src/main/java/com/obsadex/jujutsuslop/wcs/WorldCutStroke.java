/*
 * Reduces a screen stroke to one line segment. fit takes the principal axis of the points, orients
 * it from the first point toward the last and spans the points' projections on it. approximate
 * uses a horizontal 24-unit segment centred on the last point when no axis exists, and stretches
 * fits shorter than 24 units to 24 about their midpoint.
 */
package com.obsadex.jujutsuslop.wcs;

import java.util.List;

/** Straight-line approximation of a left-drag stroke on screen. */
public final class WorldCutStroke {
    public record Point(double x, double y) {}
    public record Line(Point start, Point end, double length) {}

    private WorldCutStroke() {}

    /** Use the stroke's principal axis, stretched to at least 24 units around its center. */
    public static Line approximate(List<Point> stroke) {
        if (stroke.isEmpty()) return null;
        Line fit = fit(stroke);
        // The last point serves only as the fallback centre; a successful short fit is re-centred
        // on its own midpoint instead.
        Point center = stroke.get(stroke.size() - 1);
        if (!Double.isFinite(center.x) || !Double.isFinite(center.y)) return null;
        if (fit == null) return new Line(new Point(center.x - 12.0, center.y),
            new Point(center.x + 12.0, center.y), 24.0);
        if (fit.length >= 24.0) return fit;
        double directionX = (fit.end.x - fit.start.x) / fit.length;
        double directionY = (fit.end.y - fit.start.y) / fit.length;
        center = new Point((fit.start.x + fit.end.x) * 0.5,
            (fit.start.y + fit.end.y) * 0.5);
        return new Line(new Point(center.x - directionX * 12.0, center.y - directionY * 12.0),
            new Point(center.x + directionX * 12.0, center.y + directionY * 12.0), 24.0);
    }

    public static Line fit(List<Point> stroke) {
        if (stroke.size() < 2) return null;
        double meanX = 0.0, meanY = 0.0;
        for (Point point : stroke) {
            if (!Double.isFinite(point.x) || !Double.isFinite(point.y)) return null;
            meanX += point.x; meanY += point.y;
        }
        meanX /= stroke.size(); meanY /= stroke.size();
        double covarianceX = 0.0, covarianceXY = 0.0, covarianceY = 0.0;
        for (Point point : stroke) {
            double x = point.x - meanX, y = point.y - meanY;
            covarianceX += x * x; covarianceXY += x * y; covarianceY += y * y;
        }
        // Coincident points have no direction.
        if (covarianceX + covarianceY < 0.000001) return null;
        // Half of atan2(2Sxy, Sxx - Syy) is the major-axis angle: for (0,0), (1,1), (2,2) the sums
        // are 2, 2 and 2, giving 0.5 * atan2(4, 0) = 45 degrees.
        double angle = 0.5 * Math.atan2(2.0 * covarianceXY, covarianceX - covarianceY);
        double directionX = Math.cos(angle), directionY = Math.sin(angle);
        Point first = stroke.get(0), last = stroke.get(stroke.size() - 1);
        // The axis has no inherent sign, so it is pointed along the drawing direction.
        if ((last.x - first.x) * directionX + (last.y - first.y) * directionY < 0.0) {
            directionX = -directionX; directionY = -directionY;
        }
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (Point point : stroke) {
            double projection = (point.x - meanX) * directionX
                + (point.y - meanY) * directionY;
            min = Math.min(min, projection); max = Math.max(max, projection);
        }
        return new Line(new Point(meanX + directionX * min, meanY + directionY * min),
            new Point(meanX + directionX * max, meanY + directionY * max), max - min);
    }
}
