package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * This class is responsible for loading and managing the saved results history.
 * The in-memory data structure that displays the history is defined here 
 * as a list of strings called results. A RecyclerView is used for the user
 * to select from the list of saved results. 
 *
 */
public class GetSavedResults extends FragmentActivity {

	/**
	 * These are static so the nested static adapter, view holder and fragment can reach the
	 * activity, the list view and the chosen row; gsr is set at the start of onCreate, before any
	 * of them are built.
	 */
	private GTViewer_SavedResults_Manager ResultsMgr;
	private static RecyclerView mRecyclerView;
	private SavedResultsAdapter myAdapter;
	private static int selectedPosition;
	private static GetSavedResults gsr;
	protected static final int MSG_RELOAD_MAP_WITH_HISTORY_FLAG = 35;
	
	/**
	 * Adapter over the display strings; position remembers the row last long-pressed so the
	 * context menu handler knows which item it acts on.
	 */
	public static class SavedResultsAdapter extends RecyclerView.Adapter<SavedResultsAdapter.SavedResultsViewHolder> {
		private List<String> mDataset;
		private int position;
		
		public int getPosition() {
			
			return position;
		}
		
		public void setPosition(int pos)
		{
			this.position = pos;
		}

		public SavedResultsAdapter(List<String> dataSet)
		{
			this.mDataset = dataSet;
		}
		
		@Override
		public SavedResultsViewHolder onCreateViewHolder(ViewGroup viewGroup , int i) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_item, viewGroup, false);

