/*
 * Keeps an in-memory list of session items, each pairing a drawing element with its range, loads
 * and saves that list as an element file, and exchanges shared items with a server as text.
 * Deletion is two-step: items are first marked deleted and stay in itemList, and CompactDeleted
 * later removes them; Save and the post builders call it. The modified flag, set by Add, Clear,
 * DeleteAtIndex, DeleteSelected and CompactDeleted, decides whether Save writes anything.
 * CreatePostInfo builds outgoing text between marker lines, and ProcessUpdate reads text lines
 * that use the same markers, matching shared items by the element's key2.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GTViewer_Session_Manager {
    /**
     * Items marked deleted remain here until CompactDeleted runs, so indexes from
     * GetItemPositionsAtPoint or DeleteAtIndex stay valid until then, and readers of this list
     * must check IsDeleted themselves.
     */
    public List<GTViewer_SessionItem> itemList = new ArrayList<>();
    /**
     * Set through Modified(); Save returns early without writing while it is false.
     */
    public boolean modified = false;
    public String filename = null;
    /**
     * Set by Load and ImportFromFile as soon as they start, even when the file turns out to be
     * missing or empty.
     */
    public boolean initialized = false;
    private GTViewer gtviewer = null;
    private Context appContext;
    /**
     * The context must be the GTViewer activity, since it is cast here; that reference supplies
     * the view's coordinate conversion, the log, the project name and the username used below.
     */
    public GTViewer_Session_Manager(String filename, Context context)
	{
		this.filename = filename;
		appContext= context;
        gtviewer = (GTViewer) context;
	}

    public boolean IsInitialized()
	{
		return initialized;
	}

    public boolean IsAvailable()
    {
        return itemList.size() > 0;
    }

    public boolean IsModified()
    {
        return modified;
    }

    /**
     * Appends one item per displayable element read from the file and returns true, or returns
     * false when the file is absent or empty. Unlike ImportFromFile it does not set the modified
     * flag, so a freshly loaded list is not rewritten by Save. Any exception is rethrown as
     * GTI_Exception with a "Session Man Load:" prefix.
     */
    public boolean Load(GTV_Rendering_Context gtvRenderingContext) throws GTI_Exception
	{
        try
        {
            initialized = true;
            File checkFile = new File(filename);
            if (filename != null && checkFile.exists() && checkFile.length() > 0)
            {
                GTV_Unmapped_File uf = new GTV_Unmapped_File(filename);
                try
                {
                // Cleared before reading, so range computation starts without a current style left
                // from earlier use of the rendering context.
                gtvRenderingContext.CurrentStyleDefinition = null;
                while(!uf.isEndOfFile())
                {
                    GTV_Base_Element element = GTV_Base_Element.CreateElementFromFile(uf);
                    if (element != null && element.IsDisplayable()){
                        // Null and non-displayable elements are skipped; each kept item's range is
                        // computed once here and stored in the item for later hit tests.
                        LongRange range = element.GetElementRange(gtvRenderingContext).toLongRange();
                        GTViewer_SessionItem sessionItem = new GTViewer_SessionItem(range, element);
                        itemList.add(sessionItem);
                    }
                }
                }
                finally
                {
                    // Closed in finally so the file is released even when element parsing throws.
                    uf.CloseFile();
                }
                return true;
            }
            return false;
        }
        catch (Exception ex){
            throw new GTI_Exception("Session Man Load: "+ ex.getLocalizedMessage());
        }
	}

    /**
     * Like Load, but the first byte must be 1 or nothing is added and false is returned, and the
     * items added are a change that the next Save writes. Exceptions are not wrapped here.
     */
    public boolean ImportFromFile(String fileName, GTV_Rendering_Context gtvRenderingContext) throws GTI_Exception
    {
        initialized = true;
        File checkFile = new File(fileName);
        if (fileName != null && !fileName.equals("") && checkFile.exists() && checkFile.length() > 0)
        {
            GTV_Unmapped_File uf = new GTV_Unmapped_File(fileName);
            gtvRenderingContext.CurrentStyleDefinition = null;
            uf.SetFilePosition(0);
            int b = uf.ReadByte();
            if (b != 1)
            { // valid check
                uf.CloseFile();
                return false;
            }
            // The position is rewound after the check so the first byte is read again as part of
            // the first element.
            uf.SetFilePosition(0);
            try
            {
            while (!uf.isEndOfFile())
            {
                GTV_Base_Element element = GTV_Base_Element.CreateElementFromFile(uf);
                if (element != null && element.IsDisplayable())
                {
                    LongRange range = element.GetElementRange(gtvRenderingContext).toLongRange();
                    GTViewer_SessionItem sessionItem = new GTViewer_SessionItem(range, element);
                    // Add is used rather than a direct append so each imported item sets the
                    // modified flag.
                    Add(sessionItem);
                }
            }
            }
            finally
            {
                uf.CloseFile();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true without touching the file when nothing changed, and false if the file cannot be
     * opened for writing. The file is rewritten as a header element followed by every remaining
     * item's element in list order.
     */
    public boolean Save() throws GTI_Exception, IOException
	{
        if (!IsModified()) return true;
        GTV_Unmapped_File uf = new GTV_Unmapped_File(filename);
        if (!uf.OpenFileForWrite(filename))
        {
            return false;
        }
        // Runs after the open succeeds and before the loop, so items marked deleted are not
        // written; it also sets the modified flag again.
        CompactDeleted();
        try
        {
        GTV_Header_Element hele = new GTV_Header_Element();
        hele.WriteElementToFile(uf);
        for (GTViewer_SessionItem item : itemList){
            item.Ele.WriteElementToFile(uf);
        }
        }
        finally
        {
            uf.CloseFile();
        }
        return true;
	}

    /**
     * Writes the same header-then-elements layout as Save to another path, but only for selected
     * items, whatever the modified flag is, and without compacting first.
     */
    public boolean SaveSelectedToFile(String filename)throws GTI_Exception, IOException
    {
        GTV_Unmapped_File uf = new GTV_Unmapped_File(filename);
        if (!uf.OpenFileForWrite(filename))
        {
            return false;
        }
        try
        {
        GTV_Header_Element hele = new GTV_Header_Element();
        hele.WriteElementToFile(uf);
        for (GTViewer_SessionItem item : itemList)
        {
            if (item.IsSelected()) // only save selected items
            {
                item.Ele.WriteElementToFile(uf);
            }
        }
        }
        finally
        {
            uf.CloseFile();
        }
        return true;
    }

    /**
     * Empties the list outright instead of marking items deleted, and flags the change so the next
     * Save writes a header-only file.
     */
    public void Clear()
	{
        Modified();
        itemList.clear();
	}

    /**
     * Only marks shared items deleted and leaves the modified flag alone; they leave the list at
     * the next CompactDeleted.
     */
    public void ClearSharedData()
    {
        for (GTViewer_SessionItem item : itemList)
        {
            if (item.IsSharedDataItem())
            {
                item.Delete();
            }
        }
    }

    /**
     * Always returns true.
     */
    public boolean Add(GTViewer_SessionItem item)
	{
        itemList.add(item);
        Modified();
        return true;
	}

    /**
     * Marks the item deleted rather than removing it, so later indexes do not shift; returns false
     * for an index outside 0..size-1.
     */
    public boolean DeleteAtIndex(int index)
	{
		if (index >= 0 && index < itemList.size())
        {
            itemList.get(index).Delete();
            Modified();
            return true;
		}
		return false;
	}

    /**
     * point is a screen coordinate. It is converted to map coordinates for a quick test against
     * each item's stored range, and only items passing that test get the exact on-element check,
     * which takes the original screen point. Deleted items are skipped.
     */
    public List<GTViewer_SessionItem> GetItemsAtPoint(DoublePoint point, Double layerId, GTV_Rendering_Context rc)
	{
        List<GTViewer_SessionItem> items = new ArrayList<GTViewer_SessionItem>();
        LongPoint sPoint = new LongPoint(point.X, point.Y);
        DoublePoint mPoint = gtviewer.GTVView.FromScreenCoordinate(sPoint);
        for (int i = 0; i < itemList.size(); i++)
        {
            GTViewer_SessionItem item = itemList.get(i);
            if (!item.IsDeleted())
            {
                if (item.Range.ToDoubleRange().ContainsPoint(mPoint))
                { // first try this check and then do a detailed check
                    if (item.Ele.IsPointOnElement(point, rc, layerId)) // input coordinate will be screen coordinate
                    {
                        items.add(item);
                    }
                }
            }
        }
        return items;
	}

    /**
     * Same two-stage hit test as GetItemsAtPoint, but it returns list indexes and does not skip
     * items marked deleted.
     */
    public List<Integer> GetItemPositionsAtPoint(DoublePoint point, double layerId, GTV_Rendering_Context rc)
	{
        List<Integer> items = new ArrayList<Integer>();
        LongPoint sPoint = new LongPoint(point.X, point.Y);
        DoublePoint mPoint = gtviewer.GTVView.FromScreenCoordinate(sPoint);
        for (int i = 0; i < itemList.size(); i++)
        {
            GTViewer_SessionItem item = itemList.get(i);
            if (item.Range.ToDoubleRange().ContainsPoint(mPoint))
            { // first try this check and then do a detailed check
                if (item.Ele.IsPointOnElement(point, rc, layerId))
                {
                    items.add(i);
                }
            }
        }
        return items;
	}

    /**
     * Returns items whose whole range lies inside the given map range; a null range yields an
     * empty list. Items marked deleted are not filtered out.
     */
    public List<GTViewer_SessionItem> GetItemsInRange(DoubleRange range, GTV_Rendering_Context rc)
    {
        List<GTViewer_SessionItem> items = new ArrayList<GTViewer_SessionItem>();
        for (int i = 0; i < itemList.size(); i++)
        {
            GTViewer_SessionItem item = itemList.get(i);
            if (range != null && range.ContainsRange(item.Range.ToDoubleRange())) // input Map range
            {
                items.add(item);
            }
        }
        return items;
    }

    public void ClearSelected()
    {
        for (GTViewer_SessionItem item : itemList)
        {
            if (item.IsSelected())
            {
                item.UnSelect();
            }
        }
    }

    /**
     * Each selected item sets the modified flag as it is marked deleted; the items stay in the
     * list until compaction.
     */
    public void DeleteSelected()
    {
        for (GTViewer_SessionItem item : itemList)
        {
            if (item.IsSelected())
            {
                item.Delete();
                Modified();
            }
        }
    }

    /**
     * Deleted items are collected first and removed afterwards, because removing inside the
     * for-each would throw ConcurrentModificationException. The modified flag is set if items
     * remain or any were removed.
     */
    public void CompactDeleted()
    {
        List<GTViewer_SessionItem> results = new ArrayList<GTViewer_SessionItem>();
        for (GTViewer_SessionItem item : itemList)
        {
            if (item.IsDeleted())
            {
                results.add(item);
            }
        }
        itemList.removeAll(results);
        if (itemList.size() > 0 || results.size() > 0)
        {
            Modified(); // add a feature to itemList causes modified flag to become set true and on save it will be written
        }
    }

    public void Modified()
    {
        modified = true;
    }

    /**
     * Returns -1 when there are no shared items; key2 is compared as stored and cast to int only
     * when taken.
     */
    public  int GetHighestSharedId()
    {
        int high = -1;
        for (GTViewer_SessionItem item : itemList)
        {
            if (item.IsSharedDataItem())
            {
                if(item.Ele.key2 > high)
                    high = (int)item.Ele.key2;
            }
        }
        return high;
    }

    /**
     * Applies a block of update lines: every line except the first data marker is split as an
     * attribute/value pair, and parsing stops at the end marker. Only attributes shaped
     * "recordid|code" act: AG builds a shared element keyed by recordid, DG queues the id given as
     * the value for deletion, and RA drops everything queued so far and marks existing shared
     * items deleted. Returns whether the data marker was seen.
     */
    public  boolean ProcessUpdate( List<String> update,  GTV_Rendering_Context dc)
    {
        List<GTViewer_SessionItem> newItems = new ArrayList<GTViewer_SessionItem>();

        HashMap<Integer, String> deleteIds = new HashMap<Integer, String>();  // This hash map is an easy method to track unique Ids that need deleting

        boolean data = false;
        for (int i = 0; i < update.size(); i++)
        {
            String line = update.get(i).trim();
            // Lines before the marker are parsed too; attributes without a "|" have one part and
            // are ignored below.
            if (!data && line.equals("<*data*>"))
            {
                data = true;
            }
            else
            {
                if (line.equals("<*end*>"))
                {
                    break;
                }
                AttrValuePair attvalline;
                try {
                    attvalline = GTI_Utilities.SplitAttrValue(line);
                }
                catch (GTI_Exception ex) {
                    Log.e("SplitAttrVal exception", ex.toString());
                    gtviewer.GTVData.GTViewerLog.Add(1, "Error splitting attribute value pair: "+ex.getLocalizedMessage());
                    // A line that cannot be split ends the loop, but the deletions and additions
                    // collected so far are still applied.
                    break;
                }
                if (attvalline != null)
                {
                    // The -1 limit keeps trailing empty parts, so "12|" splits into two parts with
                    // an empty code, which matches no case.
                    String [] splits = attvalline.Attr.split("\\|",-1); // break into syntax and code
                    if (splits.length >=2){
                        try{
                            // A non-numeric record id or DG value throws NumberFormatException,
                            // which is logged and skips only this line.
                            int recordid = Integer.parseInt(splits[0]);
                            String code = splits[1];

                            if (code.equals("AG"))
                            {
                                GTV_Base_Element ele = GTV_Base_Element.CreateElementFromString(attvalline.Value);
                                if (ele != null)
                                {
                                    // Example: "12|AG=<element text>" gives an element keyed with
                                    // the shared key value and record id 12.
                                    ele.SetKeys(GTViewer_Constants.SharedKey0Value, recordid);
                                    DoubleRange grng = ele.GetElementRange(dc); // dc
                                    newItems.add(new GTViewer_SessionItem(grng.toLongRange(), ele));
                                }
                            }
                            else if (code.equals("DG")) {
                                // The id comes from the value, not the record id: "5|DG=7" queues
                                // 7. A repeated id is stored once.
                                int sessionId = Integer.parseInt(attvalline.Value);
                                if (deleteIds.get(sessionId) == null) {
                                    deleteIds.put(sessionId, "0");
                                }

                            } else if (code.equals("RA")) // remove all shared data
                            {
                                newItems.clear();
                                deleteIds.clear();
                                ClearSharedData();
                            }
                        }
                        catch (NumberFormatException ex){
                            Log.e("GTViewer", "Process Update exception: " + ex.toString());
                            gtviewer.GTVData.GTViewerLog.Add(1,"Process Update exception: " + ex.getLocalizedMessage());
                        }
                    }
                }
            }
        }

        // Deletions hit existing items first; the loop below then also keeps any new item whose
        // key2 was queued for deletion from being added.
        DeleteItemsInMap(deleteIds);

        // go through and add new items if they are not deleted
        for (GTViewer_SessionItem item : newItems)
        {
            if (item.IsSharedDataItem() && deleteIds.get((int)item.Ele.key2) == null){// hashmap look up
                Add(item);
            }
        }
        return data;
    }

    /**
     * Marks deleted every existing shared item whose key2, cast to int, is a key in the map; the
     * map's values are not used.
     */
    public void DeleteItemsInMap(HashMap<Integer, String> deleteIds){

        for (GTViewer_SessionItem item : itemList)
        {
            if (item.IsSharedDataItem() && deleteIds.get((int)item.Ele.key2) != null){
                item.Delete();
            }
        }

    }

    /**
     * Posts every non-shared item as an add with no deletes, then removes those items from the
     * list, leaving only shared items. The list is compacted before and after building the text.
     */
    public String GetPostInfoForAddAllWithNote(String note, int lastid)
    {
        ArrayList<GTViewer_SessionItem> updateItems = new ArrayList<GTViewer_SessionItem>(25);
        List<GTViewer_SessionItem> deleteItems = new ArrayList<GTViewer_SessionItem>(25);

        CompactDeleted(); // gets rid of deleted ones temporarily (atleast for this session)

        for (GTViewer_SessionItem item : itemList){ // only send the non-shared data items that are being uploaded for the first time
            if (!item.IsSharedDataItem()){
                updateItems.add(item);
            }
        }

        String Info = CreatePostInfo(updateItems, deleteItems, note, lastid);


        for (GTViewer_SessionItem item : updateItems){
            item.Delete();
        }

        CompactDeleted(); // get rid of deleted items
        return Info;
    }

    /**
     * Posts selected items as adds; selected shared items are also listed as deletes by key2, so
     * the post carries both the old id and the new content. All selected items are then removed
     * locally.
     */
    public String GetPostInfoForAddWithNote(String note, int lastid)
    {
        List<GTViewer_SessionItem> updateItems = new ArrayList<GTViewer_SessionItem>(25);
        List<GTViewer_SessionItem> deleteItems = new ArrayList<GTViewer_SessionItem>(25);

        for (GTViewer_SessionItem item : itemList){
            if (item.IsSelected())
            {
                if (item.IsSharedDataItem()){ // send the shared data item with D code before being added
                    deleteItems.add(item);
                }
                updateItems.add(item);
            }
        }

        String Info = CreatePostInfo(updateItems, deleteItems, note, lastid);


        for (GTViewer_SessionItem item : updateItems){
            item.Delete();
        }

        CompactDeleted(); // get rid of deleted items
        return Info;
    }

    /**
     * Posts only selected shared items, as deletes by key2, with no adds, and removes them
     * locally; selected non-shared items are left alone.
     */
    public String GetPostInfoForDeleteWithNote(String note, int lastid)
    {

        List<GTViewer_SessionItem> updateItems = new ArrayList<GTViewer_SessionItem>();
        List<GTViewer_SessionItem> deleteItems = new ArrayList<GTViewer_SessionItem>();

        for (GTViewer_SessionItem item : itemList){
            if (item.IsSelected() && item.IsSharedDataItem()){
                deleteItems.add(item);
            }
        }

        String Info = CreatePostInfo(updateItems, deleteItems, note, lastid);

        for (GTViewer_SessionItem item : deleteItems){
            item.Delete();
        }

        CompactDeleted(); // get rid of deleted items
        return Info;
    }

    /**
     * Turns each two-character backslash-n sequence into a real newline, then trims. Example:
     * "a\nb " becomes "a", a newline, then "b".
     */
    public String CleanString(String str)
    {
        return str.replace("\\n", "\n").trim();

    }

    // Add[A], 226345[D], note, lastID
    public String CreatePostInfo( List<GTViewer_SessionItem> updateItems, List<GTViewer_SessionItem> deleteItems,
                                  String note, int lastId)
    {
        // Builds the post body: an info marker, Project, User, Note, LastId and Source lines, a
        // data marker, one "A=" line per update item with the element's ASCII form, one "D=" line
        // per delete item with its key2, and an end marker, each line ending in a newline. Project
        // and note are trimmed; the username is not.
        String projectName = gtviewer.GTVData.GTShareProject;
        String username = gtviewer.Settings.Username;
        PackageInfo pInfo = null;

        try
        {
            pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // If the package lookup fails, version is null and the Source line ends in "null".
        String version = pInfo != null ? pInfo.versionName : null;
        StringBuffer sb = new StringBuffer();
        sb.append("<*info*>\n");
        sb.append("Project=");
        sb.append(projectName.trim());
        sb.append("\n");
        sb.append("User=");
        sb.append(username);
        sb.append("\n");
        sb.append("Note=");
        sb.append(note.trim());
        sb.append("\n");
        sb.append("LastId=");
        sb.append(lastId);
        sb.append("\n");
        sb.append("Source=GTViewer_Android/");
        sb.append(version);
        sb.append("\n");
        sb.append("<*data*>\n");

        for (GTViewer_SessionItem item : updateItems)
        {
            sb.append("A=");
            sb.append(item.Ele.ToAscii());
            sb.append("\n");
        }

        for (GTViewer_SessionItem item : deleteItems)
        {
            sb.append("D=");
            sb.append(item.Ele.key2);
            sb.append("\n");
        }

        sb.append("<*end*>\n");
        return sb.toString();
    }

    /**
     * Returns null for a position outside the list; items marked deleted are still returned.
     */
    public GTViewer_SessionItem GetItemAtPosition(int position)
    {
        if (position >= 0 && position < itemList.size())
        {
            return itemList.get(position);
        }
        return null;
    }

    public boolean HasSelectedItems()
    {
        for (GTViewer_SessionItem it : itemList)
        {
            if (it.IsSelected())
                return true;
        }
        return false;
    }
}
