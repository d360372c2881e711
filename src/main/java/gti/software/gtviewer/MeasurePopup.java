/*
 * Fragment that shows measurement totals and has Clear, Undo and Done buttons. Clear and Undo act
 * on measureDiv, which the host must assign before they are clicked, and Done hands control to
 * GetMap.FinishMeasuring. The four labels are public fields filled in onCreateView, so they can be
 * read once the view exists.
 */
package gti.software.gtviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class MeasurePopup extends Fragment
{
    private Button btnClear = null;
    private Button btnDone = null;
    private Button btnUndo = null;
    public TextView distanceLabel = null;
    public TextView unitLabel = null;
    public TextView lastSegDistanceLabel = null;
    public TextView lastSegUnitLabel = null;

    public MeasureToolDrawableImageView measureDiv = null;

    GTViewer gtviewer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application object supplies GTVData for the unit labels.
        gtviewer = (GTViewer) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create a view for the fragment from the XML layout file
        View view = inflater.inflate(R.layout.measure_popup, null);

        // Find the buttons
        btnClear = view.findViewById(R.id.btnMeasureClear);
        btnDone = view.findViewById(R.id.btnMeasureDone);
        btnUndo = view.findViewById(R.id.btnUndoLastMeasure);


        // Clear resets both totals to "0" with the current measured unit before clearing the
        // points, so labels and points stay in step.
        btnClear.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                distanceLabel.setText("0");
                unitLabel.setText(gtviewer.GTVData.GetMeasuredUnit());
                lastSegDistanceLabel.setText("0");
                lastSegUnitLabel.setText(gtviewer.GTVData.GetMeasuredUnit());
                measureDiv.clearPoints();
            }
        });

        btnUndo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                measureDiv.undoLast();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                GetMap.FinishMeasuring();
            }
        });

        // The labels are looked up after the listeners are attached but before any click can run,
        // so the Clear handler always finds them.
        distanceLabel = view.findViewById(R.id.lblDistance);
        unitLabel = view.findViewById(R.id.lblUnits);
        lastSegDistanceLabel = view.findViewById(R.id.lblLastSegDistance);
        lastSegUnitLabel = view.findViewById(R.id.lblLastSegUnits);

        return view;
    }
}
