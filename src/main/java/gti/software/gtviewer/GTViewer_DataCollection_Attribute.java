/*
 * Fills the fields from a field definition line, with fallbacks: recordAttr falls back to attrId
 * and heading falls back to recordAttr. For FORM, the default mode may carry a value after ':'.
 * For example, "FORM|NAME|value:none" gives defaultMode "value", defaultValue "none", recordAttr
 * "NAME" and heading "NAME".
 */
package gti.software.gtviewer;

/**
 * Parses one '|'-separated field definition. Accepted shapes are
 * FORM|id|defaultMode[|recordAttr[|heading]], FEATURE|id|table.attr[|recordAttr[|heading]],
 * IMAGE|id[|heading] and GPS|id[|heading]. Type names match case-insensitively, and any other type
 * leaves valid false.
 */
public class GTViewer_DataCollection_Attribute {

    public String attrId;
    public String attrType;
    public String feaAttr;
    public String feaTable;
    public String defaultMode;
    public String defaultValue;
    public String recordAttr;
    public String heading;

    /**
     * Set to true only once the type is recognised and has enough fields. The other fields stay
     * empty strings when it is false.
     */
    public boolean valid;

    public GTViewer_DataCollection_Attribute(String attrDefLine)
    {
        attrId	 		= "";
        attrType		= "";
        feaAttr			= "";
        feaTable		= "";
        defaultMode     = "";
        defaultValue	= "";
        recordAttr		= "";
        heading			= "";
        valid			= false;

        // 将表达式进行分解
        String[] et = attrDefLine.split("\\|",-1);
        if ( et.length < 1 )
        {
            valid = false;
            return;                 // 非正常表达式
        }

        defaultValue = "";
        valid = false;

        // The type is compared without trimming, so " FORM" matches no branch.
        attrType = et[0];

        if ( attrType.compareToIgnoreCase("FORM") == 0 ) {

            if ( et.length < 3 ) {

                return;               //正常表达式至少3个元素
            }

            valid = true;
            attrId = et[1];
            defaultMode = et[2];

            if ( et.length > 3) {

                recordAttr = et[3];
            }
            else {
                // The split keeps trailing empty fields, so "FORM|NAME|empty|" sets recordAttr to
                // "" rather than falling back to attrId.
                recordAttr = attrId;      //没有指定时使用 attrId
            }

            if ( et.length > 4) {

                heading = et[4].trim();         // HEADING(头部标题)
            }

            // An all-blank heading also falls back, since it was trimmed above.
            if ( heading.equals("") == true) {

                heading = recordAttr;     //没有标题时使用 recordAttr
            }

            //默认方式 'empty | feature:xxx.xxxxx | value:xxxxxx | saved:xxxxxx'
            AttrValuePair avp = GTI_Utilities.SplitAttrValue(defaultMode,":");  //1如果有":"则进行分解
            // When the split yields a pair, only its part before ':' is kept as the mode name, and
            // avp is reused below for the value.
            if ( avp != null ) {

                defaultMode = avp.Attr;
            }

            if ( defaultMode.compareToIgnoreCase("empty") == 0 ) {

                //默认空

            }else if ( defaultMode.compareToIgnoreCase("feature") == 0 ) {

                if ( avp != null ) {

                    // "feature:POLE.OWNER" binds table POLE and attribute OWNER. Without a '.',
                    // the table becomes "*".
                    AttrValuePair tableAttr = GTI_Utilities.SplitAttrValue(avp.Value,".");

                    if ( tableAttr != null ) {

                        feaTable = tableAttr.Attr;      //1需要进行绑定的表
                        feaAttr = tableAttr.Value;      //2需要填写的项
                    }
                    else {

                        feaTable = "*";                 //1为空置为全部
                        feaAttr = avp.Value;
                    }
                }
            }
            else if (( defaultMode.compareToIgnoreCase("value") == 0 ) ||  (defaultMode.compareToIgnoreCase("saved") == 0) ) {

                // Both value and saved modes keep the text after ':' as the default value.
                if ( avp != null )
                    defaultValue = avp.Value;
            }
        }

        else if ( attrType.compareToIgnoreCase("FEATURE") == 0 ) {

            if ( et.length < 3 ) {

                valid = false;
                return;               //正常表达式至少3个元素
            }

            valid = true;
            attrId = et[1];

            if ( et.length > 3) {

                recordAttr = et[3];
            }
            else {
                recordAttr = attrId;
            }

            if ( et.length > 4)
                heading = et[4].trim();

            if ( heading.equals("") == true)
                heading = recordAttr;

            // The third field gives table.attr the same way the FORM feature default does, for
            // example POLE.OWNER.
            AttrValuePair avp = GTI_Utilities.SplitAttrValue(et[2],".");

            if ( avp != null )
            {
                feaTable = avp.Attr;
                feaAttr = avp.Value;
            }
            else
            {
                feaTable = "*";
                feaAttr = et[2];
            }
        }

        else if ( attrType.compareToIgnoreCase("IMAGE") == 0 || attrType.compareToIgnoreCase("GPS") == 0 ) {

            // IMAGE and GPS need only an id and always use the Empty default mode.
            if ( et.length < 2)
                return;

            valid = true;
            attrId = et[1];
            defaultMode = "Empty";
            recordAttr = attrId;

            // For IMAGE and GPS the heading is the third field, not the fifth.
            if ( et.length > 2)
                heading = et[2].trim();

            if ( heading.equals("") == true)
                heading = recordAttr;
        }
    }
}
