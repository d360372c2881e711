package gti.software.gtviewer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

//=====================================================================
//
// 展示定位地类
//

public class GTViewer_CustomDetailInfo {
    public int LocateMode = -1;                    // 0 = 区域定位, 1 = 中心点定位
    public int RangeFlags = 0;                     // 由下面数字按或的位置构成
                                                   //  0x01 = Xlo 已指定
                                                   //  0x02 = Ylo 已指定
                                                   //  0x04 = Xhi 已指定
                                                   //  0x08 = Yhi 已指定
    public DoubleRange Range = new DoubleRange();  // 定位的矩形范围
    public int CenterFlags = 0;                    // 由下面数字按或的位置构成
                                                   //  0x01 = X 已指定
                                                   //  0x02 = Y 已指定
    public DoublePoint Point = new DoublePoint(0,0);   // 定位的点坐标
    public double Zoom = 0;                        // 缩放值 (比例尺的倒数)
    public String Preset = "";                      // 用于显示定位的地图
    public String Description = "";                 // 描绘对象名称
    public int MaskFlag = 0;                       // 遮罩标志
    public String Original = "";                    // 原文总的一行
    public String Command = "";                     // 命令名，如 Locate1 / Loc1
    public int CoordMode = 1;                      // 0=图像坐标，1=实地坐标
    public int RasterFlag = -1;                    // 光栅标志，-1=没有指定
    public int MarkerMode = 0;                     // 标记方式，指定了标记坐标时为 2
    public int MarkerFlags = 0;                    // 由下面数字按或的位置构成
                                                   //  0x01 = MarkerX 已指定
                                                   //  0x02 = MarkerY 已指定
    public int MarkerCoordMode = 0;                // 0=图像坐标，1=实地坐标
    public DoublePoint MarkerPoint = new DoublePoint(0,0);  // 标记的点坐标
    public int GeoFlag = 1;                        // 描绘结果显示标志 (缺省 1)
    public int ClearFlag = 0;                      // 清除现有描绘图像标志 (缺省 0)
    public int AdjustView = 1;                     // 0=不调整显示 (缺省 1)

    //构造函数
    public GTViewer_CustomDetailInfo()
    {
        // 设置所有初始值
        LocateMode = -1;
        RangeFlags = 0;
        Range = new DoubleRange();
        CenterFlags = 0;
        Point = new DoublePoint(0,0);
        Zoom = 0;
        Preset = "";
        Description = "";
        MaskFlag = 0;
        Original = "";
        Command = "";
        CoordMode = 1;      // 缺省为实地坐标
        RasterFlag = -1;
        MarkerMode = 0;
        MarkerFlags = 0;
        MarkerCoordMode = 0;
        MarkerPoint = new DoublePoint(0,0);
        GeoFlag = 1;
        ClearFlag = 0;
        AdjustView = 1;
    }

    /**
     * Applies the caller's default coordinate mode to both the view and the marker, then parses
     * the line at once.
     */
    public GTViewer_CustomDetailInfo(String custom_url, int CoordMode_Def , Context cx) throws GTI_Exception
    {
        // Any value other than 0 or 1 keeps the field defaults, which are CoordMode 1 and
        // MarkerCoordMode 0.
        if(CoordMode_Def == 0)
        {
            CoordMode = 0;
            MarkerCoordMode = 0;
        }
        else if(CoordMode_Def == 1)
        {
            CoordMode = 1;
            MarkerCoordMode = 1;
        }

        // The Boolean result is dropped, so a line that cannot be used shows only as LocateMode
        // staying -1. A GTI_Exception from the range lookup still reaches the caller.
        Parse(custom_url,cx);
    }

    //
    // 解析 CustomDetail 一行信息
    // 解析GTV://xxxxx的信息

