package gti.software.gtviewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Copies project files from removable storage into the app files directory, registers the projects
 * whose folders were copied, and records which files still need download. All state is static and
 * shared by every call; manifestArray and the name/date lists are rebuilt on each read, while
 * selectedProjects keeps what earlier calls added.
 */
public class GTI_Load_Local_Project {

    private static List<String> manifestArray = new ArrayList<>();
    private static GTViewer gtviewer = null;
    private static List<String> selectedProjects = new ArrayList<>();
    private static List<String> fileNamesDates = new ArrayList<>();
    private static List<String> fileNames = new ArrayList<>();
    private static List<String> fileDates = new ArrayList<>();
    private static Activity context = null;

    /**
     * Stores the activity in the static field that every helper uses, so this must run before the
     * update methods. The SD card is tried first and the USB drive only when the SD pass returns
     * false; true means either source succeeded.
     */
    public static boolean loadLocalProject(String source, Activity activity) {

        context = activity;
        gtviewer = (GTViewer) activity.getApplicationContext();

        boolean success = updateFilesFromSDCard(source);

        if (!success) {
            success = updateFilesFromUSBDrive(source);
            if (success) return true;
        } else {
            return true;
        }

        return success;
    }

    /**
     * Reads the stored "namesDatesList" record of files on the device. Entries are separated by
     * '*' and each is "project|name|date". For example "7|roads|D" adds "7|roads" to fileNames and
     * "D" to fileDates at the same index.
     */
    private static void readMainManifestFile() throws GTI_Exception {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        //This section reads the namesDatesList (which contains a list of all files on the current
        //device and their dates and projects).
        String namesDatesString = settings.getString("namesDatesList", "none");
        // Limit -1 keeps empty trailing entries; the "none" default means nothing has been stored
        // yet.
        String[] namesDatesArray = namesDatesString.split("\\*", -1);

        fileNamesDates.clear();
        fileNames.clear();
        fileDates.clear();
        if (!namesDatesArray[0].equals("none") && !namesDatesString.isEmpty()) {
            Collections.addAll(fileNamesDates, namesDatesArray);
        }

        if (fileNamesDates.size() != 0) {
            for (int i = 0; i < fileNamesDates.size(); i++) {
                String nameDate = fileNamesDates.get(i);
                // Each entry needs at least three '|' fields or the indexing below throws.
                String[] nameDateArray = nameDate.split("\\|", -1);
                fileNames.add(nameDateArray[0] + "|" + nameDateArray[1]);
                fileDates.add(nameDateArray[2]);
            }
        }

        //Looks in the application directory and loads the main manifest.
        String manifestFile = settings.getString("manifest", "getManifest.aspx");
        // The main manifest sits in the root of the files directory, where copyFile placed the
        // top-level files beforehand.
        manifestArray = new ArrayList<>();
        manifestArray = GTI_Utilities.LoadFileToList(context.getApplicationContext()
                .getFilesDir() + "/" + manifestFile, context.getApplicationContext());

        // getProjectManifests iterates manifestArray, so the main manifest has to be loaded first.
        getProjectManifests();
    }

