package gti.software.gtviewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class MapProgressDialog extends Dialog
{

	/**
	 * Displays a  MapProgressDialog.
	 * 
	 * @param context the parent context
	 * @param title the title to display in the dialog
	 * @param message not displayed
	 * @return the MapProgressDialog
	 */
	public static MapProgressDialog show
	(
			Context context,
			CharSequence title,
			CharSequence message)
	{
		return show(context, title, message, false);
	}

	/**
	 * Displays a MapProgressDialog.
	 * 
	 * @param context the parent context
	 * @param title the title to display in the dialog
	 * @param message not displayed
	 * @param indeterminate not used
	 * @return the MapProgressDialog
	 */
	public static MapProgressDialog show
	(
			Context context,
			CharSequence title,
			CharSequence message,
			boolean indeterminate) 
	{
		return show(context, title, message, indeterminate, false, null);
	}

	/**
	 * Displays a MapProgressDialog.
	 * 
	 * @param context the parent context
	 * @param title the title to display in the dialog
	 * @param message not displayed
	 * @param indeterminate not used
	 * @param cancelable if true, the dialog will be cancelable
	 * @return the MapProgressDialog
	 */
	public static MapProgressDialog show
	(
			Context context,
			CharSequence title,
			CharSequence message,
			boolean indeterminate,
			boolean cancelable)
	{
		return show(context, title, message, indeterminate, cancelable, null);
	}

	/**
	 * Displays a MapProgressDialog.
	 * 
	 * @param context the parent context
	 * @param title the title to display in the dialog
	 * @param message not displayed
	 * @param indeterminate not used
	 * @param cancelable if true, the dialog will be cancelable
	 * @param cancelListener the listener will be called if the user cancels the dialog
	 * @return the MapProgressDialog
	 */
	public static MapProgressDialog show
	(
			Context context,
			CharSequence title,
			CharSequence message,
			boolean indeterminate,
			boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
		MapProgressDialog dialog = new MapProgressDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);

		dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		dialog.show();

		return dialog;
	}
	
    public MapProgressDialog(Context context) {
        super(context, R.style.NewDialog);
    }
}
