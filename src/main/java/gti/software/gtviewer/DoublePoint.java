/*
 * Represents a double-precision X/Y point. It converts from and to LongPoint, and reads or writes
 * itself through GTV_Base_File as two doubles, X first.
 */
package gti.software.gtviewer;

import java.io.IOException;

public class DoublePoint
    {
        public double X = 0;
        public double Y = 0;


        public DoublePoint()
        {

        }
        public  DoublePoint(double x, double y)
        {
            X = x;
            Y = y;
        }
        public  DoublePoint(LongPoint longPoint)
        {
            X = longPoint.X;
            Y = longPoint.Y;
        }
        
        /**
         * Reads X and then Y, the same order WriteToFile uses.
         */
        public DoublePoint(GTV_Base_File sampleFile)
            {
                X = sampleFile.ReadDouble();
                Y = sampleFile.ReadDouble();
            }
        
        /**
         * Uses only the first two entries, so the array must have at least two.
         */
        public DoublePoint(float[] points)
        {
            X = points[0];
            Y = points[1];
        }
        
        public LongPoint ToLongPoint()
        {
            return new LongPoint(X, Y);
        }
        /**
         * Writes X and then Y. If the X write reports failure, it returns false without writing Y.
         */
        public boolean WriteToFile(GTV_Base_File sampleFile) throws IOException
            {
                boolean blnResult = false;
                blnResult = sampleFile.WriteDouble(X);

                if(blnResult)
                {
                    blnResult = sampleFile.WriteDouble(Y);
                }
                return blnResult;
        }


}
