package gti.software.gtviewer;

/**
 * Circular arc given by its centre, start point and end point, as GTV_ElementUtilities strokes it.
 */
public class GTV_ThreePointArc32_Element extends GTV_Displayable_Element
{
    public GTV_ElementLongPoint Center = new GTV_ElementLongPoint(0, 0);
    public GTV_ElementLongPoint Start = new GTV_ElementLongPoint(0, 0);
    public GTV_ElementLongPoint End = new GTV_ElementLongPoint(0, 0);

    @Override
    public GTV_ElementType GetElementType()
    {
        return GTV_ElementType.GTV_ThreePointArc32;
    }
}
