package gti.software.gtviewer;

/**
 * Strokes arcs, ellipses and circles into integer point lists by sampling their parametric
 * equations at a fixed angular step, then rotating about the element's center and translating to
 * it.
 */
public class GTV_ElementUtilities {

    public GTV_ElementUtilities() {
    }

    /**
     * Writes the stroked points of an elliptical arc into pPointList starting at nIndex.
     * pPointList must hold at least nIndex plus the point count, or an
     * ArrayIndexOutOfBoundsException is thrown. dfStrokeAngleInDegrees must be positive.
     */
    public static GTV_ElementLongPoint[] StrokeArc32(
                                    GTV_Arc32_Element pParentArc,
                                    GTV_ElementLongPoint[] pPointList,
                                    int nIndex, 
                                    double dfStrokeAngleInDegrees) {

    // Example: a 5 degree stroke gives about 0.0873 radians.
    double dfAngleInRadians = (dfStrokeAngleInDegrees * Math.PI) / 180;

    // One point per whole step plus the two ends. A sweep of pi/2 at 5 degrees gives 2 + 18 = 20
    // points. A zero sweep still gives 2 points, both at the start angle. Math.abs keeps the count
    // positive for negative, clockwise sweeps.
    int nNumPointsRequired = 2 + (int) Math.abs(pParentArc.SweepAngle / dfAngleInRadians) ;

    // Point count for half a turn; at 5 degrees this is round(36.0) = 36.
    int nNumQuadrantPoints = (int) Math.round(Math.PI / dfAngleInRadians);

    double dfStartAngle = pParentArc.StartAngle;
    double dfSweepAngle = pParentArc.SweepAngle;

    int nNumPointsAdded;

    // Only sweeps longer than about half a turn are normalized. Cos and sin are periodic, so
    // leaving a shorter arc's start angle as it is yields the same points.
    if (nNumPointsRequired > nNumQuadrantPoints) {
        // Normalize the angles to within one full turn
        while (dfStartAngle > 2 * Math.PI)
            dfStartAngle -= 2 * Math.PI;
        while (dfStartAngle < -2 * Math.PI)
            dfStartAngle += 2 * Math.PI;

        // A sweep of 3*pi becomes pi, while a sweep of exactly 2*pi is kept, so a full turn is not
        // reduced to nothing.
        while (dfSweepAngle > 2 * Math.PI)
            dfSweepAngle -= 2 * Math.PI;
        while (dfSweepAngle < -2 * Math.PI)
            dfSweepAngle += 2 * Math.PI;

        // Recounted because the normalized sweep may be shorter than the original one.
        nNumPointsRequired = 2 + (int) Math.abs(dfSweepAngle / dfAngleInRadians);
    }

    // The rotation is the same for every point, so its sine and cosine are computed once, outside
    // the loop.
    double dfCosT = Math.cos(pParentArc.Rotation);
    double dfSinT = Math.sin(pParentArc.Rotation);

    double dfAngle = dfStartAngle;
    // Dividing by the count minus one makes the last point land exactly on start plus sweep. With
    // 20 points over pi/2, each step is pi/38. A negative sweep gives a negative step, so the
    // points run clockwise.
    double dfAngleIncrement = dfSweepAngle/(nNumPointsRequired - 1);

    for (nNumPointsAdded = 0; nNumPointsAdded < nNumPointsRequired; nNumPointsAdded++) {
        /*
         * First we produce the correct arc/ellipse, then we rotate it.
         * We do that like this because  the arc/ellipse points are
         * supposed to move along a rotated major and minor axis, so
         * we are "moving" along a line retrieved by using
         * the arc/ellipse parametric equations.
         */
        double dfBaseX = pParentArc.PrimaryAxis * Math.cos(dfAngle);
        double dfBaseY = pParentArc.SecondaryAxis * Math.sin(dfAngle);

        /*
         * After rotating the point in question, we translate
         * it to the position x and y coordinates - the
         * arc/ellipse axis.
         */
        double dfX = dfBaseX * dfCosT - dfBaseY * dfSinT + pParentArc.Center.X;
        double dfY = dfBaseX * dfSinT + dfBaseY * dfCosT + pParentArc.Center.Y;

        // The int casts truncate toward zero rather than round.
        pPointList[nIndex + nNumPointsAdded] = new GTV_ElementLongPoint((int)dfX, (int)dfY);
        dfAngle += dfAngleIncrement;
    }

    // The result is a new array, one slot per stroked point, copied from nIndex onward in pPointList.
    GTV_ElementLongPoint[] pListToTrim = new GTV_ElementLongPoint[nNumPointsAdded];
    System.arraycopy(pPointList, nIndex, pListToTrim, 0, nNumPointsAdded);
    return pListToTrim;
    }

