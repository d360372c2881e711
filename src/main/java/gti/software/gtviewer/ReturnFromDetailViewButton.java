package gti.software.gtviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

/**
 * Fragment with a single button that returns from the detail view to the map.
 */
public class ReturnFromDetailViewButton extends Fragment {
    ReturnFromDetailViewButton buttonView;	// A reference to this view

    // Messages
    protected static final int MSG_VIEW_HISTORY_PREV = 33;						// History view/map previous map


    @Override
    public void onCreate(Bundle savedInstanceState) {
        buttonView = this;	// Save for later
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Get the layout
        view  = inflater.inflate(R.layout.return_from_detail, null);

        // Setup the return button
        this.setupReturnButton(view);
        return view;
    }

    public final void setupReturnButton(View view) { // Sets up the listener for the return from detail button on detailed view
        final Button RFD = view.findViewById(R.id.return_button);
        // Nothing here re-enables the button, so each inflated view can trigger the return only
        // once.
        RFD.setOnClickListener((arg0) -> {
            RFD.setEnabled(false);	// Prevent the return from being triggered multiple times
            GetMap.ReturnFromDetailView();
        });
    }
}
