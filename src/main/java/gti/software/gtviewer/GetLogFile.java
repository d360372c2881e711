/*
 * Shows the app's current and previous log in two swipeable tabs and lets the user email whichever
 * tab is showing. onCreate connects a ViewPager holding two LogFileFragment pages to a TabLayout
 * and hooks the email button to emailLogFile. emailLogFile copies the matching cached log into a
 * new temporary file and hands it to a send chooser through a FileProvider URI. The static glf
 * holds the most recently created instance, which the fragments, the error popup and the touch
 * handler read. With the "popup" extra set, the window shrinks to a bottom-left panel that closes
 * on a touch outside it.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetLogFile extends FragmentActivity   {

	/**
	 * Most recently created instance, set first in onCreate; the static fragment factory and
	 * errorPopUp use it as their Context, so neither works before an instance exists.
	 */
	private static GetLogFile glf = null;
	protected static final int MSG_RELOAD_MAP_WITH_HISTORY_FLAG = 35;			
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		    	    
	    glf = this;
		Intent i = getIntent();
		// When true, the window is resized at the end of onCreate and touches outside it close the
		// activity.
		boolean popup = i.getBooleanExtra("popup",false);
		// The theme is applied before super.onCreate so it is in effect when the layout is
		// inflated.
		super.setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.get_log_file);
		
		setActionBar((Toolbar) findViewById(R.id.logfile_toolbar));
		
		{
		    // Give the TabLayout the ViewPager
		    TabLayout tabLayout = (TabLayout) findViewById(R.id.logfile_sliding_tabs);
		    ViewPager viewPager = (ViewPager) findViewById(R.id.logfile_viewpager);
		    // Page 0 is the current log and page 1 the previous one; emailLogFile and
		    // createLogFile rely on that order when they read the selected page.
		    viewPager.setAdapter(new LogFilePagerAdapter(getSupportFragmentManager()));
		    tabLayout.setupWithViewPager(viewPager);
			viewPager.setCurrentItem(0);
			
        	Button but = (Button) findViewById(R.id.emailLogButton);
    		but.setOnClickListener(new Button.OnClickListener()
        	{
    			@Override
    			public void onClick(View view)
        		{
    				emailLogFile();				
        		}
        	});
    		
		}
	        
    	 if(popup) {
             Display display = getWindowManager().getDefaultDisplay();
             Point size = new Point();
             // getRealSize gives the full display size, including areas taken by system
             // decorations.
             display.getRealSize(size);
             DisplayMetrics metrics = new DisplayMetrics(); 
             display.getMetrics(metrics);
             Log.e("gtviewer", "project width: " + size.x + " height: " + size.y);
             
             int height = 0;
             int width = 0;
             
			// The panel is three quarters of the display height and half its width, e.g. a
			// 1920x1080 landscape display gives height 810 and width 960.
			if (size.y < size.x) {
				height = (int) (size.y * .75);
				width= size.x/2;
			}
			else {
				height = (int) (size.y * .75);
				width= size.x/2;
			} 
            

         	WindowManager.LayoutParams params = getWindow().getAttributes();
             params.height = height;
             params.width = width;
             // Anchored to the bottom-left corner; FLAG_DIM_BEHIND is set with dimAmount 0, so
             // nothing behind the panel is darkened.
             params.gravity = Gravity.BOTTOM | Gravity.LEFT;
             params.dimAmount = 0f;
             getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
             getWindow().setAttributes(params);
         }		
	
	}


    @Override
    public void onResume() {
        super.onResume();
    }
	
	
	/**
	 * In popup mode, a press whose coordinates fall outside the decor view's hit rectangle
	 * finishes the activity; the event is still passed to super so normal dispatch continues.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	  if(glf.getIntent().getBooleanExtra("popup",false)) {
	      Rect dialogBounds = new Rect();
	      getWindow().getDecorView().getHitRect(dialogBounds);

	      if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
	      // touch outside the activity
	    	   finish();
	      }
	  }

	  return super.dispatchTouchEvent(ev);
	}	
	
	/**
	 * Builds an ACTION_SEND intent with a fixed subject and body, then attaches a fresh copy of
	 * the log for the tab being shown. The source is read from the external cache directory, while
	 * the attachment is the file made by createLogFile. Any IOException from creating, opening or
	 * copying the files is shown through errorPopUp, and then no chooser is started.
	 */
	public void emailLogFile()
	{	
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);		
		emailIntent.setType("text/plain");
		
		
		String subject="GTViewer Android " + getResources().getString(R.string.log_file);
		
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
        String bodyText="GTViewer Android " + getResources().getString(R.string.log_file) + " " + getResources().getString(R.string.attached);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,bodyText);
        try {
        	File file;
        	
			file = createLogFile();
	        
	        // The selected tab picks the source: 0 reads current_log.txt and any other page reads
	        // previous_log.txt.
	        int currentLogVersion= ((ViewPager) findViewById(R.id.logfile_viewpager)).getCurrentItem();
	
	        File file2=null;
        	if(currentLogVersion == 0) // current log file
        		file2 = new File(getExternalCacheDir() + "/current_log.txt");
        	else
        		file2 = new File(getExternalCacheDir() + "/previous_log.txt");
			
			InputStream in = new FileInputStream(file2);
		    // The temp file is empty when created, so appending to it yields an exact copy of the
		    // source.
		    OutputStream out = new FileOutputStream(file,true);

		    try {
		        // Transfer bytes from in to out
		        byte[] buf = new byte[1024];
		        int len;
		        // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
		        // bytes is written as soon as it is read.
		        while ((len = in.read(buf)) > 0) {
		            out.write(buf, 0, len);
		        }
		    } finally {
		        // Both streams are closed even when a read or write throws; the exception then
		        // reaches the outer catch.
		        out.close();
		        in.close();
		    }

	        // The authority is the package name plus ".provider", which has to match a
	        // FileProvider declared for the app that covers the external Documents directory.
	        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(glf, glf.getApplicationContext().getPackageName() + ".provider", file));
	        // setFlags replaces any existing flags with the read grant, so the chosen mail app can
	        // open the content URI.
	        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        emailIntent.putExtra("file", file);
	                
	        // Request code 1234 comes back through onActivityResult, which only forwards it to
	        // super.
	        startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email_in)+":"), 1234);
		} catch (IOException e) {
			errorPopUp("Create temp log file failed: "+e.getLocalizedMessage());
		}
        
	}
	
	/**
	 * Creates a new, uniquely named, empty .txt file in the app's external Documents directory,
	 * prefixed with the selected tab's log name, so repeated sends never overwrite an earlier
	 * attachment.
	 */
	private File createLogFile() throws IOException 
		{
			int currentLogVersion= ((ViewPager) findViewById(R.id.logfile_viewpager)).getCurrentItem();
			String filePrefix="";
			if(currentLogVersion == 0) // current log file
				filePrefix="current_log";
			else
				filePrefix="previous_log";
		
		    File image = File.createTempFile(
		    		filePrefix, ".txt",
		        getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)      
		    );	
		    return image;
		}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		   		
	       super.onActivityResult(requestCode, resultCode, data);

	}	
	
	/**
	 * Shows a modal alert with the given text and a single OK button that only dismisses it; it is
	 * built on glf, so it appears over the latest instance.
	 */
	public static void errorPopUp(String text) {
       AlertDialog alertDialog = new AlertDialog.Builder(glf).create();
       alertDialog.setTitle("GTViewer");
       alertDialog.setMessage(text);
       alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,glf.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
       });

   	   alertDialog.show();
       
    }		
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//		Class LogFilePagerAdapter
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public class LogFilePagerAdapter extends FragmentPagerAdapter {
	    /**
	     * Two tabs, matching the two titles built in the constructor; a position above 1 would run
	     * past the end of tabTitles.
	     */
	    final int PAGE_COUNT = 2;
	    private String tabTitles[];

	    public LogFilePagerAdapter(FragmentManager fm) {
	        super(fm);
	        tabTitles = new String[] { getResources().getString(R.string.current), getResources().getString(R.string.previous) };
	    }

	    @Override
	    public int getCount() {
	        return PAGE_COUNT;
	    }

	    @Override
	    public Fragment getItem(int position) {
	        // Each page's text is loaded through newInstance when the pager first asks for that
	        // position.
	        return LogFileFragment.newInstance(position);
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	        return tabTitles[position];
	    }
	}	

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//		Class LogFileFragment 
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static class LogFileFragment extends Fragment {
		
		/**
		 * Log text captured when the fragment is built and shown once its view exists.
		 */
		private String logFileString;
		
	    /**
	     * Position 0 loads the current log text and any other position loads the previous one,
	     * both through GTViewer_Log with the application context taken from glf.
	     */
	    static LogFileFragment newInstance(int num) {
	    	LogFileFragment f = new LogFileFragment();

	    	if(num == 0) // current log
	    		f.logFileString =  GTViewer_Log.CurrentLogToString(glf.getApplicationContext());
	    	else // previous log
	    		f.logFileString =  GTViewer_Log.PreviousLogToString(glf.getApplicationContext());
	    	

	    	return f;
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        return inflater.inflate(R.layout.log_file_fragment, container, false);
	        
	    }

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        Bundle args = getArguments();
	        // Runs after onCreateView, so getView returns the inflated layout and the logView
	        // TextView can be filled.
	        setText(logFileString);
	    }

	    public void setText(String logFileString) {
	    	
	        // Needs the fragment's view to exist already; before onCreateView, getView would be
	        // null.
	        TextView tv = (TextView) getView().findViewById(R.id.logView);
	        tv.setText(logFileString);
	        tv.setTextColor(Color.BLACK);

	    }
	}

	
	
}
