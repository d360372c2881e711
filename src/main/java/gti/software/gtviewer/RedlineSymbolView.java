/*
 * Shows the app's symbol library as a tabbed popup so the user can pick a symbol to place on the
 * redline overlay. A ViewPager adapter makes one tab per symbol group, and each tab is a fragment
 * whose grid lists that group's symbols. Static fields link these pieces: the fragments reach the
 * activity through rsv to load their symbols, and tapping a grid cell starts symbol placement on
 * GetMap.redlineOverlay and then closes the activity through rsv. In popup mode, a touch outside
 * the dialog closes it and returns the redline popup to select mode.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.LinkedList;
import java.util.List;

public class RedlineSymbolView extends FragmentActivity {
    // Messages
    protected static final int MSG_SHOW_PROGRESS = 22;          // Show progress bar

    // Variables
    private static SymbolsDisplayFragment currentFragment = null;
    /**
     * Static and overwritten by each fragment's onCreateView, so it holds the grid of the fragment
     * that was created last.
     */
    private static GridView symbolsGridView;                        // Grid view of the symbols
    /**
     * Static so the static nested adapter and fragment classes can reach the application without
     * holding an activity.
     */
    private static GTViewer gtviewer;                               // Global application reference
    /**
     * The running instance. Fragments use it to load symbols and the grid click uses it to finish
     * the activity.
     */
    private static RedlineSymbolView rsv;

    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No title for popup dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Get access to global variables
        gtviewer = (GTViewer) this.getApplicationContext();
        // Both statics are set before super.onCreate, because fragments restored there may run
        // their onCreate, which calls rsv.loadSymbols.
        rsv = this;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.symbol_view);
        int height;
        int width;

        // Set scale on display
        if (gtviewer.GTVView.ViewPixelHeight < gtviewer.GTVView.ViewPixelWidth) {
            height = (int) ((double) gtviewer.GTVView.ViewPixelHeight * 0.75);
            width = (int) ((double) gtviewer.GTVView.ViewPixelWidth * 0.75);
        } else {
            height = (int) ((double) gtviewer.GTVView.ViewPixelHeight * 0.75);
            width = (int) ((double) gtviewer.GTVView.ViewPixelWidth * 0.75);
        }
        WindowManager.LayoutParams params1 = getWindow().getAttributes();
        params1.height = height;
        params1.width = width;
        params1.gravity = Gravity.CENTER;
        params1.dimAmount = 0.3f; // Dim the background a little
        getWindow().setAttributes(params1);


        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        ViewPager viewPager = findViewById(R.id.viewpager);
        // The adapter reads the symbol groups when it is built, so it fixes the tab count and
        // titles for the life of this pager.
        RecordsPagerAdapter vpContentsAdapter = new RecordsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(vpContentsAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // The first tab is selected only on a fresh start, so a recreated activity keeps the page
        // the pager restored.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the statics if no newer instance has replaced rsv, so destroying an old
        // instance cannot clear the active one's references.
        if (rsv == this) {
            rsv = null;
            symbolsGridView = null;
            currentFragment = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Dismissing on an outside touch only happens when the activity was started with the
        // "popup" extra set to true.
        if (getIntent().getBooleanExtra("popup", false)) {
            Rect dialogBounds = new Rect();
            getWindow().getDecorView().getHitRect(dialogBounds);
            if (!dialogBounds.contains((int)event.getX(),(int)event.getY())) {
                // Touch was outside the popup dialog, dismiss the activity
                getIntent().removeExtra("popup");
                // Removing the extra stops later events from repeating the dismissal before finish
                // takes effect. The shared flags are reset and the redline popup returns to select
                // mode.
                GetMap.fromPopup = false;
                GetMap.redlinePopUp.setSelect();
                finish();
            }
        }
        // The event still goes to the normal dispatch, whether or not it caused a dismissal.
        return super.dispatchTouchEvent(event);
    }

    public void loadSymbols(SymbolsDisplayFragment sdf) {
        // Clearing empties the old list object; the field is then pointed at the list that
        // SymbolMgr returns for the fragment's group name.
        sdf.symbolsList.clear();

        String group = sdf.group;

        sdf.symbolsList = gtviewer.GTVData.SymbolMgr.GetSymbolListForGroupName(group);
    }

    /**
     * Reads the fragment's symbolsList on every call instead of keeping a copy, so a list replaced
     * by loadSymbols is picked up on the next refresh.
     */
    public static class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater  = null;
        private SymbolsDisplayFragment mFragment = null;

        public ImageAdapter(SymbolsDisplayFragment sh) {
            mInflater = (LayoutInflater) gtviewer.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFragment = sh;

        }

        public int getCount() {
            return mFragment.symbolsList.size();
        }

        public Object getItem(int position) {
            return mFragment.symbolsList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the ViewHolder pattern. New cells are inflated and sized once, and recycled cells
         * reuse the holder stored in their tag.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.symbol_item, parent, false);
                holder.imageview = (SymbolImageView) convertView.findViewById(R.id.symbolImage);
                Context context = gtviewer.getApplicationContext();
                DisplayMetrics m = context.getResources().getDisplayMetrics();
                // Screens with a density of 240 dpi or more get 150-pixel symbol images; other
                // screens get 75 pixels.
                boolean largeScreen = m.densityDpi >= 240;
                int size = 75;
                if(largeScreen) {
                    size = 150;
                }
                // adjust size
                ConstraintLayout.LayoutParams rlp = (ConstraintLayout.LayoutParams)holder.imageview.getLayoutParams();
                rlp.height = size;
                rlp.width = size;

                holder.imageview.setLayoutParams(rlp);

                holder.tvSymbolName = (TextView) convertView.findViewById(R.id.tvSymbolName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set the symbol on both new and recycled views
            holder.imageview.setSymbol((GTViewer_Symbol) getItem(position));
            // The listener is attached again on every bind, so a recycled cell places the symbol
            // at its current position and not the one it first showed.
            holder.imageview.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        GetMap.redlineOverlay.StartSymbolPlacement((GTViewer_Symbol) getItem(position));
                                                        GetMap.redlineOverlay.invalidate();
                                                        // Goes through the static rsv because this static
                                                        // adapter has no activity reference of its own.
                                                        rsv.finish();
                                                    }
                                                }
            );
            // Fill in the text field
            holder.tvSymbolName.setText(mFragment.symbolsList.get(position).ShortDesc);

            return convertView;
        }
    }

    /**
     * Caches a cell's child views in its tag so that recycling avoids repeated findViewById calls.
     */
    static class ViewHolder {
        SymbolImageView imageview;
        TextView tvSymbolName;

    }

    public static class SymbolsDisplayFragment extends Fragment {

        String group = "";                                      // The group to display
        ImageAdapter myAdapter;                                 // The image adapter
        List<GTViewer_Symbol> symbolsList = new LinkedList<>(); // The symbols in the group selected

        /**
         * The group is also saved in the arguments bundle, because the framework recreates
         * fragments with the no-argument constructor and onCreate reads the group back from there.
         */
        static SymbolsDisplayFragment newInstance(String groupName) {
            SymbolsDisplayFragment f = new SymbolsDisplayFragment();
            f.group = groupName;
            Bundle args = new Bundle();
            args.putString("group", groupName);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                group = getArguments().getString("group", group);
            }

            // Loads only while the list is empty, so a fragment instance that already has symbols
            // keeps them.
            if (symbolsList.isEmpty()) {
                rsv.loadSymbols(this);
            }
            // Refreshes the grid when a view already exists for this fragment.
            if (myAdapter != null) {
                myAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The last two arguments ensure LayoutParams are inflated
            // properly.
            View v = inflater.inflate(
                    R.layout.symbol_view_blank,
                    container, false);
            symbolsGridView = (GridView) v.findViewById(R.id.symbolImageGrid);
            myAdapter = new ImageAdapter(this);
            symbolsGridView.setAdapter(myAdapter);

            // Set up the grid view
            symbolsGridView.setNumColumns(3);
            // Three fixed columns of 250 pixels each.
            symbolsGridView.setColumnWidth(250);


            return v;
        }
    }

    /**
     * An inner class so its field initializers can read the static gtviewer while the activity
     * builds it.
     */
    public  class RecordsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are filled in keySet iteration order and cast to Long, so the keys of
         * symbolGroups must be Long values.
         */
        final int PAGE_COUNT = gtviewer.GTVData.SymbolMgr.symbolGroups.size();
        private String tabTitles[] = new String[PAGE_COUNT];

        public RecordsPagerAdapter(FragmentManager fm) {
            super(fm);
            // Get the keys into an object array
            Object[] keyArray = gtviewer.GTVData.SymbolMgr.symbolGroups.keySet().toArray();
            // iterate over all groups in the symbolGroups map
            for (int keyCounter=0; keyCounter<keyArray.length; keyCounter++) {
                // Get an index into the symbol group map
                Long key = (Long) keyArray[keyCounter];
                // Use the symbol group name as the tab title
                tabTitles[keyCounter] = gtviewer.GTVData.SymbolMgr.symbolGroups.get(key).name;
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int currentFragmentSelected) {
            // Each page is a new fragment built from that tab's group title, so a group's title is
            // also the name used to look up its symbols.
            SymbolsDisplayFragment f = SymbolsDisplayFragment.newInstance(tabTitles[currentFragmentSelected]);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return tabTitles[position];
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page that is currently shown in the static currentFragment before the
            // normal handling runs.
            currentFragment = (SymbolsDisplayFragment)object;
            super.setPrimaryItem(container, position, object);
        }
    }
}
