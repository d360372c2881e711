/*
 * Shows data-collection records in four tabs (proposed, unposted, posted, completed) and lets the
 * user jump the map to one of them. When a tab's fragment is created, it asks the activity to
 * query records by a bit flag. The activity formats each record as card text and keeps a list of
 * map points in the same order. Tapping a card centres the map view on that record's point at the
 * default zoom, posts a reload message to the map's handler, and closes the activity unless it
 * runs as a popup. Static fields share the activity, the visible fragment and the last-built list,
 * so they must be set before fragments or clicks use them.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class GetRecords extends FragmentActivity {

    /**
     * Each tab's onCreateView overwrites this, so it holds the list built most recently; the click
     * handler reads layout positions from it.
     */
    private static RecyclerView mRecyclerView;
    /**
     * Set by the pager's setPrimaryItem; the click handler takes noRecords and recPoints from it.
     */
    private static RecordFragment currentFragment;
    /**
     * Message code sent to GetMap.handler once a record has been picked and the view position
     * moved.
     */
    protected static final int MSG_RELOAD_MAP_WITH_HISTORY_FLAG = 35;
    
    /**
     * Assigned first in onCreate, because the pager's title array and each fragment's field
     * initializer read resources through it.
     */
    private static GetRecords gr;
    @Override
	 public void onCreate(Bundle savedInstanceState) { 
		 gr = this;
		 // Popup mode comes from a boolean intent extra and defaults to false; dispatchTouchEvent
		 // and the click handler read the same extra.
		 boolean isPopup = gr.getIntent().getBooleanExtra("popup", false);
		 setTheme(R.style.AppTheme);
	     super.onCreate(savedInstanceState);
		 setContentView(R.layout.get_records);
		 
		 Toolbar tb = (Toolbar) findViewById(R.id.records_toolbar);
		 setActionBar(tb);
		 {
			 TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
			 ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
			 vp.setAdapter(new RecordsPagerAdapter(getSupportFragmentManager()));
			 tabLayout.setupWithViewPager(vp);
			 // Opens on index 1, the unposted tab.
			 vp.setCurrentItem(1);
		 }
		 
		 if (isPopup) {
			GTViewer gtviewer=(GTViewer)this.getApplicationContext(); 
			int height;
			int width;
		
		 	// Either branch scales each side to 75% of the map view; for example, 1080 high by
		 	// 1920 wide gives a window 810 by 1440, cast down to whole pixels.
		 	if (gtviewer.GTVView.ViewPixelHeight < gtviewer.GTVView.ViewPixelWidth) {
		 		height = (int)((gtviewer.GTVView.ViewPixelHeight) * .75);
		 		width =  (int)((gtviewer.GTVView.ViewPixelWidth) * .75);
		 	} else {
		 		height = (int) ((gtviewer.GTVView.ViewPixelHeight) * .75);  
		 		width =  (int) ((gtviewer.GTVView.ViewPixelWidth) * .75);
		 	}
			 
		 	WindowManager.LayoutParams params=getWindow().getAttributes(); 
		 	params.height=height;
		 	params.width=width;
		 	// Anchors the popup at the bottom-left; dimAmount 0 with FLAG_DIM_BEHIND leaves the
		 	// content behind undimmed.
		 	params.gravity = Gravity.BOTTOM | Gravity.LEFT;
	    	params.dimAmount = 0.0f;
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    	getWindow().setAttributes(params); 
		 }
	 }
	 
	 @Override
	 public void onResume() {
		 super.onResume();
	 }
	 

	 @Override
	 public void onDestroy() {
		 super.onDestroy();
	 }

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean isPopup = gr.getIntent().getBooleanExtra("popup", false);
		if (isPopup) {
			Rect rect = new Rect();
			getWindow().getDecorView().getHitRect(rect);
			// Only an ACTION_DOWN that lands outside the decor view's hit rectangle closes the
			// popup; every event, including that one, is still passed to super.
			if(!rect.contains((int)event.getX(), (int)event.getY())){
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					finish();
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Clears both lists of the given fragment and refills them. With no results, it adds one
	 * message line and sets noRecords to true. Otherwise, it adds one text per record with its
	 * point at the same index, so a list position maps straight to a point.
	 */
	private void showRecordsWithFlagAndDescription(int flag,String desc,RecordFragment rec) {
		Log.e("GTViewer","showRecordsWith " + flag + "desc: " + desc + " frag type: " + rec.type);
		rec.recs.clear();
		rec.recPoints.clear();
		GTViewer gtviewer = (GTViewer) this.getApplicationContext();
		List<GTViewer_DataCollection_QueryResult> recs = gtviewer.GTVData.DataCollectionMgr.GetRecordsWithFlag(flag, this.getApplicationContext());
		if ((recs == null) || (recs.size() == 0)) {
			rec.recs.add(this.getResources().getString(R.string.no) + " " + desc + " " + this.getResources().getString(R.string.records_found));
			rec.noRecords = true;
		}
		else {
			for (int i = 0; i < recs.size(); i++) {
				GTViewer_DataCollection_QueryResult qr = recs.get(i);
				// Each card starts with a newline, then the form description in brackets, or the
				// raw app name if no form of that name is found.
				StringBuffer val = new StringBuffer("\n");
				GTViewer_WebApp_FormItem form =  gtviewer.GTVData.DataCollectionMgr.GetFormByName(qr.RecordAppName);
				if (form != null) {
					val.append("[");
					val.append(form.FormDescription);
					val.append("]\n");
				}
				else {
					val.append("[");
					val.append(qr.RecordAppName);
					val.append("]\n");
				}
				GTViewer_WebApp_Marker m = gtviewer.GTVData.GetDataCollectionMarker(qr.RecordFlag);
				String recStr = String.valueOf(qr.RecordId);
				// A record id of -1 is shown as the uppercased "new" string.
				if (recStr.equals("-1")) {
					recStr = this.getResources().getString(R.string.newstring).toUpperCase();
				}
				if (m == null) {
					val.append("ID: ");
					val.append(recStr);
					val.append("\n");
				}
				else {
					val.append("ID: ");
					val.append(recStr);
					val.append(" - ");
					val.append(m.MarkerStateName);
					val.append("\n");
					
				}
				// AttrList and ValueList are paired by index, and empty values are skipped. For
				// example, attrs [A, B] with values ["x", ""] give "A: x\n", B is dropped, and the
				// newline at 166 follows.
				for (int j = 0; j < qr.AttrList.size(); j++) {
					String attVal = qr.ValueList.get(j);
					if (!attVal.equals("")) {
						if (j != (qr.AttrList.size() - 1)) {
							val.append(qr.AttrList.get(j));
							val.append(": ");
							val.append(attVal);
							val.append("\n");
						}
						else {
							val.append(qr.AttrList.get(j));
							val.append(": ");
							val.append(attVal);
						}
					}
				}
				val.append("\n");
				rec.recs.add(val.toString());
				rec.recPoints.add(qr.Pnt);
				rec.noRecords = false;
			}
			
		}
	}

	public class RecordsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Must match the length of tabTitles, since getItem and getPageTitle index it by position.
		 */
		final int PAGE_COUNT = 4;
		private String[] tabTitles = new String[] { GetRecords.gr.getResources().getString(R.string.proposed), GetRecords.gr.getResources().getString(R.string.unposted), GetRecords.gr.getResources().getString(R.string.posted), GetRecords.gr.getResources().getString(R.string.completed)};

		public RecordsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		//Create the fragment for the tab at this position
		@Override
		public Fragment getItem(int position) {
			// Each page gets a new fragment whose type is the tab title; onCreate matches that
			// title to pick the flag.
			return RecordFragment.newInstance(tabTitles[position]);
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Records the fragment now shown, so card clicks use the visible tab's data.
			GetRecords.currentFragment = (RecordFragment)object;
			super.setPrimaryItem(container, position, object);
		}
	}
	
	//Container fragment for each tab
	public static class RecordFragment extends Fragment {
		
		/**
		 * Defaults to unposted; newInstance replaces it with the tab title.
		 */
		String type = GetRecords.gr.getResources().getString(R.string.unposted);
		List<String> recs = new ArrayList<String>();
		List<LongPoint> recPoints = new ArrayList<LongPoint>();
		boolean noRecords = true;
		
		static RecordFragment newInstance(String type) {
			RecordFragment myFrag = new RecordFragment();
			myFrag.type = type;
			myFrag.recs = new ArrayList<String>();
			myFrag.recPoints = new ArrayList<LongPoint>();
			myFrag.noRecords = true;
			return myFrag;
		}
		
		ArrayAdapter myAdapter;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Filling recs here comes before onCreateView, which hands the same list to the
			// adapter.
			super.onCreate(savedInstanceState);			

			// record flags: 1 proposed, 2 unposted, 4 posted, 8 completed
			if (type.equals(gr.getResources().getString(R.string.unposted))) {
				gr.showRecordsWithFlagAndDescription(2, getResources().getString(R.string.unposted), this); 
			} else if (type.equals(getResources().getString(R.string.posted))) {
				gr.showRecordsWithFlagAndDescription(4, getResources().getString(R.string.posted), this); 
			} else if (type.equals(getResources().getString(R.string.proposed))) {
				gr.showRecordsWithFlagAndDescription(1, getResources().getString(R.string.proposed), this); 
			} else if (type.equals(getResources().getString(R.string.completed))) {
				gr.showRecordsWithFlagAndDescription(8, getResources().getString(R.string.completed), this); 
			}
			if (myAdapter != null)
				myAdapter.notifyDataSetChanged();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			View v = inflater.inflate(R.layout.fragment_blank, container, false);
			// Each tab's view replaces the shared static list reference.
			mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_recycler_view);
			mRecyclerView.setHasFixedSize(true);

			// specify an adapter
			RecordsAdapter mAdapter = new RecordsAdapter(recs);
			// The adapter keeps this list reference, so it shows whatever onCreate put in recs.
			mRecyclerView.setAdapter(mAdapter);

			// use a linear layout manager
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
			mRecyclerView.setLayoutManager(mLayoutManager);

			return v;
		}
	}


	public static class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.RecordsViewHolder> {
		private List<String> mDataset;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public static class RecordsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			// each data item is just a string in this case
			public CardView mCardView;
			public TextView mTextView;

			public RecordsViewHolder(View v) {
				super(v);
				v.setOnClickListener(this);
				mCardView = (CardView)v.findViewById(R.id.card_view);
				mTextView = (TextView)v.findViewById(R.id.tv_text);
			}

			@Override
			public void onClick(View v) {
				// The layout position indexes recPoints; the noRecords check keeps the placeholder
				// line, which has no point, from being used.
				int pos = mRecyclerView.getChildLayoutPosition(v);
				if (!currentFragment.noRecords) {
					GTViewer gtviewer = (GTViewer) gr.getApplicationContext();
					// Clears the view info, moves the view to the point at the default zoom, then
					// tells the map to reload.
					gtviewer.ClearViewInfo();
					LongPoint pnt = currentFragment.recPoints.get(pos);
					gtviewer.GTVView.SetViewPositionWithZoom(pnt.X, pnt.Y, gtviewer.GTVData.DefaultZoomLevel);
					GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);
					// In popup mode, the activity stays open after a pick.
					if (!gr.getIntent().getBooleanExtra("popup", false)) {
						gr.finish();
					}
				}
			}
		}

		// Provide a suitable constructor (depends on the kind of dataset)
		public RecordsAdapter(List<String> myDataset) {
			// Stores the given list itself, not a copy.
			mDataset = myDataset;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public RecordsAdapter.RecordsViewHolder onCreateViewHolder(ViewGroup parent,
		                                               int viewType) {
			// create a new view
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.card_item, parent, false);
			RecordsViewHolder vh = new RecordsViewHolder(v);
			return vh;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(RecordsViewHolder holder, int position) {
			// - get element from your dataset at this position
			// - replace the contents of the view with that element
			holder.mTextView.setText(mDataset.get(position));
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			// The count follows the fragment's recs list, which is a single line when no records
			// were found.
			return mDataset.size();
		}
	}
	/**
	 * Builds the dialog on the activity held in gr, so gr must already be set; the OK button's
	 * empty listener leaves the dialog to dismiss on its own.
	 */
	public static void errorPopUp(String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(gr).create();
		alertDialog.setTitle("GTViewer");
		alertDialog.setMessage(msg);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, gr.getResources().getString(R.string.ok),
		      new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
		   }
		});
		alertDialog.show();
	}
}
