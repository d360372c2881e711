/*
 * Callbacks a login request uses to report its group result, show errors, and save credentials.
 */
package gti.software.gtviewer;

public interface LoginCallback {
   void connectionFinished(String result);
   void errorAlert(String message);
   void saveLoginInfo();
}
