/*
 * Holds one saved view for a view history: its position, its preset, and whether it was a detail
 * view.
 */
package gti.software.gtviewer;

class ViewHistoryItem {
    GTViewer_View_Position position;
    GTViewer_Preset preset;
    boolean isDetail;

    public ViewHistoryItem(GTViewer_View_Position position, GTViewer_Preset preset, boolean detail) {
        this.position = position;
        this.preset = preset;
        this.isDetail = detail;
    }
}
