package gti.software.gtviewer;

/**
 * Pairs an element range and a view range with two keys. The constructor builds new DoubleRange
 * objects from its arguments instead of keeping the references it was given.
 */
public class GTViewer_FeatureRangeInfo {
    public DoubleRange ElementRange;
    public DoubleRange ViewRange;
    public long Key1;
    public long Key2;
    
    public GTViewer_FeatureRangeInfo(DoubleRange elementRange, DoubleRange viewRange, long key1, long key2){
    	Key1 = 0;
    	Key2 = 0;
    	
    	ElementRange = new DoubleRange(elementRange);
    	ViewRange = new DoubleRange(viewRange);
    	Key1 = key1;
    	Key2 = key2;
    }

}
