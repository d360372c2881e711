/*
 * Converts between longitude/latitude and Mercator pixel positions for a world that is 256 pixels
 * wide at zoom 0 and doubles at each level up to 23. The constructor stores one value per zoom in
 * each list, so every list holds 24 entries indexed by zoom. The two lng/lat–pixel converters
 * always use the zoom-0 scale. CoordinatestoPoint and the bounds-zoom search use the requested
 * zoom. getCorners divides a screen size by 2^zoom so it can use the zoom-0 converters.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.List;

public class GTI_MercatorProjection
    {
        private List<DoublePoint> pixelOrigo = new ArrayList<>();
        /**
         * The constructor doubles this on each pass, so afterwards it is far above 256 and only
         * the lists hold per-zoom values.
         */
        private double pixels = 256;
        private List<Double> pixelsPerLonDegree = new ArrayList<>();
        private List<Double> pixelsPerLonRadian = new ArrayList<>();
        private List<Double> pixelRange = new ArrayList<>();
        private double origin;

        private int zoomMax = 23;
        private int zoomMin = 0;


        public GTI_MercatorProjection()
    {
        //Precompute the pixel scales and origin for every Zoom level
        for (int iter1 = zoomMin; iter1 <= zoomMax; iter1++)
        {
            origin = pixels / 2;
            pixelsPerLonDegree.add(pixels / 360);
            pixelsPerLonRadian.add(pixels / (2 * Math.PI));
            pixelRange.add(pixels);
            pixelOrigo.add(new DoublePoint(origin, origin));
            pixels *= 2;
        }

    }

    public DoublePoint FromPixelToCoordinates(DoublePoint pixelCoordinates, int zoom)
    {
        DoublePoint result;
        double longitude;
        double latitude;

        //using Zoom level 0 as the reference
        DoublePoint origo = pixelOrigo.get(0);

        // The zoom argument does not change the result; X 256 gives (256 − 128) / (256/360) = 180
        // degrees.
        longitude = (pixelCoordinates.X - origo.X) / (pixelsPerLonDegree.get(0));
        latitude = (pixelCoordinates.Y - origo.Y) / (-pixelsPerLonRadian.get(0));
        // Inverse Mercator: the offset in radians becomes latitude through 2·atan(e^y) − π/2, so
        // pixel Y 128 (offset 0) gives latitude 0.
        latitude = radiansToDegrees(2 * Math.atan(Math.exp(latitude)) - Math.PI / 2);
        result = new DoublePoint(longitude, latitude);

        return result;
    }

    public DoublePoint FromLngLatToPixel(DoublePoint position, int zoom)
    {

        DoublePoint result;
        double pixelX;
        double pixelY;
        double siny;

        //using Zoom level 0 as the reference
        DoublePoint origo = pixelOrigo.get(0);
        pixelX = origo.X + position.X * pixelsPerLonDegree.get(0);

        // Clamping sin(lat) to ±0.9999 keeps the log finite, so latitudes at or near ±90 still map
        // to a bounded pixel Y.
        siny = bound(Math.sin(degreesToRadians(position.Y)), -0.9999, 0.9999);
        pixelY = origo.Y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerLonRadian.get(0);

        result = new DoublePoint(pixelX, pixelY);
        return result;
    }

    public double bound(double value, double opt_min, double opt_max)
    {
        return Math.min(Math.max(value, opt_min), opt_max);
    }

    public double CalcWrapWidth(int zoom)
    {
        // Equals 256·2^zoom; a zoom outside 0 to 23 makes the list lookup throw.
        double result = pixelRange.get(zoom);
        return result;
    }

    public int CalculateBoundsZoomLevel(DoublePoint[] bounds, int[] viewport)
    {
        int result = 0;

        // Walks from zoom 23 down to 0 and keeps the first zoom at which both corners fit inside
        // the viewport width and height. That is the highest such zoom; 0 is returned when none
        // fits.
        for (int zoom : range(zoomMax, zoomMin))
        {
            DoublePoint a = CoordinatestoPoint(bounds[0], zoom);

            DoublePoint b = CoordinatestoPoint(bounds[1], zoom);


            // A first corner east of the second is treated as a box wrapping past ±180 longitude.
            // Moving it one world width west keeps the span positive.
            if (a.X > b.X)
            {
                a.X -= CalcWrapWidth(zoom);
            }

            if (Math.abs(b.X - a.X) <= viewport[0] && Math.abs(b.Y - a.Y) <= viewport[1])
            {
                result = zoom;
                break;
            }
        }

        return result;
    }


    public DoublePoint CoordinatestoPoint(DoublePoint coordinates, int zoom)
    {
        DoublePoint result;
        double pixelX;
        double pixelY;
        double siny;

        DoublePoint origo = pixelOrigo.get(zoom);
        pixelX = origo.X + coordinates.X * pixelsPerLonDegree.get(zoom);

        siny = bound(Math.sin(degreesToRadians(coordinates.Y)), -0.9999, 0.9999);
        pixelY = origo.Y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerLonRadian.get(zoom);

        result = new DoublePoint(pixelX, pixelY);
        return result;
    }

    public DoublePoint CalcCenterFromBounds(DoublePoint[] bounds)
    {

        DoublePoint center;
        // bounds[0] is read as the south-west corner and bounds[1] as the north-east; the centre
        // is the plain midpoint on each axis.
        double north = bounds[1].Y;
        double south = bounds[0].Y;
        double east = bounds[1].X;
        double west = bounds[0].X;

        center = new DoublePoint(0, 0);
        center.Y = north - ((north - south) / 2);
        center.X = east - ((east - west) / 2);

        return center;
    }


    /**
     * Inclusive run from s to e in either direction; range(3, 1) is {3, 2, 1} and equal ends give
     * one element.
     */
    public int[] range(int s, int e)
    {
        if (s < e)
        {
            int[] x = new int[e - s + 1];
            for (int i = s; i <= e; i++)
            {
                x[i - s] = i;
            }
            return x;
        }
        else
        {
            int[] x = new int[s - e + 1];
            for (int i = s; i >= e; i--)
            {
                x[s - i] = i;
            }
            return x;
        }
    }

    /**
     * size is in pixels at the given zoom and is divided by 2^zoom into zoom-0 pixels. For
     * example, zoom 2 and width 512 give ±64.
     */
    public DoublePoint[] getCorners(DoublePoint coordinates, int zoom, int[] size)
    {
        double scale = Math.pow(2, zoom);
        DoublePoint centerpx = FromLngLatToPixel(coordinates, zoom);

        // Pixel Y grows southward, so the south-west corner adds half the height to Y and the
        // north-east corner subtracts it.
        DoublePoint swpx = new DoublePoint(centerpx.X - (size[0] / 2.0) / scale, centerpx.Y + (size[1] / 2.0) / scale);
        DoublePoint swlnglat = FromPixelToCoordinates(swpx, zoom);

        DoublePoint nepx = new DoublePoint(centerpx.X + (size[0] / 2.0) / scale, centerpx.Y - (size[1] / 2.0) / scale);
        DoublePoint nelnglat = FromPixelToCoordinates(nepx, zoom);

        return new DoublePoint[]{swlnglat, nelnglat};
    }

    public double degreesToRadians(double degrees)
    {
        return degrees * (Math.PI / 180);
    }
    public double radiansToDegrees(double radians)
    {
        return radians / (Math.PI / 180);
    }
}