            return new SavedResultsViewHolder(v);
		}
		
		@Override
		public void onBindViewHolder(SavedResultsViewHolder holder, final int position) {
			
            holder.mTextView.setText(mDataset.get(position));

			// The adapter position is captured when the row is bound and stored on long press,
			// before the context menu is built.
			int pos = holder.getAdapterPosition();
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					setPosition(pos);
					// Returning false leaves the long press unconsumed, so the view still goes on
					// to show its context menu.
					return false;
				}
			});
		}

		@Override
		public int getItemCount() {
			
			return mDataset.size();
		}
		
		public static class SavedResultsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView mTextView;
            public CardView mCardView;
			public SavedResultsViewHolder(View v) {
				super(v);
			
				v.setOnClickListener(this);
				
				// the activity builds the context menu for long presses on the item
				v.setOnCreateContextMenuListener(gsr);
				
                mCardView = (CardView) v.findViewById(R.id.card_view);
                mTextView = (TextView) v.findViewById(R.id.tv_text);
			}
			
			@Override
			public void onClick(View view) {
				int position = mRecyclerView.getChildLayoutPosition(view);
				
				// A list holding only the placeholder entry has nothing to open, so a toast is
				// shown instead.
				if ((results.size() == 0 )||(results.get(0).equals(gsr.getResources().getString(R.string.no_saved_results))))
				{
					Toast.makeText(gsr, gsr.getResources().getString(R.string.no_saved_results), Toast.LENGTH_SHORT).show();
				}
				else {
					Log.e("GTviewer", "position: " + position);
					
					// This index is used directly on ResultsMgr.itemList, so results must keep the
					// same order and length as that list.
					selectedPosition = position;
					
					if (results.isEmpty())
					{
						Toast.makeText(gsr.getApplicationContext(), gsr.getResources().getString(R.string.no_saved_results), Toast.LENGTH_SHORT).show();
					}
					else {
						selectResult();
					}
				}
				
			}
		}
	}
	/**
	 * Shared by the adapter and by LoadSavedResults, which refills it on every load.
	 */
	private static List<String> results = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		gsr = this;
		boolean popup = getIntent().getBooleanExtra("popup", false);
		
		// The theme is set before super.onCreate so it applies before any view is inflated.
		this.setTheme(R.style.AppTheme);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.saved_results);
		
		Toolbar myToolbar = (Toolbar) findViewById(R.id.saved_results_toolbar);
		this.setActionBar(myToolbar);
		
		
		// this method populates the results list
		// and adds the fragment to the layout
		if (savedInstanceState == null)
		{
			try {
				// commit() only schedules the transaction, so the fragment builds its adapter over
				// results after LoadSavedResults below has filled the list.
				getSupportFragmentManager().beginTransaction().add(R.id.saved_resultsLL, new MySavedResultsFragment()).commit();
				LoadSavedResults();
			}
			catch (Exception ex) {
				AlertDialog.Builder alert = new AlertDialog.Builder (this);
	
				alert.setTitle("GTViewer");
				alert.setMessage(this.getResources().getString(R.string.cant_load_saved_results) + ": " + ex.getLocalizedMessage());
				alert.setPositiveButton(this.getResources().getString(R.string.ok), 
						new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {	
					} // onClick
				}); // setPositiveButton
				
				alert.show();
	
			} // catch
		}
		else {
			LoadSavedResults();
		}

		GTViewer gtv = (GTViewer)this.getApplicationContext();
		// if the saved results have been specified as a popup
        if (popup) {
        	int height = 0;
        	int width = 0;
        	// Both branches give the same size: 75% of the height and half the width, for example
        	// 1920 by 1080 gives 1440 by 540.
        	if (gtv.GTVView.ViewPixelHeight < gtv.GTVView.ViewPixelWidth) { // view is horizontal
        		height = (int) (gtv.GTVView.ViewPixelHeight * .75);
        		width = gtv.GTVView.ViewPixelWidth/2;
        	}
        	else { // view is vertical
        		height = (int) (gtv.GTVView.ViewPixelHeight * .75);
        		width = gtv.GTVView.ViewPixelWidth/2;
        	}
	       //Get the window's LayoutParams
	       WindowManager.LayoutParams params = getWindow().getAttributes();
	       //Change the width and height to something different

	       params.height = height;
	       params.width = width;
	       // The popup is anchored to the bottom-left corner; the dim flag is set with a zero
	       // amount, so the content behind is not darkened.
	       params.gravity = Gravity.BOTTOM | Gravity.LEFT;
	       params.dimAmount = (float) 0.0;
	       getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

	       getWindow().setAttributes(params);
        }
	} // onCreate 
	// finish the activity when the user touches outside of its window
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		    // The hit rectangle of the decor view covers the activity window; only a press that
		    // starts outside it closes the activity, and the event is still passed on.
		    Rect dialogBounds = new Rect();
		    getWindow().getDecorView().getHitRect(dialogBounds);
		    if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())
		            && ev.getAction() == MotionEvent.ACTION_DOWN) {
		        finish();
		    }
		    return super.dispatchTouchEvent(ev);
		}

	/*
	 * this method checks to see what the result of the web view controller is.
	 * we are looking for 'finish' which at this point in the logic sequence means
     * "close what you're doing, goto the next activity" which at this point would be
     * the map activity again. 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Get the result code
		if (resultCode == RESULT_OK) 
		{
			// The finish flag is passed back up so each activity in the chain closes in turn until
			// the map is showing again.
			Boolean isFinishing = data.getBooleanExtra("finish", false);
			
			if (isFinishing)
			{
				Intent intent = new Intent();
				intent.putExtra("finish", true);
				this.setResult(RESULT_OK, intent);

				this.finish();
			}
		}
	}
	
	//Define a fragment to respond to context menu long click events
	public static class MySavedResultsFragment extends Fragment {

	    @Override
	    public void onCreate(Bundle savedInstanceState) {

	    	super.onCreate(savedInstanceState);
	    }
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	
	        View rootView = inflater.inflate(R.layout.fragment_blank, container, false);
	        
        	mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_recycler_view);
        	// the size of the recycler view does not change with its content
        	mRecyclerView.setHasFixedSize(true);
    
        	//add an adapter to wire the recycler view to the in memory data structure
            gsr.myAdapter = new SavedResultsAdapter(results);
            mRecyclerView.setAdapter(gsr.myAdapter);
            
            LinearLayoutManager linearlayout =  new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(linearlayout);
            
	        return rootView;
	    }

	    @Override
	    //This catches context menu selections made from the click event in the list fragment
	    public boolean onContextItemSelected(MenuItem item) {
	    	
	    	// Uses the row stored by the long-press listener.
	    	selectedPosition = gsr.myAdapter.getPosition();
	    	
	    	int itemId = item.getItemId();
	        if (itemId == R.id.del_saved_result) {
	                // delete the item from the list and also from the saved results manager and
	            	// save the data to the file
	                gsr.results.remove(selectedPosition);
	                gsr.myAdapter.notifyItemRemoved(selectedPosition);
	                gsr.ResultsMgr.DeleteAtIndex(selectedPosition);
	                if (!gsr.ResultsMgr.CompactDeleted(gsr.getApplicationContext()))
	                {
	                	errorPopUp(this.getResources().getString(R.string.problem_deleting_results));
	                }
	               
	                try {
	                	gsr.ResultsMgr.Save();
	                }
	                catch (GTI_Exception gex)
	                {
	                	errorPopUp(gex.getLocalizedMessage());
	                }
	                catch (IOException iex)
	                {
	                	errorPopUp(iex.getLocalizedMessage());
	                }
	                
	                // Rebuilds both lists from the saved file so the display matches what was
	                // written.
	                gsr.LoadSavedResults();	                
	                return true;
	        }
	        if (itemId == R.id.highlight_saved_result) {
	               
	            	//For the item that was clicked, get the hl data Strings, convert to HL item and add to list of HL items
	            	GTViewer gtv = (GTViewer)gsr.getApplicationContext();
	            	
	            	gtv.GTVView.ClearWebAppHighlight();
	            	GTViewer_Highlight_Manager HLmgr = gtv.GTVView.WebAppHighlightMgr;
	            	
	            	DoubleRange mRange = new DoubleRange();
	            	// The display list and itemList share indexes, so the same position picks the
	            	// matching item.
	            	if (selectedPosition >= gsr.ResultsMgr.itemList.size()) return true;
	            	GTViewer_SavedResults_Item sri = gsr.ResultsMgr.itemList.get(selectedPosition);
	            	for (String s: sri.HlData)
	            	{
	            		GTViewer_Highlight_Item hli = GTI_Utilities.CreateHighlightItemFromStringAndUpdateRange(s, mRange, gsr.getApplicationContext());
	            		
	            		// Strings that give no highlight item are skipped, and the rest are still
	            		// added.
	            		if (hli == null) continue;
	            		
	            		HLmgr.AddHighlight(hli);	
	            	}
	            	
	            	//Set the range
	            	if (mRange.Initialized)
	            	{
	            		gtv.GTVView.SetViewRange(mRange);
	            		
	            		//Emphasize the session graphics
	            		gtv.GTVView.EmphasizeSessionGraphicsActive = true;
	            		
	            		//Get the map
	    				GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);
	    				//Finish the viewer activity.
	    				if (!gtv.isTablet())
	    				{
	    					// On tablets the list stays open beside the map.
	    					gsr.finish();
	    				}
	    				return true;
	            	}
	        }
	        else if (itemId == R.id.clear_all_saved_results) {
	                // clear the in memory saved results manager
	            	gsr.ResultsMgr.Clear(gsr.getApplicationContext());
	            	
	            	// write the changes to file; this is okay because, in a sense, clearing them
	            	// is one big 'delete'
	            	try {
	            	gsr.ResultsMgr.Save();
                  
	            	}
	            	catch (GTI_Exception gex){
	            		errorPopUp(this.getResources().getString(R.string.problem_saving_results) + getResources().getString(R.string.exception) + ": " + gex.getLocalizedMessage());
	            	}
	            	catch (IOException ioex) {
	            		
	            		errorPopUp(this.getResources().getString(R.string.problem_saving_results) + getResources().getString(R.string.exception) + ": " + ioex.getLocalizedMessage());
	            		
	            	}
	            	// clear the list of display cases
	              	gsr.results.clear();
	            	gsr.LoadSavedResults();
	        }
	    return super.onContextItemSelected(item);
	    } 
	}
	/**
	 * Loads the results of the history into an in-memory data structure which 
	 * represents the list that will appear in the activity
	 *  
	 */
	public void LoadSavedResults()
	{
		results.clear();
		
		// get the file and load the saved results from it
        GTViewer gtv = (GTViewer)getApplicationContext();
      	// The history file sits under the application data base path.
      	String filePath = GTI_Utilities.ConvertPath(gtv.GTVData.BasePath, "Saved_Results_File.txt");
        ResultsMgr  = new GTViewer_SavedResults_Manager(filePath);
        try
        {
        	ResultsMgr.Load(gsr.getApplicationContext());
        	
        	// if there are no results
        	if (ResultsMgr.itemList.size() == 0)
        	{
        		//Create placeholder entry
        		results.add(this.getResources().getString(R.string.no_saved_results));		
        		
        		if (myAdapter != null)
                {
            		myAdapter.notifyItemInserted(0);
                }
        	}
        	else {
        		
	    		for (int i = 0; i < ResultsMgr.itemList.size(); i++) {
	    			
	    			GTViewer_SavedResults_Item item = ResultsMgr.itemList.get(i);
	    			
	    			// Each name gets a trailing newline, so a real entry never equals the
	    			// placeholder string exactly.
	    			results.add(item.Name + "\n");
	    		}
        	}
        	if (myAdapter != null)
            {
        		myAdapter.notifyDataSetChanged();
            }
        }
        catch (GTI_Exception e)
        {
        	this.errorPopUp(e.getLocalizedMessage());
        }
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	//When a result has been selected 
	// - create a web view controller using the AttributeInfo data from the selected item
	public static void selectResult()
	{
		//Get the real item
		GTViewer_SavedResults_Item item = gsr.ResultsMgr.itemList.get(selectedPosition);
		
		//set the attribute information from the selected item
		StringBuffer buffer = new StringBuffer();
		// Tab strings are trimmed and joined with no separator between them.
		for (String s: item.TabData)
		{
			buffer.append(s.trim());
		}
	
		// Create or get the Default SharedPreference and save the Attribute Info being constructed above 
		
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(gsr);
        SharedPreferences.Editor prefEditor = sPref.edit();
        // A set drops duplicate highlight strings and does not keep their order.
        Set<String> itemSet = new HashSet<String>();
        
        for (ListIterator<String> it = item.HlData.listIterator(); it.hasNext(); )
        {
        	itemSet.add(it.next());
        }
       
        prefEditor.putStringSet("savedResultItem", itemSet);
        prefEditor.putString("attrInfoSR",  buffer.toString());
        // commit() writes synchronously, so WebViewController can read both values as soon as it
        // starts.
        prefEditor.commit();
		
        Intent intent = new Intent(gsr, WebViewController.class);
        
        // The popup mode of this activity is passed on to the web view.
        boolean popup = gsr.getIntent().getBooleanExtra("popup", false);
        if (popup) {
        	intent.putExtra("popup", true);
        }
        // onActivityResult ignores the request code, so the value 1 is not checked anywhere here.
        gsr.startActivityForResult(intent, 1);
        
	}
	/**
	 * Uses the static activity reference, so it only works once onCreate has set gsr.
	 */
	public static void errorPopUp(String errorMessage)
	{
		AlertDialog alert = new AlertDialog.Builder (gsr).create();

		alert.setTitle("GTViewer");
		alert.setMessage(errorMessage);
		alert.setButton(DialogInterface.BUTTON_NEUTRAL, gsr.getResources().getString(R.string.ok), 
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {	
			} // onClick
		}); // setButton
		
		alert.show();

	}
	@Override
	//This method is used for long press on an item in the list of saved results; it pulls up the context menu.
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getMenuInflater();
		// The same menu is used for every row; the row itself comes from the adapter position set
		// on long press.
		inflater.inflate(R.menu.saved_results_context, menu);

	}
	
}
