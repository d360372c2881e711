package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class GetMap extends AppCompatActivity
{
  private static String project;
  private static String server;

  static int screen_width;
  static int screen_height;

  static MapDrawableImageView mapdiv;
  private static GTViewer gtviewer;		//placeholder to set as the instance of GTViewer to be modified
  private static GetMap gm;

  private static LinearLayout attrInfoLayout;
  public static PopupWindow attrInfoPopUp;
  private static WebView wv;

  public static boolean wantLocation = false;
  public static String errorString = "";
  private static String theCurrentPreset = "";
  private static Bitmap image = null;
  public static boolean fromAttrInfo = false;

  private static boolean fromPersistentPopup = false;

  private static ProgressBar myProgressBar = null;

  private static boolean updatingView = false;


   public void addFavorite()
   {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      final EditText input = new EditText(this);

      alert.setTitle(gm.getResources().getString(R.string.enter_desc));
      alert.setView(input);
      // The dialog cannot be dismissed by back or an outside touch; only OK or Cancel close it.
      alert.setCancelable(false);
      alert.setPositiveButton(gm.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int whichButton)
         {
            String theDesc = input.getText().toString().trim();
            // Both characters are swapped for placeholder tokens before the record is built,
            // because "|" is the field separator of the favorite string below and a raw one would
            // split the description into extra fields.
            theDesc = theDesc.replace("*","<~asterisk~>").replace("|","<~pipe~>");
            List<String> existingDesc = new ArrayList<String>();
            List<GTViewer_Favorite> favsList = gtviewer.GTVData.FavoriteMgr.FavoriteList;
            for (int i = 0; i < favsList.size(); i++)
            {
               existingDesc.add(favsList.get(i).Name);
            }

            // The description is trimmed first, so a whitespace-only entry counts as blank;
            // pressing OK on the error reopens the input dialog through addFavorite.
            if (theDesc.equals(""))
            {
               // -- show an error when the input is a blank string
               AlertDialog.Builder builderError = new AlertDialog.Builder(gm);

               builderError.setTitle("GTViewer");
               builderError.setMessage(getResources().getString(R.string.no_blank_fav));
               builderError.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     addFavorite();
                  }
               });
               builderError.show();
            }
            else if (containsIgnoreCase(existingDesc,theDesc))
            {
               // -- input is not unique so it must be replaced
               //    show an error with instructions
               AlertDialog.Builder builderError = new AlertDialog.Builder(gm);

               builderError.setTitle("GTViewer");
               builderError.setMessage(getResources().getString(R.string.enter_unique_desc));
               builderError.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     addFavorite();
                  }
               });
               builderError.show();
            }
            else
            {
               //--- add the favorite
               GTViewer_Preset existingPreset = gtviewer.GTVView.DisplaySettings.CurrentPreset;
               String presetName = "";
               if (existingPreset != null)
               {
                  presetName = existingPreset.Name;
               }

               //--- add the current center and zoom level for the favorite
               NumberFormat format = DecimalFormat.getInstance();
               // Grouping is off and commas are turned into dots so the numbers read back the same
               // in every locale; a German locale formats 1234.5 as "1234,5", which becomes
               // "1234.5". Up to 9 fraction digits keep the saved center precise.
               format.setMaximumFractionDigits(9);
               format.setGroupingUsed(false);
               StringBuilder theNewFav = new StringBuilder("");
               // The record layout is desc|centerX|centerY|zoom|preset|detailFlag|, e.g.
               // "Depot|1234.5|678.25|3.5|Streets|0|", with an empty preset field when no preset
               // is current.
               theNewFav.append(theDesc + "|" +
                  format.format(gtviewer.GTVView.ViewPosition.ViewCenter.X).replace(",",".") + "|" +
                  format.format(gtviewer.GTVView.ViewPosition.ViewCenter.Y).replace(",",".") + "|" +
                  format.format(gtviewer.GTVView.ViewPosition.GetViewZoomLevel()).replace(",",".") + "|" +
                  presetName + "|" + (gtviewer.GTVView.ViewHistory.IsCurrentViewDetail() ? "1" : "0") + "|");
               //----------------------
               //--- save any current category filters in case the user modified the filter of a saved preset
               if (gtviewer.GTVView.DisplaySettings.PresetEdited)
               {
                  Set keys = gtviewer.GTVView.DisplaySettings.CatMap.keySet();
                  Iterator<Integer> iterator = keys.iterator();
                  while (iterator.hasNext())
                  {
                     int catId = iterator.next();
                     theNewFav.append(catId + "," + gtviewer.GTVView.DisplaySettings.GetFilterForCategory(catId).DisplayStatus + "|");
                  }
               }
               //--- done adding the category filters for a preset that has been modified
               //---------------------

               gtviewer.log.Add(5,theNewFav.toString());
               GTViewer_Favorite fav = new GTViewer_Favorite(theNewFav.toString());
               gtviewer.GTVData.FavoriteMgr.AddFavorite(fav);
               gtviewer.log.Add(5,"Added favorite");
               GetFavorites.saveFavorites(gm.getApplicationContext());
               gtviewer.log.Add(5,"Saved Favorites");
               Toast.makeText(gm,getResources().getString(R.string.fav_saved),Toast.LENGTH_SHORT).show();
            }
         }
      });

      alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() // --- this is the code to handle a cancel operation
      {
         public void onClick(DialogInterface dialog, int whichButton)
         {
            dialog.cancel();  // this needs to double as the cancel operation
         }
      });

      alert.show();
   }


   private void openHelpDialog()
   {
      String strHelpFile = "GTViewer_Android_Help.pdf";

      Locale currLocale = Locale.getDefault();
      String strLang = currLocale.getLanguage();

      // Only German has its own help file; every other language gets the default PDF.
      if (strLang.equals("de"))
      {
         strHelpFile = "GTViewer_Android_Help_de.pdf";
      }


      OpenLocalPDF openFile = new OpenLocalPDF(this.getApplicationContext(),strHelpFile);
      openFile.execute();
   }


   public static void showProgressDialog(boolean show)
   {
      // The bar is looked up on every call, so gm must be the live activity whose layout contains
      // map_progress_bar.
      myProgressBar = (ProgressBar) gm.findViewById(R.id.map_progress_bar);
      if (show)
         myProgressBar.setVisibility(View.VISIBLE);
      else
         myProgressBar.setVisibility(View.GONE);
   }


   public static void vibrate()
   {
      Vibrator v = (Vibrator) gm.getSystemService(Context.VIBRATOR_SERVICE);

      // Vibrate for 50 milliseconds
      v.vibrate(50);
   }


   private void loadInfo()
   {
      // Location updates are stopped before the info view opens.
      if (wantLocation)
      {
         stopLocationUpdates(false);
      }

      SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
      String projDesc = mPrefs.getString("projectDesc", project);

      String versionName;
      try
      {
         versionName = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         e.printStackTrace();
         versionName = "";
      }

      if (gtviewer.GTVView.DisplaySettings.CurrentPreset != null)
         theCurrentPreset = gtviewer.GTVView.DisplaySettings.CurrentPreset.Name;
      else
         theCurrentPreset = "Default";

      String strCoordSys = gtviewer.GTVData.CoordSys.GetName();

      String deviceID = mPrefs.getString("deviceID", "none");
      // Two fraction digits for display only, e.g. 1234.5678 shows as "1234.57"; unlike favorites,
      // the locale decimal separator is kept.
      NumberFormat format = DecimalFormat.getInstance();
      format.setMaximumFractionDigits(2);
      format.setGroupingUsed(false);

      String strZoomLevel = String.valueOf(format.format(gtviewer.GTVView.ViewPosition.GetViewZoomLevel()));
      DoublePoint cenXY;
      cenXY = gtviewer.GTVView.ViewPosition.ViewCenter;

      // The view center is held in internal XY and converted to real coordinates before it is
      // shown.
      DoublePoint cenCoords = gtviewer.GTVData.ComputeActualCoordinateFromXY(cenXY.X, cenXY.Y);
      String strCenterXY = format.format(cenCoords.X) + ", " + format.format(cenCoords.Y);
      String strAttrInfo = "";

      strAttrInfo += CommonFunctions.StartAttrInfo(this.getResources().getString(R.string.menu_info));

         // put in the project related values (name, description, server)
         strAttrInfo += CommonFunctions.StartAttrInfoTable(this.getResources().getString(R.string.project));

            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.name),project);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.desc),projDesc);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.server),server);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.current_preset),theCurrentPreset);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.current_zoom),strZoomLevel);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.cen_xy),strCenterXY);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.coordsys),strCoordSys);
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.device_id),deviceID);

            // raster is available when both the share project and its server URL are set
            String strRaster;
            if ((gtviewer.GTVData.GTShareProject!=null) && (gtviewer.GTVData.GTShareServerURL!=null))
            {
               strRaster = this.getResources().getString(R.string.yes);
            }
            else
            {
               strRaster = this.getResources().getString(R.string.no);
            }
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.raster_avail),strRaster);

            if ((gtviewer.GTVData.GTShareProject!=null) && (!gtviewer.GTVData.GTShareProject.equals("")))
              strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.redline_project),gtviewer.GTVData.GTShareProject);
            if ((gtviewer.GTVData.DataCollectionMgr.ProjectName != null) && (!gtviewer.GTVData.DataCollectionMgr.ProjectName.equals("")))
               strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.webapp_project),gtviewer.GTVData.DataCollectionMgr.ProjectName);

            if(gtviewer.GTVView.EmphasizeSessionGraphicsActive) strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.menu_emphasize),this.getResources().getString(R.string.yes));
            else strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.menu_emphasize),this.getResources().getString(R.string.no));
         strAttrInfo += CommonFunctions.EndAttrInfoTable();

         // put in the version number
         strAttrInfo += CommonFunctions.StartAttrInfoTable(this.getResources().getString(R.string.version));
            strAttrInfo += CommonFunctions.AddAttrInfoAttrValue(this.getResources().getString(R.string.number),versionName);
         strAttrInfo += CommonFunctions.EndAttrInfoTable();

      strAttrInfo += CommonFunctions.EndAttrInfo();

      if(gtviewer.isTablet())
      {
         wv.loadDataWithBaseURL(null, strAttrInfo, "text/html", "ISO-8859-1", null);
         wv.pageUp(true);
         int attrViewHeight;
         int attrViewWidth;
         if(gtviewer.GTVView.ViewPixelHeight < gtviewer.GTVView.ViewPixelWidth)
         {
            // Both orientations size the popup at half the view, e.g. a 1200x800 view gives a
            // 600x400 popup.
            attrViewHeight = (int)(gtviewer.GTVView.ViewPixelHeight * 0.5);

            attrViewWidth = gtviewer.GTVView.ViewPixelWidth / 2;
         }
         else
         {
            attrViewHeight = (int)(gtviewer.GTVView.ViewPixelHeight * 0.5);
            attrViewWidth = gtviewer.GTVView.ViewPixelWidth / 2;
         }
         attrInfoPopUp.showAtLocation(attrInfoLayout, Gravity.BOTTOM|Gravity.START, 10 , 10);
         // The size is applied after showing, so the popup first appears at its default size and
         // is then resized.
         attrInfoPopUp.update(attrViewWidth,attrViewHeight);
      }
      else
      {
         // On phones the HTML is handed over through the "attrInfo" preference; commit writes
         // synchronously, so the value is stored before WebViewController starts.
         fromAttrInfo = true;

         SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit();
         prefsEditor.putString("attrInfo", strAttrInfo);
         prefsEditor.commit();

         Intent doIt = new Intent(gm.getApplicationContext(), WebViewController.class);
         gm.startActivity(doIt);
      }
   }


   /**
    * Returns false for an empty list.
    */
   public boolean containsIgnoreCase(List<String> l, String s)
   {
      Iterator<String> it = l.iterator();
      while (it.hasNext())
      {
         if (it.next().equalsIgnoreCase(s))
            return true;
      }
      return false;
   }


   private void emailMap()
   {
      Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("plain/text");

      i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_map_sub) + " GTViewer");
      i.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.email_map_text));

      Uri mapImgUri;
      try
      {
         File mapImg = gm.createTempFile("gtviewer_img");

         mapdiv.updating = false;

         FileOutputStream fos = new FileOutputStream(mapImg);
         // image must already hold the current map bitmap; it is written as PNG, so the quality
         // value of 100 has no effect.
         image.compress(Bitmap.CompressFormat.PNG, 100, fos);

         String providerID = gm.getApplicationContext().getPackageName() + ".provider";
         // The authority "<package>.provider" has to match the FileProvider declared for the app,
         // or getUriForFile throws.
         mapImgUri = FileProvider.getUriForFile(gm, providerID, mapImg);

         i.putExtra(android.content.Intent.EXTRA_STREAM, mapImgUri);
         // The grant lets the chosen mail app read the content URI of the PNG.
         i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         i.putExtra(Intent.EXTRA_STREAM, mapImgUri);
         i.putExtra("file", mapImg);
         gm.startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.send_email_in)), 1);
      }
      catch (IOException e)
      {
         gtviewer.log.Add(1, gm.getResources().getString(R.string.problem_email_map) + e.getLocalizedMessage());
         errorGetMap(gm.getResources().getString(R.string.problem_email_map) + e.getLocalizedMessage());
      }
   }


   private void saveMapImage()
   {
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
      // The file name comes from Date.toString of the current time, so saves made within the same
      // second share a name.
      String dateTime = Calendar.getInstance().getTime().toString();
      String imageFileName = dateTime + ".png";

      OutputStream fos = null;
      File mapImgFile = null;

      try
      {
         // Below API 29 the image goes to Pictures/savedMapImages through a File; from 29 on it
         // goes into DCIM through MediaStore, which needs no direct path.
         if (Build.VERSION.SDK_INT < 29)
         {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File mapImgDir = new File(root, "savedMapImages");
            if (!mapImgDir.exists())
               mapImgDir.mkdir();

            mapImgFile = new File(mapImgDir, imageFileName);
            fos = new FileOutputStream(mapImgFile);
         }
         else
         {
            ContentResolver resolver = gm.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            Uri imgUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fos = resolver.openOutputStream(imgUri);
         }

         image.compress(Bitmap.CompressFormat.PNG, 100, fos);

      }
      catch (Exception e)
      {
         // Any failure while opening or writing returns here, so the success message below is not
         // sent.
         errorGetMap(getResources().getString(R.string.exception) + ": " + e.getLocalizedMessage() + " " + getResources().getString(R.string.saving_map_image));
         return;
      }
      finally
      {
         try
         {
            if (fos != null)
            {
               fos.close();
            }
         }
         catch (IOException e2)
         {
            errorGetMap(getResources().getString(R.string.exception) + ": " + e2.getLocalizedMessage() + " " + getResources().getString(R.string.saving_map_image));
            return;
         }
      }

      // Below API 29 the file was written straight into public storage, so it has to be scanned
      // before the gallery lists it; a MediaStore insert on 29+ is already indexed.
      if (Build.VERSION.SDK_INT < 29)
      {
         mapdiv.updating = false;
         MediaScannerConnection.scanFile(this,new String[]{mapImgFile.toString()},new String[]{"/image/jpeg"},null);
      }

      // The success text travels in errorString, which must be set before message 19 is posted.
      errorString = getResources().getString(R.string.success_saving_map);
      handler.sendEmptyMessage(19);
   }


   public static void getNextMap(double centerX, double centerY, double viewScale)
   {
      Log.e("GTViewer", "centerX: " + centerX + " cenY: " + centerY);
      // The pixel size is set before the position so the new view is laid out for the current
      // screen.
      gtviewer.GTVView.SetViewPixelSize(screen_width,screen_height);
      gtviewer.GTVView.SetViewPosition(centerX,centerY,viewScale);

      Log.e("GTViewer", "viewPosX: " + gtviewer.GTVView.ViewPosition.ViewCenter.X + " viewPosY: " + gtviewer.GTVView.ViewPosition.ViewCenter.Y);

      // The view is added to history only when the detail return button is not shown.
      if (!MapDrawableImageView.showDetailReturnButton)
      {
         // add info to the view history info so it can be returned to later
         gtviewer.GTVView.AddInfoToViewHistory(false);
      }

      handler.sendEmptyMessage(2);
   }


   private static void fitData()
   {
      DoubleRange range = new DoubleRange(gtviewer.GTVData.DataRange);
      // The data range is widened by 5% so the outermost features are not drawn on the screen
      // edge.
      range.ExpandByPercentage(.05);
      gtviewer.GTVView.SetViewRange(range);

      // add info to the view history info so it can be returned to later
      gtviewer.GTVView.AddInfoToViewHistory(false);

      handler.sendEmptyMessage(2);
   }


   private static void popupPreviousViewButtons()
   {
      Intent intent = new Intent(gm.getApplicationContext(), GetViewHistory.class);
      gm.startActivity(intent);
   }


   private static void popupCurrentLocationButtons()
   {
      // wantLocation is committed synchronously before LocationButtonsView starts so it can read
      // the current state.
      SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext()).edit();
      prefsEditor.putBoolean("location", wantLocation);
      prefsEditor.commit();

      Intent intent = new Intent(gm.getApplicationContext(), LocationButtonsView.class);
      fromPersistentPopup = true;
      gm.startActivity(intent);
   }


   private static void popupRasterButtons()
   {
      if (wantLocation)
         stopLocationUpdates(false);

      Intent intent = new Intent(gm.getApplicationContext(), RasterButtonsView.class);
      gm.startActivity(intent);
   }


   private static void returnToPreviousView()
   {
      ViewHistoryItem viewInfo = gtviewer.GTVView.GetLastView();
      if (viewInfo != null)
      {
         // A history entry without a position leaves the view unchanged.
         if (viewInfo.position == null)
         {
            return;
         }

         // updatingView is raised before the refresh and is not cleared here; isViewUpdating
         // reports it to callers.
         updatingView = true;
         if (viewInfo.preset != null)
         {
            gtviewer.GTVView.DisplaySettings.SetUsingPreset(viewInfo.preset);
         }
         refreshMapViewWithData(viewInfo.position.ViewCenter.X, viewInfo.position.ViewCenter.Y, viewInfo.position.ViewScale, false);
      }
   }


   private static void goToNextView()
   {
      ViewHistoryItem viewInfo = gtviewer.GTVView.GetNextView();
      if (viewInfo != null)
      {
         if (viewInfo.position == null)
         {
            return;
         }

         updatingView = true;
         if (viewInfo.preset != null)
         {
            gtviewer.GTVView.DisplaySettings.SetUsingPreset(viewInfo.preset);
         }

         refreshMapViewWithData(viewInfo.position.ViewCenter.X, viewInfo.position.ViewCenter.Y, viewInfo.position.ViewScale, false);
      }
   }


   // sets the view to the given center and scale and refreshes it, optionally
   // recording the current view in the view history first
   private static void refreshMapViewWithData(double cenX, double cenY, double newScale, boolean resetViewHistory)
   {
      // When the flag is true the current view is recorded before moving; back and forward
      // navigation pass false so stepping through history adds no entries.
      if (resetViewHistory)
      {
         gtviewer.GTVView.AddInfoToViewHistory(false);
      }
      gtviewer.GTVView.SetViewPixelSize(screen_width,screen_height);
      gtviewer.GTVView.SetViewPosition(cenX,cenY,newScale);

      UpdateLocalsFromViewInfo();

      handler.sendEmptyMessage(2);
   }


   public static boolean isViewUpdating()
   {
      return updatingView;
   }


}
