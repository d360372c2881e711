/*
 * Converts between latitude/longitude degrees and spherical Mercator X/Y, and FromSystem inverts
 * FromLatLon.
 */
package gti.software.gtviewer;

public class GTI_SphericalMercator extends GTI_Base_Coordinate_Conversion
    {

        public GTI_SphericalMercator()
        {
            this.Name = "Spherical_Mercator";
            IsValid = true;
        }

        @Override
        public DoublePoint FromLatLon(double Lat, double Lon)
        {
            DoublePoint result;

            // 'X'
            Lon = Lon * 20037508.34 / 180;

            // 'Y'
            Lat = Math.log(Math.tan((90 + Lat) * Math.PI / 360)) / (Math.PI / 180);
            // Latitude 0 gives log(tan 45°) = 0, so Y is 0; as with X, 180 scaled degrees become
            // 20037508.34.
            Lat = Lat * 20037508.34 / 180;

            result = new DoublePoint(Lon, Lat);

            return result;
        }

        @Override
        public DoublePoint FromSystem(double X, double Y)
        {
            DoublePoint result;
            double Lon;
            double Lat;

            Lon = (X / 20037508.34) * 180;

            Lat = (Y / 20037508.34) * 180;
            // Undoes the latitude step, so Y 0 gives 2·atan(1) − π/2 = 0 degrees.
            Lat = (Math.atan(Math.exp(Lat * Math.PI / 180)) * 2 - Math.PI / 2) * (180 / Math.PI);

            result = new DoublePoint(Lon, Lat);

            return result;

        }

    }
