package gti.software.gtviewer;

// this class hold the spatial index item data, which consists of an item id
//  and an item range in LongPoint coordinates

public class GTViewer_SpatialIndexItem {
    /**
     * There is no constructor; the fields stay 0 and null until set.
     */
    public long ItemId;
    public LongRange ItemRng;
}