    /**
     * Same stroking as StrokeArc32, for an arc with double-precision fields. Points are written
     * from index nNumberOfPoints, which must leave room in pPointList for the whole count.
     */
    public static GTV_ElementLongPoint[] StrokeArc64(
                            GTV_Arc64_Element pParentArc,
                            int nNumberOfPoints,
                            double dfStrokeAngleInDegrees,
                            GTV_ElementLongPoint[] pPointList) {

        double dfAngleInRadians = dfStrokeAngleInDegrees * Math.PI / 180;

        // Casting before Math.abs gives the same count as StrokeArc32, because the cast truncates
        // toward zero either way.
        int nRequiredNumberOfPoints = Math.abs((int)(pParentArc.SweepAngle / dfAngleInRadians)) + 2;

        int nNumQuadrantPoints = (int) Math.round(Math.PI / dfAngleInRadians);

        int nPointsAdded;

        double dfStartAngle = pParentArc.StartAngle;
        double dfSweepAngle = pParentArc.SweepAngle;

        if (nRequiredNumberOfPoints > nNumQuadrantPoints) {
            // Normalize the angles to within one full turn
            while (dfStartAngle > 2 * Math.PI) {
                dfStartAngle -= 2 * Math.PI;
            }
            while (dfStartAngle < -2 * Math.PI) {
                dfStartAngle += 2 * Math.PI;
            }

            // Leaves the sweep within [-2*pi, 2*pi]; a sweep of exactly 2*pi stays a full turn.
            while (dfSweepAngle > 2 * Math.PI) {
                dfSweepAngle -= 2 * Math.PI;
            }
            while (dfSweepAngle < -2 * Math.PI) {
                dfSweepAngle += 2 * Math.PI;
            }

            nRequiredNumberOfPoints = Math.abs( (int)( dfSweepAngle / dfAngleInRadians ) ) + 2;
        }

        double dfCosT = Math.cos (pParentArc.Rotation);
        double dfSinT = Math.sin (pParentArc.Rotation);

        double dfCurrentAngle = dfStartAngle;
        // A step of sweep over count minus one ends the last point on the arc's end angle.
        double dfAngleIncrement = dfSweepAngle / (nRequiredNumberOfPoints - 1);

        for (nPointsAdded = 0; nPointsAdded < nRequiredNumberOfPoints; nPointsAdded++) {
            // First we produce the correct arc/ellipse, then we rotate it.
            // We do that like this because  the arc/ellipse points are
            // supposed to move along a rotated major and minor axis, so
            // we are "moving" along a line retrieved by using
            // the arc/ellipse parametric equations.

            double dfX = pParentArc.PrimaryAxis * Math.cos (dfCurrentAngle);
            double dfY = pParentArc.SecondaryAxis * Math.sin (dfCurrentAngle);

            // After rotating the point in question, we translate
            // it to the position x and y coordinates - the
            // arc/ellipse axis.

            double dfTranslatedX = dfX * dfCosT - dfY * dfSinT + pParentArc.Center.X;
            double dfTranslatedY = dfX * dfSinT + dfY * dfCosT + pParentArc.Center.Y;

            pPointList[nPointsAdded + nNumberOfPoints] = new GTV_ElementLongPoint((int) dfTranslatedX,
                    (int) dfTranslatedY);
            dfCurrentAngle += dfAngleIncrement;
        }
        GTV_ElementLongPoint[] pReducedPointList = new GTV_ElementLongPoint[nPointsAdded];

        System.arraycopy(pPointList, nNumberOfPoints, pReducedPointList, 0, nPointsAdded);
        return pReducedPointList;
    }

