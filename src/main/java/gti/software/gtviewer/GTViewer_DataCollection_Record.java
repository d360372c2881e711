/*
 * Represents one data collection record and converts it to and from its one-line text form. The
 * line is id|app|action|user|source|timestamp|note|flag, then '=' and
 * type|key|count|x|y|attr|value pairs. init reads a line and turns the x/y in it into the system
 * coordinates held in pnt. ToString turns pnt back into real-world coordinates and writes the same
 * layout. The in-memory flag is not part of the text: it moves between 0 invalid, 1 valid, 2
 * deleted and 3 selected through ToggleSelect, Delete and UnDelete.
 */
package gti.software.gtviewer;

import android.content.Context;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//数据采集记录
public class GTViewer_DataCollection_Record
{
    // 记录属性

    public Byte recordFlag;
    public String recordNote;
    public int recordId;
    public String recordAppName;
    public String recordAction;
    public String recordUser;
    public String recordSource;
    public String recordTimeStamp;
    public String recordType;
    public String recordKey;
    public LongPoint pnt;

    // 属性值

    public List<AttrValuePair> attrValueList;
    public Byte flag;

    public GTViewer_DataCollection_Record() //默认构造函数
    {
        pnt					= null;
        attrValueList		= null;

        recordId			= -1;
        recordAppName		= "";
        recordAction		= "";
        recordUser			= "";
        recordSource		= "";
        recordTimeStamp		= "";
        recordFlag			= 0;
        recordNote			= "";
        recordType			= "";
        recordKey			= "";
        flag				= 0;                    // 无效
    }

    // 生成拷贝
    public GTViewer_DataCollection_Record CreateCopy()
    {
        // The copy refers to the same LongPoint object. The attribute pairs are added again
        // through AddAttrValue, so each value passes through CleanString2.
        GTViewer_DataCollection_Record r = new GTViewer_DataCollection_Record();

        if ( pnt != null )
        {
            r.pnt = pnt;
        }

        r.recordId = recordId;
        r.recordAppName = recordAppName;
        r.recordAction = recordAction;
        r.recordUser = recordUser;
        r.recordSource = recordSource;
        r.recordTimeStamp = recordTimeStamp;
        r.recordFlag = recordFlag;
        r.recordNote = recordNote;
        r.recordType = recordType;
        r.recordKey = recordKey;
        r.flag = flag;

        if ( attrValueList != null )
        {
            for (AttrValuePair p : attrValueList) {
                r.AddAttrValue(p.Attr,p.Value);
            }
        }
        return r;
    }

    // 用一行文本初始化数据
    public boolean init(String tx, Context cx)
    {
        // Mode 0 reads both the point and the attribute pairs.
        return init(tx,0,cx);
    }

