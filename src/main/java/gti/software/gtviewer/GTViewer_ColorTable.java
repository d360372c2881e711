/*
 * Loads a color table of 256 slots from a text file and finds the slot nearest to a given color.
 * The constructor first fills every slot with black and the background with white, then the file
 * overwrites whichever entries it lists. Slots the file omits keep those defaults.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Color;

import java.util.List;

public class GTViewer_ColorTable {
    private static final int MAX_COLORS = 256;

    public String Description;
    public String Filename;
    public String Name;

    public int BackgroundColor;
    public int[] ColorTable = new int[MAX_COLORS];

    public GTViewer_ColorTable(String filename, Context context) throws GTI_Exception
    {super();
        InitializeTable();
        Load(filename, context);
    }

    private void InitializeTable()
    {
        Description = "";
        Filename = "";
        Name = "";

        for (int i=0; i < MAX_COLORS; i++)
            ColorTable[i] = Color.BLACK;

        BackgroundColor = Color.WHITE;
    }

    private boolean Load(String filename, Context context) throws GTI_Exception
    {
        Filename = filename;
        List<String> llist = GTI_Utilities.LoadFileToList(filename, context);

        for (String line: llist)
        {
            //each line is index|red|green|blue; index 0 is the background
            if ((line == null) || line.trim().equals("")){continue;} //empty line
            
            String linetrimmed = line.trim();
            if (linetrimmed.startsWith("#") || linetrimmed.startsWith("[")) {continue;} //skip

            // The -1 limit keeps trailing empty fields, so a line like "3|10|20|" still has four
            // parts and reaches the count check.
            String[] words = linetrimmed.split("\\|",-1);
            if (words.length < 4) {continue;} //not enough data

            // A non-numeric field throws NumberFormatException, which is not caught here and
            // leaves the constructor.
            int index = Integer.parseInt(words[0]);
            if ((index < 0) || (index >= 256))  {continue;} //invalid number

            int r = Integer.parseInt(words[1]);
            int g = Integer.parseInt(words[2]);
            int b = Integer.parseInt(words[3]);

            // File index 0 is the background color, and indices 1 to 255 go to slots 0 to 254. For
            // example, "1|255|0|0" sets slot 0 to red, and slot 255 always stays black.
            if (index == 0)
            {
                GTViewer app = (GTViewer) context.getApplicationContext();
                // The background is taken from the file only while the application's background
                // color is still -1.
                if(app.GTVData.BackgroundColor == -1) //an already set background color takes precedence
                    BackgroundColor = Color.argb(255, r, g, b);

            }
            else
            ColorTable[index - 1] = Color.argb(255, r, g, b);
        }

        return true;
    }

    /**
     * Measures the Euclidean distance in RGB to every slot and returns the index of the nearest
     * one. Because the comparison is strict, a tie keeps the lower index. The result is a slot
     * index, which is one less than the file index.
     */
    public  int GetClosestColorId(int color)
    {
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);
        double dist = 0.0;

        int id = 0;

        for (int i = 0; i < MAX_COLORS; i++)
        {
            float cr = Color.red(ColorTable[i]);
            float cg = Color.green(ColorTable[i]);
            float cb = Color.blue(ColorTable[i]);

            double dr = Math.pow((r-cr),2) ;
            double dg = Math.pow((g-cg),2);
            double db = Math.pow((b-cb),2);

            double newdist = Math.sqrt(dr+dg+db);

            if ((i == 0) || (newdist < dist))
            {
                dist = newdist;
                id = i;
            }
        }

        return id;
    }

}