    /**
     * Strokes a whole ellipse from angle 0 through a full turn, writing from index
     * nNumberOfPoints. The point count depends only on the stroke angle, never on the ellipse
     * size. At 5 degrees it is 2 + 72 = 74, the size callers allocate.
     */
    public static GTV_ElementLongPoint[] StrokeEllipse32(
                GTV_Ellipse32_Element pParentEllipse, 
                int nNumberOfPoints, 
                double dfStrokeAngleInDegrees, 
                GTV_ElementLongPoint[] pPointList) {
        int i = 0;
        int nNumberOfPointsRequired = 0;

        nNumberOfPointsRequired = 2 +  (int) (360.0 / dfStrokeAngleInDegrees);

        // use the rotation to move from local to partial global
        // by rotating local coordinates.
        // local coordinates are based on primary and secondary
        // axis which are not necessarily aligned to the system
        // x and y axes, until we rotate the coordinate system
        // to properly align the ellipse into the x and y plane.

        double dfTanSinT = Math.sin (pParentEllipse.Rotation);
        double dfTanCosT = Math.cos (pParentEllipse.Rotation);

        // The full turn is spread over count minus one steps, so the last point repeats the first
        // and the outline closes. With 74 points each step is 360/73, about 4.93 degrees, not
        // exactly the requested 5.
        double dfAngleInRadians = 360.0 / (nNumberOfPointsRequired - 1) / 180 * Math.PI;

        double dfCurrentAngle = 0;
        double dfX;
        double dfY;

        while (i < nNumberOfPointsRequired) {
            // First we produce the correct arc/ellipse, then we rotate it.
            // We do that like this because  the arc/ellipse points are
            // supposed to move along a rotated major and minor axis, so
            // we are "moving" along a line retrieved by using
            // the arc/ellipse parametric equations.

            dfX = pParentEllipse.PrimaryAxis * Math.cos (dfCurrentAngle);
            dfY = pParentEllipse.SecondaryAxis * Math.sin(dfCurrentAngle);

            // After rotating the point in question, we translate
            // it to the position x and y coordinates - the
            // arc/ellipse axis.

            double dfTranslatedX = dfX * dfTanCosT - dfY * dfTanSinT + pParentEllipse.Center.X;
            double dfTranslatedY = dfX * dfTanSinT + dfY * dfTanCosT + pParentEllipse.Center.Y;

            pPointList[nNumberOfPoints + i] = new GTV_ElementLongPoint((int)dfTranslatedX, (int)dfTranslatedY);
            ++i;
            dfCurrentAngle += dfAngleInRadians;
        }
        GTV_ElementLongPoint[] pReducedPointList = new GTV_ElementLongPoint[i];

        System.arraycopy(pPointList, nNumberOfPoints, pReducedPointList, 0, i);
        return pReducedPointList;
    }

    /**
     * Same as StrokeEllipse32 for the double-precision ellipse. At 5 degrees it also yields 74
     * points, the last repeating the first.
     */
    public static GTV_ElementLongPoint[] StrokeEllipse64(
                        GTV_Ellipse64_Element pParentEllipse, 
                        int nNumberOfPoints, 
                        double dfStrokeAngleInDegrees, 
                        GTV_ElementLongPoint[] pPointList) {
        int i = 0;
        int nNumberOfPointsRequired = 0;

        nNumberOfPointsRequired = 2 +  (int) (360.0 / dfStrokeAngleInDegrees);

        // use the rotation to move from local to partial global
        // by rotating local coordinates.
        // local coordinates are based on primary and secondary
        // axis which are not necessarily aligned to the system
        // x and y axes, until we rotate the coordinate system
        // to properly align the ellipse into the x and y plane.

        double dfTanSinT = Math.sin (pParentEllipse.Rotation);
        double dfTanCosT = Math.cos (pParentEllipse.Rotation);

        double dfAngleInRadians = 360.0 / (nNumberOfPointsRequired - 1) / 180 * Math.PI;

        double dfCurrentAngle = 0;
        double dfX;
        double dfY;

        while (i < nNumberOfPointsRequired) {
            // First we produce the correct arc/ellipse, then we rotate it.
            // We do that like this because  the arc/ellipse points are
            // supposed to move along a rotated major and minor axis, so
            // we are "moving" along a line retrieved by using
            // the arc/ellipse parametric equations.

            dfX = pParentEllipse.PrimaryAxis * Math.cos (dfCurrentAngle);
            dfY = pParentEllipse.SecondaryAxis * Math.sin (dfCurrentAngle);

            // After rotating the point in question, we translate
            // it to the position x and y coordinates - the
            // arc/ellipse axis.

            double dfTranslatedX = dfX * dfTanCosT - dfY * dfTanSinT + pParentEllipse.Center.X;
            double dfTranslatedY = dfX * dfTanSinT + dfY * dfTanCosT + pParentEllipse.Center.Y;

            pPointList[nNumberOfPoints + i] = new GTV_ElementLongPoint((int)dfTranslatedX, (int)dfTranslatedY);
            ++i;
            dfCurrentAngle += dfAngleInRadians;
        }
        GTV_ElementLongPoint[] pReducedPointList = new GTV_ElementLongPoint[i];

        System.arraycopy(pPointList, nNumberOfPoints, pReducedPointList, 0, i);
        return pReducedPointList;
    }

