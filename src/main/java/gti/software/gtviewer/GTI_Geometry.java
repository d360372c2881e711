/*
 * Offers stateless planar geometry helpers: angle wrapping, rotation about a centre, distances,
 * and hit tests of a point against polylines and polygon rings. Shapes come as parallel X and Y
 * arrays. Multi-ring shapes store their rings one after another, with Parts giving each ring's
 * vertex count, and the with-holes tests walk those slices through the single-ring tests.
 */
package gti.software.gtviewer;

import java.util.Arrays;

public class GTI_Geometry {
    
    public static double GetExactAngle(double x, double y)
    {
        // Shifts atan2's negative results up by a full turn so the angle lies in [0, 2π): (0, -1)
        // gives 3π/2, and the origin gives 0.
        if(x == 0 && y == 0) return 0;
        double rad = Math.atan2(y,x);
        if(rad < 0) rad += 2.0 * Math.PI;
        return rad;
    }
    
    /**
     * Measures the counterclockwise turn from startAngle to endAngle, wrapping through 2π when the
     * end is smaller: start 3π/2 and end π/2 give 2π − 3π/2 + π/2 = π. Negative inputs are first
     * raised into the non-negative range; values above 2π are not reduced.
     */
    public static double GetSweepAngle(double startAngle, double endAngle)
    {
        while(startAngle < 0) startAngle += 2.0 * Math.PI;
        while(endAngle < 0) endAngle += 2.0 * Math.PI;
        if(startAngle <= endAngle)
        {
            return Math.abs(startAngle - endAngle);
        }
        else
        {
            return (2.0 * Math.PI) - startAngle + endAngle;
        }
    }
    
    /**
     * Translates pt so the centre is the origin, applies the rotation matrix for rad, and
     * translates back into a new point.
     */
    public static DoublePoint RotatePoint(DoublePoint rotCenter, double rad, DoublePoint pt)
    {
        double cosT = Math.cos(rad);
        double sinT = Math.sin(rad);
        double x = pt.X - rotCenter.X;
        double y = pt.Y - rotCenter.Y;
        DoublePoint po = new DoublePoint(x * cosT - y * sinT + rotCenter.X, x * sinT + y *cosT + rotCenter.Y);
        return po;
    }
    
    // ---------------------------------------------------------------------------------------
	// Calculate if a Point lies on a Polyline within a tolerance
	// ---------------------------------------------------------------------------------------
    public static boolean IsPointOnLinear(DoublePoint po, double[] X, double[] Y, long nP, double tol) {
        // Equation of line is...
        // y = (Y1 - Y0) * (x - X0) / (X1 - X0) + Y0

        if(nP <= 0) return false;

        int i;
        boolean vertical;
        double xo, yo;
        double x1 = X[0];
        double y1 = Y[0];

        for (i = 1; i < nP; i++) {
            xo = x1;
            yo = y1;
            x1 = X[i];
            y1 = Y[i];
            // Zero-length segments from repeated vertices are skipped, which also keeps the
            // divisions below from dividing by zero; fewer than two points give false.
            if(xo == x1 && yo == y1) continue;
            double tDiffX,tDiffY;
            tDiffX = x1 - xo;
            tDiffY = y1 - yo;
            double absX = Math.abs(tDiffX);
            double absY = Math.abs(tDiffY);
            
            double tol2 = tol;
            // The segment is tested along its dominant axis, with vertical true when X dominates.
            // Points outside the segment's extent on that axis are skipped, so the tolerance does
            // not extend past the endpoints along it.
            if(absX >= absY) {
                vertical = true;
                if(x1 >= xo){
                    if(po.X < xo || po.X > x1) {
                        continue;
                    }
                } else
                {
                    if(po.X < x1 || po.X > xo) {
                        continue;
                    }
                }
                double dist = Math.sqrt(absX * absX + absY * absY);
                // Scaling by length over the dominant extent turns a perpendicular tolerance into
                // an offset along the other axis. For (0,0)-(4,3) with tol 1, tol2 is 1.25; at x =
                // 2 the line's y is 1.5, so a y within 1.25 of it passes, which is a perpendicular
                // distance of 1.
                tol2 = tol * dist / absX;
            } else
            {
                vertical = false;
                if(y1 >= yo)
                {
                    if(po.Y < yo || po.Y > y1) {
                        continue;
                    }
                } else
                {
                    if(po.Y < y1 || po.Y > yo) {
                        continue;
                    }
                }
                double dist = Math.sqrt(absX * absX + absY * absY);
                
                tol2 = tol * dist / absY;
            }

            if(vertical == true) {
                // slope exists...
                double yPos = yo + ((po.X - xo) * (y1 - yo) / (x1 - xo));
                if(Math.abs(po.Y - yPos) <= tol2) {
                    return true;
                }
            } else {
                double xPos = xo + ((po.Y - yo) * (x1 - xo) / (y1 - yo));
                if(Math.abs(po.X - xPos) <= tol2) {
                    return true;
                }
            }
        }

        // if we get to here then no snaps!
        return false;
    }
    