    /**
     * Main manifest lines are '|' separated and need at least five fields. Field 0 is the project
     * number and 2 the name; in the project's own manifest lines, field 0 is the type, 2 the file
     * name, 3 a MM/dd/yyyy date and 4 a length. Only names found in
     * selectedProjects, the lowercased copied folder names, are handled. A handled line adds the
     * project if it is new, updates namesDatesList and makes sure the project folder exists.
     */
    private static void getProjectManifests() throws GTI_Exception {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences
                (context.getApplicationContext()).edit();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences
                (context.getApplicationContext());
        String manifestFile = settings.getString("manifest", "getManifest.aspx");

        for (String manifestEntry : manifestArray) {
            if (manifestEntry != null) {
                String newNameDate;
                if (manifestEntry.trim().equals("")) continue;
                String[] nameDateArray = manifestEntry.trim().split("\\|", -1);
                String projectNumberString = nameDateArray[0];

                // The manifest name is lowercased to match the lowercased folder names.
                if (selectedProjects.contains(nameDateArray[2].toLowerCase())) {
                    boolean notInProjectsListYet = true;
                    GTViewer_Project project = new GTViewer_Project(nameDateArray[0], nameDateArray[2],
                            nameDateArray[4], false, gtviewer.Settings.Server);

                    // A project counts as present only when both name and display name match; a
                    // present project skips the bookkeeping below but still gets its folder.
                    if (gtviewer.projectsList != null) {
                        for (GTViewer_Project p : gtviewer.projectsList) {
                            if (p.getName().equals(project.getName()) && p.getDisplayName().equals(project.getDisplayName())) {
                                notInProjectsListYet = false;
                                break;
                            }
                        }
                    }

                    if (notInProjectsListYet) {
                        //adds the project to the model and saves the project list
                        gtviewer.projectsList.add(project);
                        // The project list is saved right after each addition.
                        GetProjects.saveProjects(context.getApplicationContext());

                        //Here the project manifest is loaded.
                        List projectManifest = GTI_Utilities.LoadFileToList(context.getApplicationContext()
                                .getFilesDir() + "/" + nameDateArray[0] + "/" + manifestFile,
                                context.getApplicationContext());

                        String manifestString = "";
                        for (int iter = 0; iter < projectManifest.size(); iter++) {
                            if (iter == 0) {
                                manifestString = (String) projectManifest.get(iter);
                            } else {
                                manifestString = manifestString + "*" + projectManifest.get(iter);
                            }
                        }

                        String[] mainManifestLines = manifestString.split("\\*", -1);

                        for (String addedFileToDevice : mainManifestLines) {
                            if (addedFileToDevice.trim().equals("")) continue;
                            String[] fileDateArray = addedFileToDevice.trim().split("\\|", -1);

                            // Entries of type "3" record nothing here.
                            if (!fileDateArray[0].equals("3")) {
                                String zipFile = fileDateArray[2];

                                boolean needToDownloadFile = false;
                                // The local copy is filesDir/<project>/<name without ".zip">.
                                File f = new File(context.getApplicationContext().getFilesDir()
                                        + "/" + projectNumberString + "/" +
                                        zipFile.replace(".zip", ""));

                                if (f.exists()) {
                                    //The file already exists in the application directory and
                                    //so compare both the date and size or length to determine if
                                    //the file in the application directory is the most recent.
                                    DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                                    Date fileDate;

                                    try {
                                        // fileDates is parallel to fileNames, so the same index
                                        // gives the recorded date.
                                        int index = fileNames.indexOf(projectNumberString + "|" +
                                                zipFile.replace(".zip", ""));
                                        //gets the recorded date of the file and
                                        //compares it to the date from the main manifest.
                                        fileDate = index < 0 ? null : formatter.parse(fileDates.get(index));
                                        Date manifestdate = formatter.parse(fileDateArray[3]);

                                        // Only a strictly newer manifest date forces download; an
                                        // equal or older date falls through to the size check.
                                        if (fileDate == null || manifestdate.after(fileDate)) {
                                            //If the date from the main manifest is most
                                            //recent then it will need to download.
                                            needToDownloadFile = true;
                                        } else {
                                            //Checks the .size of the file in the directory
                                            //assuming it should match the manifest.
                                            long manifestLength = Long.parseLong(fileDateArray[4]);
                                            if (f.length() != manifestLength) {
                                                needToDownloadFile = true;
                                            }
                                        }
                                    } catch (ParseException pe) {
                                        // On a parse failure the activity must be a
                                        // ProjectDownloader, and the file is left marked as not
                                        // needing download.
                                        ProjectDownloader pd = (ProjectDownloader) context;
                                        pd.errorAlert(context.getResources().getString(R.string.add_local_files) +
                                                " " + context.getResources().getString(R.string.exception) + ": " + pe.getLocalizedMessage());
                                    }

                                } else { //The file does not exist in the application directory!
                                    needToDownloadFile = true;
                                }

                                if (needToDownloadFile) {
                                    // The new record keeps the manifest date, so the next
                                    // comparison is against that date.
                                    newNameDate = projectNumberString + "|" + zipFile.replace(".zip", "")
                                            + "|" + fileDateArray[3];

                                    // An existing record for the same project and name is replaced
                                    // in place, keeping one record per file.
                                    if (fileNames.size() == 0 || !fileNames.contains(projectNumberString + "|" +
                                            zipFile.replace(".zip", ""))) {
                                        fileNamesDates.add(newNameDate);
                                    } else {
                                        int index = fileNames.indexOf(projectNumberString + "|" +
                                                zipFile.replace(".zip", ""));
                                        fileNamesDates.set(index, newNameDate);
                                    }
                                }
                            }
                        }

                        // Rejoined with '*' in the same format readMainManifestFile parses.
                        String namesDatesString = "";

                        for (int iter = 0; iter < fileNamesDates.size(); iter++) {
                            if (iter == 0) {
                                namesDatesString = fileNamesDates.get(iter);
                            } else {
                                namesDatesString = namesDatesString + "*" + fileNamesDates.get(iter);
                            }
                        }

                        editor.putString("namesDatesList", namesDatesString);
                        // commit writes synchronously, so the record is stored before later steps
                        // run.
                        editor.commit();

                    }

                    //establishes a new folder for the project.
                    if (!context.getApplicationContext().getFileStreamPath(projectNumberString).exists()) {
                        File dir = new File(context.getApplicationContext().getFilesDir(), projectNumberString);
                        if (!dir.mkdir()) {
                            throw new GTI_Exception(context.getResources().getString(R.string.problem_new_proj_dir));
                        }
                    }
                }

            }
        }

        // Runs once, after all manifest lines have been handled.
        checkProjects();
    }

