/*
 * Builds a form with one outlined text field for each displayable prompt of the application's
 * current query, then runs the search and opens GetQueryResults. Pressing search sends
 * MSG_SHOW_PROGRESS to the static handler, which shows a progress dialog and starts a worker
 * thread that calls getQueryResults. getQueryResults copies the field text into promptAnswers
 * through promptMap, runs the query, closes the dialog and starts the results activity. The static
 * fields gp, tvs, mDialog and getPromptsView carry the latest instance and its views to that
 * static code. With the "popup" extra set, the window becomes a bottom-left panel, and a close
 * request from the results screen is passed back to the caller.
 */
package gti.software.gtviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetPrompts extends AppCompatActivity {

	/**
	 * Field text saved by onSaveInstanceState, one trimmed entry per displayable prompt, in
	 * display order.
	 */
	String[] values = null;
	/**
	 * Holds only the prompts with PromptDisplayable set, in PromptList order; index i here matches
	 * index i in tvs.
	 */
	private List<GTViewer_Query_Prompt> promptsArray;
	/**
	 * Holds one answer for each PromptList entry, hidden ones included, so hidden prompts reach
	 * the search as empty strings.
	 */
	private List<String> promptAnswers;
	/**
	 * Field containers in display order; rebuilt in each onCreate and read by the static search
	 * code and the clear button.
	 */
	static ArrayList<TextInputLayout> tvs = new ArrayList<>();
	static ProgressDialog mDialog = null;
	static GetPrompts gp = null;
	/**
	 * Set to the search button view on click; the worker thread uses its window token to hide the
	 * keyboard and its context to start the results activity.
	 */
	private static View getPromptsView = null;
	/**
	 * Maps a displayable index to the index of the same prompt in PromptList.
	 */
	private HashMap<Integer, Integer> promptMap;

	private static final int MSG_SHOW_PROGRESS = 1;
	private static final int MSG_CLOSE_PROGRESS = 2;

	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A worker is built for every message but started only for MSG_SHOW_PROGRESS, after
			// the dialog is shown, so the search runs off the handler's thread.
			Thread t = new Thread(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) gp.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getPromptsView.getWindowToken(), 0);

					getQueryResults(getPromptsView);
				}
			});

			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				mDialog.show();
				t.start();
				break;
			// Sent by getQueryResults once the search returns, and by onResume when the dialog is
			// still up.
			case MSG_CLOSE_PROGRESS:
				mDialog.cancel();
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		gp = this;
		Intent i = getIntent();
		boolean popup = i.getBooleanExtra("popup", false);

		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.get_prompts);

		// Not cancelable, so the user cannot dismiss it while the worker thread is searching.
		mDialog = new ProgressDialog(gp);
		mDialog.setMessage(getResources().getString(R.string.please_wait) + "...");
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);

		GTViewer gtv = ((GTViewer) getApplicationContext());
		GTViewer_Query gtq = gtv.GTVQuery;

		// Every list is sized to the full prompt count, which is an upper bound for the
		// displayable list.
		int promptListSize = gtq.PromptList.size();
		promptsArray = new ArrayList<GTViewer_Query_Prompt>(promptListSize);
		promptAnswers = new ArrayList<String>(promptListSize);
		promptMap = new HashMap<Integer, Integer>(promptListSize);

		tvs = new ArrayList<>();

		int displayablePromptIndex = 0;
		// Tracing PromptList [A shown, B hidden, C shown]: promptsArray gets A and C, promptMap
		// gets 0→0 and 1→2, and promptAnswers gets three empty strings.
		for (int promptListIndex = 0; promptListIndex < gtq.PromptList.size(); promptListIndex++) {
			GTViewer_Query_Prompt prompt = gtq.PromptList.get(promptListIndex);

			if (prompt.PromptDisplayable) {
				promptsArray.add(prompt);
				promptMap.put(displayablePromptIndex, promptListIndex);
				displayablePromptIndex++;
			}
			promptAnswers.add("");
		}

		// Each button has weight 1 in a row whose weight sum is 2, so the two buttons split the
		// row evenly.
		LayoutParams buttonLL = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		buttonLL.weight = 1;
		buttonLL.setMargins(20, 20, 20, 20);

		MaterialButton searchButton = new MaterialButton(this);
		searchButton.setText(getResources().getString(R.string.search));
		searchButton.setLayoutParams(buttonLL);
		searchButton.setTextColor(Color.WHITE);

		MaterialButton clearButton = new MaterialButton(this);
		clearButton.setLayoutParams(buttonLL);
		clearButton.setText(getResources().getText(R.string.clear));
		clearButton.setTextColor(Color.WHITE);

		LayoutParams buttonLayoutLinear = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);

		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(buttonLayoutLinear);
		ll.setWeightSum(2);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.addView(searchButton);
		ll.addView(clearButton);

		ScrollView sv = (ScrollView) findViewById(R.id.prompts_scroll_view);
		LinearLayout rl = (LinearLayout) findViewById(R.id.prompts_ll);

		MaterialTextView tv = new MaterialTextView(this);
		tv.setText(gtq.Name);
		tv.setTextSize(25);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		rl.addView(tv);

		// One outlined field per displayable prompt, using the prompt text as both hint and helper
		// text; the order here fixes the index shared by tvs, values and promptMap.
		for (int i2 = 0; i2 < promptsArray.size(); i2++) {
			GTViewer_Query_Prompt promptObject = promptsArray.get(i2);
			TextInputLayout t = new TextInputLayout(this);
			t.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
			t.setBoxCornerRadii(5f,5f,5f,5f);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1);
			lp.setMargins(20, 20, 20, 20);
			t.setLayoutParams(lp);
			t.setHelperTextEnabled(true);


			t.setBoxStrokeColorStateList(getColorStateList(R.color.text_input_colors));
			t.setHint(promptObject.PromptText);
			t.setHelperText(promptObject.PromptText);
			t.setHelperTextColor(ColorStateList.valueOf(Color.LTGRAY));

			TextInputEditText eT = new TextInputEditText(t.getContext());
			eT.setTextColor(Color.BLACK);
			t.addView(eT);

			// The first field takes focus, and the window's soft input mode is set so the keyboard
			// comes up for it.
			if (i2 == 0) {
				eT.requestFocus();
				this.getWindow().setSoftInputMode(5);
			}

			eT.setSingleLine(true);

			if (values != null) {
				eT.setText(values[i2 - 1]);
			}

			rl.addView(t);
			tvs.add(t);
		}

		rl.addView(ll);

		sv.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

		setActionBar((Toolbar) findViewById(R.id.prompts_toolbar));

		// Stores the clicked view for the worker thread before asking the handler to start the
		// search.
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getPromptsView = view;
				handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
			}
		});

		// Empties every field in tvs; promptAnswers is refilled only on the next search, so it is
		// left alone here.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (TextInputLayout t: tvs) {
					t.getEditText().setText("");
				}
			}
		});

		if (popup) {
			int height = 0;
			int width = 0;

			// Sized from the map view's pixel size, not the display: three quarters of its height
			// and half its width, e.g. a view 1000 wide and 800 high gives height 600 and width
			// 500.
			if (gtv.GTVView.ViewPixelHeight < gtv.GTVView.ViewPixelWidth) {
				height = (int) (gtv.GTVView.ViewPixelHeight * .75);
				width = gtv.GTVView.ViewPixelWidth / 2;
			} else {
				height = (int) (gtv.GTVView.ViewPixelHeight * .75);
				width = gtv.GTVView.ViewPixelWidth / 2;
			}

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = height;
			params.width = width;
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			params.dimAmount = 0f;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().setAttributes(params);

		}

	}

	/**
	 * In popup mode, a press outside the decor view's bounds returns RESULT_OK with "finish" set
	 * to true and closes the activity, so the caller can close too; the event still goes on to
	 * super.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (getIntent().getBooleanExtra("popup", false)) {
			Rect dialogBounds = new Rect();
			getWindow().getDecorView().getHitRect(dialogBounds);

			if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("finish", true);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * In popup mode, closes this activity as well when the launched activity
	 * returned with the "finish" flag set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (getIntent().getBooleanExtra("popup", false)) {
			if (resultCode == Activity.RESULT_OK) {
				boolean result = data.getBooleanExtra("finish", false);

				if (result) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("finish", true);
					setResult(Activity.RESULT_OK, returnIntent);
					gp.finish();
				}
			}
		}
	}

	/**
	 * When the activity comes back to the front, for instance from the results screen, a progress
	 * dialog that is still showing is closed through the handler.
	 */
	@Override
	protected void onResume() {
		if (mDialog != null && mDialog.isShowing())
			handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);
		super.onResume();
	}

	/**
	 * Saves the trimmed text of each field under "values", in display order.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		values = new String[promptsArray.size()];

		for (int i = 0; i < promptsArray.size(); i++) {
			values[i] = tvs.get(i).getEditText().getText().toString().trim();
		}

		savedInstanceState.putStringArray("values", values);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Runs after onCreate has rebuilt the fields, so values[i] goes back into the field at the
	 * same display index.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		// Restore state members from saved instance
		values = savedInstanceState.getStringArray("values");

		if (values != null) {

			for (int i = 0; i < promptsArray.size(); i++) {
				tvs.get(i).getEditText().setText(values[i]);
			}

		}

	}

	/**
	 * Runs on the worker thread started by the handler. A field with no edit text leaves that
	 * prompt's answer unchanged. When the search throws a GTI_Exception, the error is shown on the
	 * UI thread, but the dialog is still closed and GetQueryResults still starts. It starts with
	 * request code 1 and the caller's popup flag, and its result returns through onActivityResult.
	 */
	public static void getQueryResults(View view) {
		EditText textView;

		for (int j = 0; j < gp.promptsArray.size(); j++) {

			textView = tvs.get(j).getEditText();
			if (textView != null) {
				// Converts display index j to the PromptList slot, e.g. j = 1 becomes slot 2 when
				// the second prompt is hidden.
				int promptListIndex = gp.promptMap.get(j);
				gp.promptAnswers.set(promptListIndex, textView.getText().toString());
			}
		}

		GTViewer gtv = ((GTViewer) gp.getApplicationContext());

		try {
			gtv.GTVQuery.SearchForRecordsUsingPromptValues(gp.promptAnswers);
		} catch (GTI_Exception e) {
			final String errorText = "SearchForRecordsUsingPromptValues exception: " + e.getLocalizedMessage();
			// The alert has to be created and shown on the UI thread, so the popup is posted there
			// from the worker.
			gp.runOnUiThread(new Runnable() {
				public void run() {
					errorPopUp(errorText);
				}
			});
		}

		handler.sendEmptyMessage(MSG_CLOSE_PROGRESS);

		Intent intent = new Intent(view.getContext(), GetQueryResults.class);
		intent.putExtra("popup", gp.getIntent().getBooleanExtra("popup", false));
		gp.startActivityForResult(intent, 1);
		return;
	}

	/**
	 * Shows an alert with the text and an OK button that only dismisses it; it is built on gp, so
	 * an instance must already have been created.
	 */
	public static void errorPopUp(String text) {
		AlertDialog alertDialog = new AlertDialog.Builder(gp).create();
		alertDialog.setTitle("GTViewer");
		alertDialog.setMessage(text);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, gp.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.show();
	}

	/**
	 * When an instance exists, calls finishActivity on it; when none has been created, hands the
	 * request to GetQueries.finishFromOrientationChange instead.
	 */
	public static void finishFromOrientationChange() {
		if (gp != null)
			gp.finishActivity(Activity.RESULT_OK);
		else
			GetQueries.finishFromOrientationChange();

	}
}