    public boolean init(String tx, int mode,Context cx)
    {
        // The Context passed in must itself be the GTViewer object; the cast does not go through
        // getApplicationContext.
        GTViewer Gtviewer = (GTViewer)cx;

        //将一些记录项进行分解
        AttrValuePair svp = GTI_Utilities.SplitAttrValue(tx,"=");
        if ( svp == null )
        {
            //非正确数据。无效属性值错误
            return false;
        }

        //在第一个record中找
        String[] et = svp.Attr.split("\\|",-1);

        // The part before '=' must hold at least the eight header fields.
        if ( et.length < 8 ) {
            //非正确数据，无效属性值错误
            return false;
        }

        // A non-numeric id or flag throws NumberFormatException out of init. Only the x/y parsing
        // below is caught.
        this.recordId			= Integer.parseInt(et[0]);
        this.recordAppName	    = et[1];
        this.recordAction		= et[2];
        this.recordUser			= et[3];
        this.recordSource		= et[4];
        this.recordTimeStamp	= et[5];
        this.recordNote			= et[6];

        // An empty flag field reads as 0, so "7|app|add|u|s|t|n|=A|K|0" is accepted.
        if ( et[7].equals("") == true )
            this.recordFlag = 0;
        else
            this.recordFlag = Byte.parseByte(et[7]);

        // 将等号后面的部分进行分解
        et = svp.Value.split("\\|",-1);

        int n = et.length;

        if ( n < 1 )
            return false;

        this.recordType = et[0];            //1A表示点的属性信息 等

        if ( n >= 2 )
            this.recordKey = et[1];         //1属性信息点

        if ( this.recordType.compareToIgnoreCase("A") == 0 )
        {
            int spc = Integer.parseInt(et[2]);  //1坐标值的个数

            // A point is read only for a count of 2 with both values present. Otherwise pnt stays
            // null.
            if ( spc == 2 && n > 4 )
            {
                double x = 0;
                double y = 0;

                NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());

                try
                {
                    x = Double.parseDouble(et[3]);
                    y = Double.parseDouble(et[4]);

                    // Converts the real-world x/y into system coordinates. ToString applies the
                    // reverse conversion.
                    DoublePoint lpt = Gtviewer.GTVData.ComputeSystemCoordinateFromXY(x,y);  //1可能需要进行坐标的转换
                    this.pnt = new LongPoint(lpt.X,lpt.Y);  //1系统坐标值
                } catch (NumberFormatException nfe)
                {
                    // A bad number is logged and leaves the record without a point, but parsing
                    // goes on to the attributes.
                    Gtviewer.GTVData.GTViewerLog.Add(5,"Problem parsing DC Record x/y - " + nfe.getLocalizedMessage());
                    this.pnt = null;
                }

            }
            else this.pnt = null;

            //表示只解析形记录项，不解析属性信息项
            if(mode == 1) return true;
            //属性信息项
            this.attrValueList = new ArrayList<AttrValuePair>(5);   //属性信息项,初始容量为5

            // The attribute pairs only line up when n = 3 + count + 2*pairs, which is odd for an
            // even count. For example, "A|K|2|1.5|2.5|NAME|X" has n 7 and yields one pair. A count
            // of 0, as ToString writes for a record with no point, reads the pairs from index 3.
            if ( (n % 2) != 0 && (spc % 2) == 0 )
            {
                // Pairs start right after the coordinate values and advance two fields at a time.
                // The parity check above ensures i+1 stays in range.
                for (int i = 3 + spc; i < n; )
                {
                    AttrValuePair p = new AttrValuePair(et[i], et[i+1]);//1需要进行更独具体的分割

                    this.attrValueList.add(p);
                    i = i + 2;
                }

                // Only an A record with well-formed pairs becomes valid. D, RA and SC records
                // return true but keep flag 0.
                this.flag = 1;  // 有效
                return true;
            }

            return false;
        }

        else if ( this.recordType.compareToIgnoreCase("D") == 0 ) //1删除记录项是否处理
        {
            //1 TODO: 此处需要处理删除记录项

            return true;
        }

        else if ( this.recordType.compareToIgnoreCase("RA") == 0 ) //1注释信息项是否进行处理
        {
            //1 TODO: 此处需要进行注释信息项的处理

            return true;
        }

        else if ( this.recordType.compareToIgnoreCase("SC") == 0 ) //比例尺信息项是否处理
        {
            //1 TODO: 比例尺信息项处理

        }