    /**
     * Any attached USB device permits the copy, which reads from the fixed mount
     * /storage/UsbDriveA/<source>. Returns false when no USB service or device is found, or when a
     * caller-level copy error occurs. Otherwise it returns true, even if the mount is unreadable.
     */
    public static boolean updateFilesFromUSBDrive(String source) {
        UsbManager usbMgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbMgr == null) return false;

        UsbDevice usbDevice = null;

        HashMap<String, UsbDevice> usbDeviceList = usbMgr.getDeviceList();
        if (usbDeviceList != null) {
            Iterator<UsbDevice> usbDeviceIterator = usbDeviceList.values().iterator();
            while (usbDeviceIterator.hasNext()) {
                // Only the presence of a device matters; the loop ends holding the last one.
                usbDevice = usbDeviceIterator.next();
            }
        }

        if (usbDevice == null) return false;

        String destPath = "" + context.getFilesDir();
        File deviceFile = new File("/storage/UsbDriveA/");
        if (deviceFile.canRead()) {
            File[] mAllFiles = new File("/storage/UsbDriveA/" + source).listFiles();
            //the source folder may be missing on the drive
            if (mAllFiles != null) {
                for (File file : mAllFiles) {
                    if (file.isDirectory()) {
                        File newDir = new File(destPath + "/" + file.getName());

                        // Each top-level folder is treated as a project and its lowercased name is
                        // matched against the manifest later.
                        selectedProjects.add(file.getName().toLowerCase());

                        // The result is ignored, so an existing folder is simply reused.
                        newDir.mkdir();

                        //copies all the files from the resources folder to the internal storage.
                        File[] mSubFiles = file.listFiles();
                        // Only the direct children of a project folder are copied.
                        for (File mSubFile : mSubFiles) {
                            try {
                                copyFile(file.getName() + "/" + mSubFile.getName(), mSubFile, context);
                            } catch (IOException ex) {
                                Log.e("GTViewer", "copy file exception: " + ex.toString());
                                return false;
                            }
                        }
                    } else {
                        try {
                            copyFile(file.getName(), file, context);
                        } catch (IOException ex) {
                            Log.e("GTViewer", "copy file exception: " + ex.toString());
                            return false;
                        }
                    }
                }
            }
        }
        try {
            readMainManifestFile();
        } catch (GTI_Exception e) {
            // Here the activity must be a GetProjects for the error to be shown.
            GetProjects gp = (GetProjects) context;
            gp.errorAlert(e.getLocalizedMessage());
        }

