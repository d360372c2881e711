package gti.software.gtviewer;

/**
 * These are compile-time constants, so classes that use them copy the values in; after a change,
 * those classes must be recompiled.
 */
public class GTViewer_Constants {

   //types of handles
   public static final int HANDLE_SIZE = 10;
   public static final int SELECTED_HANDLE_SIZE = 60;

  
   public static final double LINE_HEIGHT  = 1.3;
   public static final int VIEW_HISTORY_SIZE = 20;

   public static final int STROKE_ANGLE = 5;

   /**
    * Equals 2147483647.
    */
   public static final int SharedKey0Value = Integer.MAX_VALUE; //largest integer

   public static final int MAX_PRIORITIES = 25; //number of priorities that can be stored in priority array

   //max number of items that can be displayed in query info page
   public static final int MAX_QUERY_PROMPTS = 10;
   public static final int MAX_QUERY_COLUMNS = 50;
   public static final int MAX_RECORDS = 50;
   public static final int MAX_FONT_COLOR = 5;

   public static final int MIN_TEXT_SYMBOL_SIZE = 5;
}
