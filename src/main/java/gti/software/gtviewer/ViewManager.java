/*
 * Maps points between a real-world rectangle and a view of given pixel size, scaling each axis
 * linearly. The y axis is flipped, so real-world y grows upward while view y grows downward. Width
 * and height are derived once in the constructor. A zero-width or zero-height rectangle or view
 * therefore makes the conversions divide by zero and yield infinite or NaN values.
 */
package gti.software.gtviewer;

public class ViewManager {
    private double RealWorldXLow = 0.0;
    private double RealWorldYLow = 0.0;
    private double RealWorldXHigh = 0.0;
    private double RealWorldYHigh = 0.0;
    private double RealWorldWidth = 0.0;
    private double RealWorldHeight = 0.0;
    private double ViewWidth = 0.0;
    private double ViewHeight = 0.0;

    public ViewManager(double RW_Xlow, double RW_Ylow, double RW_Xhigh, double RW_Yhigh, double VW_WIDTH, double VW_HEIGHT){
        RealWorldXLow = RW_Xlow;
        RealWorldYLow = RW_Ylow;
        RealWorldXHigh = RW_Xhigh;
        RealWorldYHigh = RW_Yhigh;
        RealWorldWidth = RealWorldXHigh - RealWorldXLow;
        RealWorldHeight = RealWorldYHigh - RealWorldYLow;
        ViewWidth = VW_WIDTH;
        ViewHeight = VW_HEIGHT;
    }

    public double[] RealWorldToView(double X, double Y){
        double VX = 0.0;
        double VY = 0.0;

        // Example: real x from 100 to 200 on a 400-pixel view maps x = 150 to 0.5 * 400 = 200.
        VX = ((X - RealWorldXLow)/RealWorldWidth)*ViewWidth;
        // Subtracting from ViewHeight puts the real-world low y at the view's bottom edge.
        VY = ViewHeight - ((Y - RealWorldYLow)/RealWorldHeight)*ViewHeight;

        double[] VP = {VX, VY};

        return VP;
    }

    public double[] ViewToRealWorld(double VX, double VY) {
        double X = 0.0;
        double Y = 0.0;

        // Inverts RealWorldToView, so a point converted one way and back returns to its start,
        // within floating-point rounding.
        X = (VX / ViewWidth) * RealWorldWidth + RealWorldXLow;
        Y = ((ViewHeight - VY) / ViewHeight) * RealWorldHeight + RealWorldYLow;

        double[] RWP = {X, Y};

        return RWP;
    }

    public double[] GetRealWorldCenter(){
        double X = RealWorldWidth/2 + RealWorldXLow;
        double Y = RealWorldHeight/2 + RealWorldYLow;

        double[] VC = {X, Y};

        return VC;
    }

    public double[] GetViewCenter(){
        double X = ViewWidth/2;
        double Y = ViewHeight/2;

        double[] VC = {X, Y};

        return VC;
    }
}
