/*
 * Shows a popup with two buttons: one goes back to the login screen, the other cancels. Both first
 * call GetMap.ReturnFromDetailView and then close the popup.
 */
package gti.software.gtviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

public class LoginPopup extends FragmentActivity {
	LoginPopup loginPopup;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		loginPopup = this;
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getSystemService(LayoutInflater.class);
		View view = inflater.inflate(R.layout.login_popup,null);
		setupReturnButton(view);
		setContentView(view);
	}

	/**
	 * Each button disables itself on the first tap, so a repeated tap does not start a second
	 * Login or call ReturnFromDetailView twice.
	 */
	public final void setupReturnButton(View view)
	{
		Button btn = view.findViewById(R.id.loginPopupButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			btn.setEnabled(false);
				GetMap.ReturnFromDetailView();
				// Login is started before finish so it takes the place of the popup.
				startActivity(new Intent(getApplicationContext(), Login.class));
				finish();
			}
		});

		Button cancelBtn = view.findViewById(R.id.loginPopupCancelButton);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelBtn.setEnabled(false);
				GetMap.ReturnFromDetailView();
				finish();
			}
		});

	}



	}
