/*
 * Keeps the drawing state of an Android map renderer and turns geometry, text and symbol elements
 * into paths and text on one shared Canvas and Paint. A caller sets View, the colour table,
 * GtmFile, the optional style definition and the flags, then calls a pen routine to resolve
 * colour, width and dash for the element. It then loads screen points with PreparePointList, or
 * puts a text anchor in PointBufferX[0]/Y[0], and calls DrawLineSegments, DrawFilledShape,
 * DrawText or DrawSymbol. SegmentedLineInfo is scratch space shared by almost every method:
 * element points, clipped runs, glyph strokes and the outline corners from the rectangle routines
 * all pass through it, so each write replaces what an earlier step left. Stroke fonts are scaled,
 * rotated and drawn as lines and polygons, TrueType fonts are drawn with Canvas.drawText, and
 * user-defined line styles walk each run laying down dash pieces and repeated labels.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GTV_Rendering_Context{
	
	/**
	 * Dash interval arrays for linestyles 1 to 7, read by DashPathEffect as alternating on and off
	 * lengths in canvas units, so {11, 4} is an 11-unit dash followed by a 4-unit gap. They are
	 * static, so every instance shares them, and SetPenWeightAndLinestyleAndPhase swaps each one
	 * for a doubled copy whenever highDPI is set.
	 */
	static private float[] Linestyle_1 = new float[] { 1.0f, 4.0f };
	static private float[] Linestyle_2 = new float[] { 3.5f, 1.5f };
	static private float[] Linestyle_3 = new float[] { 11.0f, 4.0f };
	static private float[] Linestyle_4 = new float[] { 4.0f, 4.0f, 2.0f, 4.0f };
	static private float[] Linestyle_5 = new float[] { 4.0f, 6.0f };
	static private float[] Linestyle_6 = new float[] { 6.0f, 4.0f, 1.5f, 4.0f, 1.5f, 4.0f };
	static private float[] Linestyle_7 = new float[] { 11.0f, 4.0f, 2.0f, 4.0f };

	/**
	 * Entry counts of the matching pattern arrays above, for example 6 for the six-entry
	 * Linestyle_6.
	 */
	static private int Linestyle_1_Count = 2;
	static private int Linestyle_2_Count = 2;
	static private int Linestyle_3_Count = 2;
	static private int Linestyle_4_Count = 4;
	static private int Linestyle_5_Count = 2;
	static private int Linestyle_6_Count = 6;
	static private int Linestyle_7_Count = 4;

	// Line Weights are defined with 0 being the finest weight up to 14 being the heaviest weight.

	static private float[] WeightMap = new float [] { 1.0f, 1.5f, 2.5f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f, 11.0f, 12.0f, 13.0f, 14.0f };
	
	/**
	 * The constructor sets nothing. PriorityList stays empty, appContext and View stay null and
	 * highDPI stays false until Initialize runs and the caller assigns View, the colour table and
	 * GtmFile.
	 */
	public GTV_Rendering_Context()
    {
    }
	
    /**
     * Colour used in place of any element, style or component colour while HighlightFlag is true.
     * CreatePen, both CreateAreaPen forms, CreateAreaPenForShapeWithHoles and
     * CreateUdlsPenFromComponent all read it.
     */
    public int HighlightColor;
    /**
     * Palette looked up by element, stroke and component colour ids. Its entries go straight to
     * Paint.setColor, so they are packed ARGB ints.
     */
    public GTViewer_ColorTable CurrentColorTable;
    public double WeightDisplayThreshold = 0.0;
    public double StyleDisplayThreshold = 0.0;
    public double PriorityDisplayThreshold = 0.0;
    /**
     * Supplies world-to-screen conversion, clipping of SegmentedLineInfo, the current ViewScale
     * and zoom level, and the emphasize colours. Every pen and point method dereferences it, so it
     * must be set before the first element is drawn.
     */
    public GTViewer_View View;
    /**
     * When true, DrawLineSegments has View clip the points into runs in PointBufferX2/Y2. Dashed,
     * patterned and repeating-text drawing then read DistBuffer1 at a run's start index to resume
     * their pattern where the clipped part left off.
     */
    public boolean ClipFlag = false;
    /**
     * Optional per-element override. Most of its fields use -1 to mean keep the element's own
     * value, and null means no override at all. DrawUdlsTextFromOriginAndAngle clears it for the
     * length of one call and puts it back afterwards.
     */
    public GTViewer_StyleDef CurrentStyleDefinition = null;
    /**
     * Initialize fills this with 26 buckets, indexed 0 to MAX_PRIORITIES.
     */
    public List<List<GTViewer_Priority_Item>> PriorityList = new ArrayList<List<GTViewer_Priority_Item>>();
    /**
     * The canvas and paint that every drawing method here uses. Colour, style, stroke width, path
     * effect, typeface and text size all persist on mapPaint between calls, so each routine sets
     * what it needs rather than relying on defaults.
     */
    public Canvas mapCanvas = new Canvas();
    public Paint mapPaint = new Paint();
    /**
     * Pen colour resolved by CreatePen, after highlight, emphasis and background inversion. Glyph
     * strokes with colour id 0, highlighted strokes, boxed-text outlines and a symbol drawn over
     * its mask all use it.
     */
    public int CurrentColor;
    /**
     * Pen colour chosen by CreateUdlsPenFromComponent for the current UDLS component.
     * DrawStandardFontTextForUdls paints its stick and filled strokes with it.
     */
    public int CurrentUdlsColor;
    /**
     * Opaque white by default. Pens whose colour equals it exactly are inverted so they stay
     * visible, while blanking boxes, excise strokes and symbol masks are painted in it.
     */
    public int CurrentBackgroundColor = Color.argb(255,255,255,255);
    /**
     * Shared scratch buffers. The screen points of the element being drawn, clipped runs,
     * per-point distances, glyph stroke points and the corners written by the rectangle routines
     * all live here, so each writer replaces what the last one left.
     */
    public GTViewer_SegmentedLineInfo SegmentedLineInfo = new GTViewer_SegmentedLineInfo();
    /**
     * Text whose computed character height in pixels is below this draws with stroke width
     * WeightMap[1] instead of WeightMap[CurrentWeight]. With the default of 20, a 12-pixel
     * character uses 1.5, or 3.0 on high-DPI screens.
     */
    public int TextWeightThreshold = 20;
    public int SymbolWeightThreshold = 20;
    /**
     * Stroke width last given to SetPenWeightAndLinestyleAndPhase, taken before the high-DPI
     * doubling and truncated to int. DrawLine and DrawStyledLine pass it back in when they reset
     * the dash phase, so the doubling is applied only once.
     */
    public int CurrentWeight = 0;
    public int CurrentDisplayPriority = 0;
    /**
     * Set by the caller while drawing a highlighted element. It outranks the emphasize colours in
     * every pen routine that checks both.
     */
    public boolean HighlightFlag = false;
    /**
     * Loaded GTM data: fonts, UDLS definitions and the FontColor list that non-zero glyph stroke
     * colour ids index.
     */
    public GTViewer_GTM GtmFile;
    /**
     * Scale that the text and stroke-symbol routines use instead of ViewScale when the style sets
     * FixedScaleFlag. Any value other than 1.0 is halved first, so 3.0 becomes 1.5.
     */
    public double CurrentFixedScale = 1.0;
    /**
     * When true, IsFilledInContext reports every element as unfilled, whatever the element or the
     * style says.
     */
    public boolean NoFillFlag = false;
    /**
     * User-defined line style found by CheckForUdls. While it is non-null, the five-argument
     * DrawStyledLine sends lines through DrawUdlsLine.
     */
    public GTViewer_UDLS_Definition CurrentUdlsStyle = null;
    /**
     * Linestyle id last applied to mapPaint: 0 is solid, 1 to 7 the built-in dashes and 8 the
     * style's own dash pattern. DrawLineSegments clips with ClipLines only when this is 0 and no
     * UDLS is set.
     */
    public int CurrentLinestyleId = 0;
    /**
     * Border and fill colours resolved by the area pen routines and painted by DrawFilledShape.
     * mapPaint already holds borderCol when those routines return.
     */
    public int borderCol,fillCol;
    /**
     * Set by Initialize on dense screens. While it is true, stroke widths, dash intervals and
     * handle sizes are doubled.
     */
    public boolean highDPI = false;
    
    public GTViewer_Category CurrentCategory;
	/**
	 * Kept from Initialize. The TrueType routines cast its application context to GTViewer to find
	 * the data folder that holds font files.
	 */
	public Context appContext;

    /**
     * Must run once before drawing. PriorityList is appended to and never cleared, so a second
     * call adds another MAX_PRIORITIES + 1 empty buckets after the first set.
     */
    public void Initialize(Context inContext)
    {
        for (int i = 0; i <= GTViewer_Constants.MAX_PRIORITIES; i++)
        {
            PriorityList.add(new ArrayList<GTViewer_Priority_Item>());
        }
        
        // DENSITY_HIGH is 240 dpi, so hdpi screens and denser ones switch on the doubled widths
        // and dash patterns.
        if (inContext.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH){
        	highDPI = true;
        }
        appContext = inContext;
    }
    
    /**
     * Resolves the user-defined line style for an element. The style definition decides first:
     * StyleId -1 defers to the element's extended id, and a positive UdlsStyle wins over both.
     * Without a style, the element's own id is used. A style with StyleId 5 and UdlsStyle 0 gives
     * id 0, so no lookup happens even when the element carries one. CurrentUdlsStyle is only
     * written when an id above 0 is found, and CreatePen and the area pens clear it, so this must
     * run after them to take effect.
     */
    public void CheckForUdls(GTV_Base_Element ele)
    {
        int elementStyleId = 0;
        if (ele.ElementExtendedStyle > 0) // Definitely have UDLS from the element
        {
        	elementStyleId = ele.ElementExtendedStyleId();
        }

        int styleDefId = 0;
        if (this.CurrentStyleDefinition != null)
        {
            if (CurrentStyleDefinition.StyleId == -1) // Defer the style id to the element
            {
                styleDefId = elementStyleId;
            }

            if (CurrentStyleDefinition.UdlsStyle > 0) // Overriding UDLS in the style
            {
                styleDefId = CurrentStyleDefinition.UdlsStyle;
            }
        }
        else // No style, just use the element style
        {
            styleDefId = elementStyleId;
        }

        if (styleDefId > 0) // Check against GTM
        {
            // The GTM's UDLS manager maps the id to a definition, and whatever it returns replaces
            // CurrentUdlsStyle.
            CurrentUdlsStyle = GtmFile.UdlsMgr.GetUdlsById(styleDefId);
        }
    }

    /**
     * Prepares mapPaint for a linear element. Colour, weight and linestyle start from the element,
     * then any style definition field that is not -1 replaces them, then highlight or emphasis
     * replace the colour, and a colour equal to the background is inverted. Element colour id 3
     * with weight index 2 and no style gives ColorTable[3] and WeightMap[2] = 2.5, truncated to
     * width 2 and doubled to 4 on a high-DPI screen.
     */
    public void CreatePen(GTV_Base_Element inElement)
    {
        // Clearing the UDLS and linestyle first means an element drawn after a UDLS line starts
        // plain. CheckForUdls sets the UDLS again when this element has one.
        CurrentUdlsStyle = null;
        CurrentLinestyleId = 0;

        int penColor = this.CurrentColorTable.ColorTable[inElement.ElementColorId()];
        // The int cast truncates the mapped width: index 0 gives 1, index 1 (1.5) gives 1 and
        // index 2 (2.5) gives 2.
        int weight = (int)WeightMap[inElement.ElementWeight()];
        int linestyleId = inElement.ElementStyleId();

        if (CurrentStyleDefinition != null)
        {
            if (CurrentStyleDefinition.ColorMode != -1)
            {
                penColor = CurrentStyleDefinition.GetColor(this.CurrentColorTable);
            }
            if (CurrentStyleDefinition.Weight != -1)
            {
                weight = (int)WeightMap[CurrentStyleDefinition.Weight];
            }
            if (CurrentStyleDefinition.StyleId != -1)
            {
                linestyleId = CurrentStyleDefinition.StyleId;
            }
            // A non-empty custom dash pattern takes precedence over any StyleId. It selects case 8
            // in SetPenWeightAndLinestyleAndPhase, which reads DashPattern from this same style.
            if (CurrentStyleDefinition.DashPatternCount != 0)
            {
                linestyleId = 8;
            }
        }

        // Highlight is checked before emphasis, so a highlighted element keeps HighlightColor even
        // while emphasized session graphics are active.
        if (this.HighlightFlag == true) // Overide all colors
        {
            penColor = HighlightColor;
        }
        else if (this.View.EmphasizeSessionGraphicsActive)
        {
            penColor = this.View.EmphasizeColor;
        }

        // A pen in the background colour would not show, so it is swapped for
        // GTI_Utilities.InvertColor of itself. The test is an exact int match, so a colour that
        // differs from the background only in alpha is kept.
        if (penColor == CurrentBackgroundColor)
        {
            penColor = GTI_Utilities.InvertColor(penColor);
        }
        
        this.CurrentColor = penColor;
        mapPaint.setColor(penColor);
        // FILL_AND_STROKE is left for later callers. Every line-drawing routine here switches the
        // paint to STROKE before drawing a path.
        mapPaint.setStyle(Style.FILL_AND_STROKE);
        
        SetPenWeightAndLinestyle(weight,linestyleId);
    }

	/**
	 * Starts every dash pattern at phase 0.
	 */
	public void SetPenWeightAndLinestyle(float width, int linestyleId)
    {
		SetPenWeightAndLinestyleAndPhase(width,linestyleId,0f);
    }
	
	public void SetPenWeightAndLinestyleAndPhase(float width, int linestyleId,float phase){
		// On a high-DPI screen each call replaces the static pattern arrays with doubled copies,
		// so Linestyle_1 {1, 4} becomes {2, 8}. The literals are fixed, so repeated calls give the
		// same values rather than doubling again.
		if (highDPI){
    		mapPaint.setStrokeWidth(width * 2.0f);
			Linestyle_1 = new float[]{2.0f, 8.0f };
			Linestyle_2 = new float[] { 7.0f, 3.0f };
			Linestyle_3 = new float[] { 22.0f, 8.0f };
			Linestyle_4 = new float[] { 8.0f, 8.0f, 4.0f, 8.0f};
			Linestyle_5 = new float[] { 8.0f, 12.0f };
			Linestyle_6 = new float[] { 12.0f, 8.0f, 3.0f, 8.0f, 3.0f, 8.0f };
			Linestyle_7 = new float[] { 22.0f, 8.0f, 4.0f, 8.0f };
    	}else {
    		mapPaint.setStrokeWidth(width);
    	}
		// Ids 1 to 7 pick the built-in patterns. A new DashPathEffect is built on every call
		// because the phase can change from run to run.
		switch (linestyleId)
        {
            case 0: // Solid
                mapPaint.setPathEffect(null);
                break;
            case 1:
            	mapPaint.setPathEffect(new DashPathEffect(Linestyle_1,phase));
                break;
            case 2:
            	mapPaint.setPathEffect( new DashPathEffect(Linestyle_2,phase));
                 break;
            case 3:
            	mapPaint.setPathEffect( new DashPathEffect(Linestyle_3,phase));
                break;
            case 4:
            	mapPaint.setPathEffect(new DashPathEffect(Linestyle_4,phase));
                break;
            case 5:
            	mapPaint.setPathEffect(new DashPathEffect(Linestyle_5,phase));
                break;
            case 6:
            	mapPaint.setPathEffect(new DashPathEffect(Linestyle_6,phase));
                break;
            case 7:
            	mapPaint.setPathEffect(new DashPathEffect(Linestyle_7,phase));
                break;
            // Case 8 uses the style's own pattern. With no style definition, the paint keeps
            // whatever path effect it had.
            case 8: // Custom style definition
            	if (CurrentStyleDefinition != null)
                {
            		mapPaint.setPathEffect( new DashPathEffect(CurrentStyleDefinition.DashPattern,phase));
                }
                break;
            default: // Set to solid just in case
            	mapPaint.setPathEffect( null);
                break;
        }
		// The width is recorded before high-DPI doubling and truncated, so 2.5 becomes 2.
		// CurrentLinestyleId lets DrawLineSegments and the phase reset see which pattern is
		// active.
		this.CurrentWeight = (int) width;
        this.CurrentLinestyleId = linestyleId;
    }
    
    /**
     * Area pen whose fill colour follows the border unless a style overrides it.
     */
    public void CreateAreaPen(GTV_Base_Element inElement)
    {
        CreateAreaPen(inElement, null);
    }
    
    /**
     * Resolves border and fill colours, plus width and dash, for a filled shape. The element
     * colour gives the border, and the fill is fillColor when one is given, otherwise the border
     * colour. A style can replace the fill with its ColorMode colour and the border with its
     * ShapeBorderColorMode colour; without a border override the border copies the resolved fill.
     * FillStyle then sets transparency on the fill only. mapPaint leaves with the border colour,
     * and DrawFilledShape applies fillCol itself.
     */
    public void CreateAreaPen(GTV_Base_Element inElement,Integer fillColor)
    {
        CurrentUdlsStyle = null;

        borderCol = this.CurrentColorTable.ColorTable[inElement.ElementColorId()];
        
        if (fillColor == null) // Use the border color if no fill color is passed in
        {
            fillCol = borderCol;
        }
        else // Fill color is from parameter
        {
            fillCol = fillColor;
        }

        // Truncates as CreatePen does: WeightMap[1] = 1.5 becomes width 1.
        int weight = (int)WeightMap[inElement.ElementWeight()];
        int styleId = (inElement.ElementStyleId());

        if (CurrentStyleDefinition != null)
        {
            if (CurrentStyleDefinition.ColorMode != -1) 
            {
                fillCol = CurrentStyleDefinition.GetColor(this.CurrentColorTable);
            }

            if (CurrentStyleDefinition.ShapeBorderColorMode != -1)
            {
                borderCol = CurrentStyleDefinition.GetShapeBorderColor(this.CurrentColorTable);
            }
            else
            {
                // This copies a fillColor argument or the style fill into the border as well. It
                // happens before FillStyle changes alpha, so the border stays opaque while the
                // fill may become translucent.
                borderCol = fillCol; // Set both the colors to the same value
            }

            if (CurrentStyleDefinition.Weight != -1)
            {
                weight = (int)WeightMap[CurrentStyleDefinition.Weight];
            }

            if (CurrentStyleDefinition.StyleId != -1)
            {
                styleId = CurrentStyleDefinition.StyleId;
            }

            // FillStyle from 1 to 100 is a percentage, turned into alpha by multiplying by 2.55
            // and truncating, so 10 gives 25. Values above 100 give alpha 64, and 0 or less leaves
            // the colour as it was. colorToHSV and HSVToColor keep hue, saturation and value and
            // replace only the alpha.
            if (CurrentStyleDefinition.FillStyle >= 1)
            {
            	// Compute alpha
            	float[] hsv = new float[3];
            	Color.colorToHSV(fillCol, hsv);
            	int alpha = 64;
            	if (CurrentStyleDefinition.FillStyle <= 100){
            		alpha  = (int)( ((double)CurrentStyleDefinition.FillStyle * 2.55));
            	}
            	
            	fillCol = Color.HSVToColor(alpha, hsv);
            }
        }

        // Add in highlight logic
        if (this.HighlightFlag == true) // Override all colors
        {
            // Highlight overrides the style colours and gives border and fill the same colour,
            // with no transparency.
            fillCol = borderCol = this.HighlightColor;         
        }
        else if (this.View.EmphasizeSessionGraphicsActive) // Check and see if we are displaying emphasized session graphics
        {
            // Emphasis takes separate border and fill colours from the view and also replaces any
            // FillStyle transparency.
            borderCol = View.EmphasizeColor;
            fillCol = View.EmphasizeFillColor;
        }

        // Make sure that colors are not set to background color values
        if (fillCol == CurrentBackgroundColor)
        {
            fillCol = GTI_Utilities.InvertColor(fillCol);
        }

        if (borderCol == CurrentBackgroundColor)
        {
            borderCol = GTI_Utilities.InvertColor(borderCol);
        }

        mapPaint.setColor(borderCol);
        SetPenWeightAndLinestyle(weight,styleId);
    }

    /**
     * Area pen for shapes with holes. Border and fill start as opaque white, and highlight or
     * emphasis skip all element and style colours. Otherwise flipColorSense chooses the layout.
     * True takes the border from FillColorId and the fill from the element colour. False takes the
     * border from FillColorId and copies it into the fill only when a style is set; with no style
     * the fill stays white. Weight is not truncated here, so WeightMap[1] gives width 1.5.
     */
    public void CreateAreaPenForShapeWithHoles(GTV_ShapeWithHoles32_Element inElement,boolean flipColorSense)
    {
        CurrentUdlsStyle = null;
        fillCol = borderCol = 0xFFFFFFFF;

        float weight = WeightMap[inElement.ElementWeight()];
        int styleId = inElement.ElementStyleId();

        if (this.HighlightFlag == true) // Override all colors
        {
            fillCol = borderCol = HighlightColor;
        }
        else if (this.View.EmphasizeSessionGraphicsActive) // Check and see if we are displaying emphasized session graphics
        {
            borderCol = View.EmphasizeColor;
            fillCol = View.EmphasizeFillColor;
        }
        else
        {
        	GTViewer_StyleDef styleOverride = CurrentStyleDefinition;

            if (flipColorSense == true) // FillColorId for the border and ElementColorId for the fill
            {
                borderCol = CurrentColorTable.ColorTable[inElement.FillColorId];

                fillCol = CurrentColorTable.ColorTable[inElement.ElementColorId()];

                if (styleOverride != null)
                {
                    if (styleOverride.ColorMode != -1)
                    {
                        fillCol = styleOverride.GetColor(this.CurrentColorTable);
                    }

                    if (styleOverride.ShapeBorderColorMode != -1)
                    {
                        borderCol = styleOverride.GetShapeBorderColor(this.CurrentColorTable);
                    }

                    if (styleOverride.Weight != -1)
                    {
                        weight = WeightMap[styleOverride.Weight];
                    }

                    if (styleOverride.StyleId != -1)
                    {
                        styleId = styleOverride.StyleId;
                    }

                    if (styleOverride.FillStyle >= 1)
                    {
                        int alpha = 63;
                        if (styleOverride.FillStyle <= 100)
                        {
                            // Here FillStyle from 1 to 100 is a percentage turned into alpha, so
                            // 50 gives alpha 127. Values over 100 give 63.
                            alpha = (int) ((double) styleOverride.FillStyle * 2.55);
                        }
                        
                        // The RGB channels are kept as they are and only alpha is replaced, so an
                        // opaque red fill at FillStyle 30 becomes red with alpha 76.
                        fillCol = Color.argb(alpha, Color.red(fillCol),Color.green(fillCol),Color.blue(fillCol));
                    }
                }
            }
            else
            {
                borderCol = CurrentColorTable.ColorTable[inElement.FillColorId];

                if (styleOverride != null)
                {
                    if (styleOverride.ColorMode != -1)
                    {
                        borderCol = styleOverride.GetColor(this.CurrentColorTable);
                    }

                    if (styleOverride.ShapeBorderColorMode != -1)
                    {
                        borderCol = styleOverride.GetShapeBorderColor(this.CurrentColorTable);
                    }

                    if (styleOverride.Weight != -1)
                    {
                        weight = WeightMap[styleOverride.Weight];
                    }

                    if (styleOverride.StyleId != -1)
                    {
                        styleId = styleOverride.StyleId;
                    }

                    // Without flipping, one resolved colour serves as both border and fill when a
                    // style is present. FillStyle is not read on this path.
                    fillCol = borderCol; // Make the colors match
                }
            }
        }

        // As in the other pen routines, an exact match with the background is inverted so the
        // shape stays visible.
        if (fillCol == CurrentBackgroundColor)
        {
            fillCol = GTI_Utilities.InvertColor(fillCol);
        }

        if (borderCol == CurrentBackgroundColor)
        {
            borderCol = GTI_Utilities.InvertColor(borderCol);
        }

        mapPaint.setColor(borderCol);
        SetPenWeightAndLinestyle(weight,styleId);
    }
    
    /**
     * Convenience form whose buffer size is exactly the number of points converted.
     */
    public void PreparePointList(GTV_ElementLongPoint[] points, int len)
    {
        PreparePointList(points,len,len);
    }
    /**
     * Converts element points to screen floats in SegmentedLineInfo.PointBufferX/Y. Each new point
     * is written one slot past the last kept point, and that slot is kept only when it differs
     * from the kept point, so a repeat is overwritten by the next point. Screen points (10,10),
     * (10,10), (12,10) end as (10,10), (12,10) with PointBufferCount 2. Repeats are exact float
     * matches after conversion, so distinct world points that land on the same screen position
     * also merge.
     */
    public void PreparePointList(GTV_ElementLongPoint[] inList, int inListCount,int maxCount)
    {
    	GTViewer_SegmentedLineInfo inSegmentedLineInfo = this.SegmentedLineInfo;
       
    	// No points gives a count of 0 and leaves the buffers as they were.
    	if (inListCount == 0)
        {
            inSegmentedLineInfo.PointBufferCount = 0;
            return;
        }
        
        // Buffer sizing uses maxCount, which the two-argument forms set equal to the point count.
        inSegmentedLineInfo.InitializePointListSize(maxCount);

        inSegmentedLineInfo.PointBufferX[0] = (float) this.View.ToScreenX(inList[0].X);
        inSegmentedLineInfo.PointBufferY[0] = (float) this.View.ToScreenY(inList[0].Y);

        // Consecutive duplicate screen points are dropped
        int lastFoundIndex = 0;
        for (int i = 1; i < inListCount; i++)
        {
            inSegmentedLineInfo.PointBufferX[lastFoundIndex + 1] = (float) this.View.ToScreenX(inList[i].X);
            inSegmentedLineInfo.PointBufferY[lastFoundIndex + 1] = (float) this.View.ToScreenY(inList[i].Y);

            if (inSegmentedLineInfo.PointBufferX[lastFoundIndex + 1] != inSegmentedLineInfo.PointBufferX[lastFoundIndex] || inSegmentedLineInfo.PointBufferY[lastFoundIndex + 1] != inSegmentedLineInfo.PointBufferY[lastFoundIndex])
            {
                lastFoundIndex++;
            }
        }

        // One more than the index of the last kept point, so a single-point input gives 1.
        inSegmentedLineInfo.PointBufferCount = lastFoundIndex + 1;
    }

    public void PreparePointListNoFilter(GTV_ElementLongPoint[] points,int len)
    {
    	PreparePointListNoFilter(points,len,len);
    }
    /**
     * Same conversion as PreparePointList but without dropping repeats. PointBufferCount always
     * equals inListCount, buffer index i holds input point i, and a zero-length segment stays in
     * the buffer.
     */
    public void PreparePointListNoFilter(GTV_ElementLongPoint[] inList, int inListCount,int maxCount)
    {
    	GTViewer_SegmentedLineInfo inSegmentedLineInfo = this.SegmentedLineInfo;
       
        if (inListCount == 0)
        {
            inSegmentedLineInfo.PointBufferCount = 0;
            return;
        }
        
        inSegmentedLineInfo.InitializePointListSize(maxCount);

        inSegmentedLineInfo.PointBufferX[0] = (float) this.View.ToScreenX(inList[0].X);
        inSegmentedLineInfo.PointBufferY[0] = (float) this.View.ToScreenY(inList[0].Y);

        int lastFoundIndex = 0;
        
        for (int i = 1; i < inListCount; i++)
        {
            inSegmentedLineInfo.PointBufferX[lastFoundIndex + 1] = (float) this.View.ToScreenX(inList[i].X);
            inSegmentedLineInfo.PointBufferY[lastFoundIndex + 1] = (float) this.View.ToScreenY(inList[i].Y);

            lastFoundIndex++;
        }

        inSegmentedLineInfo.PointBufferCount = lastFoundIndex + 1;
    }
    
    /**
     * Draws the prepared points in PointBufferX/Y. With clipping on, View clips them into runs
     * stored back to back in PointBufferX2/Y2, with each run's length in SegmentBuffer; runs of
     * length 0 are skipped but still advance the start index. For SegmentBuffer {3, 0, 2}, the
     * runs drawn are 0 to 3 with edge flag 1 and 3 to 5 with edge flag 2. Without clipping, the
     * whole buffer is copied to X2/Y2 and drawn once with both flags set.
     */
    public void DrawLineSegments()
    {
    	GTViewer_SegmentedLineInfo inSegmentedLineInfo = this.SegmentedLineInfo;
       
        if (this.ClipFlag == true)
        {
            // Plain solid lines use ClipLines. Dashed or UDLS lines go through ClipLinesWithStyle,
            // and the pattern code reads DistBuffer1 at each run's start to resume the pattern.
            if (this.CurrentUdlsStyle == null && this.CurrentLinestyleId == 0)
            {
                this.View.ClipLines(this);
            }
            else
            {
            	View.ClipLinesWithStyle(this);
            }

            int currentIndex = 0;
            int lastIndex = inSegmentedLineInfo.SegmentBufferCount - 1;

            for (int i = 0; i < inSegmentedLineInfo.SegmentBufferCount; i++)
            {
                if (inSegmentedLineInfo.SegmentBuffer[i] > 0)
                {
                    // Bit 1 marks the first run and bit 2 the last. They refer to positions in
                    // SegmentBuffer, so if the first entry is 0, no drawn run carries bit 1. The
                    // UDLS first-point and last-point text placements depend on these bits.
                    int edgeFlag = 0;

                    if (i == 0) // First one
                    {
                        edgeFlag = 1;
                    }

                    if (i == lastIndex) // Last one
                    {
                        edgeFlag |= 2;
                    }

                    this.DrawStyledLine(inSegmentedLineInfo.PointBufferX2, inSegmentedLineInfo.PointBufferY2, currentIndex, currentIndex + inSegmentedLineInfo.SegmentBuffer[i], edgeFlag);
                }

                currentIndex += inSegmentedLineInfo.SegmentBuffer[i];
            }
        }
        else
        {
            // Drawing from the X2/Y2 copy keeps the points being walked apart from PointBufferX/Y,
            // which the UDLS text routines reuse for glyph strokes during the walk.
            for (int i = 0; i < inSegmentedLineInfo.PointBufferCount; i++)
            {
                inSegmentedLineInfo.PointBufferX2[i] = inSegmentedLineInfo.PointBufferX[i];
                inSegmentedLineInfo.PointBufferY2[i] = inSegmentedLineInfo.PointBufferY[i];
            }

            inSegmentedLineInfo.PointBufferCount2 = inSegmentedLineInfo.PointBufferCount;
            this.DrawStyledLine(inSegmentedLineInfo.PointBufferX2, inSegmentedLineInfo.PointBufferY2, 0, inSegmentedLineInfo.PointBufferCount2, 3);
        }
    }

    /**
     * Variant that passes drawing flags down and never routes through UDLS: it always uses
     * ClipLines, and the six-argument DrawStyledLine draws a plain polyline. When not clipped, it
     * draws straight from PointBufferX/Y without copying to X2/Y2.
     */
    public void DrawLineSegments(int inFlags)
    {

    	GTViewer_SegmentedLineInfo inSegmentedLineInfo = this.SegmentedLineInfo;
       
        if (this.ClipFlag == true)
        {
            this.View.ClipLines(this);

            int currentIndex = 0;
            int lastIndex = inSegmentedLineInfo.SegmentBufferCount - 1;

            for (int i = 0; i < inSegmentedLineInfo.SegmentBufferCount; i++)
            {
                if (inSegmentedLineInfo.SegmentBuffer[i] > 0)
                {
                    int edgeFlag = 0;

                    if (i == 0) // First one
                    {
                        edgeFlag = 1;
                    }

                    if (i == lastIndex) // Last one
                    {
                        edgeFlag |= 2;
                    }

                    this.DrawStyledLine(inSegmentedLineInfo.PointBufferX2, inSegmentedLineInfo.PointBufferY2, currentIndex, currentIndex + inSegmentedLineInfo.SegmentBuffer[i], edgeFlag,inFlags);
                }

                currentIndex += inSegmentedLineInfo.SegmentBuffer[i];
            }
        }
        else
        {
            this.DrawStyledLine(inSegmentedLineInfo.PointBufferX, inSegmentedLineInfo.PointBufferY, 0, inSegmentedLineInfo.PointBufferCount, 3,inFlags);
        }
    }
    
    /**
     * Draws one run as a single path with the current pen, ignoring any UDLS, and leaves the
     * stroke cap at BUTT afterwards. With clipping on and a dashed linestyle, a positive distance
     * in DistBuffer1 at the run's start becomes the dash phase, so dashes continue across the clip
     * point instead of restarting.
     */
    public void DrawStyledLine(double[] xPoints,double[] yPoints,int startIndex,int endIndex, int edgeFlag,int drawFlags){
    	double startX = xPoints[startIndex];
        double startY = yPoints[startIndex];
        
        // CurrentWeight is the undoubled width, so passing it back through
        // SetPenWeightAndLinestyleAndPhase keeps the high-DPI width right. A zero distance leaves
        // the paint's present dash effect in place.
        if (this.ClipFlag == true && this.CurrentLinestyleId > 0){
        	float dist = this.SegmentedLineInfo.DistBuffer1[startIndex];
        	if (dist > 0.0f){
        		SetPenWeightAndLinestyleAndPhase(this.CurrentWeight,this.CurrentLinestyleId,dist);
        	}
        }
        
        Path drawPath = new Path();
        drawPath.moveTo((float)startX, (float)startY);
        
        for (int i=startIndex + 1;i < endIndex;i++){
        	drawPath.lineTo((float)xPoints[i], (float)yPoints[i]);
        }
        mapPaint.setStyle(Style.STROKE);
        mapCanvas.drawPath(drawPath, mapPaint);
        mapPaint.setStrokeCap(Cap.BUTT);
    }
    
    /**
     * Entry point for drawing a run with the current pen. A pending UDLS takes over the whole run;
     * otherwise DrawLine strokes it.
     */
    public void DrawStyledLine(double[] xPoints,double[] yPoints,int startIndex,int endIndex, int edgeFlag){
    	mapPaint.setStyle(Style.STROKE);
        if (CurrentUdlsStyle != null)
        {
            this.DrawUdlsLine(xPoints,yPoints,startIndex,endIndex,edgeFlag);
        }
        else
        {
            this.DrawLine(xPoints,yPoints,startIndex,endIndex,edgeFlag);
        }
    }
    
    /**
     * Strokes the points from startIndex up to endIndex - 1 as one open path. Dash phase handling
     * matches the six-argument DrawStyledLine, and the stroke cap is left unchanged.
     */
    public void DrawLine(double[] xPoints,double[] yPoints,int startIndex,int endIndex,int edgeFlag){
    	float startX = (float)xPoints[startIndex];
        float startY = (float)yPoints[startIndex];
        
        if (this.ClipFlag == true && this.CurrentLinestyleId > 0){
        	float dist = this.SegmentedLineInfo.DistBuffer1[startIndex];
        	if (dist > 0.0f){
        		SetPenWeightAndLinestyleAndPhase(this.CurrentWeight,this.CurrentLinestyleId,dist);
        	}
        }
        
        Path drawPath = new Path();
        drawPath.moveTo(startX, startY);
        
        for (int i=startIndex + 1;i < endIndex;i++){
        	drawPath.lineTo((float)xPoints[i], (float)yPoints[i]);
        }
        mapPaint.setStyle(Style.STROKE);
        mapCanvas.drawPath(drawPath, mapPaint);
    }
    
    /**
     * Draws a run with every component of the current user-defined style in list order, so later
     * components paint over earlier ones. Component type 0 is a patterned line and type 1 is
     * repeated or anchored text; other types are skipped. The mapPaint colour and width left
     * afterwards are those of the last component.
     */
    public void DrawUdlsLine(double[] xPoints,double[] yPoints,int startIndex,int endIndex,int edgeFlag)
    {

        GTViewer_UDLS_Definition udlsStyle = this.CurrentUdlsStyle;

        // Text components draw their stick strokes through the five-argument DrawStyledLine, which
        // would call back into this method while CurrentUdlsStyle is set. Clearing the linestyle
        // id also means the clip-phase step in DrawLine is skipped until a component sets a dash
        // of its own.
        this.CurrentUdlsStyle = null;//We Kill it off so that we don't end up in here again
        this.CurrentLinestyleId = 0;

        for (GTViewer_UDLS_Component component : udlsStyle.ComponentList){
            switch (component.ComponentType){
                case 0: // Linear
                    DrawUdlsLinearComponent((GTViewer_UDLS_Linear_Component) component,xPoints,yPoints,startIndex,endIndex,edgeFlag);
                    break;
                case 1: // Text
                    DrawUdlsTextComponent((GTViewer_UDLS_Text_Component)component, xPoints, yPoints, startIndex, endIndex, edgeFlag);
                    break;
            }

        }
        this.CurrentUdlsStyle = udlsStyle; //Put the UDLS back so that it is ready for the next line to be drawn
        this.CurrentLinestyleId = 0;
    }

    /**
     * Sets mapPaint's colour for one UDLS component and records it in CurrentUdlsColor. Highlight
     * and emphasis win. Otherwise ColorMode 0 indexes the colour table, 1 uses the stored ARGB
     * value, 2 uses the background colour, and any other mode keeps CurrentColor. No background
     * inversion is applied here, so mode 2 paints in the background colour.
     */
    public void CreateUdlsPenFromComponent(GTViewer_UDLS_Component inComponent){
        int penColor = this.CurrentColor;

        if (this.HighlightFlag == true)
        {
            penColor = this.HighlightColor;
        }
        else if (this.View.EmphasizeSessionGraphicsActive)
        {
            penColor = this.View.EmphasizeColor;
        }
        else //Only when we do the check here in UDLS
        {
            if (inComponent.ColorMode == 0)
            {
                penColor =  CurrentColorTable.ColorTable[inComponent.ColorId];
            }
            else if (inComponent.ColorMode == 1)
            {
                penColor =  inComponent.ColorValue;
            }
            else if (inComponent.ColorMode == 2)
            {
                penColor =  CurrentBackgroundColor;
            }
        }

        mapPaint.setColor(penColor);
        mapPaint.setStyle(Style.FILL_AND_STROKE);
        this.CurrentUdlsColor = penColor;
    }

    /**
     * Draws one linear UDLS component along a run. StyleId 0 to 7 strokes the run with a built-in
     * dash. StyleId -1 walks the points laying out the component's own list of DrawLength pieces,
     * each drawn or skipped according to the matching DrawFlag, cycling through the list. Any
     * other StyleId draws nothing. The component's Weight, when not -1, is used as a WeightMap
     * index; otherwise CurrentWeight is used as the index.
     */
    public void DrawUdlsLinearComponent(GTViewer_UDLS_Linear_Component component,double[] xPoints,double[] yPoints,int startIndex,int endIndex,int edgeFlag){

        int weight = this.CurrentWeight;

        double scale;

        // When ScaleFlag is set, lengths are used as stored; otherwise every length, gap and size
        // is multiplied by ViewScale.
        if (component.ScaleFlag)
        {
            scale = 1.0;
        }
        else
        {
            scale = this.View.ViewPosition.ViewScale;
        }

        CreateUdlsPenFromComponent(component);

        if (component.Weight != -1)
        {
            weight = component.Weight;
        }

        if (component.StyleId > -1 && component.StyleId < 8) // Standard line style
        {
            this.SetPenWeightAndLinestyle(WeightMap[weight],component.StyleId);
            this.DrawLine(xPoints,yPoints,startIndex,endIndex,3);
        }
        else if (component.StyleId == -1) // Break up this one!
        {
            // When the widest gap is under one canvas unit, the run is stroked solid: MaxGap 2 at
            // ViewScale 0.4 gives 0.8 and takes this path.
            if (component.MaxGap * scale < 1.0) // Don't check.. just draw it
            {
                this.SetPenWeightAndLinestyle(WeightMap[weight],0);
                this.DrawLine(xPoints,yPoints,startIndex,endIndex,3);
                return;
            }

            // Without a resume, the walk starts with the first piece at full length and with its
            // flag.
            float nextXPatternLength = (float)(component.DrawLength.get(0).floatValue() * scale);

            int drawListCount = component.DrawLength.size(); //How many draw patterns we have
            int drawFlag = component.DrawFlag.get(0).intValue();

            float patternDistance = 0;

            if (this.ClipFlag == true)
            {
                patternDistance = this.SegmentedLineInfo.DistBuffer1[startIndex];
            }

            int patternListIndex;

            // The distance already consumed is reduced modulo DrawSize to an overhang, which is
            // then walked through the piece list. With DrawSize 10, a consumed distance of 23 and
            // pieces {4, 6}, the overhang is 3 and lands in piece 0 with 1 unit left. An overhang
            // of 7 passes piece 0 and leaves 3 units of piece 1.
            if (this.ClipFlag == true && patternDistance > 0)
            {
                // Resume the pattern where the clipped part of the line left it
                double patternSize = component.DrawSize * scale;
                float patternOffset = (float)(patternDistance / patternSize);
                double patternOverhang = (patternOffset - (int)patternOffset) * patternSize;

                for (patternListIndex = 0; patternListIndex < drawListCount; patternListIndex++)
                {
                    nextXPatternLength = (float)(component.DrawLength.get(patternListIndex).floatValue() * scale);

                    if (!(patternOverhang > nextXPatternLength))
                    {
                        nextXPatternLength = (float)(nextXPatternLength - patternOverhang);
                        break;
                    }

                    patternOverhang -= nextXPatternLength;
                }

                //Need to sync up the flag of where we are in the loop
                drawFlag = component.DrawFlag.get(patternListIndex).intValue();
            }
            else
            {
                patternListIndex = 0;
            }

            float xStart = (float)xPoints[startIndex];
            float yStart = (float)yPoints[startIndex];

            Path drawPath = new Path();
            drawPath.moveTo(xStart,yStart);

            float keepXStart = 0;
            float keepYStart = 0;

            // Walks each segment with (xStart, yStart) as the pen point. nextXPatternLength is
            // what remains of the current piece and carries over from one segment to the next, so
            // the pattern runs on continuously around corners.
            for (int i = startIndex; i < endIndex - 1; i++)
            {
                float patternX2 = (float)xPoints[i + 1];
                float patternY2 = (float)yPoints[i + 1];

                float distBetweenPoints = (float) GTI_Geometry.DistanceBetweenPoints(xStart,yStart, patternX2,patternY2);

                // A segment under half a pixel is skipped and the pen point does not move, so the
                // next segment is measured from this same point and absorbs the short one.
                if (distBetweenPoints < 0.5) //Just ignore this distance
                {
                    keepXStart = xStart;
                    keepYStart = yStart;
                }
                else
                {
                    // Lays whole pieces along the segment while more than a piece remains. With
                    // pieces {4 drawn, 2 gap} starting fresh on an 11-unit segment, 4 drawn leaves
                    // 7, 2 gap leaves 5, 4 drawn leaves 1, and the next gap piece is then longer
                    // than what is left.
                    while (distBetweenPoints > nextXPatternLength)
                    {
                        // Moves the pen along the unit direction by the piece length. Dividing by
                        // the remaining distance keeps the direction exact as xStart advances
                        // toward the segment end.
                        xStart += (patternX2 - xStart) / distBetweenPoints * nextXPatternLength;
                        yStart += (patternY2 - yStart) / distBetweenPoints * nextXPatternLength;

                        if (drawFlag != 0)
                        {
                            drawPath.lineTo(xStart,yStart);
                        }
                        else
                        {
                            drawPath.moveTo(xStart, yStart);
                        }

                        distBetweenPoints -= nextXPatternLength;

                        patternListIndex++;

                        if (patternListIndex == drawListCount)
                        {
                            patternListIndex = 0;
                        }

                        nextXPatternLength = (float)(component.DrawLength.get(patternListIndex).floatValue() * scale);
                        drawFlag = component.DrawFlag.get(patternListIndex).intValue();
                    }

                    // The segment ends inside the current piece, so the pen draws or jumps to the
                    // segment end and the unused part of the piece carries over. In the example
                    // above, 1 unit of the 2-unit gap is used here and 1 unit remains for the next
                    // segment.
                    if (distBetweenPoints < nextXPatternLength)
                    {
                        if (drawFlag != 0)
                        {
                            drawPath.lineTo(patternX2,patternY2);
                        }
                        else
                        {
                            drawPath.moveTo(patternX2,patternY2);
                        }

                        nextXPatternLength -= distBetweenPoints;

                        //Keep this current point for use when we close out the loop
                        keepXStart = xStart;
                        keepYStart = yStart;

                        xStart = patternX2;
                        yStart = patternY2;
                    }
                    else //The remaining distance is exactly the pattern length
                    {
                        if (drawFlag != 0)
                        {
                            drawPath.lineTo(xStart,yStart);
                        }
                        else
                        {
                            drawPath.moveTo(xStart,yStart);
                        }

                        patternListIndex++;

                        if (patternListIndex == drawListCount)
                        {
                            patternListIndex = 0;
                        }

                        drawFlag = component.DrawFlag.get(patternListIndex).intValue();
                        nextXPatternLength = (float)(component.DrawLength.get(patternListIndex).floatValue() * scale);

                        keepXStart = xStart;
                        keepYStart = yStart;
                    }
                }
            }

            //Close it out using the last value recorded in the variables
            if (drawFlag != 0)
            {
                // keepXStart and keepYStart hold the pen point saved on the last segment walked.
                drawPath.lineTo(keepXStart,keepYStart);
            }

            mapPaint.setStyle(Style.STROKE);
            mapCanvas.drawPath(drawPath, mapPaint);
        }
    }

    /**
     * Turns a direction into a text rotation. RotationFlag 0 keeps text at angle 0 whatever the
     * line does. Any positive flag uses the negated exact angle of the direction, and flag 1 also
     * adds pi when that result lies strictly between the two bounds tested below.
     */
    public float GetAngleFromdDeltaXandDeltaYandRotationFlag(float deltaX,float deltaY,int rotationFlag)
    { 
        float radAngle = 0.0f;

        if (rotationFlag > 0) //Either horizontal or vertical
        {
            radAngle = (float)-GTI_Geometry.GetExactAngle(deltaX, deltaY);

            if (rotationFlag == 1) // Keep the text upright
            {
                double angle = radAngle;
                if (angle > 1.579522973054868 && angle < 4.721115626644662)
                {
                    radAngle = (float)(angle + Math.PI);
                }
            }
        }

        return radAngle;
    }
    
    /**
     * Places one UDLS text component along a run. Flag 0 repeats the text along the line, 1 puts
     * it at the first point, 2 at the last point, 3 at the middle of every segment long enough to
     * hold it, and 4 at the point halfway along the run's total length. Other flag values draw
     * nothing. The pen colour is set once from the component before any placement.
     */
    public void DrawUdlsTextComponent(GTViewer_UDLS_Text_Component component, double[] xPoints, double[] yPoints, int startIndex, int endIndex, int edgeFlag)
    {
        if (startIndex >= endIndex) 
        {
        	return;
        }

        double scale = 1.0;

        if (!component.ScaleFlag)
        {
            scale = this.View.ViewPosition.ViewScale;
        }

        CreateUdlsPenFromComponent(component);

        // Flag 0 tracks increment, the distance along the current segment where the next label
        // goes. It begins at BeforeSpace minus the length already clipped away, and each label
        // adds BeforeSpace + AfterSpace. A label is drawn only when its whole DisplayWidth fits
        // inside the segment. With BeforeSpace 5, AfterSpace 15, DisplayWidth 6 and scale 1 on a
        // 30-unit segment, labels go at 5 and 25, and 15 carries into the next segment.
        if (component.Flag == 0) // Place a text component at a repeating interval
        {
            float clipDistance = 0.0f;

            if (this.ClipFlag == true)
            {
                // DistBuffer1 holds the distance consumed before the run's first point, so the
                // first label is pulled back by that much and the spacing continues from the
                // unclipped line.
                clipDistance = -this.SegmentedLineInfo.DistBuffer1[startIndex];
            }

            float increment = (float)(clipDistance + component.BeforeSpace * scale);
            float lastIncrement = increment;

            for (int i = startIndex; i < endIndex - 1; i++)
            {
                float xStart = (float)xPoints[i];
                float yStart = (float)yPoints[i];
                float xEnd = (float)xPoints[i + 1];
                float yEnd = (float)yPoints[i + 1];

                float pointLength = (float)GTI_Geometry.DistanceBetweenPoints(xStart, yStart, xEnd, yEnd);
                float nextIncrement;

                // A very short segment just uses up its length from the pending increment; no
                // label and no angle are computed for it.
                if (pointLength < 0.5) //Just ignore this distance
                {
                    nextIncrement = increment - pointLength;
                }
                else
                {
                    float xMult = (xEnd - xStart) / pointLength;
                    float yMult = (yEnd - yStart) / pointLength;

                    float angle = GetAngleFromdDeltaXandDeltaYandRotationFlag(xMult, yMult,component.RotationFlag);

                    float halfLength = (float)(component.DisplayWidth * scale / 2.0);

                    while (increment < pointLength)
                    {
                        if (increment - halfLength > 0.0f && increment + halfLength < pointLength) //Within the segment and we display
                        {
                            DrawUdlsTextFromOriginAndAngle(component, increment * xMult + xStart, increment * yMult + yStart, angle);
                        }

                        increment = (float)(increment + (component.AfterSpace + component.BeforeSpace) * scale);
                    }

                    nextIncrement = increment - pointLength;
                    lastIncrement = increment;
                }

                increment = nextIncrement;
            }

        }
        else if (component.Flag == 1 || component.Flag == 2)
        {
            float xStart;
            float yStart;
            float xEnd;
            float yEnd;
            float xOrigin;
            float yOrigin;

            if (component.Flag == 1) // First point
            {
                //Only draw if nothing has been clipped or the beginning of the segment is a real segment start
                if ((this.ClipFlag ? -this.SegmentedLineInfo.DistBuffer1[startIndex] : 0.0f) != 0.0f && (edgeFlag & 1) != 1)
                {
                	return;
                }

                // The first segment gives the angle, and the first point is the anchor.
                xStart = (float)xPoints[startIndex];
                yStart = (float)yPoints[startIndex];
                xEnd = (float)xPoints[startIndex + 1];
                yEnd = (float)yPoints[startIndex + 1];

                xOrigin = xStart;
                yOrigin = yStart;
            }
            else // Last point
            {
                if ((edgeFlag & 2) != 2) // Only if this is the last segment
                {
                	return;
                }

                // The run's last segment supplies the angle, and its end point is the anchor.
                xStart = (float)xPoints[endIndex - 2];
                yStart = (float)yPoints[endIndex - 2];
                xEnd = (float)xPoints[endIndex - 1];
                yEnd = (float)yPoints[endIndex - 1];

                if (yEnd >= this.View.ViewPixelHeight || yEnd <= 0.0f || xEnd >= this.View.ViewPixelWidth || xEnd <= 0.0f) //Off screen.. so skip out
                {
                	return;
                }

                xOrigin = xEnd;
                yOrigin = yEnd;
            }

            float pointLength = (float)GTI_Geometry.DistanceBetweenPoints(xStart, yStart, xEnd, yEnd);

            if (pointLength < .5) // Point length is nothing
            {
            	return;
            }

            //Compute the rotation angle
            float angle = GetAngleFromdDeltaXandDeltaYandRotationFlag((xEnd - xStart) / pointLength, (yEnd - yStart) / pointLength,component.RotationFlag);
            DrawUdlsTextFromOriginAndAngle(component, xOrigin, yOrigin, angle);

        }
        else if (component.Flag == 3) //Text at segment midpoint
        {
            for (int i = startIndex; i < endIndex - 1; i++)
            {
                float xStart = (float) xPoints[i];
                float yStart = (float) yPoints[i];
                float xEnd = (float) xPoints[i + 1];
                float yEnd = (float) yPoints[i + 1];

                float pointLength = (float)GTI_Geometry.DistanceBetweenPoints(xStart, yStart, xEnd, yEnd);
                
                if (pointLength < .5) //Too short and we hide the text component
                {
                    continue;
                }

                float halfLength = (float)(component.DisplayWidth * scale / 2.0);
                float middlePointOfSegment = (float)(pointLength / 2.0);

                // The test passes only when DisplayWidth is less than the segment length. A
                // 20-unit segment with width 12 gives 10 - 6 = 4 and 16 < 20, so the label is
                // drawn; width 20 would fail.
                if (middlePointOfSegment - halfLength > 0.0f && middlePointOfSegment + halfLength < pointLength)
                {
                    // Half the segment's delta gives the midpoint's offset from the start, and the
                    // same half-length vector is passed to the angle routine as the direction.
                    float xMult = (float) ((xEnd - xStart) / 2.0);
                    float yMult = (float) ((yEnd - yStart) / 2.0);
                
                    float angle = GetAngleFromdDeltaXandDeltaYandRotationFlag(xMult, yMult,component.RotationFlag);
                    DrawUdlsTextFromOriginAndAngle(component, xStart + xMult, yStart + yMult, angle);
                }
            }

        }
        else if (component.Flag == 4)//Center of the line in terms of distance
        {
            // Uses two passes. The first sums segment lengths and caches them; the second finds
            // the segment containing half the total and interpolates back from its end. With
            // segments of 6 and 10 the half is 8. The second segment brings the running total to
            // 16, giving fraction (16 - 8) / 10 = 0.8, so the anchor sits 0.8 of the way from that
            // segment's end toward its start, which is 2 units past its start.
            float segmentTotal = 0.0f;
            float savedClipDistance = this.SegmentedLineInfo.DistBuffer1[startIndex];

            for (int i = startIndex; i < endIndex - 1; i++)
            {
                float xStart = (float)xPoints[i];
                float yStart = (float)yPoints[i];

                float pointLength = (float)GTI_Geometry.DistanceBetweenPoints(xStart, yStart, (float)xPoints[i + 1], (float)yPoints[i + 1]);
                segmentTotal += pointLength;

                // Segment lengths are cached in DistBuffer1 for the second pass. This replaces
                // every value there for the run. DistBuffer1[startIndex], which the linear and
                // repeating components read as the clipped distance, is put back afterwards.
                this.SegmentedLineInfo.DistBuffer1[i] = pointLength;
            }

            float halfTotal = (float)(segmentTotal / 2.0);

            boolean foundIt = false;
            float pointTotal = 0.0f;
            float xOrigin = 0.0f;
            float yOrigin = 0.0f;
            float xMult = 0.0f;
            float yMult = 0.0f;

            for (int i = startIndex; i < endIndex - 1; i++)
            {
                float xStart = (float)xPoints[i];
                float yStart = (float)yPoints[i];

                float xStart2 = (float) xPoints[i + 1];
                float yStart2 = (float) yPoints[i + 1];

                float pointLength = SegmentedLineInfo.DistBuffer1[i];

                pointTotal += pointLength;

                if (pointTotal >= halfTotal)
                {
                    float fractionalDistance = (pointTotal - halfTotal) / pointLength;

                    // The direction given to the angle routine runs from the segment's end back to
                    // its start.
                    xMult = xStart - xStart2;
                    yMult = yStart - yStart2;

                    yOrigin = fractionalDistance * yMult + yStart2;
                    xOrigin = xStart2 + xMult * fractionalDistance;

                    foundIt = true;

                    break;
                }
            }

            this.SegmentedLineInfo.DistBuffer1[startIndex] = savedClipDistance;

            if (foundIt == false) // Use the first indicies
            {
                float xStart = (float)xPoints[startIndex];
                float yStart = (float)yPoints[startIndex];

                float xStart2 = (float)xPoints[startIndex + 1];
                float yStart2 = (float)yPoints[startIndex + 1];

                xMult = xStart - xStart2;
                yMult = yStart - yStart2;

                xOrigin = (float)(xStart + ((xStart2 - xStart) / 2.0));
                yOrigin = (float)(yStart + ((yStart2 - yStart) / 2.0));
            }

            float angle = GetAngleFromdDeltaXandDeltaYandRotationFlag(xMult, yMult,component.RotationFlag);
            DrawUdlsTextFromOriginAndAngle(component, xOrigin, yOrigin, angle);
        }
    }
    
    /**
     * Draws one UDLS text label at a screen point. A throwaway text element carries the
     * component's font, size and justification 104, which GetTextJustificationOffsets maps to
     * (0.5, 0.5). The stroke-font and TrueType routines read their anchor from
     * PointBufferX[0]/Y[0], so the origin is put there for the call and the caller's point is
     * restored at the end. The style definition is cleared for the same span so its overrides do
     * not reach UDLS text.
     */
    public void DrawUdlsTextFromOriginAndAngle(GTViewer_UDLS_Text_Component component,float xOrigin,float yOrigin,float angle){
        GTV_Text32_Element textElement = new GTV_Text32_Element();
        textElement.Origin.X = (long)xOrigin;
        textElement.Origin.Y = (long)yOrigin;
        textElement.FontId = component.FontId;
        // The factor 15000 turns the component's character sizes into multipliers that the text
        // routines scale by 0.001, so a CharHeight of 0.1 gives 1500.
        textElement.HeightMult = (long) (component.CharHeight * 15000.0f);
        textElement.LengthMult = (long) (component.CharWidth * 15000.0f);
        textElement.Justification = 104;
        textElement.Rotation = angle;
        textElement.Text = component.Text;

        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;
        GTViewer_StyleDef styleDef = this.CurrentStyleDefinition;

        // Clearing the path effect keeps the line's dash pattern off the glyph strokes.
        mapPaint.setPathEffect(null);

        //Save off the first point of the segmentedlineinfo so that we do not destroy a UDLS linear line mid draw
        float x = (float)info.PointBufferX[0];
        float y = (float)info.PointBufferY[0];

        info.PointBufferX[0] = xOrigin;
        info.PointBufferY[0] = yOrigin;

        this.CurrentStyleDefinition = null; //Wipe out the styling for this call only

        // Blanking paints a background-coloured box behind the label. The rectangle routines work
        // in world units from Origin, so the screen origin is converted back with
        // FromScreenCoordinate, the box is computed, and its corners are converted to screen
        // again. PointBuffer[0] is then set back to the label origin because the box overwrote it.
        if (component.Font.IsTrueType == true)
        {
            if (component.BlankingFlag == 1)
            {
                LongPoint screenPoint = new LongPoint(0,0);
                screenPoint.X = (long)xOrigin;
                screenPoint.Y = (long)yOrigin;

                DoublePoint elementPoint = this.View.FromScreenCoordinate(screenPoint);

                textElement.Origin.X = (long)elementPoint.X;
                textElement.Origin.Y = (long)elementPoint.Y;

                //Have to call GetTextRectangle to get the range
                GetTrueTypeFontTextRectangle((GTViewer_TrueType_Font)component.Font,textElement);
                //OK, now we convert the point buffer to screen coordinates
                ConvertPointBufferToScreenPoint();

                // PointBufferX[5] holds the unscaled text height left by the rectangle routine.
                // The blanking box is painted only when that height times ViewScale is at least
                // MIN_TEXT_SYMBOL_SIZE pixels.
                if (this.View.ViewPosition.ViewScale * info.PointBufferX[5] >= GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
                {
                    mapPaint.setColor(this.CurrentBackgroundColor);
                    mapPaint.setStrokeWidth(1.0f);
                    
                    Path fillPath = new Path();
                    
                    fillPath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);
                    
                    // Four corners make the box; the buffer's fifth entry repeats the first, and
                    // close() joins them.
                    for (int i = 1; i < 4; i++)
                    {
                    	fillPath.lineTo((float)info.PointBufferX[i], (float)info.PointBufferY[i]);
                    }
                    fillPath.close();
                    
                    mapPaint.setStyle(Style.FILL_AND_STROKE);
                    mapCanvas.drawPath(fillPath, mapPaint);
                    // The pen goes back to CurrentColor before the label itself is drawn.
                    mapPaint.setColor(this.CurrentColor);
                }
                
                info.PointBufferX[0] = xOrigin;
                info.PointBufferY[0] = yOrigin;
            }

            DrawTrueTypeFontText((GTViewer_TrueType_Font)component.Font,textElement);
        }
        else
        {
            // Same blanking as the TrueType branch, using the stroke-font text rectangle.
            if (component.BlankingFlag == 1)
            {
                LongPoint screenPoint = new LongPoint(0,0);
                screenPoint.X = (long)xOrigin;
                screenPoint.Y = (long)yOrigin;

                DoublePoint elementPoint = this.View.FromScreenCoordinate(screenPoint);

                textElement.Origin.X = (long)elementPoint.X;
                textElement.Origin.Y = (long)elementPoint.Y;

                //Have to call GetTextRectangle to get the range
                GetStandardFontTextRectangle((GTViewer_Standard_Font)component.Font,textElement);
                
                //OK, now we convert the point buffer to screen coordinates
                ConvertPointBufferToScreenPoint();

                if (this.View.ViewPosition.ViewScale * info.PointBufferX[5] >= GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
                {
                    mapPaint.setColor(this.CurrentBackgroundColor);
                    mapPaint.setStrokeWidth(1.0f);
                    
                    Path fillPath = new Path();
                    
                    fillPath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);
                    
                    for (int i = 1; i < 4; i++)
                    {
                    	fillPath.lineTo((float)info.PointBufferX[i], (float)info.PointBufferY[i]);
                    }
                    fillPath.close();
                    
                    mapPaint.setStyle(Style.FILL_AND_STROKE);
                    mapCanvas.drawPath(fillPath, mapPaint);
                    mapPaint.setColor(this.CurrentColor);
                }

                info.PointBufferX[0] = xOrigin;
                info.PointBufferY[0] = yOrigin;
            }

            // The UDLS text routine also takes the component, for its scale flag, offset mode and
            // text length.
            DrawStandardFontTextForUdls((GTViewer_Standard_Font)component.Font, textElement, component);
        }

        this.CurrentStyleDefinition = styleDef;

        //Restore the x,y back to the original now that we are done
        info.PointBufferX[0] = x;
        info.PointBufferY[0] = y;
    }

    /**
     * Draws a text element whose screen anchor must already be in PointBufferX[0]/Y[0]. The
     * style's FontId, when not -1, replaces the element's font. TrueType fonts go to Canvas text
     * drawing, stroke fonts of Text type go to the multi-line stroke renderer, and any other
     * stroke font goes to the single-glyph symbol renderer.
     */
    public void DrawText(GTV_Text32_Element inElement)
    {
        short fontId = inElement.FontId;

        if (this.CurrentStyleDefinition != null && this.CurrentStyleDefinition.FontId != -1)
        {
            fontId = this.CurrentStyleDefinition.FontId;
        }

        GTViewer_Base_Font font = this.GtmFile.Fonts.GetFont(fontId);

        if (font == null)
        {
            //If we pass in a font ID that doesn't resolve, we just draw a symbol
            DrawDefaultSymbol();
            return;
        }

        if (font.IsTrueType == true)
        {
            this.DrawTrueTypeFontText((GTViewer_TrueType_Font)font,inElement);
        }
        else if (font.FontType == GTViewer_Base_Font.GTViewer_FontType.Text)
        {
            this.DrawStandardFontText((GTViewer_Standard_Font)font,inElement);
        }
        else
        {
            this.DrawStandardFontSymbol((GTViewer_Standard_Font)font,inElement);
        }
    }
    
    /**
     * Fallback marker: a circle of radius 1.5 around PointBufferX[0]/Y[0], outlined with the
     * current colour, width and any dash effect on mapPaint.
     */
    public void DrawDefaultSymbol()
    {
        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;

        float startX = (float)info.PointBufferX[0];
        float startY = (float)info.PointBufferY[0];

        float radius = 1.5f;

        mapPaint.setStyle(Style.STROKE);
        mapCanvas.drawOval(new RectF(startX - radius, startY - radius, startX + radius, startY + radius) , mapPaint);
    }
    
    /**
     * Maps a justification code to fractions of the text's length (X) and height (Y) that callers
     * use to shift the anchor. Codes 100 to 108 form a 3 by 3 grid: X is 0, 0.5 or 1 in groups of
     * three, and Y is 1, 0.5 or 0 within each group. Codes 161 to 205 give Y in thirds. Any other
     * code, including values below 100, gets (0, 1), the same as 100.
     */
    private DoublePoint GetTextJustificationOffsets(int justification)
    {
        switch (justification)
        {
            case 100: return new DoublePoint(0.0, 1.0);
            case 101: return new DoublePoint(0.0, 0.5);
            case 102: return new DoublePoint(0.0, 0.0);
            case 103: return new DoublePoint(0.5, 1.0);
            case 104: return new DoublePoint(0.5, 0.5);
            case 105: return new DoublePoint(0.5, 0.0);
            case 106: return new DoublePoint(1.0, 1.0);
            case 107: return new DoublePoint(1.0, 0.5);
            case 108: return new DoublePoint(1.0, 0.0);

            default:
                switch (justification)
                {
                    case 161: return new DoublePoint(0.0, 1.0);
                    case 163: return new DoublePoint(0.5, 1.0);
                    case 165: return new DoublePoint(1.0, 1.0);

                    case 171: return new DoublePoint(0.0, 0.6666);
                    case 173: return new DoublePoint(0.5, 0.6666);
                    case 175: return new DoublePoint(1.0, 0.6666);

                    case 181: return new DoublePoint(0.0, 0.3333);
                    case 183: return new DoublePoint(0.5, 0.3333);
                    case 185: return new DoublePoint(1.0, 0.3333);

                    case 201: return new DoublePoint(0.0, 0.0);
                    case 203: return new DoublePoint(0.5, 0.0);
                    case 205: return new DoublePoint(1.0, 0.0);
                    default: return new DoublePoint(0.0, 1.0);
                }
        }
    }
    
    /**
     * Renders stroke-font text, possibly several lines split on carriage returns. Each font unit
     * measures HeightMult * 0.001 * font.Scale * scale * style Scale: HeightMult 1000, font.Scale
     * 0.5, ViewScale 2 and no style give 1.0, so a font of Height 20 draws 20-pixel characters.
     * Text below MIN_TEXT_SYMBOL_SIZE pixels is skipped. A first pass measures the line count and
     * the widest line for justification, and the second transforms each stroke about the anchor in
     * PointBufferX[0]/Y[0] and draws it.
     */
    public void DrawStandardFontText(GTViewer_Standard_Font font,GTV_Text32_Element inTextElement)
    {
        double scale = this.View.ViewPosition.ViewScale;
        double drawAngle = inTextElement.Rotation;
        short justification = inTextElement.Justification;
        long drawLengthMultiplier = inTextElement.LengthMult;
        long drawHeightMultiplier = inTextElement.HeightMult;
        double xOrigin = 0;
        double yOrigin = 0;
        double ovGroupFactor = 1.0;

        if (this.CurrentStyleDefinition != null)
        {
            ovGroupFactor = this.CurrentStyleDefinition.Scale;

            // Writing the symbol character into inTextElement.Text changes the element itself, so
            // the substitution is still there on later calls.
            if (this.CurrentStyleDefinition.SymbolId != -1 && inTextElement.Text.length() == 1) // Line just has a single character so we use it as the symbol id
            {
            	char[] globalbuffer = new char[2];
            	globalbuffer[0] = (char)this.CurrentStyleDefinition.SymbolId;
            	inTextElement.Text = String.valueOf(globalbuffer[0]);
            }

            if (this.CurrentStyleDefinition.LengthMult != -1)
            {
                drawLengthMultiplier = this.CurrentStyleDefinition.LengthMult;
            }

            if (this.CurrentStyleDefinition.HeightMult != -1)
            {
                drawHeightMultiplier = this.CurrentStyleDefinition.HeightMult;
            }

            // In this method a Justification of -1 means no override.
            if (this.CurrentStyleDefinition.Justification != -1)
            {
                justification = this.CurrentStyleDefinition.Justification;
            }

            xOrigin = this.CurrentStyleDefinition.OriginOffsetX;
            yOrigin = this.CurrentStyleDefinition.OriginOffsetY;

            if (this.CurrentStyleDefinition.FixedScaleFlag == true)
            {
                scale = this.CurrentFixedScale;

                if (scale != 1.0) // Oversized
                {
                    scale = scale / 2.0;
                }
            }
        }

        double drawHeight = (double) drawHeightMultiplier * .001 * font.Scale * scale * ovGroupFactor;

        double characterScale = (double)font.Height * drawHeight;

        //If the text is too small to draw, then don't.
        if (Math.abs(characterScale) < GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
        {
            return;
        }

        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;

        DoublePoint point2 = GetTextJustificationOffsets(justification);

        double lengthFactor = (double) drawLengthMultiplier * .001;
        double drawLength = font.Scale * lengthFactor * scale * ovGroupFactor;

        double startAngle = -drawAngle;
        double cosVal = Math.cos(startAngle);
        double sinVal = Math.sin(startAngle);

        // The anchor is read before the stroke loop because each stroke refills PointBuffer from
        // index 0, overwriting it.
        float origStartX = (float)SegmentedLineInfo.PointBufferX[0];
        float origStartY = (float)SegmentedLineInfo.PointBufferY[0];

        // Force to weight one if too small
        float requestedWeight = WeightMap[Math.abs(characterScale) < TextWeightThreshold ? 1 : CurrentWeight];

        int characterLen = inTextElement.Text.length();

        //We need to compute the total length and total height the first time through it.
        int totalHeight = 1;
        double keepTotalLength = 0;
        double totalLength = 0;

        // For the text A, B, carriage return, C, this pass ends with totalHeight 2 and
        // keepTotalLength equal to the larger of the A+B spacing and the C spacing. Line feeds and
        // characters missing from the font add nothing.
        for (int i = 0; i < characterLen; i++)
        {
            char character = inTextElement.Text.charAt(i);

            if (character == '\r') // Carriage return so jump to the next line and reset the draw length
            {
                totalHeight++;
                totalLength = 0;
                continue;
            }
            else if (character == '\n')
            {
                continue;
            }

            GTViewer_Font_Character fontChar = font.GetCharacter(character);

            if (fontChar == null)
            {
                continue; //Just skip out.. bad character
            }

            totalLength += fontChar.Spacing;

            if (totalLength > keepTotalLength)
            {
                keepTotalLength = totalLength;
            }
        }

        // Lines are placed LINE_HEIGHT font heights apart.
        double lineHeight = (double)font.Height * GTViewer_Constants.LINE_HEIGHT * (double)drawHeightMultiplier * .001 * font.Scale * ovGroupFactor;
        double totalLengthHeight = totalHeight * lineHeight;
        // The length and height here leave out ViewScale; the offsets below multiply it in.
        double totalTextLength = keepTotalLength * (lengthFactor * font.Scale * ovGroupFactor);

        if (highDPI){
    		 mapPaint.setStrokeWidth(requestedWeight * 2.0f);
        }else {
        	 mapPaint.setStrokeWidth(requestedWeight);
        }

        // With code 100 (Y fraction 1) and two lines, offsetY is 2 - 1 = 1 line spacing; with code
        // 102 (Y fraction 0) it is -1 line spacing.
        double lineSpacing = lineHeight * scale;
        double offsetY = totalLengthHeight * point2.Y * scale - lineSpacing;
        double offsetX = totalTextLength * point2.X * scale;

        // The advance is truncated to a whole pixel after every character, so the fractional part
        // is lost each time: advances of 7.6 give positions 0, 7 and 14.
        int localXPoint = 0;
        double localYPoint = 0;

        for (int i = 0; i < characterLen; i++)
        {
            char character = inTextElement.Text.charAt(i);

            if (character == '\r') // Carriage return so jump to the next line
            {
                localYPoint += lineSpacing;
                localXPoint = 0;
                continue;
            }
            else if (character == '\n')
            {
                continue;
            }

            GTViewer_Font_Character fontChar = font.GetCharacter(character);

            if (fontChar == null)
            {
                continue; //Just skip out.. bad character
            }

            if (fontChar.StrokeList != null && fontChar.StrokeList.length != 0)
            {
                for (int j = 0; j < fontChar.StrokeList.length; j++)
                {
                    GTViewer_Font_Stroke fontStroke = fontChar.StrokeList[j];

                    if (fontStroke.PointCount == 0)
                    {
                        continue;
                    }

                    info.PointBufferCount = 0;//Clear it for reuse

                    int strokeColor;

                    // Highlight takes CurrentColor, which CreatePen sets to HighlightColor while
                    // the flag is on. Colour id 0 means the element's own colour, and other ids
                    // index the GTM font colour list.
                    if (this.HighlightFlag == true)
                    {
                        strokeColor = this.CurrentColor;
                    }
                    else if (this.View.EmphasizeSessionGraphicsActive)
                    {
                        strokeColor = this.View.EmphasizeColor;
                    }
                    else if (fontStroke.ColorId == 0)
                    {
                        strokeColor = CurrentColor;
                    }
                    else
                    {
                        strokeColor = GtmFile.FontColor.get(fontStroke.ColorId).intValue();
                    }

                    int rciStartIndex = 0;

                    // Region connect strokes keep a header in XList. Entry 0 is the chunk count
                    // and entries 1 up to that count are the chunk sizes, so coordinates start
                    // after the header. With XList beginning {2, 4, 3}, there are chunks of 4 and
                    // 3 points, and the first coordinate is at index 3.
                    if (fontStroke.StrokeType == 25) //Region connect
                    {
                        rciStartIndex = fontStroke.XList[0] + 1;
                    }

                    // Each point is scaled by drawLength and drawHeight, shifted by the character
                    // advance, the current line and the justification offsets, and then rotated
                    // about the anchor by the negated rotation.
                    for (int k = rciStartIndex; k < fontStroke.PointCount; k++)
                    {
                        //First thing we do is apply initial scale and baseline transforms.
                    	double tempXRes = fontStroke.XList[k] * drawLength + localXPoint - offsetX;
                        double tempYRes = fontStroke.YList[k] * drawHeight - offsetY + localYPoint;

                        //Now transform to rotated position
                        info.PointBufferX[info.PointBufferCount] = (float)(tempXRes * cosVal - tempYRes * sinVal + origStartX);
                        info.PointBufferY[info.PointBufferCount] = (float)(tempXRes * sinVal + tempYRes * cosVal + origStartY);

                        info.PointBufferCount++;
                    }

                    //We have transformed all the points.. Now we do a quick switch and process as required
                    switch (fontStroke.StrokeType)
                    {
                        case 0: // Stick it
                			// Stick and filled strokes here take the stroke colour resolved
                			// above.
                			this.mapPaint.setColor(strokeColor); 
                			mapPaint.setStyle(Style.STROKE);
                            DrawStyledLine(info.PointBufferX,info.PointBufferY,0,info.PointBufferCount,  0);
                            break;
                        case 1: // Draw stroke box filled in
                            mapPaint.setColor(strokeColor);
                            mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                          
                            Path fillPath = new Path();
                            fillPath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);
                            
                            for (int v=1; v < info.PointBufferCount; v++)
                            {
                            	fillPath.lineTo((float)info.PointBufferX[v], (float)info.PointBufferY[v]);
                            }
                            
                            // Canvas fills an open contour as if it were closed, so the last point
                            // does not need to repeat the first.
                            mapCanvas.drawPath(fillPath, mapPaint);	
                            break;
                        case 2:
                        case 10:
                            // Type 2 strokes always paint in the background colour. Type 10
                            // strokes paint only when not highlighting.
                            if (this.HighlightFlag == false || fontStroke.StrokeType == 2)
                            {
                                mapPaint.setColor(CurrentBackgroundColor);
                                mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                               
                                Path excisePath = new Path();
                                excisePath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);
                                for (int v=1; v < info.PointBufferCount; v++)
                                {
                                	excisePath.lineTo((float)info.PointBufferX[v], (float)info.PointBufferY[v]);
                                }
                                
                                mapCanvas.drawPath(excisePath, mapPaint);
                            }
                            break;
                        // Each chunk of two or more points becomes a subpath of one Path, and a
                        // one-point chunk is stepped over without drawing. The subpaths are not
                        // closed here, and the path keeps the default winding fill.
                        case 25:
                            mapPaint.setColor(strokeColor);
                            mapPaint.setStyle(Style.FILL_AND_STROKE);
                            int chunkCount = fontStroke.XList[0];
                            
                            List<Path> chunkList = new ArrayList<Path>();
                            Path simplePath = new Path();

                            int chunkIndex = 0;
                            int ptIndex = 0;
                            int pointIndex = 0;
                            
                            while (chunkIndex < chunkCount)
                            {
                                chunkIndex++;
                                int chunkSize = fontStroke.XList[chunkIndex];
                                int finalPt = ptIndex + chunkSize;
                                if (ptIndex != finalPt - 1)
                                {
                                    simplePath.moveTo((float)info.PointBufferX[pointIndex],(float) info.PointBufferY[pointIndex]);
                                    pointIndex++;
                                    for (int p = 1; p < chunkSize; p++)
                                    {
                                    	simplePath.lineTo((float)info.PointBufferX[pointIndex],(float) info.PointBufferY[pointIndex]);
                                    	pointIndex++;
                                    }
                                    chunkList.add(simplePath);
                                    ptIndex = finalPt;
                                }
                                else
                                {
                                    pointIndex++;
                                }
                            }
                            //Time to draw this stuff now
                            for (int v = 0; v < chunkList.size(); v++){
                            	mapCanvas.drawPath(chunkList.get(v),mapPaint);
                            }
                            break;
                    }
                }
            }

            localXPoint = (int)(localXPoint + fontChar.Spacing * drawLength);
        }
    }

    /**
     * Stroke-font renderer for UDLS labels: one line only, no style overrides, and scale 1 when
     * the component's ScaleFlag is set. With OffsetFlag 0, points are shifted by half of the
     * component's TextLength along x and by half its font height along y; otherwise no shift is
     * applied. Stick and filled strokes use CurrentUdlsColor, and region connect strokes use the
     * resolved stroke colour.
     */
    public void DrawStandardFontTextForUdls(GTViewer_Standard_Font font, GTV_Text32_Element inTextElement, GTViewer_UDLS_Text_Component component)
    {
        double scale = this.View.ViewPosition.ViewScale;

        if (component.ScaleFlag)
        {
            scale = 1.0;
        }

        // With HeightMult 1500 from a CharHeight of 0.1, font.Scale 1 and scale 2, each font unit
        // is 3 pixels.
        double drawHeight = (double)(int)inTextElement.HeightMult * .001 * font.Scale * scale;
        double characterScale = (double)font.Height * drawHeight;

        //If the text is too small to draw, then don't.
        if (Math.abs(characterScale) < GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
        {
            return;
        }
        
        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;

        double drawAngle = inTextElement.Rotation;

        float origStartX = (float)SegmentedLineInfo.PointBufferX[0];
        float origStartY = (float)SegmentedLineInfo.PointBufferY[0];

        double drawLength = (double)(int)inTextElement.LengthMult * .001 * font.Scale * scale;

        double totalLength = 0;
        double totalHeight = 0;

        if (component.OffsetFlag == 0) // Center the text on its origin
        {
            totalLength = component.TextLength / 2.0 * drawLength;
            totalHeight = component.Font.Height / 2.0 * drawHeight;
        }

        double startAngle = -drawAngle;
        double cosVal = Math.cos(startAngle);
        double sinVal = Math.sin(startAngle);

        // Force to weight one if too small
        float requestedWeight = WeightMap[Math.abs(characterScale) < TextWeightThreshold ? 1 : CurrentWeight];

        if (highDPI){
   		 	mapPaint.setStrokeWidth(requestedWeight * 2.0f);
        }else {
        	 mapPaint.setStrokeWidth(requestedWeight);
        }

        totalHeight = -totalHeight; //Baseline offset

        int localXPoint = 0;

        // The loop bound is the component's text but the characters are read from the element.
        // DrawUdlsTextFromOriginAndAngle copies one into the other, so both have the same length.
        for (int i = 0; i < component.Text.length(); i++)
        {
            char character = inTextElement.Text.charAt(i);

            if (character == '\r' || character == '\n') // We do not deal with a carriage return and line feed in UDLS rendering
            {
                continue;
            }

            GTViewer_Font_Character fontChar = font.GetCharacter(character);

            if (fontChar == null)
            {
                continue; //Just skip out.. bad character
            }
            
            if (fontChar.StrokeList != null && fontChar.StrokeList.length != 0)
            {
                for (int j = 0; j < fontChar.StrokeList.length; j++)
                {
                	GTViewer_Font_Stroke fontStroke = fontChar.StrokeList[j];

                    if (fontStroke.PointCount == 0)
                    {
                        continue;
                    }

                    info.PointBufferCount = 0;//Clear it for reuse

                    int strokeColor;

                    if (this.HighlightFlag == true)
                    {
                        strokeColor = this.CurrentColor;
                    }
                    else if (this.View.EmphasizeSessionGraphicsActive)
                    {
                        strokeColor = this.View.EmphasizeColor;
                    }
                    else if (fontStroke.ColorId == 0)
                    {
                        strokeColor = CurrentColor;
                    }
                    else
                    {
                        strokeColor = GtmFile.FontColor.get(fontStroke.ColorId).intValue();
                    }

                    int rciStartIndex = 0;

                    if (fontStroke.StrokeType == 25) //Region connect
                    {
                        rciStartIndex = fontStroke.XList[0] + 1;
                    }

                    for (int k = rciStartIndex; k < fontStroke.PointCount; k++)
                    {
                        //First thing we do is apply initial scale and baseline transforms.
                    	double tempXRes = fontStroke.XList[k] * drawLength + localXPoint - totalLength;
                        double tempYRes = fontStroke.YList[k] * drawHeight - totalHeight;
                            
                        //Now transform to rotated position
                        info.PointBufferX[info.PointBufferCount] = (float)(tempXRes * cosVal - tempYRes * sinVal + origStartX);
                        info.PointBufferY[info.PointBufferCount] = (float)(tempXRes * sinVal + tempYRes * cosVal + origStartY);

                        info.PointBufferCount++;
                    }

                     //We have transformed all the points.. Now we do a quick switch and process as required
                    switch (fontStroke.StrokeType)
                    {
                        case 0: // Stick it
                			this.mapPaint.setColor(CurrentUdlsColor); 
                			mapPaint.setStyle(Style.STROKE);
                            DrawStyledLine(info.PointBufferX,info.PointBufferY,0,info.PointBufferCount,  0);
                            break;
                        case 1: // Draw stroke box filled in
                            mapPaint.setColor(CurrentUdlsColor);
                            mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            
                            Path drawPath = new Path();
                            drawPath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);
                            
                            for (int v=1; v < info.PointBufferCount; v++)
                            {
                            	drawPath.lineTo((float)info.PointBufferX[v], (float)info.PointBufferY[v]);
                            }
                            
                            mapCanvas.drawPath(drawPath, mapPaint);	
                            break;
                        case 2:
                        case 10:
                            if (this.HighlightFlag == false || fontStroke.StrokeType == 2)
                            {
                                mapPaint.setColor(CurrentBackgroundColor);
                                mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                               
                                Path excisePath = new Path();
                                excisePath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);
                                for (int v=1; v < info.PointBufferCount; v++)
                                {
                                	excisePath.lineTo((float)info.PointBufferX[v], (float)info.PointBufferY[v]);
                                }
                                
                                mapCanvas.drawPath(excisePath, mapPaint);
                            }
                            break;
                        // Here each chunk is closed and the whole stroke uses the even-odd rule,
                        // so a chunk lying inside another cuts a hole.
                        case 25:
                            mapPaint.setColor(strokeColor);
                            mapPaint.setStyle(Style.FILL_AND_STROKE);  
                            int chunkCount = fontStroke.XList[0];
                            
                            Path simplePath = new Path();

                            int chunkIndex = 0;
                            int ptIndex = 0;
                            int pointIndex = 0;
                            
                            while (chunkIndex < chunkCount)
                            {
                                chunkIndex++;
                                int chunkSize = fontStroke.XList[chunkIndex];
                                int finalPt = ptIndex + chunkSize;
                                if (ptIndex != finalPt - 1)
                                {
                                    simplePath.moveTo((float)info.PointBufferX[pointIndex],(float) info.PointBufferY[pointIndex]);
                                    pointIndex++;
                                    for (int p = 1; p < chunkSize; p++)
                                    {
                                    	simplePath.lineTo((float)info.PointBufferX[pointIndex],(float) info.PointBufferY[pointIndex]);
                                    	pointIndex++;
                                    }
                                    simplePath.close();
                                    ptIndex = finalPt;
                                }
                                else
                                {
                                    pointIndex++;
                                }
                            }
                            simplePath.setFillType(FillType.EVEN_ODD);
                            //Time to draw this stuff now
                            mapCanvas.drawPath(simplePath,mapPaint);
                            break;
                    }
                }
            }

            localXPoint = (int)(localXPoint + fontChar.Spacing * drawLength);
        }
    }
    
    /**
     * Converts the first PointBufferCount points from world to screen coordinates in place. Each
     * value is truncated to a long before conversion, so fractions of a world unit are dropped:
     * 10.9 is converted as 10.
     */
    public void ConvertPointBufferToScreenPoint()
    {
        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;
        
        for (int i = 0; i < info.PointBufferCount; i++)
        {
        	double x = this.View.ToScreenX((long)info.PointBufferX[i]);
        	double y = this.View.ToScreenY((long)info.PointBufferY[i]);
            info.PointBufferX[i] = x;
            info.PointBufferY[i] = y;
        }
    }
    
    /**
     * Computes a text element's outline in world units into PointBuffer as five points, the fifth
     * repeating the first. Overrides come from the style as in DrawStandardFontText, but with
     * FixedScaleFlag the style Scale is multiplied by the view's zoom level. Codes of 100 or more
     * place the origin by the justification fractions, and lower codes put it at the bottom-left
     * corner. The box is rotated by Rotation about the origin and offset by the element's Origin.
     */
    public void GetStandardFontTextRectangle(GTViewer_Standard_Font font,GTV_Text32_Element inTextElement)
    {
    	GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;
        double drawAngle = inTextElement.Rotation;
        short justification = inTextElement.Justification;
        double ovGroupFactor = 1.0;

        long drawLengthMultiplier = inTextElement.LengthMult;
        long drawHeightMultiplier = inTextElement.HeightMult;

        if (this.CurrentStyleDefinition != null)
        {
            if (this.CurrentStyleDefinition.SymbolId != -1 && inTextElement.Text.length() == 1) // Line just has a single character so we use it as the symbol id
            {
                char[] globalbuffer = new char[2];
            	globalbuffer[0] = (char)this.CurrentStyleDefinition.SymbolId;
            	inTextElement.Text = String.valueOf(globalbuffer[0]);
            }

            if (this.CurrentStyleDefinition.LengthMult != -1)
            {
                drawLengthMultiplier = this.CurrentStyleDefinition.LengthMult;
            }

            if (this.CurrentStyleDefinition.HeightMult != -1)
            {
                drawHeightMultiplier = this.CurrentStyleDefinition.HeightMult;
            }

            if (this.CurrentStyleDefinition.Justification != -1)
            {
                justification = this.CurrentStyleDefinition.Justification;
            }

            ovGroupFactor = this.CurrentStyleDefinition.Scale;

            if (this.CurrentStyleDefinition.FixedScaleFlag == true)
            {
                ovGroupFactor *= this.View.ViewPosition.GetViewZoomLevel();
            }
        }

        DoublePoint point2 = GetTextJustificationOffsets(justification);

        int characterLen = inTextElement.Text.length();

        int totalHeight = 1;
        double keepTotalLength = 0;
        double totalLength = 0;

        for (int i = 0; i < characterLen; i++)
        {
            char character = inTextElement.Text.charAt(i);

            // Only Text fonts treat carriage returns and line feeds as line breaks; other font
            // types look them up as glyphs.
            if (font.FontType == GTViewer_Base_Font.GTViewer_FontType.Text)
            {
                if (character == '\r')
                {
                    totalHeight++;
                    totalLength = 0;
                    continue;
                }
                if (character == '\n')
                {
                    continue;
                }
            }

            GTViewer_Font_Character fontChar = font.GetCharacter(character);

            if (fontChar == null)
            {
                continue; //Just skip out.. bad character
            }

            totalLength += fontChar.Spacing;

            if (totalLength > keepTotalLength)
            {
                keepTotalLength = totalLength;
            }
        }

        double textLength = keepTotalLength * (double) drawLengthMultiplier * .001 * font.Scale * ovGroupFactor;
        double lineHeight = (double)font.Height * GTViewer_Constants.LINE_HEIGHT * (double) drawHeightMultiplier * .001 * font.Scale * ovGroupFactor;
        double totalLengthHeight = totalHeight * lineHeight;

        double yOffset;
        double xOffset;

        // With code 104 on a one-line text 40 long and 10 high, the offsets are 20 and 5, and the
        // corners before rotation are (-20, 5), (-20, -5), (20, -5) and (20, 5).
        if (justification >= 100)
        {
            yOffset = point2.Y * totalLengthHeight;
            xOffset = point2.X * textLength;
        }
        else
        {
            yOffset = totalLengthHeight;
            xOffset = 0.0;
        }

        //Need to get the bounding box
        DoublePoint point3 = new DoublePoint(-xOffset, yOffset);//Top Left
        DoublePoint point4 = new DoublePoint(-xOffset, -totalLengthHeight + yOffset); //Down to bottom
        DoublePoint point5 = new DoublePoint(textLength - xOffset, point4.Y); //Then Right 
        DoublePoint point6 = new DoublePoint(point5.X, point3.Y); // Then back to the top

        DoublePoint originPoint = new DoublePoint(0.0,0.0);
        //Now, rotate this and apply

        DoublePoint rotPoint3 = GTI_Geometry.RotatePoint(originPoint, drawAngle, point3);
        DoublePoint rotPoint4 = GTI_Geometry.RotatePoint(originPoint, drawAngle, point4);
        DoublePoint rotPoint5 = GTI_Geometry.RotatePoint(originPoint, drawAngle, point5);
        DoublePoint rotPoint6 = GTI_Geometry.RotatePoint(originPoint, drawAngle, point6);

        double originX = inTextElement.Origin.X;
        double originY = inTextElement.Origin.Y;
        
        info.PointBufferCount = 5;
        info.PointBufferX[0] = rotPoint3.X + originX;
        info.PointBufferY[0] = rotPoint3.Y + originY;

        info.PointBufferX[1] = rotPoint4.X + originX;
        info.PointBufferY[1] = rotPoint4.Y + originY;

        info.PointBufferX[2] = rotPoint5.X + originX;
        info.PointBufferY[2] = rotPoint5.Y + originY;

        info.PointBufferX[3] = rotPoint6.X + originX;
        info.PointBufferY[3] = rotPoint6.Y + originY;

        info.PointBufferX[4] = info.PointBufferX[0];
        info.PointBufferY[4] = info.PointBufferY[0];
    }
    
    /**
     * Draws TrueType text with Canvas.drawText. It applies style overrides and draws any extended
     * decoration the style chooses: a rounded contour, a box, underline or strike-through. It then
     * splits the text into lines, picks a typeface, sizes the paint, measures the lines, and
     * rotates the canvas about the computed anchor to draw each line one lineSpacing below the
     * last. The anchor is the screen point in PointBufferX[0]/Y[0], read here before the rectangle
     * routines overwrite it.
     */
    private void DrawTrueTypeFontText(GTViewer_TrueType_Font font,GTV_Text32_Element inTextElement)
    {
        double scale = this.View.ViewPosition.ViewScale;
        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;
        double drawAngle  = inTextElement.Rotation;
        float origStartX = (float)info.PointBufferX[0];
        float origStartY = (float)info.PointBufferY[0];

        short justification = inTextElement.Justification;

        long drawLengthMultiplier = inTextElement.LengthMult;
        long drawHeightMultiplier = inTextElement.HeightMult;
        byte extendedTextMode = 0;
        byte extendedTextWeight = 0;
        int extendedColor = 0;
        double ovGroupFactor = 1.0;

        this.mapPaint.setPathEffect(null);
        //Resolve style def if it exists to clobber rendering contexts styles
        double xOrigin = 0, yOrigin = 0;
        
        if (this.CurrentStyleDefinition != null)
        {
            ovGroupFactor = this.CurrentStyleDefinition.Scale;

            if (this.CurrentStyleDefinition.SymbolId != -1 && inTextElement.Text.length() == 1) // If a single character, then we replace the code
            {
            	char[] globalbuffer = new char[2];
            	globalbuffer[0] = (char)this.CurrentStyleDefinition.SymbolId;
            	inTextElement.Text = String.valueOf(globalbuffer[0]);
            }

            if (this.CurrentStyleDefinition.LengthMult != -1)
            {
                drawLengthMultiplier = this.CurrentStyleDefinition.LengthMult;
            }

            if (this.CurrentStyleDefinition.HeightMult != -1)
            {
                drawHeightMultiplier = this.CurrentStyleDefinition.HeightMult;
            }

            // Here -1 means no override.
            if (this.CurrentStyleDefinition.Justification != -1)
            {
                justification = this.CurrentStyleDefinition.Justification;
            }

            xOrigin = this.CurrentStyleDefinition.OriginOffsetX;
            yOrigin = this.CurrentStyleDefinition.OriginOffsetY;

            if (this.CurrentStyleDefinition.TextExtendedStyleMode != -1)
            {
                extendedTextMode = this.CurrentStyleDefinition.TextExtendedStyleMode;
            }

            if (this.CurrentStyleDefinition.TextExtendedStyleWeight != -1)
            {
                extendedTextWeight = this.CurrentStyleDefinition.TextExtendedStyleWeight;
            }

            if (this.CurrentStyleDefinition.TextExtendedStyleColorMode != -1)
            {
                if (CurrentStyleDefinition.TextExtendedStyleColorMode == 0) // Map to gray
                {
                    extendedColor = 0xFF888888; //Dark Gray
                }
                else if (CurrentStyleDefinition.TextExtendedStyleColorMode == 1) // Look up the color
                {
                    extendedColor = this.CurrentColorTable.ColorTable[CurrentStyleDefinition.TextExtendedStyleColorId];
                }
                else if (CurrentStyleDefinition.TextExtendedStyleColorMode == 2) // Get the color value
                {
                    extendedColor = CurrentStyleDefinition.TextExtendedStyleColorValue;
                }

                // Emphasis replaces the decoration colour only when the style sets a colour mode;
                // without one, the decoration colour stays 0, transparent black.
                if (this.View.EmphasizeSessionGraphicsActive == true)
                {
                    extendedColor = this.View.EmphasizeColor;
                }
            }

            if (this.CurrentStyleDefinition.FixedScaleFlag == true)
            {
                scale = CurrentFixedScale;

                if (scale != 1.0) // Oversized
                {
                    scale = scale / 2.0;
                }
            }
        }

        if (extendedTextMode != 0)
        {
            // Only the low three bits choose the decoration, so a mode of 9 selects case 1, and 0
            // or 7 in those bits draws no decoration.
            int extendedStyle = extendedTextMode & 7;

            switch (extendedStyle)
            {
                case 1: //Convex contour 

                	// The rectangle routine fills PointBuffer with the outline in world units from
                	// the element's Origin, and the conversion turns those points into screen
                	// coordinates for drawing.
                	GetTrueTypeFontTextRectangle(font,inTextElement);
                	ConvertPointBufferToScreenPoint();
                    
                    // A copy of the paint keeps the rounded joins, anti-aliasing and corner effect
                    // of radius 10 off mapPaint. Its width is not doubled on high-DPI screens,
                    // unlike the boxed styles.
                    Paint convexPen = new Paint(this.mapPaint);
                    convexPen.setColor(CurrentColor);
                    convexPen.setStyle(Paint.Style.STROKE);
                    convexPen.setStrokeWidth(WeightMap[extendedTextWeight]);
                    convexPen.setDither(true);
                    convexPen.setStrokeJoin(Join.ROUND);
                    convexPen.setStrokeCap(Cap.ROUND);
                    convexPen.setPathEffect(new CornerPathEffect(10));
                    convexPen.setAntiAlias(true);

                    Path convexPath = new Path();
                    convexPath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);
                    
                    for (int i = 1; i < 4; i++)
                    {
                    	convexPath.lineTo((float)info.PointBufferX[i], (float)info.PointBufferY[i]);
                    }
                    
                    convexPath.close();
                    mapCanvas.drawPath(convexPath,convexPen);
                    break;

                case 2: // Boxed
                case 5:
                case 6:
                    //First find the length and height of the text and establish the box size in points
                    GetTrueTypeFontTextRectangle(font, inTextElement);

                    ConvertPointBufferToScreenPoint();

                    mapPaint.setColor(CurrentColor);
                    mapPaint.setStyle(Paint.Style.STROKE);
                    
                    if (highDPI == true)
                    {
                        mapPaint.setStrokeWidth(WeightMap[extendedTextWeight] * 2.0f);
                    }
                    else
                    {
                        mapPaint.setStrokeWidth(WeightMap[extendedTextWeight]);
                    }

                    Path boxedTextPath = new Path();
                    boxedTextPath.moveTo((float)info.PointBufferX[0],(float) info.PointBufferY[0]);
                    
                    for (int i = 1; i < 4; i++)
                    {
                    	boxedTextPath.lineTo((float)info.PointBufferX[i], (float)info.PointBufferY[i]);
                    }
                    
                    boxedTextPath.lineTo((float)info.PointBufferX[0],(float) info.PointBufferY[0]);
                    
                    // Style 5 outlines and fills the box in the decoration colour. Style 6
                    // outlines it in CurrentColor and fills it in the decoration colour. Style 2
                    // strokes the outline in CurrentColor with no fill. The fill is drawn before
                    // the text, so it sits behind it.
                    if (extendedStyle == 5)
                    {
                        mapPaint.setColor(extendedColor);
                    }
                    
                    mapCanvas.drawPath(boxedTextPath, mapPaint);
                    if ((extendedStyle == 5) || (extendedStyle == 6))
                    {
                        mapPaint.setColor(extendedColor);
                        mapPaint.setStyle(Style.FILL);
                    }

                    mapCanvas.drawPath(boxedTextPath, mapPaint);

                    mapPaint.setColor(CurrentColor);
                    mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    break;

                case 3: // Underlined

                	// Underline and strike-through stay on mapPaint until the end of this method,
                	// where both are cleared after the lines are drawn.
                	mapPaint.setUnderlineText(true);
                	break;

                case 4: // Strike thru

                	mapPaint.setStrikeThruText(true);
                	break;
            }
        }
        
        mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        DoublePoint point2 = GetTextJustificationOffsets(justification);
        
        //Now, we have to establish the height within the bounds
        double baseHeight = (double) drawHeightMultiplier * 6.0 * .001 * font.Scale * scale * ovGroupFactor;
        double lineSpacing = 1.45 * baseHeight;

        // The size test uses baseHeight times font.Height, not the text size, so with Height 1 the
        // baseHeight of 12 above must itself reach MIN_TEXT_SYMBOL_SIZE.
        if (Math.abs(baseHeight * (double)font.Height) < GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
        {
            return;
        }

        //Flip it to up the way (positive Y)
        point2.Y = point2.Y + 1.0;

        int characterLen = inTextElement.Text.length();

        StringBuffer lineBuffer = new StringBuffer();

        List<String> multipleTextLines = new ArrayList<String>();

        // Each carriage return or line feed ends a line, so a carriage return followed by a line
        // feed leaves an empty line between them. A final line is added only when it has
        // characters. Symbol fonts keep the whole text as one line.
        if (font.FontType != GTViewer_Base_Font.GTViewer_FontType.Symbol)
        {
            for (int i = 0; i < characterLen; i++)
            {
                char character = inTextElement.Text.charAt(i);

                if (character == '\r' || character == '\n') // Line break so start the next line
                {
                    multipleTextLines.add(lineBuffer.toString());
                    lineBuffer = new StringBuffer();
                    lineBuffer.append("");
                }
                else
                {
                	lineBuffer.append(character);
                }
            }
            
            if (lineBuffer.toString().compareTo("") != 0 ){
            	 multipleTextLines.add(lineBuffer.toString());
            }
        }
        else
        {
        	multipleTextLines.add(inTextElement.Text);
        }

        // The text size is capped at 16000.
        if (lineSpacing > 16000)
        {
            lineSpacing = 16000.0;
        }
        
        Typeface stockFont = Typeface.create(font.FontName,Typeface.NORMAL);
        
        // appContext must come from Initialize, and its application must be GTViewer, or this cast
        // throws.
        GTViewer gtviewer = (GTViewer)appContext.getApplicationContext();
        File fontFile = new File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, font.FontName + ".ttf"));
        
        // Fall back to a font file in the data folder when the font name is unknown to the system
        if (Typeface.create((Typeface)null, Typeface.NORMAL) == stockFont && fontFile.exists()){
        	stockFont = Typeface.createFromFile(fontFile);
        }
        
        mapPaint.setTypeface(stockFont);
        mapPaint.setTextSize((float)lineSpacing);
        Rect r  = new Rect();
        
        // Font metrics depend only on typeface and size, so textHeight is the same for every line
        // and maxHeight is a single line's height. maxWidth is the widest line as measured by
        // measureText.
        FontMetrics fontMTX = mapPaint.getFontMetrics();
        
        float maxWidth = 0f;
        float maxHeight = 0f;
        
        for (int i=0;i < multipleTextLines.size();i++){
        	String currLine = multipleTextLines.get(i);
        	mapPaint.getTextBounds(currLine, 0, currLine.length(), r);
        	float tsize = mapPaint.measureText(currLine);
        	
        	if (tsize > maxWidth){
        		maxWidth = tsize;
        	}
        	
        	float textHeight = fontMTX.descent - fontMTX.ascent;
        	
        	if (textHeight > maxHeight){
        		maxHeight = textHeight;
        	}
        }
        
        // The style's origin offsets are multiplied by scale before they join the pixel offsets
        // taken from the measured text.
        double offsetX = point2.X * (double)maxWidth + xOrigin * scale;
        double offsetY = -(1.0 - point2.Y) * (double)(maxHeight * multipleTextLines.size()) - yOrigin * scale;

        DoublePoint rotateBasePoint = new DoublePoint(0.0,0.0);
        DoublePoint point3 = new DoublePoint((float)offsetX, (float)offsetY);

        double startAngle = -drawAngle;
        DoublePoint point4 = GTI_Geometry.RotatePoint(rotateBasePoint, startAngle, point3);
        double rotX = point4.X;
        double rotY = point4.Y;

        // Adds one line spacing along the rotated vertical, so drawText, which places text by its
        // baseline, draws the first line one line spacing below the offset anchor.
        DoublePoint rotPoint4 = GTI_Geometry.RotatePoint(rotateBasePoint, startAngle, new DoublePoint(0.0, lineSpacing));

        float screenX = (float)((double)(float)(origStartX - rotX) + rotPoint4.X);
        float screenY = (float)((double)(float)(origStartY - rotY) + rotPoint4.Y);
        
        mapPaint.setAntiAlias(true);

        // save and restore bracket the rotation, so later drawing on mapCanvas is not rotated.
        mapCanvas.save();

        // Canvas rotation takes degrees, and positive values turn clockwise on screen, so the
        // radian rotation is converted and negated.
        mapCanvas.rotate(-(float)(drawAngle * (180.0 / Math.PI)), screenX, screenY);
        
        for (int i=0;i<multipleTextLines.size();i++){
        	String currLine = multipleTextLines.get(i);
        	mapCanvas.drawText(currLine, screenX, screenY, mapPaint);
        	
        	screenY = (float)(screenY + lineSpacing);
        }

        mapCanvas.restore();

        mapPaint.setStrikeThruText(false);
        mapPaint.setUnderlineText(false);
    }
    
    /**
     * Computes a TrueType text outline in world units into PointBuffer and puts the unscaled
     * height in PointBufferX[5]. The text is measured with a typeface created from a fixed family
     * name at size lineSpacing, then multiplied by baseHeight * 1.505 / lineSpacing. That factor
     * equals 1.505 / 1.45, about 1.038, unless lineSpacing was capped at 16000. When the height is
     * below MIN_TEXT_SYMBOL_SIZE the method returns before writing, leaving PointBuffer as it was.
     * mapPaint keeps the typeface and size set here.
     */
    public void GetTrueTypeFontTextRectangle(GTViewer_TrueType_Font font,GTV_Text32_Element inTextElement)
    {
        //Get the origin in the context of the text element
        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;

        double drawAngle = inTextElement.Rotation;
        double origStartX = (double)inTextElement.Origin.X;
        double origStartY = (double)inTextElement.Origin.Y;
        int justification = Integer.valueOf(inTextElement.Justification);
        long drawLengthMultiplier = inTextElement.LengthMult;
        long drawHeightMultiplier = inTextElement.HeightMult;
        double ovGroupFactor = 1.0;
        double xOrigin = 0,yOrigin = 0;
        //Resolve style def if it exists to clobber rendering contexts styles
        if (this.CurrentStyleDefinition != null)
        {
            if (this.CurrentStyleDefinition.SymbolId != -1 && inTextElement.Text.length() == 1) // If a single character, then we replace the code
            {
                char[] globalbuffer = new char[2];
            	globalbuffer[0] = (char)this.CurrentStyleDefinition.SymbolId;
            	inTextElement.Text = String.valueOf(globalbuffer[0]);
            }

            if (this.CurrentStyleDefinition.LengthMult != -1)
            {
                drawLengthMultiplier = this.CurrentStyleDefinition.LengthMult;
            }

            if (this.CurrentStyleDefinition.HeightMult != -1)
            {
                drawHeightMultiplier = this.CurrentStyleDefinition.HeightMult;
            }

            if (this.CurrentStyleDefinition.Justification != -1)
            {
                justification = this.CurrentStyleDefinition.Justification;
            }

            xOrigin = this.CurrentStyleDefinition.OriginOffsetX;
            yOrigin = this.CurrentStyleDefinition.OriginOffsetY;

            ovGroupFactor = CurrentStyleDefinition.Scale;

            if (CurrentStyleDefinition.FixedScaleFlag == true)
            {
                ovGroupFactor *= this.View.ViewPosition.GetViewZoomLevel();
            }
        }

        DoublePoint point2 = GetTextJustificationOffsets(justification);

        double baseHeight = (double) drawHeightMultiplier * 6.0 * .001 * ovGroupFactor;
        double lineSpacing = 1.45 * baseHeight;
        double drawHeight = (double)font.Height * baseHeight;

        int characterLen = inTextElement.Text.length();

        if (Math.abs(drawHeight) < GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
        {
            return;
        }

        StringBuffer lineBuffer = new StringBuffer();

        List<String> multipleTextLines = new ArrayList<String>();

        if (font.FontType != GTViewer_Base_Font.GTViewer_FontType.Symbol)
        {
            for (int i = 0; i < characterLen; i++)
            {
                char character = inTextElement.Text.charAt(i);

                if (character == '\r' || character == '\n') // Line break so start the next line
                {
                    multipleTextLines.add(lineBuffer.toString());
                    lineBuffer = new StringBuffer("");
                }
                else
                {
                	lineBuffer.append(character);
                }
            }
            
            if (lineBuffer.toString().compareTo("") != 0 ){
            	 multipleTextLines.add(lineBuffer.toString());
            }
        }
        else
        {
        	multipleTextLines.add(inTextElement.Text);
        }

        if (lineSpacing > 16000)
        {
            lineSpacing = 16000.0;
        }
        
        Typeface stockFont = Typeface.create("Arial",Typeface.NORMAL);
        
        GTViewer gtviewer = (GTViewer)appContext.getApplicationContext();
        
        mapPaint.setTypeface(stockFont);
        mapPaint.setTextSize((float)lineSpacing);
        Rect r  = new Rect();
        
        FontMetrics fontMTX = mapPaint.getFontMetrics();
        
        float maxWidth = 0f;
        float maxHeight = 0f;
        
        for (int i=0;i < multipleTextLines.size();i++){
        	String currLine = multipleTextLines.get(i);
        	mapPaint.getTextBounds(currLine, 0, currLine.length(), r);
        	float tsize = mapPaint.measureText(currLine);
        	
        	if (tsize > maxWidth){
        		maxWidth = tsize;
        	}
        	
        	float textHeight = fontMTX.descent - fontMTX.ascent;
        	
        	if (textHeight > maxHeight){
        		maxHeight = textHeight;
        	}
        }
        
        // Convert the measured pixel sizes back into element units
        double correctionHeight = baseHeight * 1.505 / lineSpacing;
        double scaledWidth = (double)maxWidth * correctionHeight;
        double scaledHeight = (double)maxHeight * correctionHeight * (double)multipleTextLines.size();
        
        float offsetX = (float)(-point2.X * scaledWidth);
        // Code 100 (Y fraction 1) gives offsetY 0, and code 102 (Y fraction 0) gives minus the
        // full height. An X fraction of 0.5 shifts the box left by half its width.
        float offsetY = (float)(-(1.0 - point2.Y) * scaledHeight);

        DoublePoint rotPoint3 = new DoublePoint(0.0,0.0);
        DoublePoint rotPoint2 = new DoublePoint(offsetX,offsetY);
        // The offset vector is rotated once and added to every corner, while the corners
        // themselves are rotated about the element's origin. Together these rotate the whole
        // justified box about that origin.
        DoublePoint rotPoint4 = GTI_Geometry.RotatePoint(rotPoint3,drawAngle, rotPoint2);
        double rotX = rotPoint4.X;
        double rotY = rotPoint4.Y;

        //We have the delta from the lower left to where the origin is; now rotate the corners about the origin
        rotPoint3.X = origStartX;
        rotPoint3.Y = origStartY;

        DoublePoint rotPoint = new DoublePoint(origStartX,origStartY);
        rotPoint2.X = scaledWidth + origStartX;
        rotPoint2.Y = origStartY;
        DoublePoint rotPoint5 = GTI_Geometry.RotatePoint(rotPoint3,drawAngle, rotPoint2);
        rotPoint2.X = scaledWidth + origStartX;
        rotPoint2.Y = origStartY + scaledHeight;
        DoublePoint rotPoint6 = GTI_Geometry.RotatePoint(rotPoint3, drawAngle, rotPoint2);
        rotPoint2.X = origStartX;
        rotPoint2.Y = origStartY + scaledHeight;
        DoublePoint rotPoint7 = GTI_Geometry.RotatePoint(rotPoint3, drawAngle, rotPoint2);

        // The corners go from the origin, along the width, up the height and back. Entry 4 closes
        // the loop, and entry 5 carries font.Height * baseHeight for the blanking size test.
        info.PointBufferCount = 5;
        info.PointBufferX[0] = rotPoint.X + rotX;
        info.PointBufferY[0] = rotPoint.Y + rotY;

        info.PointBufferX[1] = rotPoint5.X + rotX;
        info.PointBufferY[1] = rotPoint5.Y + rotY;

        info.PointBufferX[2] = rotPoint6.X + rotX;
        info.PointBufferY[2] = rotPoint6.Y + rotY;

        info.PointBufferX[3] = rotPoint7.X + rotX;
        info.PointBufferY[3] = rotPoint7.Y + rotY;

        info.PointBufferX[4] = info.PointBufferX[0];
        info.PointBufferY[4] = info.PointBufferY[0];

        info.PointBufferX[5] = drawHeight; //Stuff it into here
    }
    
    /**
     * Draws the first character of a text element as a symbol from a stroke font. When the size,
     * times any style Scale, falls below MIN_TEXT_SYMBOL_SIZE, a highlighted element gets the
     * default circle and any other element gets a 2-pixel horizontal mark at the anchor. Otherwise
     * the glyph's stroke extents give its width and height for justification, and each stroke is
     * transformed about the anchor in PointBufferX[0]/Y[0] and drawn by type.
     */
    public void DrawStandardFontSymbol(GTViewer_Standard_Font font,GTV_Text32_Element inTextElement)
    {
        double scale = this.View.ViewPosition.ViewScale;

        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;

        double drawAngle = inTextElement.Rotation;

        float origStartX = (float)SegmentedLineInfo.PointBufferX[0];
        float origStartY = (float)SegmentedLineInfo.PointBufferY[0];

        long drawLengthMultiplier = inTextElement.LengthMult;
        long drawHeightMultiplier = inTextElement.HeightMult;

        GTViewer_StyleDef style = this.CurrentStyleDefinition;
        double ovGroupFactor = 1.0;
        double styleScale;

        if (style != null)
        {
            styleScale = style.Scale;

            if (style.SymbolId != -1 && inTextElement.Text.length() == 1) // If a single character, then we replace the code
            {
                char[] globalBuffer = new char[2];
            	globalBuffer[0] = (char)style.SymbolId;
            	inTextElement.Text = String.valueOf(globalBuffer[0]);
            }

            if (style.LengthMult != -1)
            {
                drawLengthMultiplier = style.LengthMult;
            }

            if (style.HeightMult != -1)
            {
                drawHeightMultiplier = style.HeightMult;
            }

            if (style.FixedScaleFlag == true)
            {
                scale = CurrentFixedScale;

                if (scale != 1.0) // Oversized
                {
                    scale = scale / 2.0;
                }
            }
        }
        else
        {
            styleScale = 1.0;
        }

        double multiplierFactor;
        boolean useMultiplier;

        // A style Scale other than 1 is applied as a multiplier on the transformed points, about
        // the glyph's style origin, rather than in drawHeight and drawLength. ovGroupFactor stays
        // 1.0 on both branches.
        if (styleScale != 1.0)
        {
            multiplierFactor = styleScale;
            useMultiplier = true;
        }
        else
        {
            multiplierFactor = 1.0;
            ovGroupFactor = styleScale;
            useMultiplier = false;
        }

        double drawHeight = (double) drawHeightMultiplier * .001 * font.Scale * scale * ovGroupFactor;
        double characterScale = (double)font.Height * drawHeight;

        // The multiplier enters the size test only: Height 10 and drawHeight 0.2 give 2 pixels,
        // and a style Scale of 3 raises that to 6.
        if (useMultiplier == true)
        {
            characterScale = characterScale * multiplierFactor;
        }

        if (Math.abs(characterScale) < GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
        {
            if (HighlightFlag)
            {
                DrawDefaultSymbol();
            }
            else
            {
            	Path dotPath = new Path();
            	dotPath.moveTo((float)info.PointBufferX[0] - 1,(float)info.PointBufferY[0]);
            	dotPath.lineTo((float)info.PointBufferX[0] + 1, (float)info.PointBufferY[0]);
            	
            	mapPaint.setStyle(Style.STROKE);
            	mapCanvas.drawPath(dotPath, mapPaint);
            }
            return;
        }

        DoublePoint point2 = GetTextJustificationOffsets(inTextElement.Justification);

        double drawLength = (double) drawLengthMultiplier * .001 * font.Scale * scale * ovGroupFactor;

        double startAngle = -drawAngle;
        double cosVal = Math.cos(startAngle);
        double sinVal = Math.sin(startAngle);

        float requestedWeight = WeightMap[Math.abs(characterScale) < TextWeightThreshold ? 1 : CurrentWeight];

        if (inTextElement.Text.length() == 0)
        {
            return; //Nothing to do
        }

        // The char is cast to byte, so only its low eight bits select the glyph: a character code
        // of 321 looks up 65.
        GTViewer_Font_Character fontChar = font.GetCharacter((byte)inTextElement.Text.charAt(0));

        if (fontChar == null || fontChar.StrokeList == null)
        {
            DrawDefaultSymbol();
            return;
        }

        // Extents are taken over the scaled stroke points, skipping the region connect header.
        DoubleRange bounds = new DoubleRange();
        for (int j = 0; j < fontChar.StrokeList.length; j++)
        {
        	GTViewer_Font_Stroke fontStroke = fontChar.StrokeList[j];

            if (fontStroke.PointCount == 0)
            {
                continue;
            }

            int rciStartIndex = 0;

            if (fontStroke.StrokeType == 25) //Region connect
            {
                rciStartIndex = fontStroke.XList[0] + 1;
            }

            for (int k = rciStartIndex; k < fontStroke.PointCount; k++)
            {
                bounds.AddPointFromXY(fontStroke.XList[k] * drawLength, fontStroke.YList[k] * drawHeight);
            }
        }

        double symbolHeight = bounds.Height();
        double symbolWidth = bounds.Width();

        // Justification uses the element's code, not the style's. symbolOffsetY ends as (Y
        // fraction - 1) times height times scale, so code 100 gives 0 and code 102 gives minus the
        // full height.
        double symbolOffsetY = point2.Y * symbolHeight * scale;
        double symbolOffsetX = symbolWidth * point2.X * scale;
        symbolOffsetY = symbolOffsetY - symbolHeight * scale;

        if (highDPI){
            mapPaint.setStrokeWidth(requestedWeight * 2.0f);
        }else {
            mapPaint.setStrokeWidth(requestedWeight);
        }

        for (int j = 0; j < fontChar.StrokeList.length; j++)
        {
        	GTViewer_Font_Stroke fontStroke = fontChar.StrokeList[j];

            if (fontStroke.PointCount == 0)
            {
                continue;
            }

            int strokeColor;

            if (this.HighlightFlag == true)
            {
                strokeColor = this.CurrentColor;
            }
            else if (this.View.EmphasizeSessionGraphicsActive)
            {
                strokeColor = this.View.EmphasizeColor;
            }
            else if (fontStroke.ColorId == 0)
            {
                strokeColor = CurrentColor;
            }
            else
            {
                strokeColor = GtmFile.FontColor.get(fontStroke.ColorId).intValue();
            }

            info.PointBufferCount = 0;//Clear it for reuse

            int rciStartIndex = 0;
            if (fontStroke.StrokeType == 25) //Region connect
            {
                rciStartIndex = fontStroke.XList[0] + 1;
            }

            if (useMultiplier == true)
            {
                // Scale the symbol about its style origin
                double styleOriginX = fontChar.StyleOriginX * drawLength;
                double styleOriginY = fontChar.StyleOriginY * drawHeight;

                // In multiplier mode the pivot is the glyph's style origin rotated onto the
                // anchor, and it replaces the justification offsets computed above.
                symbolOffsetX = styleOriginX * cosVal - styleOriginY * sinVal + origStartX;
                symbolOffsetY = styleOriginX * sinVal + styleOriginY * cosVal + origStartY;

                for (int k = rciStartIndex; k < fontStroke.PointCount; k++)
                {
                    double xVal = fontStroke.XList[k] * drawLength;
                    double yVal = fontStroke.YList[k] * drawHeight;

                    // Each point is rotated onto the anchor, and then its distance from the pivot
                    // is multiplied: with factor 2 and pivot (100, 100), a point at (104, 100)
                    // lands at (108, 100).
                    info.PointBufferX[info.PointBufferCount] = (float)((xVal * cosVal - yVal * sinVal + origStartX - symbolOffsetX) * multiplierFactor + symbolOffsetX);
                    info.PointBufferY[info.PointBufferCount] = (float)((xVal * sinVal + yVal * cosVal + origStartY - symbolOffsetY) * multiplierFactor + symbolOffsetY);
                    info.PointBufferCount++;
                }
            }
            else
            {
                for (int k = rciStartIndex; k < fontStroke.PointCount; k++)
                {
                    double xVal = fontStroke.XList[k] * drawLength - symbolOffsetX;
                    double yVal = fontStroke.YList[k] * drawHeight - symbolOffsetY;

                    info.PointBufferX[info.PointBufferCount] = (float)(xVal * cosVal - yVal * sinVal + origStartX);
                    info.PointBufferY[info.PointBufferCount] = (float)(xVal * sinVal + yVal * cosVal + origStartY);
                    info.PointBufferCount++;
                }
            }

            //We have transformed all the points.. Now we do a quick switch and process as required
            switch (fontStroke.StrokeType)
            {
                case 0: // Stick it
                    mapPaint.setStyle(Style.STROKE);
                	mapPaint.setColor(strokeColor);
                    DrawStyledLine(info.PointBufferX,info.PointBufferY,0,info.PointBufferCount,  0);
                    break;
                case 1: // Draw stroke box filled in
                    mapPaint.setColor(strokeColor);
                    mapPaint.setStyle(Style.FILL_AND_STROKE);
                	
                	Path drawPath = new Path();
                    drawPath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);
                    
                    for (int v=1; v < info.PointBufferCount; v++)
                    {
                    	drawPath.lineTo((float)info.PointBufferX[v], (float)info.PointBufferY[v]);
                    }
                    
                    mapCanvas.drawPath(drawPath, mapPaint);	
                    break;
                case 2:
                case 10:
                    if (this.HighlightFlag == false || fontStroke.StrokeType == 2)
                    {
                        mapPaint.setColor(CurrentBackgroundColor);
                        mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        Path excisePath = new Path();
                        excisePath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);
                        for (int v=1; v < info.PointBufferCount; v++)
                        {
                        	excisePath.lineTo((float)info.PointBufferX[v], (float)info.PointBufferY[v]);
                        }
                        mapCanvas.drawPath(excisePath, mapPaint);
                    }
                    break;
                // Region connect chunks here are left open and filled with the even-odd rule.
                case 25:
                    mapPaint.setColor(strokeColor);
                    mapPaint.setStyle(Style.FILL_AND_STROKE);  
                    int chunkCount = fontStroke.XList[0];
                    
                    Path simplePath = new Path();
                    simplePath.setFillType(FillType.EVEN_ODD);

                    int chunkIndex = 0;
                    int ptIndex = 0;
                    int pointIndex = 0;
                    
                    while (chunkIndex < chunkCount)
                    {
                        chunkIndex++;
                        int chunkSize = fontStroke.XList[chunkIndex];
                        int finalPt = ptIndex + chunkSize;
                        if (ptIndex != finalPt - 1)
                        {
                            simplePath.moveTo((float)info.PointBufferX[pointIndex],(float) info.PointBufferY[pointIndex]);
                            pointIndex++;
                            for (int p = 1; p < chunkSize; p++)
                            {
                            	simplePath.lineTo((float)info.PointBufferX[pointIndex],(float) info.PointBufferY[pointIndex]);
                            	pointIndex++;
                            }
                            ptIndex = finalPt;
                        }
                        else
                        {
                            pointIndex++;
                        }
                    }
                    //Time to draw this stuff now
                    mapCanvas.drawPath(simplePath,mapPaint);
                    break;
            }
        }
    }

    /**
     * Computes a stroke-font symbol's outline in world units into PointBuffer as five points, the
     * fifth repeating the first. Empty text gives a 10-unit square around the origin, and a
     * missing glyph gives five copies of the origin. A zero width or height is raised to 1, so a
     * flat glyph still has area. With FixedScaleFlag, the zoom level multiplies the style Scale.
     */
    public void GetStandardFontTextSymbolRectangle(GTViewer_Standard_Font font,GTV_Text32_Element inTextElement)
    {
        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;

        double drawAngle = inTextElement.Rotation;
        float xOrigin = inTextElement.Origin.X;
        float yOrigin = inTextElement.Origin.Y;
        double ovGroupFactor;
        short justification = inTextElement.Justification;

        long drawLengthMultiplier = inTextElement.LengthMult;
        long drawHeightMultiplier = inTextElement.HeightMult;

        if (this.CurrentStyleDefinition != null)
        {
            if (this.CurrentStyleDefinition.SymbolId != -1 && inTextElement.Text.length() == 1) // Line just has a single character so we use it as the symbol id
            {
                char[] buffer = new char[2];

                buffer[0] = (char)(this.CurrentStyleDefinition.SymbolId);
                inTextElement.Text = String.valueOf(buffer[0]);
            }

            if (CurrentStyleDefinition.LengthMult != -1)
            {
                drawLengthMultiplier = CurrentStyleDefinition.LengthMult;
            }

            if (CurrentStyleDefinition.HeightMult != -1)
            {
                drawHeightMultiplier = CurrentStyleDefinition.HeightMult;
            }

            double fixedScale;

            if (CurrentStyleDefinition.FixedScaleFlag == true)
            {
                fixedScale = this.View.ViewPosition.GetViewZoomLevel() * 1.0;
            }
            else
            {
                fixedScale = 1.0;
            }

            ovGroupFactor = fixedScale * this.CurrentStyleDefinition.Scale;
        }
        else
        {
            ovGroupFactor = 1.0;
        }

        // The offsets and the branch below both use the element's justification, as
        // DrawStandardFontSymbol does.
        DoublePoint point2 = GetTextJustificationOffsets(justification);

        double drawLength = (double) drawLengthMultiplier * .001 * font.Scale * ovGroupFactor;
        double drawHeight = (double) drawHeightMultiplier * .001 * font.Scale * ovGroupFactor;

        if (inTextElement.Text.length() == 0)
        {
            info.PointBufferCount = 5;
            info.PointBufferX[0] = xOrigin - 5.0f;
            info.PointBufferY[0] = yOrigin - 5.0f;
            info.PointBufferX[1] = xOrigin - 5.0f;
            info.PointBufferY[1] = yOrigin + 5.0f;
            info.PointBufferX[2] = xOrigin + 5.0f;
            info.PointBufferY[2] = yOrigin + 5.0f;
            info.PointBufferX[3] = xOrigin + 5.0f;
            info.PointBufferY[3] = yOrigin - 5.0f;
            info.PointBufferX[4] = xOrigin - 5.0f;
            info.PointBufferY[4] = yOrigin - 5.0f;
            return;
        }

        GTViewer_Font_Character fontChar = font.GetCharacter((byte)inTextElement.Text.charAt(0));

        if (fontChar == null || fontChar.StrokeList == null)
        {
            info.PointBufferCount = 5;
            info.PointBufferX[0] = xOrigin;
            info.PointBufferY[0] = yOrigin;
            info.PointBufferX[1] = xOrigin;
            info.PointBufferY[1] = yOrigin;
            info.PointBufferX[2] = xOrigin;
            info.PointBufferY[2] = yOrigin;
            info.PointBufferX[3] = xOrigin;
            info.PointBufferY[3] = yOrigin;
            info.PointBufferX[4] = xOrigin;
            info.PointBufferY[4] = yOrigin;
            return;
        }

        DoubleRange bounds = new DoubleRange();

        for (int j = 0; j < fontChar.StrokeList.length; j++)
        {
        	GTViewer_Font_Stroke fontStroke = fontChar.StrokeList[j];

            if (fontStroke.PointCount == 0)
            {
                continue;
            }

            int rciStartIndex = 0;

            if (fontStroke.StrokeType == 25) //Region connect
            {
                rciStartIndex = fontStroke.XList[0] + 1;
            }

            for (int k = rciStartIndex; k < fontStroke.PointCount; k++)
            {
                bounds.AddPointFromXY(fontStroke.XList[k] * drawLength, fontStroke.YList[k] * drawHeight);
            }
        }

        double totalHeight = bounds.Height();
        double totalLength = bounds.Width();
        
        if (totalLength == 0){
        	totalLength = 1;
        }
        
        if (totalHeight == 0){
        	totalHeight = 1;
        }
        
        double xOrigin2;
        double yOrigin2;

        // Codes below 100 place the origin at the glyph's own lower-left extent: an XLow of -3
        // gives xOrigin2 3, so the box starts 3 units left of the origin.
        if (justification >= 100)
        {
            xOrigin2 = point2.X * totalLength;
            yOrigin2 = point2.Y * totalHeight;
        }
        else
        {
            xOrigin2 = (totalLength == 0) ? 0 : (-bounds.XLow / totalLength * totalLength);
            yOrigin2 = (totalHeight == 0) ? 0 : (-bounds.YLow / totalHeight * totalHeight);
        }

        //Need to get the bounding box
        DoublePoint point3 = new DoublePoint(-xOrigin2, yOrigin2);//Top Left
        DoublePoint point4 = new DoublePoint(-xOrigin2, -totalHeight + yOrigin2); //Down to bottom
        DoublePoint point5 = new DoublePoint(totalLength - xOrigin2, point4.Y); //Then Right 
        DoublePoint point6 = new DoublePoint(point5.X, point3.Y); // Then back to the top

        DoublePoint rotPoint1 = new DoublePoint(0.0,0.0);

        DoublePoint rotPoint3 = GTI_Geometry.RotatePoint(rotPoint1,drawAngle, point3);
        DoublePoint rotPoint4 = GTI_Geometry.RotatePoint(rotPoint1,drawAngle, point4);
        DoublePoint rotPoint5 = GTI_Geometry.RotatePoint(rotPoint1,drawAngle, point5);
        DoublePoint rotPoint6 = GTI_Geometry.RotatePoint(rotPoint1,drawAngle, point6);

        double originX = inTextElement.Origin.X;
        double originY = inTextElement.Origin.Y;
        
        info.PointBufferCount = 5;
        info.PointBufferX[0] = rotPoint3.X + originX;
        info.PointBufferY[0] = rotPoint3.Y + originY;

        info.PointBufferX[1] = rotPoint4.X + originX;
        info.PointBufferY[1] = rotPoint4.Y + originY;

        info.PointBufferX[2] = rotPoint5.X + originX;
        info.PointBufferY[2] = rotPoint5.Y + originY;

        info.PointBufferX[3] = rotPoint6.X + originX;
        info.PointBufferY[3] = rotPoint6.Y + originY;

        info.PointBufferX[4] = info.PointBufferX[0];
        info.PointBufferY[4] = info.PointBufferY[0];
    }

    /**
     * Symbols take their font and glyph from the style alone. No style, no FontId or an unresolved
     * font draws the default circle at PointBufferX[0]/Y[0].
     */
    public void DrawSymbol(GTV_Symbol32_Element inElement)
    {
        GTViewer_StyleDef style = this.CurrentStyleDefinition;

        if (style == null)
        {
            DrawDefaultSymbol();
            return;
        }

        short fontId = style.FontId;

        if (style.FontId == -1)
        {
            DrawDefaultSymbol();
            return;
        }

        GTViewer_Base_Font font = this.GtmFile.Fonts.GetFont(fontId);

        if (font == null)
        {
            DrawDefaultSymbol();
            return;
        }

        if (font.IsTrueType)
        {
            DrawTrueTypeSymbol((GTViewer_TrueType_Font)font, inElement);
        }
        else
        {
            DrawStandardSymbol((GTViewer_Standard_Font)font, inElement);
        }
    }

    /**
     * Draws the style's SymbolId glyph from a TrueType font at the anchor in PointBufferX[0]/Y[0].
     * HeightMult defaults to 2000000, and with FixedScaleFlag ViewScale is multiplied by the zoom
     * level. A missing symbol id, a wide font or a size below MIN_TEXT_SYMBOL_SIZE draws the
     * default circle instead. Placement follows DrawTrueTypeFontText, with the style's origin
     * offsets and its AngleOffset added to the element's rotation.
     */
    public void DrawTrueTypeSymbol(GTViewer_TrueType_Font font, GTV_Symbol32_Element inElement)
    {
        GTViewer_StyleDef style = this.CurrentStyleDefinition;
        double scale = this.View.ViewPosition.ViewScale;
        byte justification = style.Justification;

        int drawHeightMultiplier = style.HeightMult != -1 ? style.HeightMult : 2000000;

        if (style.FixedScaleFlag)
        {
            scale *= this.View.ViewPosition.GetViewZoomLevel();
        }

        if (style.SymbolId == -1 || font.IsWide)
        {
            DrawDefaultSymbol();
            return;
        }

        short symbolId = style.SymbolId;

        mapPaint.setStyle(Style.FILL_AND_STROKE);

        // HeightMult times style Scale is truncated to int first. 2000000 at Scale 1, with
        // font.Scale 0.001 and scale 0.5, gives 2000000 * 6 * 0.001 * 0.001 * 0.5 = 6, for a text
        // size of 8.7.
        double baseHeight = (double)(int)(drawHeightMultiplier * style.Scale) * 6.0 * .001 * font.Scale * scale * 1.0;

        if ((double)font.Height * baseHeight < GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
        {
            DrawDefaultSymbol();
            return;
        }

        double xOrigin = style.OriginOffsetX;
        double yOrigin = style.OriginOffsetY;
        double angleOffset = style.AngleOffset;

        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;
        float origStartX = (float)info.PointBufferX[0];
        float origStartY = (float)info.PointBufferY[0];

        double drawAngle = inElement.Rotation + angleOffset;
        double lineSpacing = baseHeight * 1.45;

        // The style's justification is used, and its Y fraction gets the same plus-1 shift as in
        // DrawTrueTypeFontText.
        DoublePoint point2 = GetTextJustificationOffsets(justification);
        point2.Y = point2.Y + 1.0;

        if (lineSpacing > 16000.0)
        {
            lineSpacing = 16000.0;
        }

        // The symbol id is taken as a UTF-16 code unit and drawn as a one-character string.
        String symbolText = Character.toString((char)symbolId);

        Typeface stockFont = Typeface.create(font.FontName, Typeface.NORMAL);
        GTViewer gtviewer = (GTViewer)appContext.getApplicationContext();
        File fontFile = new File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, font.Filename));

        // The font file named by Filename is loaded when it exists. An empty Filename keeps the
        // name lookup.
        if (!font.Filename.equals("") && fontFile.exists())
        {
            stockFont = Typeface.createFromFile(fontFile);
        }

        mapPaint.setTypeface(stockFont);
        mapPaint.setTextSize((float)lineSpacing);

        FontMetrics fontMTX = mapPaint.getFontMetrics();
        Rect r = new Rect();
        mapPaint.getTextBounds(symbolText, 0, symbolText.length(), r);
        float textWidth = mapPaint.measureText(symbolText);
        float textHeight = fontMTX.descent - fontMTX.ascent;

        DoublePoint rotateBasePoint = new DoublePoint(0.0, 0.0);
        DoublePoint point3 = new DoublePoint((float)(point2.X * textWidth + xOrigin * scale), (float)(-(1.0 - point2.Y) * textHeight - yOrigin * scale));

        double startAngle = -drawAngle;
        DoublePoint point4 = GTI_Geometry.RotatePoint(rotateBasePoint, startAngle, point3);
        DoublePoint rotPoint4 = GTI_Geometry.RotatePoint(rotateBasePoint, startAngle, new DoublePoint(0.0, lineSpacing));

        float screenX = (float)((double)(float)(origStartX - point4.X) + rotPoint4.X);
        float screenY = (float)((double)(float)(origStartY - point4.Y) + rotPoint4.Y);

        mapPaint.setAntiAlias(true);
        mapCanvas.save();
        mapCanvas.rotate(-(float)(drawAngle * (180.0 / Math.PI)), screenX, screenY);

        if (style.SymbolMaskId != -1) // Draw the mask in the background color first
        {
            mapPaint.setColor(CurrentBackgroundColor);
            mapPaint.setStyle(Style.FILL_AND_STROKE);
            String maskText = Character.toString((char)style.SymbolMaskId);
            mapCanvas.drawText(maskText, screenX, screenY, mapPaint);
            mapPaint.setColor(CurrentColor);
            mapCanvas.drawText(symbolText, screenX, screenY, mapPaint);
        }
        else
        {
            // Without a mask, the glyph uses whatever colour mapPaint already holds from the
            // element's pen.
            mapCanvas.drawText(symbolText, screenX, screenY, mapPaint);
        }

        mapCanvas.restore();
    }

    /**
     * Works out the same placement as DrawTrueTypeSymbol and stores an outline in screen
     * coordinates: the anchor, the anchor plus textWidth, then both raised by textHeight. Entry 4
     * repeats entry 0, and entry 5 holds font.Height * baseHeight. The corners are axis-aligned.
     * The same fallbacks as in the draw routine apply here, and they also paint the default
     * circle.
     */
    public void GetTrueTypeFontSymbolRectangle(GTViewer_TrueType_Font font, GTV_Symbol32_Element inElement)
    {
        GTViewer_StyleDef style = this.CurrentStyleDefinition;
        double scale = this.View.ViewPosition.ViewScale;
        byte justification = style.Justification;

        int drawHeightMultiplier = style.HeightMult != -1 ? style.HeightMult : 2000000;

        if (style.FixedScaleFlag)
        {
            scale *= this.View.ViewPosition.GetViewZoomLevel();
        }

        if (style.SymbolId == -1 || font.IsWide)
        {
            DrawDefaultSymbol();
            return;
        }

        short symbolId = style.SymbolId;

        mapPaint.setStyle(Style.FILL_AND_STROKE);

        double baseHeight = (double)(int)(drawHeightMultiplier * style.Scale) * 6.0 * .001 * font.Scale * scale * 1.0;
        double drawHeight = (double)font.Height * baseHeight;

        if (drawHeight < GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
        {
            DrawDefaultSymbol();
            return;
        }

        double xOrigin = style.OriginOffsetX;
        double yOrigin = style.OriginOffsetY;
        double angleOffset = style.AngleOffset;

        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;
        float origStartX = (float)info.PointBufferX[0];
        float origStartY = (float)info.PointBufferY[0];

        double drawAngle = inElement.Rotation + angleOffset;
        double lineSpacing = baseHeight * 1.45;

        DoublePoint point2 = GetTextJustificationOffsets(justification);
        point2.Y = point2.Y + 1.0;

        if (lineSpacing > 16000.0)
        {
            lineSpacing = 16000.0;
        }

        String symbolText = Character.toString((char)symbolId);

        Typeface stockFont = Typeface.create(font.FontName, Typeface.NORMAL);
        GTViewer gtviewer = (GTViewer)appContext.getApplicationContext();
        File fontFile = new File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, font.Filename));

        if (!font.Filename.equals("") && fontFile.exists())
        {
            stockFont = Typeface.createFromFile(fontFile);
        }

        mapPaint.setTypeface(stockFont);
        mapPaint.setTextSize((float)lineSpacing);

        FontMetrics fontMTX = mapPaint.getFontMetrics();
        Rect r = new Rect();
        mapPaint.getTextBounds(symbolText, 0, symbolText.length(), r);
        float textWidth = mapPaint.measureText(symbolText);
        float textHeight = fontMTX.descent - fontMTX.ascent;

        DoublePoint rotateBasePoint = new DoublePoint(0.0, 0.0);
        DoublePoint point3 = new DoublePoint((float)(point2.X * textWidth + xOrigin * scale), (float)(-(1.0 - point2.Y) * textHeight - yOrigin * scale));

        double startAngle = -drawAngle;
        DoublePoint point4 = GTI_Geometry.RotatePoint(rotateBasePoint, startAngle, point3);
        DoublePoint rotPoint4 = GTI_Geometry.RotatePoint(rotateBasePoint, startAngle, new DoublePoint(0.0, lineSpacing));

        float screenX = (float)((double)(float)(origStartX - point4.X) + rotPoint4.X);
        float screenY = (float)((double)(float)(origStartY - point4.Y) + rotPoint4.Y);

        mapPaint.setAntiAlias(true);
        mapCanvas.save();
        mapCanvas.rotate(-(float)(drawAngle * (180.0 / Math.PI)), screenX, screenY);

        info.PointBufferCount = 5;
        info.PointBufferX[0] = screenX;
        info.PointBufferY[0] = screenY;
        info.PointBufferX[1] = screenX + textWidth;
        info.PointBufferY[1] = info.PointBufferY[0];
        info.PointBufferX[2] = info.PointBufferX[1];
        info.PointBufferY[2] = screenY - textHeight;
        info.PointBufferX[3] = info.PointBufferX[0];
        info.PointBufferY[3] = info.PointBufferY[2];
        info.PointBufferX[4] = info.PointBufferX[0];
        info.PointBufferY[4] = info.PointBufferY[0];

        mapPaint.setColor(CurrentColor);
        info.PointBufferX[5] = drawHeight;

        mapCanvas.restore();
    }

    /**
     * World-unit outline for a TrueType symbol, built as in GetTrueTypeFontTextRectangle. The
     * one-character string is measured, scaled by baseHeight * 1.505 / lineSpacing (about 1.038),
     * justified by the style's code, and rotated about the element's origin by Rotation plus
     * AngleOffset. Entry 5 receives the height used for the size test. A height below
     * MIN_TEXT_SYMBOL_SIZE returns with PointBuffer unchanged.
     */
    public void GetTrueTypeFontSymbolRectangle2(GTViewer_TrueType_Font font, GTV_Symbol32_Element inElement)
    {
        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;
        double drawAngle = inElement.Rotation;
        float origStartX = inElement.Origin.X;
        float origStartY = inElement.Origin.Y;

        GTViewer_StyleDef style = this.CurrentStyleDefinition;
        byte justification = style.Justification;

        double heightMultiplier = style.HeightMult != -1 ? style.HeightMult : 2000000L;
        long drawHeightMultiplier = (long)(heightMultiplier * style.Scale);

        double ovGroupFactor;

        if (style != null)
        {
            if (style.FixedScaleFlag)
            {
                ovGroupFactor = this.View.ViewPosition.GetViewZoomLevel() * 1.0;
            }
            else
            {
                ovGroupFactor = 1.0;
            }
        }
        else
        {
            ovGroupFactor = 1.0;
        }

        DoublePoint point2 = GetTextJustificationOffsets(justification);

        double baseHeight = (double)drawHeightMultiplier * 6.0 * .001 * ovGroupFactor;
        double lineSpacing = 1.45 * baseHeight;
        double drawHeight = (double)font.Height * baseHeight;

        double symbolAngle = drawAngle + style.AngleOffset;
        short symbolId = style.SymbolId;

        if (Math.abs(drawHeight) < GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
        {
            return;
        }

        Typeface stockFont = Typeface.create(font.FontName, Typeface.NORMAL);
        GTViewer gtviewer = (GTViewer)appContext.getApplicationContext();
        File fontFile = new File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath, font.Filename));

        if (!font.Filename.equals("") && fontFile.exists())
        {
            stockFont = Typeface.createFromFile(fontFile);
        }

        mapPaint.setTypeface(stockFont);
        mapPaint.setTextSize((float)lineSpacing);

        FontMetrics fontMTX = mapPaint.getFontMetrics();
        String symbolText = Character.toString((char)symbolId);
        float textWidth = mapPaint.measureText(symbolText);
        float textHeight = fontMTX.descent - fontMTX.ascent;

        // Convert the measured pixel sizes back into element units
        double correctionHeight = baseHeight * 1.505 / lineSpacing;
        double scaledWidth = (double)textWidth * correctionHeight;
        double scaledHeight = (double)textHeight * correctionHeight;

        float offsetX = (float)(-point2.X * scaledWidth);
        float offsetY = (float)(-(1.0 - point2.Y) * scaledHeight);

        DoublePoint rotPoint3 = new DoublePoint(0.0, 0.0);
        DoublePoint rotPoint2 = new DoublePoint(offsetX, offsetY);
        DoublePoint rotPoint4 = GTI_Geometry.RotatePoint(rotPoint3, symbolAngle, rotPoint2);
        double rotX = rotPoint4.X;
        double rotY = rotPoint4.Y;

        double originX = origStartX;
        double originY = origStartY;
        rotPoint3.X = originX;
        rotPoint3.Y = originY;

        DoublePoint rotPoint = new DoublePoint(originX, originY);
        rotPoint2.X = scaledWidth + originX;
        rotPoint2.Y = originY;
        DoublePoint rotPoint5 = GTI_Geometry.RotatePoint(rotPoint3, symbolAngle, rotPoint2);
        rotPoint2.X = scaledWidth + originX;
        rotPoint2.Y = originY + scaledHeight;
        DoublePoint rotPoint6 = GTI_Geometry.RotatePoint(rotPoint3, symbolAngle, rotPoint2);
        rotPoint2.X = originX;
        rotPoint2.Y = originY + scaledHeight;
        DoublePoint rotPoint7 = GTI_Geometry.RotatePoint(rotPoint3, symbolAngle, rotPoint2);

        info.PointBufferCount = 5;
        info.PointBufferX[0] = rotPoint.X + rotX;
        info.PointBufferY[0] = rotPoint.Y + rotY;

        info.PointBufferX[1] = rotPoint5.X + rotX;
        info.PointBufferY[1] = rotPoint5.Y + rotY;

        info.PointBufferX[2] = rotPoint6.X + rotX;
        info.PointBufferY[2] = rotPoint6.Y + rotY;

        info.PointBufferX[3] = rotPoint7.X + rotX;
        info.PointBufferY[3] = rotPoint7.Y + rotY;

        info.PointBufferX[4] = info.PointBufferX[0];
        info.PointBufferY[4] = info.PointBufferY[0];

        info.PointBufferX[5] = drawHeight;
    }

    /**
     * Draws the style's SymbolId glyph from a stroke font. Length and height multipliers default
     * to 2000000. The style's origin offsets are added to each glyph coordinate in font units
     * before scaling, and the glyph is rotated about the anchor in PointBufferX[0]/Y[0] by the
     * element's Rotation plus AngleOffset. Missing ids, wide fonts, missing glyphs and sizes below
     * MIN_TEXT_SYMBOL_SIZE draw the default circle.
     */
    public void DrawStandardSymbol(GTViewer_Standard_Font font, GTV_Symbol32_Element inElement)
    {
        GTViewer_StyleDef style = this.CurrentStyleDefinition;
        double scale = this.View.ViewPosition.ViewScale;

        int drawLengthMultiplier = style.LengthMult != -1 ? style.LengthMult : 2000000;
        int drawHeightMultiplier = 2000000;

        if (style.HeightMult != -1)
        {
            drawHeightMultiplier = style.HeightMult;
        }

        if (style.FixedScaleFlag)
        {
            scale *= this.View.ViewPosition.GetViewZoomLevel();
        }

        if (style.SymbolId == -1 || font.IsWide)
        {
            DrawDefaultSymbol();
            return;
        }

        GTViewer_Font_Character fontChar = font.GetCharacter(style.SymbolId);

        if (fontChar == null || fontChar.StrokeList == null)
        {
            DrawDefaultSymbol();
            return;
        }

        // HeightMult 2000000, font.Scale 0.0001, style Scale 1 and scale 0.05 give 2000000 * 0.001
        // * 0.0001 * 0.05 = 0.01 per font unit, so a glyph of Height 100 measures 1 pixel in the
        // test below.
        double drawHeight = (double)drawHeightMultiplier * .001 * font.Scale * style.Scale * scale;

        if ((double)font.Height * drawHeight < GTViewer_Constants.MIN_TEXT_SYMBOL_SIZE)
        {
            DrawDefaultSymbol();
            return;
        }

        double drawLength = (double)drawLengthMultiplier * .001 * font.Scale * style.Scale * scale;
        double xOrigin = style.OriginOffsetX;
        double yOrigin = style.OriginOffsetY;
        double angleOffset = style.AngleOffset;

        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;
        float origStartX = (float)info.PointBufferX[0];
        float origStartY = (float)info.PointBufferY[0];

        double startAngle = -(inElement.Rotation + angleOffset);
        double cosVal = Math.cos(startAngle);
        double sinVal = Math.sin(startAngle);

        for (int j = 0; j < fontChar.StrokeList.length; j++)
        {
            GTViewer_Font_Stroke fontStroke = fontChar.StrokeList[j];

            if (fontStroke.PointCount == 0)
            {
                continue;
            }

            info.PointBufferCount = 0;//Clear it for reuse

            int strokeColor;

            // Colour comes from emphasis first, then from the stroke's colour id; id 0 uses
            // CurrentColor.
            if (this.View.EmphasizeSessionGraphicsActive)
            {
                strokeColor = this.View.EmphasizeColor;
            }
            else if (fontStroke.ColorId == 0)
            {
                strokeColor = CurrentColor;
            }
            else
            {
                strokeColor = GtmFile.FontColor.get(fontStroke.ColorId).intValue();
            }

            int rciStartIndex = 0;

            if (fontStroke.StrokeType == 25) //Region connect
            {
                rciStartIndex = fontStroke.XList[0] + 1;
            }

            for (int k = rciStartIndex; k < fontStroke.PointCount; k++)
            {
                // With xOrigin 2, a glyph point at x 3 is scaled as 5 font units.
                double xVal = (fontStroke.XList[k] + xOrigin) * drawLength;
                double yVal = (fontStroke.YList[k] + yOrigin) * drawHeight;

                info.PointBufferX[info.PointBufferCount] = (float)(xVal * cosVal - yVal * sinVal + origStartX);
                info.PointBufferY[info.PointBufferCount] = (float)(xVal * sinVal + yVal * cosVal + origStartY);
                info.PointBufferCount++;
            }

            switch (fontStroke.StrokeType)
            {
                case 0: // Stick it
                    mapPaint.setStyle(Style.STROKE);
                    mapPaint.setColor(strokeColor);
                    // The end index is the stroke's PointCount, which equals the buffer count for
                    // every stroke type except region connect.
                    DrawStyledLine(info.PointBufferX, info.PointBufferY, 0, fontStroke.PointCount, 0);
                    break;
                case 1: // Draw stroke box filled in
                    mapPaint.setColor(strokeColor);
                    mapPaint.setStyle(Style.FILL_AND_STROKE);

                    Path drawPath = new Path();
                    drawPath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);

                    for (int v = 1; v < fontStroke.PointCount; v++)
                    {
                        drawPath.lineTo((float)info.PointBufferX[v], (float)info.PointBufferY[v]);
                    }

                    mapCanvas.drawPath(drawPath, mapPaint);
                    break;
                case 2:
                case 10:
                    if (this.HighlightFlag == false || fontStroke.StrokeType == 2)
                    {
                        mapPaint.setColor(CurrentBackgroundColor);
                        mapPaint.setStyle(Style.FILL_AND_STROKE);

                        Path excisePath = new Path();
                        excisePath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);

                        for (int v = 1; v < fontStroke.PointCount; v++)
                        {
                            excisePath.lineTo((float)info.PointBufferX[v], (float)info.PointBufferY[v]);
                        }

                        mapCanvas.drawPath(excisePath, mapPaint);
                    }
                    break;
                // Chunks are closed and filled with the even-odd rule, so a chunk lying inside
                // another leaves a hole.
                case 25:
                    mapPaint.setColor(strokeColor);
                    mapPaint.setStyle(Style.FILL_AND_STROKE);
                    int chunkCount = fontStroke.XList[0];

                    Path simplePath = new Path();
                    simplePath.setFillType(FillType.EVEN_ODD);

                    int chunkIndex = 0;
                    int ptIndex = 0;
                    int pointIndex = 0;

                    while (chunkIndex < chunkCount)
                    {
                        chunkIndex++;
                        int chunkSize = fontStroke.XList[chunkIndex];
                        int finalPt = ptIndex + chunkSize;
                        if (ptIndex != finalPt - 1)
                        {
                            simplePath.moveTo((float)info.PointBufferX[pointIndex], (float)info.PointBufferY[pointIndex]);
                            pointIndex++;
                            for (int p = 1; p < chunkSize; p++)
                            {
                                simplePath.lineTo((float)info.PointBufferX[pointIndex], (float)info.PointBufferY[pointIndex]);
                                pointIndex++;
                            }
                            simplePath.close();
                            ptIndex = finalPt;
                        }
                        else
                        {
                            pointIndex++;
                        }
                    }

                    mapCanvas.drawPath(simplePath, mapPaint);
                    break;
            }
        }
    }

    /**
     * Resolves the font as DrawText does and writes the element's outline into PointBuffer. false
     * means the font id did not resolve and nothing was written.
     */
    public boolean GetTextRectangleFromElement(GTV_Text32_Element inElement)
    {
        short fontId = inElement.FontId;

        if (this.CurrentStyleDefinition != null && CurrentStyleDefinition.FontId != -1)
        {
            fontId = CurrentStyleDefinition.FontId;
        }

        GTViewer_Base_Font font = this.GtmFile.Fonts.GetFont(fontId);

        if (font == null)
        {
            return false;
        }

        GetTextRectangle(font, inElement);

        return true;
    }

    /**
     * Chooses the rectangle routine by font kind, matching the draw dispatch in DrawText. The
     * results are in world units in PointBuffer, and only the TrueType route sets PointBufferX[5].
     */
    public void GetTextRectangle(GTViewer_Base_Font font,GTV_Text32_Element inTextElement)
    {
        if (font.IsTrueType)
        {
            GetTrueTypeFontTextRectangle((GTViewer_TrueType_Font)font, inTextElement);
        }
        else if (font.FontType == GTViewer_Base_Font.GTViewer_FontType.Text)
        {
            GetStandardFontTextRectangle((GTViewer_Standard_Font)font, inTextElement);
        }
        else
        {
            GetStandardFontTextSymbolRectangle((GTViewer_Standard_Font)font, inTextElement);
        }
    }

    /**
     * World-unit outline for a stroke-font symbol element. No style, no SymbolId, a wide font or a
     * missing glyph each give a 10-unit square around the element's origin. Otherwise the glyph's
     * extents in font units, shifted by the style's origin offsets, are scaled, rotated by
     * Rotation plus AngleOffset, flipped in Y and placed at the origin plus those offsets. With
     * extents 0 to 10 by 0 to 20, scales of 0.5 and no rotation, the corners relative to the
     * anchor are (0, 0), (0, -10), (5, -10) and (5, 0).
     */
    public void GetStandardSymbolRectangle(GTViewer_Standard_Font font, GTV_Symbol32_Element inElement)
    {
        GTViewer_StyleDef style = this.CurrentStyleDefinition;
        GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;

        if (style == null)
        {
            double originX = inElement.Origin.X;
            double originY = inElement.Origin.Y;
            info.PointBufferCount = 5;
            info.PointBufferX[0] = originX - 5.0;
            info.PointBufferY[0] = originY - 5.0;
            info.PointBufferX[1] = originX - 5.0;
            info.PointBufferY[1] = originY + 5.0;
            info.PointBufferX[2] = originX + 5.0;
            info.PointBufferY[2] = originY + 5.0;
            info.PointBufferX[3] = originX + 5.0;
            info.PointBufferY[3] = originY - 5.0;
            info.PointBufferX[4] = originX - 5.0;
            info.PointBufferY[4] = originY - 5.0;
            return;
        }

        int drawLengthMultiplier;
        int drawHeightMultiplier = 2000000;

        if (style.LengthMult != -1)
        {
            drawLengthMultiplier = style.LengthMult;
        }
        else
        {
            drawLengthMultiplier = 2000000;
        }

        if (style.HeightMult != -1)
        {
            drawHeightMultiplier = style.HeightMult;
        }

        double xOffset = style.OriginOffsetX;
        double yOffset = style.OriginOffsetY;
        double angleOffset = style.AngleOffset;

        double fixedScale;

        // With FixedScaleFlag, both CurrentFixedScale and the zoom level apply, whereas the text
        // rectangles use the zoom level alone.
        if (style.FixedScaleFlag)
        {
            fixedScale = CurrentFixedScale * this.View.ViewPosition.GetViewZoomLevel();
        }
        else
        {
            fixedScale = 1.0;
        }

        if (style.SymbolId == -1)
        {
            double originX = inElement.Origin.X;
            double originY = inElement.Origin.Y;
            info.PointBufferCount = 5;
            info.PointBufferX[0] = originX - 5.0;
            info.PointBufferY[0] = originY - 5.0;
            info.PointBufferX[1] = originX - 5.0;
            info.PointBufferY[1] = originY + 5.0;
            info.PointBufferX[2] = originX + 5.0;
            info.PointBufferY[2] = originY + 5.0;
            info.PointBufferX[3] = originX + 5.0;
            info.PointBufferY[3] = originY - 5.0;
            info.PointBufferX[4] = originX - 5.0;
            info.PointBufferY[4] = originY - 5.0;
            return;
        }

        short symbolId = style.SymbolId;
        double drawAngle = angleOffset + inElement.Rotation;

        if (font.IsWide)
        {
            double originX = inElement.Origin.X;
            double originY = inElement.Origin.Y;
            info.PointBufferCount = 5;
            info.PointBufferX[0] = originX - 5.0;
            info.PointBufferY[0] = originY - 5.0;
            info.PointBufferX[1] = originX - 5.0;
            info.PointBufferY[1] = originY + 5.0;
            info.PointBufferX[2] = originX + 5.0;
            info.PointBufferY[2] = originY + 5.0;
            info.PointBufferX[3] = originX + 5.0;
            info.PointBufferY[3] = originY - 5.0;
            info.PointBufferX[4] = originX - 5.0;
            info.PointBufferY[4] = originY - 5.0;
            return;
        }

        GTViewer_Font_Character fontChar = font.GetCharacter(symbolId);

        if (fontChar == null || fontChar.StrokeList == null)
        {
            double originX = inElement.Origin.X;
            double originY = inElement.Origin.Y;
            info.PointBufferCount = 5;
            info.PointBufferX[0] = originX - 5.0;
            info.PointBufferY[0] = originY - 5.0;
            info.PointBufferX[1] = originX - 5.0;
            info.PointBufferY[1] = originY + 5.0;
            info.PointBufferX[2] = originX + 5.0;
            info.PointBufferY[2] = originY + 5.0;
            info.PointBufferX[3] = originX + 5.0;
            info.PointBufferY[3] = originY - 5.0;
            info.PointBufferX[4] = originX - 5.0;
            info.PointBufferY[4] = originY - 5.0;
            return;
        }

        double anchorX = inElement.Origin.X + style.OriginOffsetX;
        double anchorY = inElement.Origin.Y + style.OriginOffsetY;
        double drawLength = (double)drawLengthMultiplier * .001 * font.Scale * style.Scale * fixedScale;
        double drawHeight = (double)drawHeightMultiplier * .001 * font.Scale * style.Scale * fixedScale;

        double startAngle = -drawAngle;
        double cosVal = Math.cos(startAngle);
        double sinVal = Math.sin(startAngle);

        DoubleRange bounds = new DoubleRange();

        for (int j = 0; j < fontChar.StrokeList.length; j++)
        {
            GTViewer_Font_Stroke fontStroke = fontChar.StrokeList[j];

            if (fontStroke.PointCount == 0)
            {
                continue;
            }

            int rciStartIndex = 0;

            if (fontStroke.StrokeType == 25) //Region connect
            {
                rciStartIndex = fontStroke.XList[0] + 1;
            }

            for (int k = rciStartIndex; k < fontStroke.PointCount; k++)
            {
                bounds.AddPointFromXY(fontStroke.XList[k], fontStroke.YList[k]);
            }
        }

        double lowX = (bounds.XLow + xOffset) * drawLength;
        double lowY = (bounds.YLow + yOffset) * drawHeight;
        double highX = (bounds.XHigh + xOffset) * drawLength;
        double highY = (bounds.YHigh + yOffset) * drawHeight;

        double lowXCos = lowX * cosVal;
        double lowYSin = lowY * sinVal;
        double lowXSin = lowX * sinVal;
        double lowYCos = lowY * cosVal;

        // Y is negated before the anchor is added, so larger glyph Y values give smaller world Y
        // here.
        DoublePoint point = new DoublePoint(lowXCos - lowYSin + anchorX, -(lowXSin + lowYCos) + anchorY);

        double highYSin = highY * sinVal;
        double highYCos = highY * cosVal;

        DoublePoint point1 = new DoublePoint(lowXCos - highYSin + anchorX, -(lowXSin + highYCos) + anchorY);

        double highXCos = highX * cosVal;
        double highXSin = highX * sinVal;

        DoublePoint point2 = new DoublePoint(highXCos - highYSin + anchorX, -(highYCos + highXSin) + anchorY);
        DoublePoint point3 = new DoublePoint(highXCos - lowYSin + anchorX, -(highXSin + lowYCos) + anchorY);

        info.PointBufferCount = 5;
        info.PointBufferX[0] = point.X;
        info.PointBufferY[0] = point.Y;
        info.PointBufferX[1] = point1.X;
        info.PointBufferY[1] = point1.Y;
        info.PointBufferX[2] = point2.X;
        info.PointBufferY[2] = point2.Y;
        info.PointBufferX[3] = point3.X;
        info.PointBufferY[3] = point3.Y;
        info.PointBufferX[4] = info.PointBufferX[0];
        info.PointBufferY[4] = info.PointBufferY[0];
    }

        /**
         * NoFillFlag wins. Otherwise a style Fill of -1 keeps the element's own fill state, 1
         * fills, and any other value, such as 0 or 2, leaves the shape unfilled.
         */
        public boolean IsFilledInContext(GTV_Base_Element inElement)
        {
            if (this.NoFillFlag == true)
            {
                return false;
            }

            boolean fillState = inElement.IsFilled();

            if (this.CurrentStyleDefinition != null && this.CurrentStyleDefinition.Fill != -1)
            {
                fillState = (this.CurrentStyleDefinition.Fill == 1);
            }

            return fillState;
    }
    
        /**
         * Fills the prepared points in PointBuffer with fillCol using the winding rule, then
         * outlines the same closed path in borderCol with the pen's current width and dash. Fewer
         * than two points draw nothing. mapPaint is left stroking in borderCol.
         */
        public void DrawFilledShape()
        {
        	GTViewer_SegmentedLineInfo info = this.SegmentedLineInfo;

            if (info.PointBufferCount < 2)
            {
                return;
            }
            
            Path shapePath = new Path();
            shapePath.moveTo((float)info.PointBufferX[0], (float)info.PointBufferY[0]);
            
            for (int i=1;i < info.PointBufferCount;i++){
            	shapePath.lineTo((float)info.PointBufferX[i], (float)info.PointBufferY[i]);
            }
            
            shapePath.close();
            
            shapePath.setFillType(Path.FillType.WINDING);
            mapPaint.setColor(fillCol);
            mapPaint.setStyle(Style.FILL);
            mapCanvas.drawPath(shapePath,mapPaint);
        
            mapPaint.setColor(borderCol);
            mapPaint.setStyle(Style.STROKE);
            mapCanvas.drawPath(shapePath,mapPaint);
        }

        /**
         * Builds an opaque colour from the low 24 bits of a packed value: red from bits 16 to 23,
         * green from 8 to 15 and blue from 0 to 7; the top byte is dropped. 0x12345678 gives
         * 0xFF345678.
         */
        public int ColorFromCompositeValue(int inValue)
        {
            int outVal = 0;
            outVal |= (inValue >> 16 & 255);
            outVal = outVal << 8;
            outVal |= (inValue >> 8 & 255);
            outVal = outVal << 8;
            outVal |= (inValue & 255);

                return Color.argb(255, (outVal >> 16 & 255), (outVal >> 8 & 255), (outVal & 255));
        }

        /**
         * Returns the extent of the text outline's first four corners. Which rectangle routine
         * runs depends on the resolved font; a font id that does not resolve gives an empty range.
         */
        public DoubleRange GetTextRange(GTV_Text32_Element inTextElement)
        {
            DoubleRange range = new DoubleRange();

            short fontId = inTextElement.FontId;

            if (this.CurrentStyleDefinition != null && CurrentStyleDefinition.FontId != -1)
            {
                fontId = CurrentStyleDefinition.FontId;
            }

            GTViewer_Base_Font font = GtmFile.Fonts.GetFont(fontId);

            if (font == null)
            {
                return range;
            }

            if (font.IsTrueType)
            {
                GetTrueTypeFontTextRectangle((GTViewer_TrueType_Font)font, inTextElement);
            }
            else if (font.FontType == GTViewer_Base_Font.GTViewer_FontType.Text)
            {
               GetStandardFontTextRectangle((GTViewer_Standard_Font)font, inTextElement);
            }
             else
             {
                 GetStandardFontTextSymbolRectangle((GTViewer_Standard_Font)font, inTextElement);
             }

            // Only the first four corners are read, since entry 4 repeats entry 0 in every
            // rectangle routine.
            for (int i = 0; i < 4; i++)
            {
                range.AddPointFromDoublePoint(new DoublePoint(SegmentedLineInfo.PointBufferX[i], SegmentedLineInfo.PointBufferY[i]));
            }

            return range;
        }
        
        /**
         * Returns the pixel width and height of the first character's stroke extents, truncated to
         * int. They are scaled by the application's GTVView ViewScale rather than this context's
         * View. Region connect strokes start at XList[0] and skip that first entry, so with a
         * header count of 2 the first point read is index 3, as in the other routines.
         */
        public Size GetSymbolSizeWithElementAndFont(GTV_Text32_Element inTextElement, GTViewer_Standard_Font font)
        {
        	GTViewer_Font_Character character = font.GetCharacter(inTextElement.Text.charAt(0));

        	GTViewer gtv = (GTViewer)GTV_Rendering_Context.this.appContext.getApplicationContext();
            double drawHeight = inTextElement.HeightMult * .001 * font.Scale * gtv.GTVView.ViewPosition.ViewScale;
            double drawLength = inTextElement.LengthMult * .001 * font.Scale * gtv.GTVView.ViewPosition.ViewScale;

            DoubleRange bounds = new DoubleRange();

            for (int j = 0; j < character.StrokeList.length; j++)
            {
            	GTViewer_Font_Stroke stroke = character.StrokeList[j];

                if (stroke.PointCount == 0)
                {
                    continue;
                }

                int rciStartIndex = 0;
                boolean foundRCIPoint = false;

                if (stroke.StrokeType == 25) //Region connect
                {
                    rciStartIndex = stroke.XList[0];
                    foundRCIPoint = true;
                }

                for (int k = rciStartIndex; k < stroke.PointCount; k++)
                {
                    if (foundRCIPoint == true)
                    {
                        foundRCIPoint = false;
                        continue;
                    }

                    bounds.AddPointFromXY(stroke.XList[k] * drawLength, stroke.YList[k] * drawHeight);
                }
            }

            return new Size((int)bounds.Width(),(int)bounds.Height());
        }
        
        /**
         * Draws an editing handle centred on (xPos, yPos), with its width doubled on high-DPI
         * screens. Mode 3 draws a light-gray circle at alpha 76 and returns. Mode 0 draws a square
         * in the inverse of the background with a 2-pixel centre dot in the background colour.
         * Mode 1 draws a light-gray circle with a centre dot in the inverse of the background, and
         * any other mode draws a white circle with a white centre dot.
         */
        public void DrawHandleAtXYUsingSizeAndMode(float xPos, float yPos, float width, int mode)
        {
            float handleWidth = width;

            if (this.highDPI == true)
            {
                handleWidth = handleWidth * 2.0f;
            }

            int handleColor = 0xFFCCCCCC; //Light Gray

            if (mode == 3) //Ghost handle mode
            {
                int ghostColor = Color.argb(76, Color.red(handleColor), Color.green(handleColor), Color.blue(handleColor)); //Translucent light gray

                mapPaint.setColor(ghostColor);
                mapPaint.setStyle(Style.FILL);

                RectF rect = new RectF(xPos - (handleWidth / 2.0f), yPos - (handleWidth / 2.0f), xPos + (handleWidth / 2.0f), yPos + (handleWidth / 2.0f));
                mapCanvas.drawOval(rect, mapPaint);
                
                mapPaint.setColor(ghostColor);
                mapPaint.setStyle(Style.STROKE);
                mapCanvas.drawOval(rect, mapPaint);
                return;
            }

            int penColor = 0xFFFFFFFF;

            if (mode == 0)
            {
                penColor = this.CurrentBackgroundColor;
                handleColor = GTI_Utilities.InvertColor(penColor);
            }
            else if (mode == 1)
            {
                penColor = GTI_Utilities.InvertColor(this.CurrentBackgroundColor);
            }
            else
            {
                handleColor = 0xFFFFFFFF;
            }

            mapPaint.setColor(handleColor);

            if (mode == 0)
            {
                mapPaint.setStyle(Style.FILL_AND_STROKE);
                mapCanvas.drawRect(new RectF(xPos - (handleWidth / 2.0f), yPos - (handleWidth / 2.0f), xPos + (handleWidth / 2.0f), yPos + (handleWidth / 2.0f)), mapPaint);
            }
            else
            {
            	mapPaint.setStyle(Style.FILL_AND_STROKE);
            	RectF rect = new RectF(xPos - (handleWidth / 2.0f), yPos - (handleWidth / 2.0f), xPos + (handleWidth / 2.0f), yPos + (handleWidth / 2.0f));
                mapCanvas.drawOval(rect, mapPaint);
            }

            mapPaint.setColor(penColor);
            mapCanvas.drawRect(new RectF(xPos - 1.0f, yPos - 1.0f, xPos + 1.0f, yPos + 1.0f), mapPaint);
        }

        /**
         * Picks one item from the hits at a point. An empty list gives null, and a single item is
         * returned as is. Otherwise the non-text item with the smallest bounding-box area wins,
         * keeping the first one on ties, and items whose range is null are skipped. Text items are
         * considered only when no non-text item had a range; then the one whose centre is nearest
         * the point wins. Areas 50, 20 and 20 pick the second item.
         */
        public GTViewer_SessionItem GetBestSelectionCandidateFromListAtPointWithTolerance(List<GTViewer_SessionItem> inMSIArray, DoublePoint inPoint, double tolerance)
        {
            int arrayCount = inMSIArray.size();

            if (arrayCount == 0)
            {
                return null;
            }

            if(inMSIArray.size() == 1){
            	return inMSIArray.get(0);
            }
            
            GTViewer_SessionItem bestCandidate = null;

            List<GTViewer_SessionItem> reducedArray = new LinkedList<GTViewer_SessionItem>();

            double minInitialArea = 0;
            double minInitialHitDistance = 0;

            for (GTViewer_SessionItem candidate : inMSIArray){
                if (candidate.Ele.GetElementType() == GTV_Base_Element.GTV_ElementType.GTV_Text32)
                {
                    reducedArray.add(candidate);
                    continue;
                }

                DoubleRange boundingRect = candidate.Ele.GetElementRange(this);

                if (boundingRect == null)
                {
                    continue;
                }

                double currentArea = boundingRect.Width() * boundingRect.Height();

                if (bestCandidate == null || currentArea < minInitialArea)
                {
                    bestCandidate = candidate;
                    minInitialArea = currentArea;
                }
            }

            if (bestCandidate != null)
            {
                return bestCandidate;
            }

            if (reducedArray.size() == 0)
            {
                return null;
            }

            //Only text is left, so pick the text closest to the point
            for (GTViewer_SessionItem textCandidate : reducedArray){
                DoublePoint centralPoint = textCandidate.Ele.GetCenterPoint(this);

                double hitDistance = GTI_Geometry.DistanceBetweenDoublePoints(centralPoint,inPoint);

                if (bestCandidate == null || minInitialHitDistance > hitDistance)
                {
                    bestCandidate = textCandidate;
                    minInitialHitDistance = hitDistance;
                }
            }

        return bestCandidate;
    }
}
