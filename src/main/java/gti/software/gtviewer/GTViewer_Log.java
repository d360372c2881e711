/*
 * Keeps a two-generation text log in the app's external cache directory. Building an instance
 * moves the existing current log into the previous slot and creates a fresh current file. Add then
 * appends level-tagged lines to that file and echoes them to the Android log, and AddAndThrow logs
 * a message before raising it. The two static readers return a file's text or a localized "no log"
 * string. All members share the static paths set by the constructor, so an instance must be built
 * before Add or the readers can find the files.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class GTViewer_Log
{
    /**
     * Static, so every instance and both static readers share these paths, and the most recently
     * constructed instance decides them.
     */
    private static String currentLogFilename = "";
    private static String previousLogFilename = "";

    public GTViewer_Log(Context context)
    {
        currentLogFilename = context.getExternalCacheDir() + "/current_log.txt";
        previousLogFilename = context.getExternalCacheDir() + "/previous_log.txt";

        // replace the previous log with the current one
        if (GTI_Utilities.FileExists(currentLogFilename))
        {
            File prev = new File(previousLogFilename);
            if (GTI_Utilities.FileExists(previousLogFilename))
            {
                // Only one older generation is kept; the old previous log is deleted so the rename
                // has a free target.
                prev.delete();
            }

            // shift current log to previous
            File curr = new File(currentLogFilename);
            // If the rename fails, the old current file stays in place and this error line is
            // appended to it.
            if (!curr.renameTo(prev))
            {
                Add(0, "Error moving current log to previous");
            }
        }

        // create current log file
        try
        {
            File log = new File(currentLogFilename);
            // createNewFile leaves an existing file untouched, so after a failed rename the
            // current log keeps its old content.
            log.createNewFile();
        }
        catch (IOException exc)
        {
            Log.e("GTViewer", "Error " + exc.toString() + " creating current log file.");
        }
    }

    /**
     * Returns true only when the file opened and the write finished; IO and GTI_Exception failures
     * are swallowed and yield false. For example, Add(3, "x") appends the line "<3> - x".
     */
    public boolean Add(int lvl, String text)
    {
        boolean result = false;

        String logText = "<" + lvl + "> - " + text;
        Log.e("GTViewer", "Log Message: " + logText);

        try
        {
            GTV_Unmapped_File log_file = new GTV_Unmapped_File(currentLogFilename);
            if (log_file.OpenFileForReadAndWrite(currentLogFilename))
            {
                // Seeking to the end makes each write an append rather than an overwrite of
                // earlier lines.
                log_file.SetFilePosition((int)log_file.length());
                String message = logText + "\n";
                log_file.WriteString(message, message.length());
                log_file.CloseFile();

                result = true;
            }
        }
        catch (GTI_Exception exc)
        {
            result = false;
        }
        catch (IOException exc)
        {
            result = false;
        }

        return result;
    }

    public void AddAndThrow(String msg)
            throws GTI_Exception
    {
        // Delegates with no inner exception.
        AddAndThrow(msg, null);
    }

    public void AddAndThrow(String msg, Exception innerException)
            throws GTI_Exception
    {
        // add the message to the current log before throwing...
        Add(-1, msg);

        // The message is logged at level -1 first, and the throw happens whether or not that write
        // succeeded.
        throw new GTI_Exception(msg, innerException);
    }

    public static String CurrentLogToString(Context context)
    {
        StringBuffer logText = new StringBuffer();
        if ((currentLogFilename == null) || !GTI_Utilities.FileExists(currentLogFilename))
        {
            return context.getResources().getString(R.string.no_current_log);
        }
        try
        {
            FileInputStream fIn = new FileInputStream(currentLogFilename);
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader buffreader = new BufferedReader(isr);
            String readString = "";
            // Reads until readLine returns null; blank lines are dropped and each kept line is
            // trimmed and ended with a newline.
            do
            {
                readString = buffreader.readLine();
                if ((readString != null) && !readString.trim().isEmpty())
                {
                    logText.append(readString.trim()).append("\n");
                }
            }
            while (readString != null);
            buffreader.close();
            // A file holding only blank lines gets the same fallback text as a missing file.
            if (logText.toString().equals(""))
            {
                return context.getResources().getString(R.string.no_current_log);
            }
            else
            {
                return logText.toString();
            }
        }
        catch (Exception e)
        {
            // Any read failure also returns the fallback, so callers cannot tell an error from an
            // empty log.
            return context.getResources().getString(R.string.no_current_log);
        }
    }

    /**
     * Same steps as CurrentLogToString, applied to the previous log with its own fallback string.
     */
    public static String PreviousLogToString(Context context)
    {
        StringBuffer logText = new StringBuffer();
        if ((previousLogFilename == null) || !GTI_Utilities.FileExists(previousLogFilename))
        {
            return context.getResources().getString(R.string.no_prev_log);
        }
        try
        {
            FileInputStream fIn = new FileInputStream(previousLogFilename);
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader buffreader = new BufferedReader(isr);
            String readString = "";
            do
            {
                readString = buffreader.readLine();
                if ((readString != null) && !readString.trim().isEmpty())
                {
                    logText.append(readString.trim()).append("\n");
                }
            }
            while (readString != null);
            buffreader.close();
            if (logText.toString().equals(""))
            {
                return context.getResources().getString(R.string.no_prev_log);
            }
            else
            {
                return logText.toString();
            }
        }
        catch (Exception e)
        {
            return context.getResources().getString(R.string.no_prev_log);
        }
    }
}
