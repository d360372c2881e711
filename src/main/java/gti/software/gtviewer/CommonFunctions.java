package gti.software.gtviewer;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class CommonFunctions
{
       /**
        * Upper-cases the name with Locale.US so the result does not depend on the device language,
        * then compares only the ending. "photo.jpg" and "IMG.Png" match, a name ending in those
        * letters without a dot also matches, and ".jpeg" does not.
        */
       public static boolean IsFileAPhoto(String name)
        {
            return (name.toUpperCase(Locale.US).endsWith("JPG")) ||
				(name.toUpperCase(Locale.US).endsWith("PNG"))||
				(name.toUpperCase(Locale.US).endsWith("GIF"))||
				(name.toUpperCase(Locale.US).endsWith("BMP"));
        }

        /**
         * Trims leading and trailing whitespace only; inner spaces are kept.
         */
        public static String CleanStr(String str)
        {
            return str.trim();
        }

        /**
         * Trims, then removes one outer pair of brackets: " [abc] " gives "abc", "[[a]]" gives
         * "[a]", "[]" gives "", and "[abc" comes back trimmed but otherwise unchanged.
         */
        public static String StripSquareBrackets(String str)
        {
            String result = str.trim();

            if (result.startsWith("[") && result.endsWith("]"))
                result = result.substring(1, (result.length() - 1));

            return result;
        }

       /**
        * Opens the HTML document with inline styles, starts the grey box and leaves an h1 holding
        * the title. EndAttrInfo must be appended last to close the box, body and html.
        */
       public static String StartAttrInfo(String title)
        {
            String html = "";
            html += "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">";
            html += "<html><head><title>Feature</title><style type=\"text/css\">";

            html += "body{padding: 3px;background-color: #FFF;";
            html += "font: 100.01% Arial,sans-serif}";

            html += "h1,p{margin: 0 10px}";
            html += "h2{margin: 0 0px}";
            html += "h1{font-size: 150%;color: #FFF}";
            html += "h2{font-size: 100%;color: #fff}";
            html += "p{padding-bottom:.5em}";
            html += "h2{padding-top: 0.3em}";
            html += "div#nifty{ margin: 0 0%;background: #c0c0c0}";

            // The outer strips are transparent. The inner b.r1 to b.r4 strips take the box colour
            // and have side margins of 5, 3, 2 and 1 px, so stacking them steps the edges inward
            // and draws the rounded top corners.
            html += "b.rtop, b.rbottom{display:block;background-color: rgba(250, 250, 250, 0);}";
            html += "b.rtop b, b.rbottom b{display:block;height: 1px;";
            html += "overflow: hidden; background: #c0c0c0}";

            html += "b.r1{margin: 0 5px}";
            html += "b.r2{margin: 0 3px}";
            html += "b.r3{margin: 0 2px}";
            html += "b.rtop b.r4, b.rbottom b.r4{margin: 0 1px;height: 2px}";
            html += "</style></head><body><div id=\"nifty\">";
            html += "<b class=\"rtop\"><b class=\"r1\"></b><b class=\"r2\"></b><b class=\"r3\"></b><b class=\"r4\"></b></b><h1>";
            html += title;
            html += "</h1>";

            return html;
        }

        /**
         * Returns a buffer holding an open table with an empty header tbody followed by an open
         * body tbody. Rows can then be appended, and EndAttrInfoTable closes it.
         */
        public static StringBuffer StartAttrInfoForm()
        {
            StringBuffer buff = new StringBuffer("");
            buff.append("<p><table border=\"1\" cellpadding=\"" + 5 + "\" cellspacing=\"0\" width=\"100%\"  bordercolor=#c0c0c0>");
            buff.append("<tbody style=\"color: black; background-color: rgb(173, 41, 38)\" >").append("</tbody>");
            buff.append("<tbody style=\"color: black; background-color: rgb(250, 250, 250)\">");
            return buff;
        }

        /**
         * Works like StartAttrInfoForm, except that the header tbody holds the title in an h2
         * spanning both columns. The second tbody stays open for rows until EndAttrInfoTable.
         */
        public static String StartAttrInfoTable(String title)
        {
            String html = "";
            html += "<p><table border=\"1\" cellpadding=\"" + 5 + "\" cellspacing=\"0\" width=\"100%\"  bordercolor=#c0c0c0>";

            html += "<tbody style=\"color: black; background-color: rgb(173, 41, 38)\" >";
            html += "<tr><td width=\"*\" colspan=\"2\"><h2>";
            html += title;
            html += "</h2></td></tr></tbody>";

            html += "<tbody style=\"color: black; background-color: rgb(250, 250, 250)\">";
            return html;
        }

        /**
         * Emits one two-column row with a 25% label cell. Both texts pass through
         * TextUtils.htmlEncode, so markup characters show literally: "a<b" becomes "a&lt;b".
         */
        public static String AddAttrInfoAttrValue(String attr, String value)
        {
            String html = "";

            html += "<tr><td  width=\"25%\" ><b>";
            html += TextUtils.htmlEncode(attr);
            html += "</b></td><td>";
            html += TextUtils.htmlEncode(value);
            html += "</td></tr>";

            return html;
        }

       /**
        * Parses the link with GTViewer_CustomDetailInfo and emits a clickable row only when
        * LocateMode is 0 or 1; any other mode gives a row reading [Invalid Link]. A GTI_Exception
        * raised while building the detail info is not caught here and reaches the caller.
        */
       public static String AddAttrInfoDetail(String attr, String link, Context context) throws GTI_Exception
        {
            StringBuilder buff = new StringBuilder("");
            GTViewer_CustomDetailInfo detailInfo = new GTViewer_CustomDetailInfo(link, 1,context);
            //check for valid link type
            if ((detailInfo.LocateMode == 0) || (detailInfo.LocateMode == 1))
            {
                buff.append("<tr><td  width=\"25%\" ><b>");
                buff.append(TextUtils.htmlEncode(attr));
                buff.append("</b></td>");
                buff.append("<td><a href=\"");
                // Escapes the quoted parts of the link through GTI_Utilities, so quotes inside it
                // do not end the href attribute early.
                buff.append(GTI_Utilities.EscapeQuotedPartsOfString(link));
                buff.append("\">");

                // Uses the encoded Description as the link text, and falls back to "[Show]" when
                // the description is blank or only whitespace.
                if (!detailInfo.Description.trim().equals(""))
                    buff.append(TextUtils.htmlEncode(detailInfo.Description));
                else
                    buff.append("[Show]");
                buff.append("</a></td></tr>");
            }
            else
            {
                buff.append("<tr><td  width=\"25%\" ><b>");
                buff.append(TextUtils.htmlEncode(attr));
                buff.append("</b></td>");
                buff.append("<td>");
                buff.append("[Invalid Link]");
                buff.append("</td></tr>");
            }

            return buff.toString();
        }

       /**
        * Emits a row with imgText as the label and a thumbnail from imgPath scaled to 75 pixels
        * wide, wrapped in a link whose href is attr. These strings go into the markup as given,
        * without encoding.
        */
       public static String AddAttrInfoAttrValueWithPhoto(String imgURL, String imgText, String imgPath, String attr)
        {
            String html = "";

            html += "<tr><td width=\"25%\"><b>";
            html += imgText;
            html += "</td><td><a href=\"";
            html += attr;
            html += "\">";
            html += "<img src=\"";
            html += imgPath;
            html += "\" width=\"";
            html += 75;
            html += "\"/>";
            html += "</a></td></tr>";

            return html;
        }

        /**
         * Closes the tbody, table and paragraph opened by StartAttrInfoTable or StartAttrInfoForm.
         */
        public static String EndAttrInfoTable()
        {
            String html = "";
            html += "</tbody></table></p>";
            return html;
        }

       /**
        * Emits a complete table: a titled header and one row in which url is both the link target
        * and the thumbnail source, so tapping the picture opens the same image.
        */
       public static String AddAttrInfoLinkWithPhoto(String title, String text, String url)
        {
            String html = "";
            html += "<p><table border=\"1\" cellpadding=\"" + 5 + "\" cellspacing=\"0\" width=\"100%\"  bordercolor=#c0c0c0>";
            html += "<tbody style=\"color: black; background-color: rgb(173, 41, 38)\" >";
            html += "<tr><td width=\"*\" colspan=\"2\"><h2>";
            html += title;
            html += "</h2></td></tr>";
            html += "<tbody style=\"color: black; background-color: rgb(250, 250, 250)\">";
            html += "<tr><td width=\"25%\">";
            html += text;
            html += "</td><td><a href=\"";
            html += url;
            html += "\"><img src=\"";
            html += url;
            html += "\" width=\"";
            html += 75;
            html += "\"/></a></td></tr>";
            html += "</tbody></table></p>";

            return html;
        }

        /**
         * Emits a complete titled table with a single link row. It needs no separate End call.
         */
        public static String AddAttrInfoLink(String title, String text, String url)
        {
            String html = "";
            html += "<p><table border=\"1\" cellpadding=\"" + 5 + "\" cellspacing=\"0\" width=\"100%\"  bordercolor=#c0c0c0>";
            html += "<tbody style=\"color: black; background-color: rgb(173, 41, 38)\" >";
            html += "<tr><td width=\"*\" colspan=\"2\"><h2>";
            html += title;
            html += "</h2></td></tr>";
            html += "<tbody style=\"color: black; background-color: rgb(250, 250, 250)\">";
            html += "<tr>";
            html += "<td><a href=\"";
            html += url;
            html += "\">";

            // When text is blank, the link shows the last path segment of url: "docs/a.pdf" shows
            // "a.pdf". A url without any slash is shown whole, because lastIndexOf returns -1 and
            // the substring then starts at 0.
            if (!text.trim().equals(""))
                html += text;
            else
                html += url.substring(url.lastIndexOf("/") + 1);

            html += "</a></td>";

            html += "</tr>";
            html += "</tbody></table></p>";

            return html;
        }

       /**
        * Emits a complete table that holds only a title header and an empty row.
        */
       public static String AddDataCaptureHeader(String txt, String title, String subTitle)
        {
            String html = "";
            html += "<p><table border=\"1\" cellpadding=\"" + 5 + "\" cellspacing=\"0\" width=\"100%\"  bordercolor=#c0c0c0>";
            html += "<tbody style=\"color: black; background-color: rgb(173, 41, 38)\" >";
            html += "<tr><td width=\"*\" colspan=\"2\"><h2>";
            html += title;

            // add subtitle, if not empty
            if (!subTitle.equals(""))
                html += "     <i>" + "(" + subTitle + ")" + "</i>";

            html += "</h2></td></tr>";
            html += "<tbody style=\"color: black; background-color: rgb(250, 250, 250)\">";
            html += "<tr>";
            html += "</tr>";
            html += "</tbody></table></p>";

            return html;
        }

        // used for custom forms
        public static StringBuffer AddDataCaptureLink(String importName, String title, String theme, int addOrEdit, long offsetX, long offsetY, double x, double y, String mapName, String keyValue, int recId, String recIdStr, Context context)
        {
            // These stay empty unless addOrEdit is 0 or 1. A link is still written, with an empty
            // action name and no visible text.
            String sLinkText = "";
            String sAddInfo;
            String url = "";

            // Opens a table with a header tbody holding the title, then a body row that will hold
            // one add or edit link.
            StringBuffer html = new StringBuffer("");
            html.append("<p><table border=\"1\" cellpadding=\"" + 5 + "\" cellspacing=\"0\" width=\"100%\"  bordercolor=#c0c0c0>");
            html.append("<tbody style=\"color: black; background-color: rgb(173, 41, 38)\" >");
            html.append("<tr><td width=\"*\" colspan=\"2\"><h2>").append(title).append("</h2></td></tr>");

            // data capture link
            html.append("<tbody style=\"color: black; background-color: rgb(250, 250, 250)\">");
            html.append("<tr>");

            // add recId desc. (if not empty)
            if (!recIdStr.equals(""))
                sAddInfo = "     <i>" + "(" + recIdStr + ")" + "</i>";
            else
                sAddInfo = "";

            // add or edit
            if (addOrEdit == 0)
            {
                // add
                sLinkText = context.getResources().getString(R.string.add_record);

                url = "DC_NEW";
            }
            // This is a separate if rather than an else, so 0 selects add, 1 selects edit, and
            // every other value selects neither.
            if (addOrEdit == 1)
            {
                // edit
                sLinkText = context.getResources().getString(R.string.edit_record);

                url = "DC_EDIT";
            }

            html.append("<td>");
            // The query names differ from the argument names: catId carries offsetX, offset
            // carries offsetY, filterName carries mapName, featureName carries keyValue and
            // recFlag carries recId. The values are appended as they are, without URL encoding.
            html.append("<a href=\"inapp://").append(url).append("?key=").append(theme).append("&Form=").append(importName);
            html.append("&catId=").append(offsetX).append("&offset=").append(offsetY);
            html.append("&x=").append(x).append("&y=").append(y);
            html.append("&filterName=").append(mapName).append("&featureName=").append(keyValue);
            html.append("&recFlag=").append(recId);
            html.append("&recFlagName=").append(recIdStr);
            html.append("\">").append(sLinkText).append("</a>").append(sAddInfo);
            html.append("</tr></tbody></table></p>");

            return html;
        }
		
        // used with new data capture implementation
        public static StringBuffer AddSessionGraphicDataCaptureLink(String importName, String title, String theme, int addOrEdit, long offsetX, long offsetY, int recId, String recIdStr, int elementType, int conflictMode,Context context)
        {
            // Unlike AddDataCaptureLink, any addOrEdit other than 0 is treated as edit here, so a
            // link always gets an action name and text.
            String sLinkText = "";
            String sAddInfo = "";
            String url = "";

            StringBuffer html = new StringBuffer("");
            html.append("<p><table border=\"1\" cellpadding=\"" + 5 + "\" cellspacing=\"0\" width=\"100%\"  bordercolor=#c0c0c0>");
            html.append("<tbody style=\"color: black; background-color: rgb(173, 41, 38)\" >");
            html.append("<tr><td width=\"*\" colspan=\"2\"><h2>").append(title).append("</h2></td></tr>");

            // data capture link
            html.append("<tbody style=\"color: black; background-color: rgb(250, 250, 250)\">");
            html.append("<tr>");

            // add recId desc. (if not empty)
            if (!recIdStr.equals(""))
                sAddInfo = "     <i>" + "(" + recIdStr + ")" + "</i>";

            // add or edit
            if (addOrEdit == 0)
            {
                // add
				sLinkText = context.getResources().getString(R.string.add_record);

                url = "SGDC_NEW";
            }
            else
            {
                // edit
				sLinkText = context.getResources().getString(R.string.edit_record);

                url = "SGDC_EDIT";
            }

            // The query layout matches AddDataCaptureLink but has no x, y, filterName or
            // featureName, and adds eleType with the element type. SGDC_NEW and SGDC_EDIT are the
            // action names.
            html.append("<td><a href=\"inapp://" + url + "?key=" + theme + "&Form=" + importName + "&catId=" + offsetX + "&offset=" + offsetY + "&recFlag=" + recId + "&recFlagName=" + recIdStr + "&eleType=" + elementType + "\">" + sLinkText + "</a>" + sAddInfo);
            html.append("</tr></tbody></table></p>");

            return html;
        }

        /**
         * Opens a table whose header shows the localized web_apps string. AddWebAppLink rows go
         * inside it, and EndWebAppSection closes it.
         */
        public static StringBuffer StartWebAppSection(Context context)
        {
            StringBuffer html = new StringBuffer("");
            html.append("<p><table border=\"1\" cellpadding=\"" + 5 + "\" cellspacing=\"0\" width=\"100%\"  bordercolor=#c0c0c0>");
            html.append("<tbody style=\"color: black; background-color: rgb(173, 41, 38)\" >");
            html.append("<tr><td width=\"*\" colspan=\"2\"><h2>").append(context.getResources().getString(R.string.web_apps)).append("</h2></td></tr>");
            html.append("</tbody>");
            html.append("<tbody style=\"color: black; background-color: rgb(250, 250, 250)\">");

            return html;
        }

        /**
         * Emits the same closing markup as EndAttrInfoTable, matching the table opened by
         * StartWebAppSection.
         */
        public static StringBuffer EndWebAppSection()
        {
            StringBuffer html = new StringBuffer("");
            html.append("</tbody></table></p>");

            return html;
        }

        // used for attribute feature info
        public static StringBuffer AddWebAppLink(String applicationName, String title, String theme, int addOrEdit, long offsetX, long offsetY, double x, double y, int recId,  String mapName, String keyValue)
        {
            StringBuffer html = new StringBuffer("");

            html.append("<tr><td width=\"*\" colspan=\"2\">");
            html.append("<a href=\"inapp://WEBAPP?key=").append(theme).append("&Form=").append(applicationName).append("&catId=").append(offsetX).append("&offset=").append(offsetY).append("&x=").append(x).append("&y=").append(y).append("&filterName=").append(mapName).append("&featureName=").append(keyValue).append("\">").append(title).append("</a>");
            html.append("</td></tr>");

            return html;
        }

        /**
         * Appends the bottom strips in reverse order, r4 through r1, so the margins widen downward
         * and round the lower corners. It then closes the box div, body and html opened by
         * StartAttrInfo.
         */
        public static String EndAttrInfo()
        {
            String html = "";
            html += "<b class=\"rbottom\"><b class=\"r4\"></b><b class=\"r3\"></b><b class=\"r2\"></b><b class=\"r1\"></b></b>";
            html += "</div></body></html>";
            return html;
        }
}
