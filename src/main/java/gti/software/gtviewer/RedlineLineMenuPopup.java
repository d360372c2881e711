/*
 * Builds the side panel used while drawing a redline line. Undo and reset act on
 * GetMap.redlineOverlay's current shape, and done finishes placement through GetMap.redlinePopUp
 * before calling GetMap.redlineLineMenuDone. It is sized in dp and inflated the same way as the
 * dimension panel.
 */
package gti.software.gtviewer;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class RedlineLineMenuPopup extends Fragment {

	private RedlineLineMenuPopup rmp;
	protected static final int MSG_SHOW_PROGRESS = 22;
	GTViewer gtviewer; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		gtviewer = (GTViewer) getActivity().getApplicationContext();
		rmp = this;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		View view = inflater.inflate(R.layout.redline_line_menu_view, null);
		
		//converts the measurements from DPI to pixels so objects on screen will correctly fill the screen
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 530, getResources().getDisplayMetrics());
        int width =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
		
		// Fixed pixel size converted from 150 by 530 dp, e.g. 450 by 1590 pixels at density 3.0.
		MyAbsoluteLayout.LayoutParams layoutParams = new MyAbsoluteLayout.LayoutParams(width, height, 0, 0);
		view.setLayoutParams(layoutParams);
		
		setupRedliningButtons(view);
		return view;
	}
	
	public final void setupRedliningButtons(View v) 
	{
		Button undoBtn = v.findViewById(R.id.btnRedLineUndo);
		Button resetBtn = v.findViewById(R.id.btnRedLineReset);
		Button doneBtn = v.findViewById(R.id.btnRedLineDone);
		
		
		undoBtn.setOnClickListener (v1 -> GetMap.redlineOverlay.undoLastShapePoint());

		resetBtn.setOnClickListener (v12 -> GetMap.redlineOverlay.resetRedlineShape());

		// Placement is finished before redlineLineMenuDone runs, matching the dimension panel's
		// back order of popup call first and GetMap callback second.
		doneBtn.setOnClickListener (v13 -> {
        	GetMap.redlinePopUp.finishShapePlacement();
            GetMap.redlineLineMenuDone();
        });

	}
	
	}