    //"GTV://Loc1?Xlo=n&Ylo=n&Xhi=n&Yhi=n&Preset=x&mode=x&Zoom=n&Mask=n&Desc=""&"
    //"&MarkerX=x&MarkerY=x&MarkerMode=x&Marker=x&Geo=x&Clear=x&AdjustView=x"  或者"
    //"GTV://Loc1?ID=x&...&MarkerX=x&MarkerY=x&MarkerMode=x&Marker=x&Geo=x&Clear=x&AdjustView=x"
    public Boolean Parse(String line, Context cx) throws GTI_Exception
    {
        // Only Original and Point are reset here, so Range and the flag fields keep whatever
        // values they held before this call.
        Original = line;
        Point = new DoublePoint(0,0);

        // The prefix test ignores case. Any other line returns false and changes only Original and
        // Point.
        if (line.toUpperCase().startsWith("GTV://"))
        {
            String work = GTI_Utilities.Mid(line,6);           // 去掉"GTV://"

            // A line with no '?' has no parameters, so it is rejected before Command is set.
            int k = work.indexOf("?");
            if( k == -1)                           // 没有找到
                return false;

            Command = GTI_Utilities.Left(work,k);

            // Locate1 and Loc1 force real-world coordinates. A mode parameter later in the line
            // can still change this.
            if ( Command.compareToIgnoreCase("Locate1") == 0 || Command.compareToIgnoreCase("Loc1") == 0)
                CoordMode = 1;

            List<String> params = new ArrayList<String>();

            // The inner loop advances i up to the next '&'. The outer i++ then steps past that
            // '&', or past the end of the string, which ends the loop. "a=1&&b=2" yields the
            // tokens "a=1", "" and "b=2".
            for( int i = k+1 ; i < work.length() ; i++)
            {
                StringBuffer token = new StringBuffer("");

                while ( i < work.length())
                {
                    char ch = work.charAt(i);

                    if( ch == '&' )
                        break;

                    token.append(ch);
                    i++;
                }

                // Empty or all-blank tokens, such as the one between two '&'s, are dropped.
                if ( token.toString().trim().compareToIgnoreCase("") != 0 )
                    params.add(token.toString());
            }

            // Parameters apply in URL order, so a repeated key or a later mode overrides an
            // earlier value, and unknown keys are ignored. A badly formed number throws
            // NumberFormatException out of Parse.
            for (String param : params)
            {
                 AttrValuePair p = GTI_Utilities.SplitAttrValue(param,"=");
                //p.Attr  为 xlo:xl等
                //p.Value 为 19.123等

                if( p.Attr.compareToIgnoreCase("xlo") == 0 || p.Attr.compareToIgnoreCase("xl") == 0) {
                    Range.XLow = Double.parseDouble(p.Value);
                    RangeFlags |= 1;
                }
                else if( p.Attr.compareToIgnoreCase("xhi") == 0 || p.Attr.compareToIgnoreCase("xh") == 0) {
                    Range.XHigh = Double.parseDouble(p.Value);
                    RangeFlags |= 4;
                }
                else if( p.Attr.compareToIgnoreCase("ylo") == 0 || p.Attr.compareToIgnoreCase("yl") == 0) {
                    Range.YLow = Double.parseDouble(p.Value);
                    RangeFlags |= 2;
                }
                else if( p.Attr.compareToIgnoreCase("yhi") == 0 || p.Attr.compareToIgnoreCase("yh") == 0) {
                    Range.YHigh = Double.parseDouble(p.Value);
                    RangeFlags |= 8;
                }

                else if( p.Attr.compareToIgnoreCase("ID") == 0)
                {
                    // This lookup requires the application context to be a GTViewer. When it has
                    // no detail range file, the ID parameter is ignored and parsing goes on.
                    GTViewer Gtviewer = (GTViewer)cx.getApplicationContext();
                    if( Gtviewer.GTVData.DetailRangeFile != null) {
                        String rps = p.Value; //获取ID
                        DoubleRange r = Gtviewer.GTVData.DetailRangeFile.GetRange(rps,Gtviewer.GTVData,cx);
                        if ( r != null ) {
                            // 0x0f sets all four range bits at once, because the stored range
                            // supplies every edge.
                            RangeFlags |= 0x0f;
                            Range = new DoubleRange(r);
                            CoordMode = 0;      // 必须用图像坐标，因为它们在定位文件里
                        }
                        else
                            return false;
                    }
                }
                else if( p.Attr.compareToIgnoreCase("mode") == 0 || p.Attr.compareToIgnoreCase("m") == 0) {
                    CoordMode = Integer.parseInt(p.Value);
                }
                else if( p.Attr.compareToIgnoreCase("cenx") == 0 || p.Attr.compareToIgnoreCase("x") == 0) {
                    Point.X = Double.parseDouble(p.Value);
                    CenterFlags |= 1;
                }

                else if( p.Attr.compareToIgnoreCase("ceny") == 0 || p.Attr.compareToIgnoreCase("y") == 0) {
                    Point.Y = Double.parseDouble(p.Value);
                    CenterFlags |= 2;
                }
                else if( p.Attr.compareToIgnoreCase("zoom") == 0 || p.Attr.compareToIgnoreCase("z") == 0) {
                    Zoom = Double.parseDouble(p.Value);
                }
                else if( p.Attr.compareToIgnoreCase("scale") == 0 || p.Attr.compareToIgnoreCase("s") == 0) {
                    // Scale is stored as its reciprocal: Scale=500 gives a Zoom of 0.002. A scale
                    // of zero or less leaves Zoom unchanged, which also avoids dividing by zero.
                    double d = Double.parseDouble(p.Value);
                    if (d > 0 ) Zoom = 1/d;  // Zoom 是比例尺的倒数 (1/scale)
                }

                else if( p.Attr.compareToIgnoreCase("raster") == 0 || p.Attr.compareToIgnoreCase("r") == 0) {
                    RasterFlag = Integer.parseInt(p.Value);
                }

                else if( p.Attr.compareToIgnoreCase("mask") == 0 || p.Attr.compareToIgnoreCase("mk") == 0) {
                    MaskFlag = Integer.parseInt(p.Value);
                }

                else if( p.Attr.compareToIgnoreCase("preset") == 0 || p.Attr.compareToIgnoreCase("p") == 0) {
                    Preset = p.Value;
                }

                else if( p.Attr.compareToIgnoreCase("desc") == 0 || p.Attr.compareToIgnoreCase("d") == 0) {
                    // At most one leading and one trailing double quote is removed, so Desc="Pole
                    // 7" becomes Pole 7.
                    Description = p.Value;
                    //去掉""
                    if (Description.startsWith("\""))
                        Description = GTI_Utilities.Mid(Description,1);
                    if (Description.endsWith("\""))
                        Description = GTI_Utilities.Left(Description,Description.length()-1);
                }

                else if( p.Attr.compareToIgnoreCase("MarkerX") == 0 || p.Attr.compareToIgnoreCase("mx") == 0) {
                    MarkerPoint.X = Double.parseDouble(p.Value);
                    MarkerFlags |= 1;
                }

                else if( p.Attr.compareToIgnoreCase("MarkerY") == 0 || p.Attr.compareToIgnoreCase("my") == 0) {
                    MarkerPoint.Y = Double.parseDouble(p.Value);
                    MarkerFlags |= 2;
                }

                else if( p.Attr.compareToIgnoreCase("MarkerMode") == 0 || p.Attr.compareToIgnoreCase("mm") == 0) {
                    MarkerCoordMode = Integer.parseInt(p.Value);
                }

                else if( p.Attr.compareToIgnoreCase("Marker") == 0 || p.Attr.compareToIgnoreCase("Mrk") == 0) {
                    MarkerMode = Integer.parseInt(p.Value);
                }

                else if( p.Attr.compareToIgnoreCase("Geo") == 0 || p.Attr.compareToIgnoreCase("g") == 0) {
                    GeoFlag = Integer.parseInt(p.Value);
                }

                else if( p.Attr.compareToIgnoreCase("Clear") == 0 || p.Attr.compareToIgnoreCase("c") == 0) {
                    ClearFlag = Integer.parseInt(p.Value);
                }

                else if( p.Attr.compareToIgnoreCase("AdjustView") == 0 || p.Attr.compareToIgnoreCase("adj") == 0) {
                    AdjustView = Integer.parseInt(p.Value);
                }
            }//for(String param : params)

            // 对标记方式进行处理
            if (( MarkerFlags & 3 ) != 0) {
                // A marker coordinate on either axis forces mode 2, overriding any Marker
                // parameter.
                MarkerMode = 2;
            }
            else
            {
                // Mode 2 without a marker coordinate is reset to 0, so mode 2 always implies
                // MarkerFlags is non-zero.
                if ( MarkerMode == 2 )
                    MarkerMode = 0;
            }

            //根据获取的标志位来进行，矩形范围和中心定位 两种方式的区分

            // 对定位方式进行处理
            if ((RangeFlags & 0x0f) != 0) {
                LocateMode = 0;
                return true;
            }
            else if ((CenterFlags & 3) != 0) {
                LocateMode = 1;
                return true;
            }
        }

        // False is returned here when the prefix is missing, or when neither a range bit nor a
        // centre bit was set.
        return false;
    }

}
