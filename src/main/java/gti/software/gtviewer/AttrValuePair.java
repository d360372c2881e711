/*
 * Pairs an attribute name with its value as two public strings.
 */
package gti.software.gtviewer;

public class AttrValuePair
{
   public String Attr;
   public String Value;
    
    public  AttrValuePair(String attrName, String attrValue)
{
       Attr = attrName;
       Value = attrValue;
}
}
