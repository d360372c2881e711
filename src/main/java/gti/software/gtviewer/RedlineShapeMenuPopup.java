package gti.software.gtviewer;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

/**
 * This class represents the toolbar for editing a Redline Shape.  It is displayed only when editing
 * a Redline Shape.
 */
public class RedlineShapeMenuPopup extends Fragment {
    // Messages
    protected static final int MSG_DEFAULT_ERROR = 19;			// Generic Error
    protected static final int MSG_GET_MAP = 2;
    protected static final int MSG_STOP_PROGRESS = 21;			// Hide Progress Bar
    protected static final int MSG_SHOW_PROGRESS = 22;          // Show progress bar

    // Variables
    GTViewer gtviewer;								// Global access

    private RedlineShapeMenuPopup rmp;
    private String updateMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get access to global variables
        gtviewer = (GTViewer) getActivity().getApplicationContext();

        rmp = this;
    }

    /** Called to create the toolbar view. */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the toolbar layout
        View view;
        // No parent is passed, so layout params from the XML root are dropped. The size is set
        // explicitly below.
        view  = inflater.inflate(R.layout.redline_shape_menu_view, null);

        int length = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 530, getResources().getDisplayMetrics()); // 530dip overall length, converted to pixels
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()); // 150dip overall width, converted to pixels
        // Places the toolbar at 0,0, 150dip wide and 530dip tall, e.g. 300 x 1060 px at density
        // 2.0.
        view.setLayoutParams(new MyAbsoluteLayout.LayoutParams(width, length, 0, 0));
        setupRedliningButtons(view);
        return view;
    }

    /**
     * Link up the listeners to the buttons on this menu
     */
    public final void setupRedliningButtons(View main) {
        final Button btnRedShapeUndo = (Button) main.findViewById(R.id.btnRedShapeUndo);
        final Button btnRedShapeReset = (Button) main.findViewById(R.id.btnRedShapeReset);
        final Button btnRedShapeDone = (Button) main.findViewById(R.id.btnRedShapeDone);

        btnRedShapeUndo.setOnClickListener((arg0) -> {
            GetMap.redlineOverlay.undoLastShapePoint();   // Undo the last shape point
        });

        btnRedShapeReset.setOnClickListener((arg0) -> {
            GetMap.redlineOverlay.resetRedlineShape();    // Clear out everything
        });

        btnRedShapeDone.setOnClickListener((arg0) -> {
            // The shape popup completes placement before the shape menu is closed.
            GetMap.redlinePopUp.finishShapePlacement(); // Tell redline shape pop up that all points have been set on the screen
            GetMap.redlineShapeMenuDone();                // Done setting points, close the shape menu
        });
    }
}
