/*
 * Sorts raster items by descending zoomLevel, e.g. 4.0 before 2.0; each argument is cast to
 * GTViewer_Raster_Item.
 */
package gti.software.gtviewer;

import java.util.Comparator;

class RasterItemComparator implements Comparator<Object> {

	@Override
	public int compare(Object lhs, Object rhs) {

		Double left = ((GTViewer_Raster_Item) lhs).zoomLevel;
		Double right = ((GTViewer_Raster_Item) rhs).zoomLevel;

		// invert normal sort direction
		return Double.valueOf(right).compareTo(left);
	}

}
