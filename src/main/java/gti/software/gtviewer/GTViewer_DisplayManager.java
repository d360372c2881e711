/*
 * Activity with two ViewPager2 pages, categories and presets, each listing names in a
 * RecyclerView. Static fields share this activity, the pager, the tabs, both recycler views and
 * two parallel category lists with the static adapter and its view holders. createFragment fills
 * each fragment's item list with a header entry at index 0, DisplayAdapter binds the rows after
 * that header, and a tap either applies a preset or toggles a category's display status in the
 * application's DisplaySettings. Afterwards the activity finishes, or, when opened as a popup,
 * stays open and asks the map handler to reload.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GTViewer_DisplayManager extends FragmentActivity {

	/**
	 * Message sent to GetMap.handler after a change while shown as a popup, so the map redraws
	 * behind the window.
	 */
	protected static final int MSG_RELOAD_MAP_WITH_HISTORY_FLAG = 35;
	/**
	 * Reassigned in each onCreate; the static adapter, holders and errorPopUp reach resources, the
	 * intent and finish() through it.
	 */
	private static GTViewer_DisplayManager dm;
	private static ViewPager2 viewPager;
	private static TabLayout tabLayout;
	private static RecyclerView categoriesRecyclerView, presetsRecyclerView;
	/**
	 * Filled in the same order as catNames, so an index from catNames.indexOf picks the matching
	 * category; with duplicate names the first one wins.
	 */
	private static List<GTViewer_Category> catList;
	private static List<String> catNames;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		dm = this;

		// The "popup" extra is read again in dispatchTouchEvent and in the click handler to choose
		// between a popup window and a full activity.
		boolean popup =getIntent().getBooleanExtra("popup",false);
		setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_manager);

		Toolbar myToolbar = findViewById(R.id.display_man_toolbar);
		myToolbar.setTitle(R.string.menu_display_man);
		setActionBar(myToolbar);

		// Runs on every creation so the static fields point to this activity's views.
		{
			viewPager = findViewById(R.id.viewpager);
			// Pages are built by createFragment rather than restored, so fragments stays filled.
			viewPager.setSaveEnabled(false);
			viewPager.setAdapter(new DisplayPagerAdapter(this));

			// Opens on the second page, the presets list.
			viewPager.setCurrentItem(1);

			tabLayout = dm.findViewById(R.id.tabs);
			tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.categories)));
			tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.presets)));
			// attach() rebuilds the tabs from the adapter through this callback, giving the same
			// two titles by position.
			TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
				if (position == 0) {
					tab.setText(getResources().getString(R.string.categories));
				} else if (position == 1) {
					tab.setText(getResources().getString(R.string.presets));
				}
			});

				mediator.attach();
				tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						Log.e("GTViewer", "tabSelected");
						// Refreshes the selected list by comparing the tab title; dropping all
						// child views before notifyDataSetChanged makes every row rebind with the
						// current DisplaySettings colours.
						if (tab.getText().equals(getResources().getString(R.string.categories))) {
							if (categoriesRecyclerView != null && categoriesRecyclerView.getAdapter() != null) {
								categoriesRecyclerView.getLayoutManager().removeAllViews();
								categoriesRecyclerView.getAdapter().notifyDataSetChanged();
							}
						} else if (tab.getText().equals(getResources().getString(R.string.presets))) {
							if (presetsRecyclerView != null && presetsRecyclerView.getAdapter() != null) {
								presetsRecyclerView.getLayoutManager().removeAllViews();
								presetsRecyclerView.getAdapter().notifyDataSetChanged();
							}

						}
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {

					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
					}
				});
			}

		if (popup) {

			int height;
			int width;
			GTViewer tmp = (GTViewer) this.getApplicationContext();
			// Both orientations take 75% of the map view height and half its width, e.g. a
			// 2000x1200 view gives a 900-high, 1000-wide window.
			if (tmp.GTVView.ViewPixelHeight < tmp.GTVView.ViewPixelWidth) {
				height = (int)(tmp.GTVView.ViewPixelHeight * .75);
				width = tmp.GTVView.ViewPixelWidth / 2;
			} else {
				height = (int)(tmp.GTVView.ViewPixelHeight * .75);
				width = tmp.GTVView.ViewPixelWidth / 2;
			}

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = height;
			params.width = width;
			// Anchored bottom-left; FLAG_DIM_BEHIND with dimAmount 0 leaves the map behind fully
			// visible.
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			params.dimAmount = 0.0f;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().setAttributes(params);
		}
    }
    
    @Override
    public void onResume(){
    	super.onResume();
			
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// In popup mode an ACTION_DOWN outside the window's hit rect closes the activity; the
		// event is still passed on to super.
		if (dm.getIntent().getBooleanExtra("popup",false)) {
				Rect dialogBounds = new Rect();
				getWindow().getDecorView().getHitRect(dialogBounds);
			if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
				// Tapped outside so we finish the activity
				if (ev.getAction() == MotionEvent.ACTION_DOWN)
					finish();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Reloads the page matching the tab title, taking its fragment from the adapter's list, so
	 * createFragment must already have run for that position.
	 */
	private void reloadLists(TabLayout.Tab tab){
		if (tab.getText().equals(getResources().getString(R.string.categories))){
			loadCategories(((DisplayPagerAdapter)viewPager.getAdapter()).fragments.get(0));
		}else if(tab.getText().equals(getResources().getString(R.string.presets))){
			try {
				loadPresets(((DisplayPagerAdapter)viewPager.getAdapter()).fragments.get(1));
			} catch (GTI_Exception e) {

				errorPopUp(e.getLocalizedMessage());

			}
		}
	}

	/**
	 * Adds one name per key of DisplaySettings.CatMap, looked up in CategoryMgr.CategoryMap; only
	 * the names are sorted, and catList keeps key-set order.
	 */
	private void loadCategories(DisplayManFragment f) {

		f.items.clear();
		if(catList!=null)catList.clear();
		// Fresh lists replace the static ones, and the old ones are emptied first.
		catList = new LinkedList<GTViewer_Category>();

		if(catNames!=null)catNames.clear();
		catNames = new LinkedList<String>();

		GTViewer tmp = (GTViewer)this.getApplicationContext();
		for (int n:tmp.GTVView.DisplaySettings.CatMap.keySet()){
			GTViewer_Category cat = tmp.GTVData.CategoryMgr.CategoryMap.get(n);
			f.items.add(cat.Name);
			f.noItems = false;
			catList.add(cat);
			catNames.add(cat.Name);
		}
		// PRIMARY strength ignores case and accents, so "road" and "Road" compare as equal.
		final Collator instance = Collator.getInstance(Locale.getDefault());
		instance.setStrength(Collator.PRIMARY);
		Collections.sort(f.items, instance);
		// The first entry names the list type; the adapter skips it
		f.items.add(0,dm.getResources().getString(R.string.categories));
	
	}
	
	/**
	 * An empty preset list yields a single "no presets" entry with no header, so getItemCount
	 * reports 0 rows and taps are ignored; otherwise the names are sorted under a header. A
	 * GTI_Exception from GetPresetByName passes to the caller.
	 */
	private void loadPresets(DisplayManFragment f) throws GTI_Exception {
		f.items.clear();
		GTViewer tmp = (GTViewer)this.getApplicationContext();
		List<GTViewer_Preset> list = tmp.GTVData.PresetMgr.PresetList;

		if (list.size()==0){
			f.items.add(getResources().getString(R.string.no_presets));
			f.noItems = true;
		}
		else{
			f.noItems = false;
			// A Default entry is offered only when no stored preset is named "default"; selecting
			// it finds no preset, so the click handler resets the filters from the GTM.
			if(tmp.GTVData.PresetMgr.GetPresetByName("default",dm.getApplicationContext())==null){
				f.items.add(getResources().getString(R.string.default_preset));
				f.noItems = false;
			}
			for (GTViewer_Preset preset : list){
				f.items.add(preset.Name);
			}
			final Collator instance = Collator.getInstance(Locale.getDefault());
			instance.setStrength(Collator.PRIMARY);
			Collections.sort(f.items, instance);
			// The first entry names the list type; the adapter skips it
			f.items.add(0,dm.getResources().getString(R.string.presets));

		}

	}

	/**
	 * Shows on whichever activity was created last, since it goes through dm; the OK button adds
	 * no action beyond closing the dialog.
	 */
	public static void errorPopUp(String errorMessage){

		AlertDialog alert = new AlertDialog.Builder(dm).create();

		alert.setTitle("GTViewer");
		alert.setMessage(errorMessage);
		alert.setButton(AlertDialog.BUTTON_NEUTRAL, dm.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alert.show();
		return;
	}
	public static class DisplayManFragment extends Fragment{

		/**
		 * Holds the tab title; onCreateView compares it with the string resources to decide which
		 * static recycler view to set up.
		 */
		String type;
		List<String> items;
		/**
		 * Stays true until a loader finds entries; the click handler ignores taps while it is
		 * true.
		 */
		boolean noItems;

		public DisplayManFragment(){
			type="";
			items = new ArrayList<>();
			noItems = true;
		}

		/**
		 * The title is kept in a field, not in fragment arguments.
		 */
		static DisplayManFragment newInstance(String showType){
			DisplayManFragment out = new DisplayManFragment();
			out.type = showType;
			out.items = new ArrayList<>();
			out.noItems = true;

			return out;
		}

		@Override
		public void  onViewCreated(View view, Bundle savedInstance){
			Log.e("GTViewer","onViewCreated");


		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			Log.e("GTViewer","onCreateView");
			View view = inflater.inflate(R.layout.dm_fragment_blank, container, false);
			// The adapter shares this fragment's items list, so later changes by the loaders show
			// after a notify call; the static field lets tab and click handlers reach this
			// recycler view.
			if (type.equals(getResources().getString(R.string.presets))) {
				presetsRecyclerView = (RecyclerView)  view.findViewById(R.id.rv_recycler_view);
				presetsRecyclerView.setHasFixedSize(true);
				RecyclerView.Adapter mAdapter = new DisplayAdapter(items);
				presetsRecyclerView.setAdapter(mAdapter);
				RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
				presetsRecyclerView.setLayoutManager(mLayoutManager);
			}else if (type.equals(getResources().getString(R.string.categories))) {
					categoriesRecyclerView = (RecyclerView) view.findViewById(R.id.rv_recycler_view);
					categoriesRecyclerView.setHasFixedSize(true);
					RecyclerView.Adapter mAdapter = new DisplayAdapter(items);
					categoriesRecyclerView.setAdapter(mAdapter);
					RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
				categoriesRecyclerView.setLayoutManager(mLayoutManager);
			}
			return view;
		}
	}

	public class DisplayPagerAdapter extends FragmentStateAdapter {
		final int PAGE_COUNT = 2;
		/**
		 * Titles in page order; createFragment passes them as the fragment type that onCreateView
		 * and the click handler compare against.
		 */
		private String[] tabTitles = new String[]{dm.getResources().getString(R.string.categories), dm.getResources().getString(R.string.presets)};

		/**
		 * Indexed by page position; the click handler picks the fragment using the selected tab
		 * position.
		 */
		private LinkedList<DisplayManFragment> fragments;

		public DisplayPagerAdapter(FragmentActivity fa) {
			super(fa);
			fragments = new LinkedList<DisplayManFragment>();
		}

		@Override
		public int getItemCount() {
			return PAGE_COUNT;
		}

		public DisplayManFragment getFragment(int position) {
			return fragments.get(position);
		}

		@Override
		public Fragment createFragment(int position) {
			// Items are loaded before the fragment has a view; if the page's recycler view already
			// exists, the range notify refreshes its rows.
			DisplayManFragment f = DisplayManFragment.newInstance(tabTitles[position]);
			if (position == 0) {
				loadCategories(f);
			} else if (position == 1) {
				try {
					loadPresets(f);
				} catch (GTI_Exception e) {
					errorPopUp(e.getLocalizedMessage());
				}
			}

			if (position == 0){
				if(categoriesRecyclerView!=null)categoriesRecyclerView.getAdapter().notifyItemRangeChanged(0,categoriesRecyclerView.getAdapter().getItemCount());
			}else if(position==1){
				if(presetsRecyclerView!=null)presetsRecyclerView.getAdapter().notifyItemRangeChanged(0,presetsRecyclerView.getAdapter().getItemCount());
			}
			fragments.add(position, f);
			return f;
		}
	}

	public static class DisplayAdapter extends RecyclerView.Adapter<DisplayAdapter.DisplayViewHolder> {

		private List<String> mDataset;
		public static class DisplayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public CardView mCardView;
			public TextView mTextView;
			public TextView mTvStatus;

			public DisplayViewHolder(View v) {
				super(v);
				v.setOnClickListener(this);
				mCardView = (CardView) v.findViewById(R.id.display_man_card_view);
				mTextView = (TextView) v.findViewById(R.id.tv_category_name);
				mTvStatus = (TextView) v.findViewById(R.id.tv_category_status);
			}

			@Override
			public void onClick(View v) {
				// The fragment comes from the selected tab, not from the recycler view that holds
				// the tapped row.
				DisplayPagerAdapter frags = (DisplayPagerAdapter) viewPager.getAdapter();
				DisplayManFragment f = frags.getFragment(tabLayout.getSelectedTabPosition());
				if (!f.noItems) {
					GTViewer tmp = (GTViewer) dm.getApplicationContext();
					int pos = 0;
					if (f.type.equals(dm.getResources().getString(R.string.presets))) {
						// The row position is offset by one to skip the header, e.g. the first
						// row, position 0, reads items[1].
						pos = presetsRecyclerView.getChildLayoutPosition(v);
						tmp.GTVView.ShowSessionGraphics = true;
						String name = f.items.get(pos + 1);
						GTViewer_Preset preset = null;
						try {
							preset = tmp.GTVData.PresetMgr.GetPresetByName(name, dm.getApplicationContext());
						} catch (GTI_Exception e) {
							GTViewer_DisplayManager.errorPopUp(dm.getResources().getString(R.string.cant_get_preset));
							return;
						}
						if (preset == null)
							tmp.GTVView.DisplaySettings.SetUsingGtm(tmp.GTVData);
						else
							tmp.GTVView.DisplaySettings.SetUsingPreset(preset);

						// Recolours only the rows currently attached: the tapped one blue on white
						// text, the rest white.
						for (int n = 0; n < presetsRecyclerView.getChildCount(); n++) {
							DisplayViewHolder holder = (DisplayViewHolder) presetsRecyclerView.getChildViewHolder(presetsRecyclerView.getChildAt(n));
							if (pos == presetsRecyclerView.getChildLayoutPosition(holder.itemView)) {
								holder.mCardView.setCardBackgroundColor(Color.BLUE);
								holder.mTextView.setTextColor(Color.WHITE);
							} else {
								holder.mCardView.setCardBackgroundColor(Color.WHITE);
								holder.mTextView.setTextColor(Color.BLACK);
							}
						}
					} else if (f.type.equals(dm.getResources().getString(R.string.categories))) {


						pos = categoriesRecyclerView.getChildLayoutPosition(v);
						// The sorted display name is mapped back to its category through the
						// parallel static lists.
						int ind = catNames.indexOf(f.items.get(pos + 1));
						GTViewer_Category selCategory = catList.get(ind);
						GTViewer_Filter_File selFilter = tmp.GTVView.DisplaySettings.GetFilterForCategory(selCategory.Id);
						// Status 0 or 2 means shown; toggle between 0 (shown) and 1 (hidden)
						if (selFilter.DisplayStatus == 0 || selFilter.DisplayStatus == 2) {
							tmp.GTVView.DisplaySettings.SetCategoryDisplayStatus(1, selCategory.Id);
						} else {
							tmp.GTVView.DisplaySettings.SetCategoryDisplayStatus(0, selCategory.Id);
						}

						// For categories of type 3 the category's own DisplayStatus also flips,
						// and ShowSessionGraphics follows it: status 0 turns session graphics on,
						// status 1 turns them off.
						if (selCategory.CategoryType == 3) {
							if (selCategory.DisplayStatus == 1) {
								selCategory.DisplayStatus = 0;
								tmp.GTVView.ShowSessionGraphics = true;
							} else {
								selCategory.DisplayStatus = 1;
								tmp.GTVView.ShowSessionGraphics = false;

							}
						}
					}
					// In a full activity the change ends the screen; in popup mode the window
					// stays and the map reloads.
					tmp.ClearViewInfo();
					if(!dm.getIntent().getBooleanExtra("popup",false)) {
						dm.finish();
					}else{
						GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);

					}
					((RecyclerView) f.getView().findViewById(R.id.rv_recycler_view)).getAdapter().notifyItemChanged(pos);
				}
			}
		}

		public DisplayAdapter(List<String> myDataset) {
			mDataset = myDataset;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public DisplayAdapter.DisplayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.display_man_card, parent, false);
			// The holder constructor already finds these views; the repeated lookups assign the
			// same views again.
			final DisplayViewHolder vh = new DisplayViewHolder(v);
			vh.mCardView = (CardView) v.findViewById(R.id.display_man_card_view);
			vh.mTextView = (TextView) v.findViewById(R.id.tv_category_name);
			vh.mTvStatus = (TextView) v.findViewById(R.id.tv_category_status);
			return vh;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(DisplayAdapter.DisplayViewHolder holder, int position) {
			// Item 0 is the header that tells which list this is; every read of a row is offset by
			// one to skip it.
			GTViewer tmp = (GTViewer) dm.getApplicationContext();

			Log.e("GTViewer", " onBindViewHolder: " + mDataset.get(0) + " value: " + mDataset.get(position) + " pos: " + position);
			String status = "";
			if (mDataset.get(0).equals(dm.getResources().getString(R.string.categories))) {
				int ind = catNames.indexOf(mDataset.get(position + 1));
				GTViewer_Category selCategory = catList.get(ind);
				GTViewer_Filter_File selFilter = tmp.GTVView.DisplaySettings.GetFilterForCategory(selCategory.Id);
				Log.e("GTViewer", "display status: " + selFilter.DisplayStatus + " catID: " + selCategory.Id);
				// Status 0 or 2 shows as on in blue when the filter is displayable at the current
				// zoom level, or as gray min/max off when it is not; any other status shows as off
				// in white.
				if (selFilter.DisplayStatus == 0 || selFilter.DisplayStatus == 2) {
					if (selFilter.IsDisplayable(tmp.GTVView.ViewPosition.GetViewZoomLevel())) {
						status = dm.getResources().getString(R.string.display_on);
						holder.mCardView.setCardBackgroundColor(Color.BLUE);
						holder.mTextView.setTextColor(Color.WHITE);
						holder.mTvStatus.setTextColor(Color.WHITE);
					} else {
						status = dm.getResources().getString(R.string.min_max_off);
						holder.mCardView.setCardBackgroundColor(Color.GRAY);
						holder.mTextView.setTextColor(Color.BLACK);
						holder.mTvStatus.setTextColor(Color.BLACK);
					}
				} else {
					status = dm.getResources().getString(R.string.display_off);
					holder.mCardView.setCardBackgroundColor(Color.WHITE);
					holder.mTextView.setTextColor(Color.BLACK);
					holder.mTvStatus.setTextColor(Color.BLACK);
				}
			} else if (mDataset.get(0).equals(dm.getResources().getString(R.string.presets))) {
				GTViewer_Preset selPreset = tmp.GTVView.DisplaySettings.CurrentPreset;
				GTViewer_Preset lookedUpPreset = null;
				try {
					lookedUpPreset = tmp.GTVData.PresetMgr.GetPresetByName(mDataset.get(position + 1),dm.getApplicationContext());
				} catch (GTI_Exception e) {
					// On a lookup failure the error is logged at level 5 and the row's text is
					// left unset.
					tmp.log.Add(5, e.toString());
					return;
				}
				// A preset is highlighted only when it is the same object as CurrentPreset and
				// nothing has been edited since it was applied.
				if (lookedUpPreset != null && lookedUpPreset == selPreset && !tmp.GTVView.DisplaySettings.PresetEdited) {
					holder.mCardView.setCardBackgroundColor(Color.BLUE);
					holder.mTextView.setTextColor(Color.WHITE);
				} else {
					holder.mCardView.setCardBackgroundColor(Color.WHITE);
					holder.mTextView.setTextColor(Color.BLACK);
				}
				// The Default entry is highlighted whenever no preset is applied, even after
				// edits.
				if (selPreset == null && mDataset.get(position + 1).equals(dm.getResources().getString(R.string.default_preset))) {
					holder.mCardView.setCardBackgroundColor(Color.BLUE);
					holder.mTextView.setTextColor(Color.WHITE);
				}
			}
			holder.mTextView.setText(mDataset.get(position + 1));
			holder.mTvStatus.setText(status);
		}

		// Number of items, not counting the leading header entry
		@Override
		public int getItemCount() {
			// An empty preset list, a single "no presets" entry with no header, gives 0 rows.
			return mDataset.size() - 1;
		}
	}


}
