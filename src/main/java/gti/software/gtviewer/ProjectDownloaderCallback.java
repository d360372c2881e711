/*
 * Declares the error-alert and batch-download entry points of a downloader screen.
 */
package gti.software.gtviewer;

import java.util.ArrayList;

public interface ProjectDownloaderCallback {
	void errorAlert(String error);

	void downloadFiles(ArrayList<String> files, int downloadSize, int startAt);
}
