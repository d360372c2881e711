/*
 * Feeds an ExpandableListView from a list of headers and a map from each header to its child
 * strings. Group positions index the header list, and the header found there is the key for its
 * children. Group rows are inflated from drawer_group and child rows from drawer_item, and any
 * recycled view passed in is reused. The arrow state is worked out again on every bind, so a
 * recycled row never keeps the arrow of the group it last showed.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter of the map drawer: one row per header, and under a header the command strings that
 * listDataChild holds for it. A header without children is a command itself and shows no arrow;
 * the others show a right arrow when collapsed and a down arrow when expanded.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<ExpandedMenuModel> listDataHeader;
    /**
     * ExpandedMenuModel does not override equals, so a lookup finds children only for the same
     * header instance that was put into the map.
     */
    private final HashMap<ExpandedMenuModel, List<String>> listDataChild;

    public ExpandableListAdapter(Context context, List<ExpandedMenuModel> listDataHeader,
                                 HashMap<ExpandedMenuModel, List<String>> listDataChild, ExpandableListView view) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> children = listDataChild.get(listDataHeader.get(groupPosition));
        // A header missing from the map yields 0 instead of failing, and that 0 is what makes
        // getGroupView hide the arrow.
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups: the first child of every group gets id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // With unstable ids the list does not rely on a position-based id staying tied to one item
        // across data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_group, parent, false);

        TextView title = convertView.findViewById(R.id.drawer_group_title);
        title.setText(listDataHeader.get(groupPosition).title);

        ImageView icon = convertView.findViewById(R.id.expandable_icon);
        if (getChildrenCount(groupPosition) == 0) {
            // INVISIBLE rather than GONE keeps the icon's space, so titles of rows with and
            // without children stay aligned.
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE);
            // Set on every bind, because a recycled row may come from a group in the opposite
            // state.
            icon.setImageResource(isExpanded ? R.drawable.ic_keyboard_arrow_down_24dp : R.drawable.ic_keyboard_arrow_right_24dp);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The root of drawer_item must be a TextView, since the row view is cast to one below.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);

        ((TextView) convertView).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row accepts taps, so the list's child-click handling runs for all of them.
        return true;
    }
}
