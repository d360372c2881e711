package gti.software.gtviewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;

/**
 * This activity will display the End-User License Agreement.
 */
public class EulaView extends Activity {

  /**
   * Records the user's acceptance of the EULA for the current version when the agree button is pressed.
   *
   * @param savedInstanceState Bundle.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Button btnAgree = (Button) findViewById(R.id.btnAgree);
    btnAgree.setOnClickListener(v -> {
      try {
        final String VERSION_NAME = EulaView.this
                .getApplicationContext()
                .getPackageManager()
                .getPackageInfo(EulaView.this.getPackageName(), 0)
                .versionName;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EulaView.this).edit();
        // The key is "EULA_" plus the version name, so each new version name needs its own
        // acceptance.
        editor.putBoolean("EULA_" + VERSION_NAME, true).apply();
        finish();
      } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
      }
    });
  }
}
