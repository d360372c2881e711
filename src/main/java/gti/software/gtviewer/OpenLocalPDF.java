package gti.software.gtviewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a PDF that ships in the app's assets. The copy to the app's Documents folder runs in the
 * background, then the file goes to a PDF viewer through the "<package>.provider" FileProvider.
 * A missing asset or a missing viewer shows unable_load_file with the file name.
 */
public class OpenLocalPDF extends AsyncTask<Void, Void, File>
{
	private final Context context;
	private final String fileName;

	public OpenLocalPDF(Context context, String fileName)
	{
		this.context = context;
		this.fileName = fileName;
	}

	@Override
	protected File doInBackground(Void... params)
	{
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
		try (InputStream in = context.getAssets().open(fileName); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			return file;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file)
	{
		if (file != null)
		{
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/pdf");
			// The context is the application, so the viewer starts in a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try
			{
				context.startActivity(intent);
				return;
			}
			catch (ActivityNotFoundException e)
			{
				// no PDF viewer installed
			}
		}
		Toast.makeText(context, context.getResources().getString(R.string.unable_load_file) + ": " + fileName, Toast.LENGTH_LONG).show();
	}
}
