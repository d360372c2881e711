/*
 * Base for elements that are never drawn: no range, not displayable, and rendering does nothing.
 */
package gti.software.gtviewer;

public abstract class GTV_NonDisplayable_Element extends GTV_Base_Element
{
	
	@Override
	public DoubleRange  GetElementRange (GTV_Rendering_Context vRenderingContext)
	{
		return null;
	}

	@Override
	public boolean IsDisplayable ()
	{
		return false;
	}

	@Override
	public void Render (GTV_Rendering_Context vRenderingContext)
	{
	}
	
}
