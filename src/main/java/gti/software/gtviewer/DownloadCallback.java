package gti.software.gtviewer;

import android.net.NetworkInfo;

public interface DownloadCallback<T> {

    /**
     * Indicate to callback handler any progress update.
     * @param progressCode one of the constants defined in DownloadCallback.Progress.
     * @param percentComplete progress percentage.
     */
    void onProgressUpdate(int progressCode, int percentComplete);

    void errorAlert(String message);
    /**
     * Indicates that the callback handler needs to update its appearance or information based on
     * the result of the task.
     */
    void updateFromDownload(T result);

    /**
     * Indicates that the download operation has finished.
     */
    void finishDownloading(boolean savedToSD,String filePath);

    /**
     * Returns the active NetworkInfo, or null if there is no connectivity.
     */
    NetworkInfo getActiveNetworkInfo();

    /**
     * Progress codes passed to onProgressUpdate(int progressCode, int percentComplete).
     */
    interface Progress {
        int ERROR = -1;
        int CONNECT_SUCCESS = 0;
        int GET_INPUT_STREAM_SUCCESS = 1;
        int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;
        int PROCESS_INPUT_STREAM_SUCCESS = 3;
    }
}
