package gti.software.gtviewer;

import android.content.Context;
import android.text.TextUtils;

public class GTViewer_Common {
 // 
 // Description:
 //   Given a Category and an element, get the feature name that should be displayed
  
   public static String GetFeatureNameFromCategoryAndElement(GTViewer_Category pCat, GTV_Base_Element pElem, Context context)
   {
       GTViewer_Filter_File pFilter = pCat.Filter;
       // Without a filter file, or with no filter for the element's id, the element type
       // description is used.
       GTViewer_Filter pFmt = (pFilter != null) ? pFilter.GetFilter( pElem.ElementFilterId) : null;

       String FeatureName = "";

       // GisFeatureName is preferred; otherwise a non-numeric GisFeatureNum; otherwise AltName.
       // Without a filter the element type description is used.
       if (pFmt != null)
       {
           if (pFmt != null)
           {
               if (pFmt.GisFeatureName.equals(""))
               {
                   if (!pFmt.GisFeatureNum.equals(""))
                   {
                       if (TextUtils.isDigitsOnly(pFmt.GisFeatureNum))
                       { FeatureName = pFmt.AltName; }
                       else
                       { FeatureName = pFmt.GisFeatureNum; }
                   }
                   else
                   {FeatureName = pFmt.AltName;}
               } 
                else
               {FeatureName = pFmt.GisFeatureName;}
               }
           else
           {
               FeatureName = GTI_Utilities.GetElementTypeDescription(pElem.GetElementType(),context);
           }
       }
       else
       {
           FeatureName = GTI_Utilities.GetElementTypeDescription(pElem.GetElementType(),context);
       }

       FeatureName = xmlSimpleEscape(FeatureName);
       return FeatureName;
   }
  
   /**
    * The filter's AltName is used, or the element type description when there is no filter. The
    * result is XML-escaped.
    */
   public static String GetFilterNameFromCategoryAndElement(GTViewer_Category pCat, GTV_Base_Element pElem, Context context)
   {
       GTViewer_Filter_File pFilter = pCat.Filter;
       GTViewer_Filter pFmt = (pFilter != null) ? pFilter.GetFilter(pElem.ElementFilterId) : null;

       String FilterName = "";

       // the filter's AltName is used; without a filter the element type description is used
       if (pFmt != null)
       {
           //always use AltName (gtviewer)
           if (pFmt != null)
           {FilterName = pFmt.AltName;}
           else
           {
               FilterName = GTI_Utilities.GetElementTypeDescription(pElem.GetElementType(),context);
           }
       }
       else
       {
           FilterName = GTI_Utilities.GetElementTypeDescription(pElem.GetElementType(),context);
       }

       FilterName = xmlSimpleEscape(FilterName);

       return FilterName;
   }

    /**
     * Reverses only the listed entities. The two numeric forms &#x92; and &#x96; become an
     * apostrophe and a hyphen.
     */
    public static String xmlSimpleUnescape(String xml)
    {
        // only the basic entity conversions are handled

        String os = xml;

        os = os.replace("&amp;", "&");
        os = os.replace("&quot;", "\"");
        os = os.replace("&#x27;", "'");
        os = os.replace("&#39;", "'");
        os = os.replace("&#x92;", "'");
        os = os.replace("&#x96;", "-");

        os = os.replace("&gt;", ">");
        os = os.replace("&lt;", "<");

        return os; 
    }

    /**
     * The ampersand is replaced first so the entities added later are not escaped again. For
     * example, a<b&c becomes a&lt;b&amp;c.
     */
    public static String xmlSimpleEscape(String xml)
    {
        // only the basic entity conversions are handled

        String os = xml;

        os = os.replace("&", "&amp;");
        os = os.replace("\"", "&quot;");
        os = os.replace("'", "&#x27;");

        os = os.replace(">", "&gt;");
        os = os.replace("<", "&lt;");

        return os;
    }
}
