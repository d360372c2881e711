package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the records the current query (GTViewer.GTVQuery) found, one card per record holding
 * "heading: value" for each displayable prompt. Tapping a record highlights it and moves the view
 * onto it at the query's LocateZoom, then shows the map: a new GetMap, or in popup mode a reload
 * of the GetMap underneath, like LocateXY. In popup mode a touch outside the window, or a
 * rotation, closes it with "finish" = true so that GetPrompts and GetQueries close as well.
 */
public class GetQueryResults extends FragmentActivity {

	/**
	 * Sent to GetMap.handler, so it must match the code that handler expects.
	 */
	protected static final int MSG_RELOAD_MAP_WITH_HISTORY_FLAG = 35;

	private final List<String> results = new ArrayList<String>();
	private boolean isPopup = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		isPopup = getIntent().getBooleanExtra("popup", false);

		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		// The popup windows were sized for the previous orientation, so the whole chain closes.
		if (isPopup && savedInstanceState != null) {
			GetPrompts.finishFromOrientationChange();
			finishWithFlag();
			return;
		}

		setContentView(R.layout.get_query_results);

		GTViewer gtv = (GTViewer) getApplicationContext();
		GTViewer_Query query = gtv.GTVQuery;

		Toolbar toolbar = (Toolbar) findViewById(R.id.query_results_toolbar);
		toolbar.setTitle(query.Name);
		setActionBar(toolbar);

		// Values holds one entry per prompt, in PromptList order, as does HeaderInfo.
		for (GTViewer_Query_Record record : query.RecordInfo) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < record.Values.size(); i++) {
				if (!query.PromptList.get(i).PromptDisplayable)
					continue;
				if (text.length() > 0)
					text.append("\n");
				text.append(query.HeaderInfo.get(i)).append(": ").append(record.Values.get(i));
			}
			results.add(text.toString());
		}

		// With no records a single placeholder row is shown.
		if (results.isEmpty())
			results.add(getResources().getString(R.string.no_records));

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.query_results_rv);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new ResultsAdapter());

		if (isPopup) {
			// 75% of the map view height and half its width, at the bottom left, like the other
			// popups.
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = (int) (gtv.GTVView.ViewPixelHeight * 0.75);
			params.width = gtv.GTVView.ViewPixelWidth / 2;
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			params.dimAmount = 0f;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().setAttributes(params);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isPopup) {
			Rect dialogBounds = new Rect();
			getWindow().getDecorView().getHitRect(dialogBounds);

			if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
				finishWithFlag();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void finishWithFlag() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("finish", true);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Highlights the record and fits the view to it: GetFeatureRange takes LocateZoom 0 as "fit the
	 * element" and a negative one as the default zoom. Saved view info is cleared so GetMap does
	 * not restore its old view.
	 */
	private void selectRecord(int position) {
		GTViewer gtv = (GTViewer) getApplicationContext();
		GTViewer_Query query = gtv.GTVQuery;
		GTViewer_Query_Record record = query.RecordInfo.get(position);

		try {
			GTViewer_FeatureRangeInfo rangeInfo = gtv.GTVView.GetFeatureRange(record.CategoryId, record.Offset, query.LocateZoom);
			if (rangeInfo == null) {
				errorPopUp(getResources().getString(R.string.data_problem));
				return;
			}
			gtv.GTVView.ClearHighlight();
			gtv.GTVView.AddHighlight(record.CategoryId, record.Offset, gtv);
			gtv.GTVView.SetViewRange(rangeInfo.ViewRange);
		} catch (GTI_Exception e) {
			errorPopUp(e.getLocalizedMessage());
			return;
		}
		gtv.ClearViewInfo();

		if (isPopup) {
			GetMap.handler.sendEmptyMessage(MSG_RELOAD_MAP_WITH_HISTORY_FLAG);
		} else {
			Intent gotoMap = new Intent(getApplicationContext(), GetMap.class);
			// CLEAR_TOP reuses a GetMap further down the stack and closes the screens above it.
			gotoMap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(gotoMap);
		}
	}

	private void errorPopUp(String text) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("GTViewer");
		alertDialog.setMessage(text);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false);
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView.findViewById(R.id.tv_text)).setText(results.get(position));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the placeholder row shows a toast instead of opening the map.
					if (((GTViewer) getApplicationContext()).GTVQuery.RecordInfo.isEmpty()) {
						Toast.makeText(GetQueryResults.this, getResources().getString(R.string.no_records), Toast.LENGTH_SHORT).show();
					} else {
						selectRecord(holder.getAdapterPosition());
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return results.size();
		}
	}
}
