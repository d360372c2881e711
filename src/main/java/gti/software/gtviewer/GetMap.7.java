package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetMap extends AppCompatActivity {

    // Global variables
    private static GTViewer gtviewer; // a reference to the GTViewer application
    private static GetMap gm;  // a reference to this activity that can be used anywhere in the application

    // Drawable image views
    static MapDrawableImageView mapdiv;
    public static RedlineOverlayView redlineOverlay;
    public static MeasureToolDrawableImageView measureToolDiv;

    // Layouts
    private static MyAbsoluteLayout redlineLayout;
    private static MyAbsoluteLayout measureToolLayout;
    private static RelativeLayout fl;

    // Redline popup classes
    public static RedlinePopup redlinePopUp;
    public static ReturnFromDetailViewButton returnButton;

    // Other
    static int screen_width;
    static int screen_height;
    public static boolean wantLocation=false;
    public static String errorString="";

    // Offset between the touch point and the dragged redline popup
    private int redlineDiffX;
    private int redlineDiffY;


    // Adds the data collection records found around the point to the list as form links

    public static List<String> AddExistingNewFormLinksToList(List<String> strArray,DoublePoint map_point,String popupNumber,String popupMarkerNumber)
    {
        // The search radius is 25 units divided by the view scale, so it tracks the current zoom.
        // A ViewScale of 0.5 gives a radius of 50, and a ViewScale of 2 gives 12.5.
        double radius = 25.0 / gtviewer.GTVView.ViewPosition.ViewScale;
        LongPoint sp_point = new LongPoint(map_point.X,map_point.Y);
        List<GTViewer_DataCollection_Record> DataCollectionRecords = null;
        try {
            // On failure the error is reported and DataCollectionRecords stays null, so the check
            // below hands back the list unchanged.
            DataCollectionRecords = gtviewer.GTVData.DataCollectionMgr.GetRecordsAroundPoint(sp_point,radius,gm.getApplicationContext());
        } catch (GTI_Exception e) {
            errorGetMap(e.getLocalizedMessage());
        }
        // The list is changed in place and also returned, so callers can use either reference.
        if(DataCollectionRecords == null)
            return strArray;
        for(GTViewer_DataCollection_Record rec: DataCollectionRecords)
        {
            GTViewer_WebApp_FormItem form = gtviewer.GTVData.DataCollectionMgr.GetFormByName(rec.recordAppName);
            // Records whose app has no form are skipped silently.
            if(form == null)
                continue;

            String key2 = rec.GetKey2FromRecordKey();
            // Only records with a non-empty key2 produce entries.
            if(!key2.equals("")) {
                byte recFlag = rec.recordFlag;
                String Symb = gtviewer.GTVData.GetDataCollectionMarkerName(recFlag);

                // Fields are '|'-separated and their order must match whatever parses "~dc~" rows.
                // A key containing '-' is replaced by "0,0," plus key2, so key2 "7" becomes
                // "0,0,7". Other keys pass through unchanged.
                strArray.add("~dc~|" + ((rec.recordKey.contains("-")) ? "0,0," + key2 : rec.recordKey) + "|" + rec.recordAppName + "|1|0|0|" + map_point.X + "|" + map_point.Y + "|" + popupNumber + "|" + popupMarkerNumber + "|" + form.FormType + "|" + recFlag + "|" + Symb);
                // After this marker, header|value rows for the same record follow until the next
                // marker.
                strArray.add("~dc_rec~");
                for (AttrValuePair ob : rec.attrValueList) {
                    String header = form.GetHeadingForAttribute(ob.Attr);
                    // A heading of "<hidden>", in any letter case, keeps the attribute out of the
                    // list.
                    if (header.compareToIgnoreCase("<hidden>") == 0)
                        continue;
                    strArray.add(header + "|" + ob.Value);
                }
            }
        }
        return strArray;
    }

    /**
     * Builds the redline layer: the drawing overlay, the popup fragment and a draggable container.
     * Does nothing while wantLocation is set. It ends by setting mapdiv.redlining, which
     * FinishRedlining, BrowseRecords and BrowseSavedResults check.
     */
    public void loadRedlinePopup() {
        if (wantLocation)
            return;

        MyAbsoluteLayout.LayoutParams layoutParams;

        View creatingView = LayoutInflater.from(gm).inflate(R.layout.redline_container, null, false);

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 490, getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());

        //Layout Params
        layoutParams = new MyAbsoluteLayout.LayoutParams(
                width, // width
                height, // height
                0, // x
                0); // y

        creatingView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                screen_width,     // Width of layout
                screen_height);    // Height of layout
        rlp.addRule(RelativeLayout.BELOW, R.id.map_actionBar);
        redlineLayout = new MyAbsoluteLayout(gm);
        redlineLayout.setLayoutParams(rlp);

        // This is read at call time and is 0 if the toolbar has not been laid out yet.
        int heightTol = findViewById(R.id.map_toolBar).getHeight();
        // The overlay height excludes the toolbar, and the explicit layout below uses the same
        // size.
        redlineOverlay = new RedlineOverlayView(gm, screen_height-heightTol, screen_width);

        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(screen_width, screen_height);
        rlp.addRule(RelativeLayout.BELOW, R.id.map_actionBar);
        rlp.addRule(RelativeLayout.ABOVE, R.id.map_toolBar);

        redlineOverlay.setLayoutParams(overlayParams);
        redlineOverlay.layout(0, 0, screen_width, screen_height-heightTol);
        redlineOverlay.setScaleType(ImageView.ScaleType.MATRIX);

        redlineLayout.addView(redlineOverlay);

        redlinePopUp = new RedlinePopup();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.redlineContainer,redlinePopUp);
        // commit() only schedules the transaction. The redline container is attached to fl later
        // in this method, before the fragment is placed into R.id.redlineContainer.
        fragmentTransaction.commit();


        // Lets the user drag the redline popup around
        View.OnTouchListener myViewTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // get the touch event x,y position
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();

                MyAbsoluteLayout.LayoutParams layoutParams = (MyAbsoluteLayout.LayoutParams) v.getLayoutParams();

                // ACTION_MASK strips the pointer index, so secondary-pointer events fall through
                // the switch unhandled.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:	// handle this when the button has been pressed
                        // Raw screen coordinates are used, and the grip offset is stored so the
                        // view does not jump under the finger. For example, touching at x 300 on a
                        // view at x 100 gives an offset of 200, and moving to 350 then places the
                        // view at 150.
                        redlineDiffX = X - layoutParams.x;
                        redlineDiffY = Y - layoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // calculate display location
                        layoutParams.x = X - (redlineDiffX);
                        layoutParams.y = Y - (redlineDiffY);
                        //Set new parameters to View
                        v.setLayoutParams(layoutParams);
                        break;
                }
                // Returning true consumes every touch on the container, so those touches never
                // reach the map underneath.
                return true;
            }
        };

        creatingView.setOnTouchListener(myViewTouchListener);

        // add the view to the relative layout
        redlineLayout.addView(creatingView);

        MyAbsoluteLayout lin = redlineLayout;
        fl.addView(lin);
        mapdiv.redlining = true;
    }
    public static void LoadLoginPopup()
    {
        Intent mIntent = new Intent(gm.getApplicationContext(), LoginPopup.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);
    }

    /**
     * The return button reuses the redlineLayout field that the redline popup also uses. An
     * existing return-button layer is removed first, so only one is shown.
     */
    public static void showDetailReturnButton() {

        View creatingView;

        //check for the previously created layout
        if(returnButton != null) {
             //-- remove the layout from this object
            fl.removeView(redlineLayout);
            // -- Clear the static layout object (it will be recreated below)
            redlineLayout = null;
            returnButton = null;
            mapdiv.invalidate();
        }
        creatingView = LayoutInflater.from(gm).inflate(R.layout.return_from_detail_container, null, false);

        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 530, gm.getResources().getDisplayMetrics());
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, gm.getResources().getDisplayMetrics());
        MyAbsoluteLayout.LayoutParams layoutParams = new MyAbsoluteLayout.LayoutParams(
                width, // width
                height, // height
                (screen_width / 2)-(width/2), // x
                0); // y

        creatingView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                screen_width,		// Width of layout
                screen_height);     // Height of layout
        rlp.addRule(RelativeLayout.BELOW, R.id.map_actionBar);
        redlineLayout = new MyAbsoluteLayout(gm);
        redlineLayout.setLayoutParams(rlp);
        returnButton = new ReturnFromDetailViewButton();
        FragmentTransaction fragmentTransaction = gm.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.return_from_detail_container,returnButton);
        fragmentTransaction.commit();
        // add the return button view to the relative layout
        redlineLayout.addView(creatingView);

        MyAbsoluteLayout lin = redlineLayout;
        fl.addView(lin);
        mapdiv.showDetailReturnButton = true;
    }

    public static void FinishRedlining()
    {
        // Only acts in redline mode. While the overlay is customizing it returns early and leaves
        // redline mode on.
        if(mapdiv.redlining)
        {
            if(redlineOverlay.customizing) {
                return;
            }
            // Pending text is placed before the layer is torn down, so it is kept.
            if(redlineOverlay.type.equals("text") && !redlineOverlay.redlineText.equals(""))
                redlineOverlay.FinishTextPlacement();

            redlineLayout.removeAllViews();
            redlinePopUp = null;
            fl.removeView(redlineLayout);
            redlineLayout = null;
            mapdiv.redlining = false;
            mapdiv.invalidate();
            // Redline mode has already ended at this point. If the save fails, the message goes
            // into errorString and redline mode stays off.
            gtviewer.GTVData.SessionGraphicsMgr.ClearSelected();
            handler.sendEmptyMessage(2);
            try {
                gtviewer.GTVData.SessionGraphicsMgr.Save();
            } catch (GTI_Exception e) {
                errorString=gm.getResources().getString(R.string.error_saving_redline) + ": " + e.getLocalizedMessage();
                handler.sendEmptyMessage(19);
            } catch (IOException e) {
                errorString=gm.getResources().getString(R.string.error_saving_redline) + ": " + e.getLocalizedMessage();
                handler.sendEmptyMessage(19);
            }
        }
    }

    public static void loadRedlineSettingsPopup() {
        Intent mIntent = new Intent(gm.getApplicationContext(), RedlineSettings.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);
    }

    public static void LoadSymbolChooser() {
        Intent mIntent = new Intent(gm.getApplicationContext(), RedlineSymbolView.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);
    }

    public static void DataCollectionSettingsPopup(){
        Intent mIntent = new Intent(gm.getApplicationContext(), DataCollectionSettings.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);
    }

    public static void	BrowseRecords(){
        // Browsing is ignored while redlining or measuring.
        if(mapdiv.redlining || mapdiv.measuring) {
            return;
        }
        Intent mIntent = new Intent(gm.getApplicationContext(), GetRecords.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);

    }

    public static void	BrowseSavedResults(){
        if(mapdiv.redlining || mapdiv.measuring) {
            return;
        }
        Intent mIntent = new Intent(gm.getApplicationContext(), GetSavedResults.class);
        if(gtviewer.isTablet()) {
            mIntent.putExtra("popup", true);
        }
        gm.startActivity(mIntent);
    }

    public static void ReturnFromDetailView() {
        gtviewer.GTVView.ClearHighlight();
        handler.sendEmptyMessage(33);
        fl.removeView(redlineLayout);
        redlineLayout = null;
        returnButton = null;
        mapdiv.invalidate();
        mapdiv.showDetailReturnButton = false;
    }

    /**
     * The parameter gm shadows the static field of the same name. The handlers below use the
     * passed activity.
     */
    public static void openBingMapOptions(final GetMap gm) {
        final String[] option = {gm.getResources().getString(R.string.road), gm.getResources().getString(R.string.aerial), gm.getResources().getString(R.string.aerial_labels)};
        AlertDialog.Builder builder = new AlertDialog.Builder(gm);
        builder.setTitle(gm.getResources().getString(R.string.choose_bing_type));
        builder.setSingleChoiceItems(option, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DoubleRange dRange;
                DoublePoint location;
                DoublePoint pt1;
                DoublePoint pt2;

                String locationType = "";

                if(option[which].equals(gm.getResources().getString(R.string.road)))
                    locationType = "road";
                else if(option[which].equals(gm.getResources().getString(R.string.aerial)))
                    locationType = "aerial";
                else if(option[which].equals(gm.getResources().getString(R.string.aerial_labels)))
                    locationType = "aerialWithLabels";

                // The top-left corner (XLow, YHigh) and the bottom-right corner (XHigh, YLow)
                // bound the current view.
                dRange = gtviewer.GTVView.ComputeViewRange(gtviewer.GTVView.ViewPosition);
                //Convert to Bing coordinate system
                pt1 = gtviewer.GTVData.ComputeActualCoordinateFromXY(dRange.XLow, dRange.YHigh);
                pt1 = gtviewer.GTVData.CoordSys.FromSystem(pt1.X, pt1.Y);
                pt2 = gtviewer.GTVData.ComputeActualCoordinateFromXY(dRange.XHigh, dRange.YLow);
                pt2 = gtviewer.GTVData.CoordSys.FromSystem(pt2.X, pt2.Y);

                GTI_MercatorProjection merc = new GTI_MercatorProjection();
                DisplayMetrics dm = gm.getResources().getDisplayMetrics();
                float height = dm.heightPixels / dm.density;
                float width = dm.widthPixels / dm.density;
                // The request size is half the screen in dp. For example, 1080x2160 px at density
                // 3 is 360x720 dp, which gives 180x360.
                int[] size = {(int)width / 2, (int)height / 2};
                //Calculating zoom
                DoublePoint[] ext = {pt1, pt2};
                int zoom = merc.CalculateBoundsZoomLevel(ext, size);
                //Calculating center
                location = merc.CalcCenterFromBounds(ext);

                merc.getCorners(location, zoom, size);
                // The centre is written Y then X, which is latitude then longitude.
                final String address = "http://dev.virtualearth.net/REST/V1/Imagery/Map/" + locationType + "/" + location.Y
                        + "," + location.X + "/" + zoom + "?mapSize=" + size[0] + "," + size[1] +
                        "&key=" + gtviewer.GTVData.GTWebRasterPassword ;

                gm.handler.sendEmptyMessage(22);
                // The download runs off the UI thread, because Android does not allow network
                // access on the main thread.
                new Thread(new Runnable() { public void run() { downloadRasterImage(address); }}).start();

                // The dialog closes after a single choice.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static void openGoogleMapOptions(final GetMap gm) {
        final String[] option = {gm.getResources().getString(R.string.road), gm.getResources().getString(R.string.satellite), gm.getResources().getString(R.string.satellite_labels)};
        AlertDialog.Builder builder = new AlertDialog.Builder(gm);
        builder.setTitle(gm.getResources().getString(R.string.choose_google_type));
        builder.setSingleChoiceItems(option, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DoubleRange dRange;
                DoublePoint location;
                DoublePoint pt1;
                DoublePoint pt2;
                String locationType = "";

                if(option[which].equals(gm.getResources().getString(R.string.road)))
                    locationType = "roadmap";
                else if(option[which].equals(gm.getResources().getString(R.string.satellite)))
                    locationType = "satellite";
                else if(option[which].equals(gm.getResources().getString(R.string.satellite_labels)))
                    locationType = "hybrid";

                dRange = gtviewer.GTVView.ComputeViewRange(gtviewer.GTVView.ViewPosition);
                //Convert to Google coordinate system
                pt1 = gtviewer.GTVData.ComputeActualCoordinateFromXY(dRange.XLow, dRange.YHigh);
                pt1 = gtviewer.GTVData.CoordSys.FromSystem(pt1.X, pt1.Y);
                pt2 = gtviewer.GTVData.ComputeActualCoordinateFromXY(dRange.XHigh, dRange.YLow);
                pt2 = gtviewer.GTVData.CoordSys.FromSystem(pt2.X, pt2.Y);

                GTI_MercatorProjection merc = new GTI_MercatorProjection();
                DisplayMetrics dm = gm.getResources().getDisplayMetrics();
                float height = (dm.heightPixels) / dm.density;
                float width = (dm.widthPixels) / dm.density;
                int[] size = {(int)width / 2, (int)height / 2};
                //Calculating zoom
                DoublePoint[] ext = {pt1, pt2};
                int zoom = merc.CalculateBoundsZoomLevel(ext, size);
                //Calculating center
                location = merc.CalcCenterFromBounds(ext);

                merc.getCorners(location, zoom, size);
                //<MapType>&center=<Latitude,Longitude>&zoom=<level>&size=<X>x<Y>
                final String address = "https://maps.googleapis.com/maps/api/staticmap?maptype=" + locationType + "&center=" + location.Y
                        + "," + location.X + "&zoom=" + zoom + "&size=" + size[0] + "x" + size[1] +
                        "&scale=2&key=" + gtviewer.GTVData.GTWebRasterPassword ;

                gm.handler.sendEmptyMessage(22);
                new Thread(new Runnable() { public void run() { downloadRasterImage(address); }}).start();

                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Builds the measure layer between the action bar and the toolbar. It ends by setting
     * mapdiv.measuring, which FinishMeasuring and the browse methods check.
     */
    public static void StartMeasuring() {
        MyAbsoluteLayout.LayoutParams layoutParams;

        // Create a view object from Redline XML container and apply layout parameters
        View creatingView = LayoutInflater.from(gm).inflate(R.layout.redline_container, null, false);

        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, gm.getResources().getDisplayMetrics());
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, gm.getResources().getDisplayMetrics());
        layoutParams = new MyAbsoluteLayout.LayoutParams(
                width, // width
                height, // height
                0, // x
                0); // y

        creatingView.setLayoutParams(layoutParams);
        // Create a relativeLayout object and set the width and height of the layout parameters
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                screen_width,     // Width of layout
                screen_height);    // Height of layout
        rlp.addRule(RelativeLayout.BELOW, R.id.map_actionBar);
        rlp.addRule(RelativeLayout.ABOVE, R.id.map_toolBar);
        // Apply that relativeLayout to the measure tool layout
        measureToolLayout = new MyAbsoluteLayout(gm);
        measureToolLayout.setLayoutParams(rlp);

        MeasurePopup measurePopup = new MeasurePopup();

        measureToolDiv = new MeasureToolDrawableImageView(gm, screen_height, screen_width, measureToolLayout);

        CoordinatorLayout.LayoutParams layout = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);

        // apply the layout parameters to the measure tool view
        measureToolDiv.setLayoutParams(layout);

        //Layout is where we are actually able to modify the location and size on the layout.
        measureToolDiv.layout(0, 0, screen_width, screen_height);

        //make the image scalable
        measureToolDiv.setScaleType(ImageView.ScaleType.MATRIX);
        // Both links are set before the fragment is committed, so the popup already has its view
        // when it starts.
        MeasureToolDrawableImageView.measurePopup = measurePopup;
        measurePopup.measureDiv = measureToolDiv;

        FragmentTransaction fragmentTransaction = gm.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.redlineContainer,measurePopup);
        fragmentTransaction.commit();
        measureToolLayout.addView(measureToolDiv);
        // add the view to the relative layout
        measureToolLayout.addView(creatingView);
        MyAbsoluteLayout lin = measureToolLayout;
        fl.addView(lin);
        mapdiv.measuring = true;
    }

    /**
     * Removes the measure layer. Does nothing when not measuring.
     */
    public static void FinishMeasuring() {
        if (mapdiv.measuring) {
            fl.removeView(measureToolLayout);
            measureToolLayout = null;
            mapdiv.measuring = false;
        }
    }

	/**
	 * Rows are '|'-separated strings, and a "~table~" row starts a new table section. Link rows
	 * are appended as "~link~|title|url|description".
	 */
	public static List<String> GetCustomLinkInfo(List<String> strArray)
	{
		boolean custom = gtviewer.GTVData.IsCustomFunctionalityAvailable("BLACKHILLS");
		// In this mode, the first non-empty service_point_id found inside a "Meter" table adds one
		// link and stops the scan.
		if(custom)
		{
			boolean gasTable = false;
			for(int i = 0; i < strArray.size(); i++)
			{

				// The -1 limit keeps trailing empty fields, so a row "service_point_id|" gives an
				// empty id instead of dropping the field.
				String[] row = strArray.get(i).split("\\|", -1);
				if(row[0].equals("~table~"))
				{
					if(CommonFunctions.StripSquareBrackets(row[1]).compareToIgnoreCase("Meter")== 0)
						gasTable = true;
					else
						gasTable = false;
				}else if(gasTable)
				{
					if(row[0].compareToIgnoreCase("service_point_id")== 0)
					{
						String id = row[1];
						if(!id.equals(""))
						{
							StringBuffer link = new StringBuffer();
							link.append("http://docserver.example:9081/WorkplaceXT/integrationWebBasedCommand?_commandId=2060&objectStore=Gas.__.Operations&searchCriteria=");
							link.append(id).append("&maxResults=100&viewStyle=searchViewDetailed");
							String desc = "Service Point Id: " + id;
							strArray.add("~link~|" + "Gas Service Card" + "|" + link + "|" + desc);
							// The loop ends right after the add, so the row appended to strArray
							// is never scanned.
							break;
						}
					}
				}
			}
		}
		else if((gtviewer).GTVData.IsCustomFunctionalityAvailable("SNOPUD"))
		{
			// Links are gathered separately and appended after the loop. Adding them during the
			// loop would raise strArray.size() and the new rows would be scanned too.
			List<String> linkFiles = new ArrayList<>(10);
			Boolean hyperlink = false;
			String desc = "";
			int tableStart = 0;
			int i = 0;
			for(i = 0; i < strArray.size(); i++)
			{
				String[] row = strArray.get(i).split("\\|", -1);
				if(row[0].equals("~table~"))
				{
					tableStart = i + 1;
					if(CommonFunctions.StripSquareBrackets(row[1]).compareToIgnoreCase("Hyperlink Attributes")== 0)
					{
						hyperlink = true;
						// desc is reset only when a hyperlink table starts. If a later file in the
						// same table has no Description, it reuses the previous description.
						desc = "";
					}
					else
						hyperlink = false;
				}else if(hyperlink)//is hyperlink
				{
					if(row[0].compareToIgnoreCase("absolute file name")== 0)//is the name
					{
						String file = row[1];
						// Only paths starting with two backslashes become links. Other file names
						// are skipped.
						if((file.startsWith("\\\\")))
						{
							file = GTI_Utilities.Mid(file, 2);
							// look for the description within the current table
							for(int j = tableStart; j < strArray.size(); j++)
							{
								row = strArray.get(j).split("\\|", -1);
								if(row[0].equals("~table~"))
									break;
								else if(row[0].compareToIgnoreCase("Description")== 0)
								{
									desc = row[1];
									break;//found the desc
								}
							}
							linkFiles.add("~link~|" + "Hyperlink" + "|http://" + file + "|" + desc);
						}
					}
				}
			}
			for(String val: linkFiles)
				strArray.add(val);
		}
		return strArray;
	}
}
