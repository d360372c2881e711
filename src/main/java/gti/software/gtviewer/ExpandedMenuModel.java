package gti.software.gtviewer;

/**
 * One group header of the map drawer. GetMap dispatches a header click by its title.
 */
public class ExpandedMenuModel {
    public String title;

    public void setItemTitle(String title) {
        this.title = title;
    }
}