        return true;
    }

    // 加一个属性值对
    public boolean AddAttrValue(String a, String v)
    {
        if ( this.attrValueList  == null )
        {
            this.attrValueList = new ArrayList<AttrValuePair>(10);
        }

        // Values are passed through CleanString2 before they are stored; init stores its pairs
        // without this step.
        AttrValuePair p = GTI_Utilities.CreatePairWithAttrValue(a,GTI_Utilities.CleanString2(v));
        this.attrValueList.add(p);

        return true;
    }

    //根据属性项获取属性信息项
    public String GetAttrValue(String a) //不存在则返回空字符串
    {
        if ( this.attrValueList == null )
            return "";

        // The match ignores case and the first match wins. A missing attribute and an empty value
        // both give "".
        for (AttrValuePair p : this.attrValueList)
        {
            if ( p.Attr.compareToIgnoreCase(a) == 0 )
                return p.Value;
        }

        return "";
    }

    //将记录按照一行一行的方式放入字符串
    public String ToString(Context cx) {

        StringBuffer result = new StringBuffer("");

        GTViewer Gtviewer = (GTViewer)cx;

        int spc = 0;

        if ( this.pnt != null )
        {
            // spc counts coordinate pairs, either 0 or 1. The count written below is 2*spc, which
            // is the number of values init expects.
            spc = spc + 1;  //成对的坐标数量
        }

        result.append(this.recordId);
        result.append("|");
        result.append(this.recordAppName);
        result.append("|");
        result.append(this.recordAction);
        result.append("|");
        result.append(this.recordUser);
        result.append("|");
        result.append(this.recordSource);
        result.append("|");
        result.append(this.recordTimeStamp);
        result.append("|");
        result.append(this.recordNote);
        result.append("|");
        result.append(this.recordFlag);
        result.append("=");
        result.append(this.recordType);
        result.append("|");
        result.append(this.recordKey);
        result.append("|");
        result.append(2*spc);               // 坐标值个数

        // 加坐标值
        //成对的坐标点
        if ( spc >= 1 )
        {
            DoublePoint dpt = Gtviewer.GTVData.ComputeActualCoordinateFromXY(this.pnt.X,this.pnt.Y);

            result.append("|");
            // Locale.US keeps '.' as the decimal separator whatever the device locale, so
            // Double.parseDouble in init can read the value back.
            result.append(String.format(Locale.US, "%.6f", dpt.X));
            result.append("|");
            result.append(String.format(Locale.US, "%.6f", dpt.Y));
        }

        // List<AttrValuePair> attrValueList
        if ( this.attrValueList != null )
        {
            for ( int i = 0 ; i < this.attrValueList.size() ; i++)
            {
                AttrValuePair p = this.attrValueList.get(i);

                // Attribute names and values are written as they are, so a '|' inside a value
                // shifts every later field when the line is read back.
                result.append("|");
                result.append(p.Attr);
                result.append("|");
                result.append(p.Value);
            }
        }

        return result.toString();
    }

    // flag: 0 = 无效记录, 1 = 有效未选中, 2 = 已删除, 3 = 已选中
    //判断选择的特征信息项
    public boolean IsSelected() // 当前选定的记录
    {
        // Only state 3 counts as selected. Valid but unselected records return false.
        if ( this.flag == 3 )
            return true;

        else return false;
    }

    //根据当前的选择状态切换选中状态
    public void ToggleSelect()
    {
        // Invalid and deleted records are left alone. Any value other than 0, 1 or 2 falls to the
        // last branch and becomes 1.
        if ( this.flag == 0 )
        {
            //   0 无效记录保持不变
        }
        else if ( this.flag == 2 )
        {
            //   2 已删除的保持不变
        }
        else if ( this.flag == 1 )
        {
            //   1 --> 3
            this.flag = 3;          // 选中
        }
        else
        {
            // 3 --> 1 取消选中
            this.flag = 1;
        }
    }

    //把有效或选中的记录变成删除状态
    public void Delete()
    {
        // Invalid records cannot be deleted. UnDelete always restores a deleted record to 1,
        // unselected, even if it was selected before.
        if (( this.flag == 1 ) || ( this.flag == 3 ))   //有效和选中的记录都变成已删除状态
            this.flag = 2;
    }

    //取消删除
    public void UnDelete()
    {
        if ( this.flag == 2 )
            this.flag = 1;
    }

    //判断当前特征项是否被删除
    public boolean IsDeleted()
    {
        if ( this.flag == 2 )
            return true;

        else return false;
    }

    //返回 recordKey 中逗号分隔的第三项
    public String GetKey2FromRecordKey()
    {
        if ( this.recordKey.equals("") == true )
            return "";

        // For a recordKey of "a,b,c,d" this returns "c"; keys with fewer than three fields give
        // "".
        String[] et = this.recordKey.split(",",-1);
        if ( et.length < 3)
            return "";

        return et[2];
    }
}
