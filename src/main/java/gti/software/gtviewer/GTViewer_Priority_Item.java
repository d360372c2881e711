/*
 * Bundles an element with its category, style definition and clip flag in public fields set by the
 * constructor.
 */
package gti.software.gtviewer;

public class GTViewer_Priority_Item
{
  public GTV_Base_Element element;
  public GTViewer_StyleDef styleDef;
  public GTViewer_Category category;
  public boolean clipFlag;
  
  
  public GTViewer_Priority_Item(GTV_Base_Element element,
      GTViewer_Category category,
      GTViewer_StyleDef styleDef,
      boolean clipFlag)
  {
    this.element = element;
    this.category = category;
    this.styleDef = styleDef;
    this.clipFlag = clipFlag;
  }  
}