        return true;
    }

    /**
     * Same copy as the USB path, but it reads from the first secondary storage directory.
     * Returning false, when there is no storage or the source folder is missing or empty, makes
     * loadLocalProject fall back to USB.
     */
    public static boolean updateFilesFromSDCard(String source) {

        String destPath = "" + context.getFilesDir();
        File externalDir = getRemovableStorage();
        if (externalDir == null) return false;

        File[] mAllFiles = new File(externalDir.getAbsolutePath() + "/" + source).listFiles();
        if (mAllFiles == null || mAllFiles.length == 0) return false;
        for (File file : mAllFiles) {
            if (file.isDirectory()) {
                File newDir = new File(destPath + "/" + file.getName());

                selectedProjects.add(file.getName().toLowerCase());

                newDir.mkdir();

                //copies all the files from the resources folder to the internal storage.
                File[] mSubFiles = file.listFiles();
                for (File mSubFile : mSubFiles) {
                    try {
                        copyFile(file.getName() + "/" + mSubFile.getName(), mSubFile, context);
                    } catch (IOException ex) {
                        Log.e("GTViewer", "copy file exception: " + ex.toString());
                        return false;
                    }
                }
            } else {
                try {
                    copyFile(file.getName(), file, context);
                } catch (IOException ex) {
                    Log.e("GTViewer", "copy file exception: " + ex.toString());
                    return false;
                }
            }
        }

        try {
            readMainManifestFile();
        } catch (GTI_Exception e) {
            GetProjects gp = (GetProjects) context;
            gp.errorAlert(e.getLocalizedMessage());
        }

        return true;
    }

    /**
     * Every selected project is checked against the full main manifest.
     */
    private static void checkProjects() {

        for (int i = 0; i < selectedProjects.size(); i++) {
            GTViewer_Manifest.checkProjectForCompleteness(selectedProjects.get(i),
                    context.getApplicationContext(), manifestArray);
        }

    }

    /**
     * Copies sd to filesDir/<relPath> with a 1 KB buffer, overwriting any existing file. The
     * parent folder must already exist, and the callers create it before copying. Open and copy
     * errors are logged here and passed on to the caller.
     */
    private static void copyFile(String relPath, File sd, Activity context) throws IOException {

        FileInputStream in = null;
        OutputStream out = null;
        try {
            String dir = "" + context.getFilesDir();
            in = new FileInputStream(sd);
            File target = new File(dir + "/" + relPath);
            out = new FileOutputStream(target);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("tag", "Failed to copy file: " + sd.getAbsolutePath(), e);
            throw e;

        } finally {
            // Close errors are ignored so one stream failing to close still lets the other close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * SECONDARY_STORAGE holds ':'-separated paths. The first one that is a directory is returned,
     * or null when the variable is empty or no path is a directory.
     */
    public static File getRemovableStorage() {
        String xernal = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(xernal)) {
            String[] parts = xernal.split(":");
            File theFile = null;

            for (String part : parts) {
                File file = new File(part);

                if (file.isDirectory()) {
                    theFile = file;
                    break;
                }
            }

            return theFile;
        } else {
            return null;
        }
    }
}