    // ---------------------------------------------------------------------------------------
	// Calculate if a Point is inside a Polygon
	// ---------------------------------------------------------------------------------------
    public static boolean IsPointInPolygon(DoublePoint po, double[]X, double[]Y, long nP, int startIndex)
    {
        // Even-odd ray test: each edge that the horizontal line through the point crosses at or to
        // the right of it flips the flag. Edges join vertices startIndex through startIndex + nP −
        // 1 with no closing edge, so a ring must repeat its first vertex at the end.
        if(nP < 3) return false;
        int j;
        double xIntercept;
        boolean isSnapOnEdge = false;
        double X0 = X[startIndex];
        double Y0 = Y[startIndex];
        for (j = 1 + startIndex; j < startIndex + nP; j++) {
            double x2 = X[j];
            double y2 = Y[j];
            // Taking each edge's Y range as open below and closed above counts a vertex shared by
            // two edges once; horizontal edges never flip the flag.
            if (po.Y > Math.min(Y0, y2)) {
                if (po.Y <= Math.max(Y0, y2)) {
                    if (po.X <= Math.max(X0, x2)) {
                        if (Y0 != y2) {
                            xIntercept = (po.Y - Y0) * (x2 - X0) / (y2 - Y0) + X0;
                            if (X0 == x2 || po.X <= xIntercept) {
                                isSnapOnEdge = !isSnapOnEdge;
                            }
                        }
                    }
                }
            }
            X0 = x2;
            Y0 = y2;
        }
        return isSnapOnEdge;
    }
    
    // ---------------------------------------------------------------------------------------
	// Calculate if a Point lies on the boundary of a Polygon with Holes
	// ---------------------------------------------------------------------------------------
    public static boolean IsPointOnPolygonWithHoles(DoublePoint po, double[]X, double[]Y, long[] Parts, long nRegions, double tol) {
        int startIndex = 0;
        for (int j = 0; j < nRegions; j++) {
            int endIndex = startIndex + (int)Parts[j];
            // Each ring is copied out and tested as a polyline, so outer boundaries and holes are
            // both checked.
            if (IsPointOnLinear(po, Arrays.copyOfRange(X, startIndex, endIndex), Arrays.copyOfRange(Y, startIndex, endIndex), Parts[j], tol) == true) {
                return true;
            }
            startIndex = endIndex;
        }
        return false;
    }
    
    // ---------------------------------------------------------------------------------------
	// Calculate if a Point is inside a Polygon Interior
	// ---------------------------------------------------------------------------------------
    public static boolean IsPointInPolygonWithHoles(DoublePoint po, double[]X, double[]Y, long[] Parts, long nRegions)
    {
        int isSnapOnEdge = 0;
        int startIndex = 0;
        for(int region = 0; region<nRegions; region++)
        {
            if(IsPointInPolygon(po, X, Y, Parts[region], startIndex))
            {
                isSnapOnEdge++;
            }
            // Rings sit consecutively in X and Y, so the next ring starts right after this one's
            // vertices.
            startIndex += Parts[region];
        }
        // inside when the point lies in an odd number of rings
        if((isSnapOnEdge & 1) != 0) return true; else return false;
    }
    
    // Calculate the distance between two points
    public static double DistanceBetweenDoublePoints(DoublePoint pt1, DoublePoint pt2)
    {
        return Math.sqrt(Math.pow(pt1.X - pt2.X, 2) + Math.pow(pt1.Y - pt2.Y,2));
    }
    
    public static double DistanceBetweenLongPoints(LongPoint pt1, LongPoint pt2)
    {
    	double X1 = pt1.X;
    	double X2 = pt2.X;
    	double Y1 = pt1.Y;
    	double Y2 = pt2.Y;
        return Math.sqrt(Math.pow(X1 - X2, 2) + Math.pow(Y1 - Y2, 2));
    }
    
    
    public static double DistanceBetweenPoints(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }
    
    // Calculate the angle between two lines
    public static float AngleBetweenLines(float fx1, float fy1, float fx2, float fy2, 
                                          float tx1, float ty1, float tx2, float ty2) {

        // Each angle is the direction from a line's second point to its first. The two tests fold
        // the difference into [-180, 180], so a difference of 270 degrees returns -90.
        float t1 = (float) Math.atan2(fy1-fy2,fx1-fx2);
        float t2 = (float) Math.atan2(ty1-ty2,tx1-tx2);
        float degs = (float) Math.toDegrees(t1 - t2) % 360;
        if(degs < -180){degs+=360;}
        if(degs > 180){degs-=360;}
        return degs;
    }
    
    /**
     * Removes whole turns until the angle lies in [-2π, 2π], keeping its sign, rather than mapping
     * it into [0, 2π).
     */
    public static double NormalizeAngleInRadians(double rad)
    {
        while(rad >  2 * Math.PI) rad -= 2 * Math.PI;
        while(rad < -2 * Math.PI) rad += 2 * Math.PI;
        return rad;
    }

}