    /**
     * Strokes a circular arc given by a center, a start point and an end point. The radius is
     * measured from the center to Start only.
     */
    public static GTV_ElementLongPoint[] Stroke3PointArc32(
                        GTV_ThreePointArc32_Element pParent3PointArc, 
                        int nNumberOfPoints, 
                        double dfStrokeAngleInDegrees) {
        int i;
        double dfRadius = 0;
        double dfStartAngle = 0;
        double dfEndAngle = 0;
        double dfSweepAngle = 0;
        double BaseX = 0;
        double BaseY = 0;

        GTV_ElementLongPoint[] pPoints = null;
        int nNumberOfPointsRequired = 0;

        //Calculate radius, start and end angles
        dfRadius = Math.sqrt(Math.pow((double) (pParent3PointArc.Center.X - pParent3PointArc.Start.X), 2.0) + Math.pow((double) (pParent3PointArc.Center.Y - pParent3PointArc.Start.Y), 2.0));
        dfStartAngle = GTI_Geometry.GetExactAngle((pParent3PointArc.Start.X - pParent3PointArc.Center.X), (pParent3PointArc.Start.Y - pParent3PointArc.Center.Y));
        dfEndAngle = GTI_Geometry.GetExactAngle((pParent3PointArc.End.X - pParent3PointArc.Center.X), (pParent3PointArc.End.Y - pParent3PointArc.Center.Y));
        dfSweepAngle = GTI_Geometry.GetSweepAngle(dfStartAngle, dfEndAngle);

        nNumberOfPointsRequired = 2 + (int)((dfSweepAngle) / (dfStrokeAngleInDegrees*Math.PI/180));
        pPoints = new GTV_ElementLongPoint[nNumberOfPoints + nNumberOfPointsRequired];
        double dfAngleIncrement = dfSweepAngle / (nNumberOfPointsRequired - 1);
        double dfCurrentAngle = dfStartAngle;

        i = 0;
        while (i < nNumberOfPointsRequired) {
            // The first point, and the last one by index, reuse the stored Start and End
            // coordinates as they are, so the ends are not shifted by rounding.
            if (dfCurrentAngle == dfStartAngle) {
                BaseX = pParent3PointArc.Start.X;
                BaseY = pParent3PointArc.Start.Y;
            } else if (i == (nNumberOfPointsRequired - 1)) {
                BaseX = pParent3PointArc.End.X;
                BaseY = pParent3PointArc.End.Y;
            } else {
                // Adding 0.5 before the int cast rounds to nearest for non-negative coordinates;
                // for example, 10.6 becomes 11 instead of 10.
                BaseX = dfRadius * Math.cos (dfCurrentAngle) + pParent3PointArc.Center.X + 0.5;
                BaseY = dfRadius * Math.sin (dfCurrentAngle) + pParent3PointArc.Center.Y + 0.5;
            }
            pPoints[nNumberOfPoints + i] = new GTV_ElementLongPoint((int)BaseX, (int)BaseY);
            i++;
            dfCurrentAngle += dfAngleIncrement;
        }

        GTV_ElementLongPoint[] pPointsReduced  = new  GTV_ElementLongPoint[i];
        System.arraycopy(pPoints, nNumberOfPoints, pPointsReduced, 0, i);
        return pPointsReduced;
    }

    /**
     * Strokes a full circle starting at angle 0, on the positive x side of the center, writing
     * from index nNumberOfPoints. A 5 degree stroke gives 74 points, the last repeating the first.
     */
    public static GTV_ElementLongPoint[] StrokeCircle32(
                        boolean IsClockwise, 
                        GTV_Circle32_Element pParentCircle, 
                        int nNumberOfPoints, 
                        double dfStrokeAngleInDegrees, 
                        GTV_ElementLongPoint[] pPointList) {
        int i;
        int nNumberOfPointsRequired = 0;

        nNumberOfPointsRequired = 2 + (int) (360.0 / dfStrokeAngleInDegrees);


        double dfAngleInRadians = 360.0 / (nNumberOfPointsRequired - 1) / 180 * Math.PI;

        // Go clockwise if requested
        if (IsClockwise) {
            // Only the direction changes; the first point stays at angle 0 and the point count is
            // the same.
            dfAngleInRadians = -dfAngleInRadians;
        }

        double dfCurrentAngle = 0;

        i = 0;
        while (i < nNumberOfPointsRequired) {

            // Each offset is truncated toward zero before the center is added, so every point is
            // pulled toward the center by less than one unit per axis.
            double dfRadiusX =  pParentCircle.Radius * Math.cos(dfCurrentAngle);
            double dfRadiusY =  pParentCircle.Radius * Math.sin(dfCurrentAngle);

            //Build translations
            long nDx = pParentCircle.Center.X + (int)dfRadiusX;
            long nDy = pParentCircle.Center.Y + (int)dfRadiusY;

            pPointList[nNumberOfPoints + i] = new GTV_ElementLongPoint(nDx, nDy);
            ++i;
            dfCurrentAngle += dfAngleInRadians;
        }
        GTV_ElementLongPoint[] pReducedPointList = new GTV_ElementLongPoint[i];

        System.arraycopy(pPointList, nNumberOfPoints, pReducedPointList, 0, i);
        return pReducedPointList;
   }

}
