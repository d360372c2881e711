/*
 * Keeps the map view state for a GTM dataset and turns it into drawn bitmaps and feature queries.
 * Setting the pixel size, center, scale, zoom or range goes through UpdateViewInfo, which rebuilds
 * ViewRange from ViewPosition and the pixel size; the screen conversions and all later queries
 * read those fields, so a position must be set before any of them run. GetBitmap creates the
 * canvas, draws the background and rasters, then calls RenderView, which walks the displayable
 * categories through their spatial indexes and defers elements whose style has a priority.
 * RenderView then draws the priority lists, session graphics, both highlight managers,
 * data-collection markers, the view mask and a logo. The hit-test methods reuse the same
 * FilterMask, StyleDefinitions and rendering context as drawing, and ClipLines and
 * ClipLinesWithStyle clip the context's screen-space point buffer against the view rectangle.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GTViewer_View 
{
	public GTViewer_GTM GtmFile;
	public boolean Ready;
	/**
	 * World-unit size of ViewRange. It stays zero until a position exists, because UpdateViewInfo
	 * returns early while ViewPosition is null.
	 */
	public double ViewWidth, ViewHeight;
	public int ViewPixelWidth, ViewPixelHeight;
	/**
	 * Integer half of the pixel size, recomputed by SetViewPixelSize. For example, 1081x721 pixels
	 * gives (540, 360).
	 */
	public LongPoint ViewPixelCenter;

	public GTV_Rendering_Context RenderingContext;
	public GTViewer_View_Position ViewPosition;
    /**
     * World-coordinate window shown on screen. It is derived from ViewPosition and the pixel size,
     * and is only replaced when a position is present.
     */
    public DoubleRange ViewRange;
	/**
	 * Holds 2499 slots indexed by element filter id. The style manager refills it for each
	 * category and zoom before that category's elements are styled.
	 */
	public List<GTViewer_StyleDef> StyleDefinitions;
	/**
	 * Per-filter-id visibility passed to ReadElementWithFilter. Rendering and the feature queries
	 * overwrite it for each category they visit.
	 */
	public boolean FilterMask[];

	public GTViewer_Display DisplaySettings;
	
	/**
	 * Cohen–Sutherland outcode bits tested by the two clipping methods. A point past a corner can
	 * carry one vertical and one horizontal bit.
	 */
	private static final int CLIP_TOP = 0x01;
	private static final int CLIP_BOTTOM = 0x02;
	private static final int CLIP_RIGHT = 0x04;
	private static final int CLIP_LEFT = 0x08;
    
	public GTViewer_View_History ViewHistory;
	public GTViewer_Highlight_Manager HighlightMgr;
	/**
	 * RenderView draws this manager before HighlightMgr, so HighlightMgr items paint over it.
	 */
	public GTViewer_Highlight_Manager WebAppHighlightMgr = null;
	/**
	 * RenderView clears this flag while session graphics draw and restores the saved value
	 * afterwards.
	 */
	public boolean EmphasizeSessionGraphicsActive = false;
	public boolean ShowSessionGraphics = true;
	public int EmphasizeColor = Color.argb(255, 0xcc, 0xcc, 0xcc);
	public int EmphasizeFillColor = Color.argb(102, 0xcc, 0xcc, 0xcc);
	/**
	 * World range left unshaded. When it is set, RenderView fills everything on screen outside it
	 * with maskColor; null turns the mask off.
	 */
	public DoubleRange maskRange = null;
	public int maskColor = Color.argb(255, 0x7f, 0x7f, 0x7f);
	/**
	 * Assigned by GetBitmap and AddHighlight. RenderView's logo step, GetFeaturesAtPoint and
	 * ComputeMeasuredDistance dereference it, so one of those two methods must run first.
	 */
	private GTViewer gtviewer;
	/**
	 * Reset to zero by GetBitmap and incremented once for each element, priority item, session
	 * item or highlight rendered.
	 */
	public int featuresCount = 0;
	
	public GTViewer_View(GTViewer_GTM gtm, int pix_w, int pix_h, Context c)
	{
		GtmFile = gtm;
		ViewPosition = null;
		ViewRange = null;
		Ready = false;
		ViewPixelWidth = 0;
		ViewPixelHeight = 0;
		ViewWidth = 0;
		ViewHeight = 0;
		ViewPixelCenter = null;

		// The rendering context is built before SetViewPixelSize and SetBackgroundColor, because
		// the background color is stored on it.
		RenderingContext = new GTV_Rendering_Context();
		RenderingContext.Initialize(c);

		StyleDefinitions = new ArrayList<GTViewer_StyleDef>();
		// Pre-filling with nulls gives the list 2499 entries, so get(filterId) works for ids 0 to
		// 2498 before any style initialization fills them.
		for (int i = 0; i < 2499; i++)
		{
			StyleDefinitions.add(null);
		}

		FilterMask = new boolean[2499];

		// ViewPosition is still null here, so only the pixel fields are set and ViewRange stays
		// null until a position call.
		SetViewPixelSize(pix_w, pix_h);
		RenderingContext.View = this;
		RenderingContext.GtmFile = GtmFile;
		// The color table named "ColorFile" supplies the initial background color that GetBitmap
		// paints first.
		RenderingContext.CurrentColorTable = GtmFile.ColorTables.GetColorTable("ColorFile");

		SetBackgroundColor(RenderingContext.CurrentColorTable.BackgroundColor);

		DisplaySettings = new GTViewer_Display(gtm);

		ViewHistory = new GTViewer_View_History();
		HighlightMgr = new GTViewer_Highlight_Manager();
		WebAppHighlightMgr = new GTViewer_Highlight_Manager();
		EmphasizeSessionGraphicsActive = false;
	}


	/**
	 * A width or height of zero or less is rejected with false and leaves the previous size and
	 * center untouched.
	 */
	public boolean SetViewPixelSize(int pix_w, int pix_h)
	{
		if ((pix_w <= 0) || (pix_h <= 0)) return false;
		ViewPixelWidth = pix_w;
		ViewPixelHeight = pix_h;
		ViewPixelCenter = new LongPoint(ViewPixelWidth / 2, ViewPixelHeight / 2);
		UpdateViewInfo();
		return true;
	}


	/**
	 * Builds a new position object rather than mutating the current one, then refreshes ViewRange
	 * from it.
	 */
	public void SetViewPosition(double ctr_x, double ctr_y, double scale)
	{
		ViewPosition = new GTViewer_View_Position(new DoublePoint(ctr_x, ctr_y), scale);
		UpdateViewInfo();
	}
	/**
	 * Needs an existing ViewPosition. The zoom is applied to that object first, so the recentering
	 * call below keeps the scale the zoom produced.
	 */
	public void SetViewPositionWithZoom(double ctr_x, double ctr_y, double zoom)
	{
		ViewPosition.SetViewZoomLevel(zoom);
		SetViewPosition(ctr_x, ctr_y);
	}
	/**
	 * Recenters at the current ViewPosition scale, so ViewPosition must already be set.
	 */
	public void SetViewPosition(double ctr_x, double ctr_y)
	{
		SetViewPosition(ctr_x, ctr_y, ViewPosition.ViewScale);
	}

	public void SetViewZoomLevel(double zoom)
	{
		ViewPosition.SetViewZoomLevel(zoom);
		UpdateViewInfo();
	}

	public void SetViewScale(double scale)
	{
		ViewPosition.ViewScale = scale;
		UpdateViewInfo();
	}

	/**
	 * ComputeViewPos returns null for an uninitialized range. ViewPosition then becomes null and
	 * UpdateViewInfo leaves the previous ViewRange in place.
	 */
	public void SetViewRange(DoubleRange rng)
	{
		ViewPosition = ComputeViewPos(rng, 1.0);
		UpdateViewInfo();
	}

	public void SetViewPosition(DoublePoint ctr)
	{
		SetViewPosition(ctr.X, ctr.Y);
	}
	public void SetViewPosition(DoublePoint ctr, double zoom)
	{
		SetViewPositionWithZoom(ctr.X, ctr.Y, zoom);
	}

	/**
	 * ViewRange, ViewWidth and ViewHeight only change when a position exists. Until then they keep
	 * their constructor values.
	 */
	private void UpdateViewInfo()
	{
		if (ViewPosition == null) return;
		ViewRange = ComputeViewRange(ViewPosition);

		ViewHeight = ViewRange.Height();
		ViewWidth = ViewRange.Width();
	}

	/**
	 * Half the pixel size divided by the scale gives the half-extent in world units. Only the
	 * scale comes from pos; the center is read from the current ViewPosition field. For example,
	 * 800x600 pixels at scale 2 around (1000, 500) gives half-extents 200 and 150 and the range
	 * (800, 350)-(1200, 650).
	 */
	public DoubleRange ComputeViewRange(GTViewer_View_Position pos)
	{
		double wd = ((double)ViewPixelWidth / 2);
		double ht = ((double)ViewPixelHeight / 2);

		wd = (wd) / pos.ViewScale;
		ht = (ht) / pos.ViewScale;

		return new DoubleRange(ViewPosition.ViewCenter.X - wd, ViewPosition.ViewCenter.Y - ht,
				ViewPosition.ViewCenter.X + wd, ViewPosition.ViewCenter.Y + ht);
	}

	/**
	 * Fits the range by height first and keeps that scale if the width, with a 10% margin, still
	 * fits; otherwise it fits by width. For example, 1000x500 pixels and a range 400 wide and 100
	 * tall give scale1 = 5; 400*5*1.1 = 2200 is more than 1000, so the scale becomes 1000/400 =
	 * 2.5.
	 */
	private GTViewer_View_Position ComputeViewPos(DoubleRange rng, double maxScaleFactor)
	{
		if (!rng.Initialized) return null;
		DoublePoint ctr = rng.GetCenter();

		double scale1 = ((double)ViewPixelHeight / (rng.Height() * maxScaleFactor));
		double scale2;
		if ((rng.Width() * scale1 * 1.10) <= ViewPixelWidth) 
			scale2 = scale1;
		else
			scale2 = ((double)ViewPixelWidth / (rng.Width() * maxScaleFactor));
		return new GTViewer_View_Position(ctr, scale2);
	}

	/**
	 * World Y grows upward and screen y grows downward, so the offset from the center is
	 * subtracted from the pixel height. For example, with center (100, 100), scale 2 and 400x300
	 * pixels, the world point (110, 120) maps to x = 20+200 = 220 and y = 300-(40+150) = 110. The
	 * results are cast to int.
	 */
	public LongPoint ToScreenCoordinate(LongPoint pnt)
	{
		return new LongPoint(
				(int)(((pnt.X - ViewPosition.ViewCenter.X) * ViewPosition.ViewScale) + (double)ViewPixelCenter.X),
				(int)((double)ViewPixelHeight - (((pnt.Y - ViewPosition.ViewCenter.Y) * ViewPosition.ViewScale) + (double)ViewPixelCenter.Y)));
	}

	/**
	 * Same mapping as the LongPoint overload, but it keeps fractional pixels.
	 */
	public DoublePoint ToScreenCoordinate(DoublePoint pnt)
	{
		return new DoublePoint(
				((pnt.X - ViewPosition.ViewCenter.X) * ViewPosition.ViewScale) + (double)ViewPixelCenter.X,
				(double)ViewPixelHeight - (((pnt.Y - ViewPosition.ViewCenter.Y) * ViewPosition.ViewScale) + (double)ViewPixelCenter.Y));
	}


	/**
	 * Inverse of ToScreenCoordinate: the screen y is flipped back against the pixel height before
	 * it is divided by the scale.
	 */
	public DoublePoint FromScreenCoordinate(LongPoint pnt)
	{
		return new DoublePoint(ViewPosition.ViewCenter.X + (((double)pnt.X - (double)ViewPixelCenter.X) / ViewPosition.ViewScale),
				ViewPosition.ViewCenter.Y + (((double)ViewPixelHeight - (double)pnt.Y - (double)ViewPixelCenter.Y) / ViewPosition.ViewScale));
	}

	/**
	 * Same inverse as FromScreenCoordinate, with each world coordinate truncated toward zero by
	 * the long cast.
	 */
	public LongPoint FromScreenCoordinateToLong(DoublePoint pnt)
	{
		return new LongPoint((long)(ViewPosition.ViewCenter.X + ((pnt.X - (double)ViewPixelCenter.X) / ViewPosition.ViewScale)),
				(long)(ViewPosition.ViewCenter.Y + (((double)ViewPixelHeight - pnt.Y - (double)ViewPixelCenter.Y) / ViewPosition.ViewScale)));
	}

	/**
	 * Single-axis forms of the screen mapping, used by the marker, mask, raster and hit-test code.
	 */
	public double ToScreenX(long x)
	{
		return ((x - ViewPosition.ViewCenter.X) * ViewPosition.ViewScale + (double)ViewPixelCenter.X);
	}

	public double ToScreenY(long y)
	{
		return ((double)ViewPixelHeight - ((y - ViewPosition.ViewCenter.Y) * ViewPosition.ViewScale + (double)ViewPixelCenter.Y));
	}

	public double FromScreenX(double x)
	{
		return ViewPosition.ViewCenter.X + (x - (double)ViewPixelCenter.X) / ViewPosition.ViewScale;
	}

	public double FromScreenY(double y)
	{
		return (ViewPosition.ViewCenter.Y + ((double)ViewPixelHeight - y - (double)ViewPixelCenter.Y) / ViewPosition.ViewScale);
	}

	/**
	 * Both edges are inclusive, so a point at x == ViewPixelWidth or y == ViewPixelHeight counts
	 * as on screen.
	 */
	public boolean IsPointOnScreen(Point pnt)
	{
		return ((pnt.x >= 0) && (pnt.x <= ViewPixelWidth) && (pnt.y >= 0) && (pnt.y <= ViewPixelHeight));
	}

	/**
	 * Draws onto RenderingContext.mapCanvas, which GetBitmap must have created. Layers go down in
	 * a fixed order, with later layers painted over earlier ones: category elements, deferred
	 * priority elements, session graphics, highlights, data-collection markers, the mask, and the
	 * logo.
	 */
	public void RenderView(Context c) throws GTI_Exception
	{
		try
		{
			double zoom_level;

			if (RenderingContext == null)
				return;

			RenderingContext.View = this;

			// Integer copy of the view window, used for every spatial-index query and overlap test
			// below.
			LongRange view_range = ViewRange.toLongRange();
			GTViewer_Category category;
			zoom_level = ViewPosition.GetViewZoomLevel();

			for (Iterator<GTViewer_Category> iterator = GtmFile.CategoryMgr.CategoryList.iterator(); iterator.hasNext();)
			{
				category = iterator.next();
				GTViewer_Filter_File filter = DisplaySettings.GetFilterForCategory(category.Id);
				if (filter != null)
				{
					// Categories are skipped when their filter's DisplayStatus is 1 or their
					// CategoryType is 2 or 3. Categories with no filter are never drawn.
					if ((filter.DisplayStatus != 1) && (category.CategoryType != 2) && (category.CategoryType != 3)) 
					{
						RenderingContext.CurrentCategory = category;
						if (filter.IsDisplayable(zoom_level))
						{
							// With no filter entries, every one of the 2499 mask slots is turned
							// on so no element is excluded by filter id.
							int filter_count = 2499;
							if ((filter != null) && (filter.FilterCount > 0))
							{
								// The returned array replaces FilterMask, so the field holds
								// whatever GetFilterMask returns for this zoom.
								FilterMask = filter.GetFilterMask(zoom_level, false, FilterMask);
								filter_count = filter.FilterCount;
							}
							else
							{
								for (int i = 0; i < 2499; i++)
								{
									FilterMask[i] = true;
								}
								filter_count = 2499;
							}

							// A category whose files do not open is skipped entirely, and no close
							// call is made for it.
							boolean opended = category.OpenGraphicAndIndexFiles();
							if(opended){
								// The category thresholds are copied onto the context so the
								// element render calls can read them.
								RenderingContext.WeightDisplayThreshold = category.WeightDisplayThreshold;
								RenderingContext.StyleDisplayThreshold = category.StyleDisplayThreshold;
								RenderingContext.PriorityDisplayThreshold = category.PriorityDisplayThreshold;

								// Refills StyleDefinitions by filter id for this category and
								// zoom; the lookup at the element loop depends on it.
								GtmFile.StyleManager.InitializeStyleInformationWithCategoryId(category.Id, zoom_level, FilterMask, filter_count, StyleDefinitions);
								boolean styleNameMapAvailable = false;
								if (category.StyleNameMap != null)
								{
									styleNameMapAvailable = category.StyleNameMap.IsAvailable();
									category.StyleNameMap.UpdateWithZoomLevel(zoom_level);
								}

								List<Long> leaf_list = category.SpatialIndexFile.GetLeafsInRange(view_range);
								long blk_id;
								GTV_Base_Element element = null;
								int savePriorityElements = 0;
								GTViewer_IndexBlock block = null;

								// A PriorityDisplayThreshold of 0 defers prioritized elements at
								// every zoom, a positive value defers them only when the zoom is
								// at or below it, and a negative value never defers them.
								if ((category.PriorityDisplayThreshold == 0) || ((category.PriorityDisplayThreshold > 0) && (zoom_level <= category.PriorityDisplayThreshold))) savePriorityElements = 1;
								for (Iterator<Long> block_iterator = leaf_list.iterator(); block_iterator.hasNext();)
								{
									blk_id = block_iterator.next();
									block = category.SpatialIndexFile.GetIndexBlock(blk_id);
									// An item range is only tested for clipping when its block
									// range needs it, since an item inside an unclipped block
									// cannot cross the view edge.
									boolean clippable = (block != null) && block.BlockRng.IsClippable(view_range);
									if (block != null)
									{
										for (int i = 0; i < block.ItemList.size(); i++)
										{
											GTViewer_SpatialIndexItem item = block.ItemList.get(i);
											if (item.ItemRng.Overlapping(view_range))
											{
												// Elements come back null when they are not drawn,
												// and those are not counted.
												element = category.GraphicsFile.ReadElementWithFilter((int)item.ItemId, FilterMask);
												if (element != null)
												{
													featuresCount = featuresCount + 1;
													boolean clip_flag = clippable ? item.ItemRng.IsClippable(view_range) : false;
													RenderingContext.ClipFlag = clip_flag;

													// The style slot for the element's filter id comes
													// first. The category's style name map is the
													// fallback, used only when the slot is empty and the
													// map reported itself available.
													RenderingContext.CurrentStyleDefinition = StyleDefinitions.get(element.ElementFilterId);
													if ((RenderingContext.CurrentStyleDefinition == null) && (element.ElementStyleDefinitionId > 0) && styleNameMapAvailable)
													{
														RenderingContext.CurrentStyleDefinition = category.StyleNameMap.GetStyleForId(element.ElementStyleDefinitionId);
													}
													// Elements with a positive style priority are queued
													// with their current category, style and clip flag
													// and drawn after all categories. The rest render
													// immediately.
													if (savePriorityElements == 1 && IsElementDrawingDeferred(RenderingContext.CurrentStyleDefinition))
													{
														SavePriorityElement(element, RenderingContext);
													}
													else
													{
														element.Render(RenderingContext);														
													}
												}
											}
										}
									}
								}
								// Each category closes its files before the next one opens.
								// Deferred items and highlights reopen them when needed, and
								// CloseAllGraphicsFiles at the end releases those.
								category.CloseGraphicAndIndexFiles();								
							}
						}
					}
				}
			}

			// Priority lists are drained from 1 upward, so elements with a higher priority number
			// paint over lower ones. Each list is cleared after drawing so the next render starts
			// empty.
			for (int priority = 1; priority <= GtmFile.StyleManager.MaxDisplayPriorities; priority++)
			{
				List<GTViewer_Priority_Item> list = RenderingContext.PriorityList.get(priority);
				GTViewer_Priority_Item item;
				for (Iterator<GTViewer_Priority_Item> iterator = list.iterator(); iterator.hasNext();)
				{
					item = iterator.next();
					RenderingContext.ClipFlag = item.clipFlag;
					RenderingContext.CurrentStyleDefinition = item.styleDef;
					RenderingContext.CurrentCategory = item.category;
					// The category's files were closed after its pass, so the graphics file is
					// reopened before its element renders.
					if(!item.category.isGraphicsFileOpen()){
						item.category.OpenGraphicAndIndexFiles();						
					}
					featuresCount = featuresCount + 1;
					item.element.Render(RenderingContext);
				}
				RenderingContext.PriorityList.get(priority).clear();
			}

			if(ShowSessionGraphics){
				// Emphasis is switched off while session items draw and restored afterwards, so
				// session graphics always appear without it.
				boolean saveEmph = EmphasizeSessionGraphicsActive;
				EmphasizeSessionGraphicsActive = false;
				// Session graphics are loaded on the first render that needs them.
				if (!GtmFile.SessionGraphicsMgr.IsInitialized()) GtmFile.SessionGraphicsMgr.Load(RenderingContext);
				if(this.GtmFile.SessionGraphicsMgr.IsAvailable()){
					this.RenderingContext.CurrentCategory = null;
					this.RenderingContext.CurrentStyleDefinition = null;
					List<GTViewer_SessionItem> session_list = GtmFile.SessionGraphicsMgr.itemList;

					for(int i=0;i < session_list.size();i++){
						final GTViewer_SessionItem sitem = session_list.get(i);

						if (sitem.IsDisplayable() && sitem.Range.Overlapping(view_range))
						{
							if (sitem.Ele != null)
							{
								// Selected session items draw with the dataset highlight color;
								// the flag is cleared after the loop so later layers start
								// unhighlighted.
								RenderingContext.HighlightFlag = sitem.IsSelected();
								RenderingContext.HighlightColor = GtmFile.HighlightColor;
								RenderingContext.ClipFlag = sitem.Range.IsClippable(view_range);

								featuresCount = featuresCount + 1;
								sitem.Ele.Render(this.RenderingContext);
							}
						}
					}

					RenderingContext.HighlightFlag = false;
				}

				EmphasizeSessionGraphicsActive = saveEmph;
			}
			GTViewer_Highlight_Manager highlightManager = null;
			// Two passes: index 0 draws WebAppHighlightMgr and index 1 draws HighlightMgr.
			for(int mgr = 0;mgr<2;mgr++){
				if(mgr ==0) highlightManager = WebAppHighlightMgr;
				else if (mgr == 1) highlightManager = HighlightMgr;
				else highlightManager = null;
				highlightManager.PrepareNewItems(this);

				final List<GTViewer_Highlight_Item> hli_list = highlightManager.GetList();
				if (hli_list.size() > 0)
				{
					RenderingContext.HighlightFlag = true;
					for(int i=0;i < hli_list.size();i++){
						final GTViewer_Highlight_Item hli = hli_list.get(i);
						// Items in mode "2" are not drawn here.
						if (!hli.HighlightMode.equals("2")) 
						{
							if (hli.Range.Overlapping(view_range))
							{
								if (hli.Ele != null)
								{
									this.RenderingContext.CurrentCategory = hli.Category;
									this.RenderingContext.ClipFlag = hli.Range.IsClippable(view_range);
									// Items without a category resolve styles under category id 0.
									int selected_category_id = 0;
									if (hli.Category != null)
									{
										selected_category_id = hli.Category.Id;
									}
									this.RenderingContext.CurrentStyleDefinition = this.GtmFile.StyleManager.GetStyleDefWithCategoryId(selected_category_id, hli.Ele.ElementFilterId, this.ViewPosition.GetViewZoomLevel());
									if ((this.RenderingContext.CurrentStyleDefinition == null) && (hli.Ele.ElementStyleDefinitionId > 0) && (hli.Category != null) && (hli.Category.StyleNameMap != null))
									{
										this.RenderingContext.CurrentStyleDefinition = hli.Category.StyleNameMap.GetStyleForId(hli.Ele.ElementStyleDefinitionId);
									}

									this.RenderingContext.HighlightColor = hli.Color;
									// The highlight element is read from the category's graphics
									// file, which was closed after its pass, so it is reopened
									// here.
									if((hli.Category!= null) && (!hli.Category.isGraphicsFileOpen())){
										hli.Category.OpenGraphicAndIndexFiles();
									}
									// Modes "3" and "4" draw a rectangle 15% larger than the item
									// range with weight 3 and the highlight flag on. The element
									// itself is then drawn with the flag off, so only the
									// rectangle carries the highlight color.
									if (hli.HighlightMode.equals("3") || hli.HighlightMode.equals("4"))
									{
										GTV_Shape32_Element rect = new GTV_Shape32_Element();
										rect.InitializePointList(5);
										DoubleRange range = hli.Range.ToDoubleRange();
										range.ExpandByPercentage(0.15);
										rect.pointList[0].X = (long)range.XLow;
										rect.pointList[0].Y = (long)range.YLow;
										rect.pointList[1].X = (long)range.XLow;
										rect.pointList[1].Y = (long)range.YHigh;
										rect.pointList[2].X = (long)range.XHigh;
										rect.pointList[2].Y = (long)range.YHigh;
										rect.pointList[3].X = (long)range.XHigh;
										rect.pointList[3].Y = (long)range.YLow;
										// The fifth point reuses the first point's object, closing
										// the ring.
										rect.pointList[4] = rect.pointList[0];
										rect.SetElementWeight((short)3);
										rect.Render(this.RenderingContext);
										this.RenderingContext.HighlightFlag = false;
									}
														
									hli.Ele.Render(this.RenderingContext);
									this.RenderingContext.HighlightFlag = true;

									// Modes "1" and "4" remove the item after it is drawn, so
									// those highlights show for a single render.
									if (hli.HighlightMode.equals("1") || hli.HighlightMode.equals("4"))
									{
										highlightManager.HighlightList.remove(hli);
									}
								}
							}
						}
					}
				}

			}

			RenderingContext.HighlightFlag = false;
			
			//Data Collection
			SharedPreferences books = PreferenceManager.getDefaultSharedPreferences(c);
			String currentProject = books.getString("project","");

			int displayDataCollection = books.getInt(currentProject+"showRecords", GtmFile.DataCollectionMgr.DisplayFlag);	
			
			if(GtmFile.DataCollectionMgr.IsDataAvailable() &&
					displayDataCollection > 0)
			{

				// A MaxDisplayThreshold of 0 shows markers at every zoom; otherwise markers show
				// only while the zoom is below it.
				if ((GtmFile.DataCollectionMgr.MaxDisplayThreshold == 0)
						|| (GtmFile.DataCollectionMgr.MaxDisplayThreshold > zoom_level))
				{
					RenderingContext.mapPaint.setStrokeWidth(5f); // set the size
					RenderingContext.mapPaint.setPathEffect(null);
					RenderingContext.mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);

					for(Map.Entry<String, GTViewer_DataCollection_RecordIndex> item : GtmFile.DataCollectionMgr.DataMap.entrySet()){
						GTViewer_DataCollection_RecordIndex wItem = item.getValue();
						if(wItem.pnt != null && view_range.ContainsPoint(wItem.pnt)) 
						{
							// recFlag is tested bitwise against the display setting, so only
							// record kinds whose bits are enabled are drawn.
							if((wItem.recFlag & displayDataCollection)!=0)
							{
								GTViewer_WebApp_Marker elem = GtmFile.GetDataCollectionMarker(wItem.recFlag);
								if(elem == null){
									continue;
								}
								RenderingContext.SetPenWeightAndLinestyle(elem.MarkerWeight, elem.MarkerLinestyleId);
								RenderingContext.mapPaint.setColor(elem.MarkerColor);

								switch(elem.MarkerMode)
								{
								// Mode 0 draws an arrow whose head sits on the record point and
								// whose tail is at the marker offset. Offsets are doubled when
								// densityDpi is 240 or more.
								case 0:
									boolean lowDensity = c.getResources().getDisplayMetrics().densityDpi >= 240? true:false;
									float x1 = (float)ToScreenX(wItem.pnt.X);
									float y1 = (float)ToScreenY(wItem.pnt.Y);
									float x2 = x1, y2 = y1;
									int multiple = lowDensity ? 2 : 1;
									
									x2+=elem.MarkerOffsetX*multiple;
									y2+=elem.MarkerOffsetY*multiple;

									drawArrowHeadLine(new float[]{x1, y1}, new float[]{x2, y2}, c);
									break;
								case 1:
									// Mode 1 draws an outline oval MarkerSize pixels across,
									// centered on the offset point.
									float diam = (float)(elem.MarkerSize / 2.0);
									float xc = (float)(ToScreenX(wItem.pnt.X) + elem.MarkerOffsetX);
									float yc = (float)(ToScreenY(wItem.pnt.Y) + elem.MarkerOffsetY);
									RenderingContext.mapPaint.setStyle(Paint.Style.STROKE);
									RenderingContext.mapCanvas.drawOval(new RectF(xc - diam , yc - diam, xc + diam, yc + diam), RenderingContext.mapPaint);
									break;
								case 2:
									// Mode 2 adds the offset and then subtracts it again, so the
									// outline rectangle runs from the record's screen point to
									// twice the offset beyond it. For example, offset (5, 5) gives
									// a 10x10 box whose corner is the point.
									float xt = (float)(ToScreenX(wItem.pnt.X)+elem.MarkerOffsetX);
									float yt = (float)(ToScreenY(wItem.pnt.Y)+elem.MarkerOffsetY);
									RenderingContext.mapPaint.setStyle(Paint.Style.STROKE);
									RenderingContext.mapCanvas.drawRect(new Rect((int)(xt-elem.MarkerOffsetX),(int)(yt-elem.MarkerOffsetY),(int)(xt+elem.MarkerOffsetX),(int)(yt+elem.MarkerOffsetY)), RenderingContext.mapPaint);									
									break;
								}
							}
						}
					}
				} 
			}
			
			if(this.maskRange != null){
				// ToScreenY of YLow gives the lower screen edge, so y is the bottom edge and yHigh
				// the top edge on screen. All four values are clamped to the screen before they
				// are compared.
				double x = ToScreenX((long)this.maskRange.XLow);
				double y = ToScreenY((long)this.maskRange.YLow);
				double xHigh = ToScreenX((long)this.maskRange.XHigh);
				double yHigh = ToScreenY((long)this.maskRange.YHigh);
				
				if(x < 0){
					x = 0;
				}else if(x > this.ViewPixelWidth){
					x = this.ViewPixelWidth;
				}
				
				if(y < 0){
					y = 0;
				}else if(y > this.ViewPixelHeight){
					y = this.ViewPixelHeight;
				}
				
				if(xHigh < 0){
					xHigh = 0;
				}else if(xHigh > this.ViewPixelWidth){
					xHigh = this.ViewPixelWidth;
				}
				
				if(yHigh < 0){
					yHigh = 0;
				}else if(yHigh > this.ViewPixelHeight){
					yHigh = this.ViewPixelHeight;
				}
				
				// When the mask range lies wholly off one side of the screen, the whole screen is
				// shaded.
				if((xHigh <= 0 && x <= 0) || (xHigh >= this.ViewPixelWidth && x >= this.ViewPixelWidth) || (y <= 0 && yHigh <= 0) || (y >= this.ViewPixelHeight && yHigh >= this.ViewPixelHeight)){
					DrawMaskPortion(RenderingContext, 0, 0, this.ViewPixelWidth, this.ViewPixelHeight);
				}
				else{
					// Otherwise up to four bands are shaded: above yHigh, left of x, right of
					// xHigh, and below y. For example, on 800x600 pixels with the range mapped to
					// x 200..600 and y 100..500, the bands are rows 0..100, columns 0..200 and
					// 600..800 between rows 100 and 500, and rows 500..600.
					if(yHigh > 0 && yHigh < this.ViewPixelHeight){
						DrawMaskPortion(RenderingContext, 0, 0, this.ViewPixelWidth, yHigh);
					}
					
					if((x < this.ViewPixelWidth && x > 0) || (yHigh > 0 && yHigh < this.ViewPixelHeight) || (y > 0 && y < this.ViewPixelHeight)){
						DrawMaskPortion(RenderingContext, 0, yHigh, x, y);
					}
					
					if((xHigh < this.ViewPixelWidth && xHigh > 0) || (yHigh > 0 && yHigh < this.ViewPixelHeight) || (y > 0 && y < this.ViewPixelHeight)){
						DrawMaskPortion(RenderingContext, xHigh, yHigh, this.ViewPixelWidth, y);
					}
					
					if(y > 0 && y < this.ViewPixelHeight){
						DrawMaskPortion(RenderingContext, 0, y, this.ViewPixelWidth, this.ViewPixelHeight);
					}
				}				
			}

			// The logo is decoded on every render and drawn at 15% of its own size in the
			// top-right corner, 5% of its height below the top. It needs gtviewer, which GetBitmap
			// sets.
			Bitmap bitmap = BitmapFactory.decodeResource(gtviewer.getResources(), R.drawable.gt_gray);
			int left = (int) (this.ViewPixelWidth - (bitmap.getWidth() * 0.15));
			int top = (int) (bitmap.getHeight() * 0.05);
			int right = (int) (left + (bitmap.getWidth() * 0.15));
			int bottom = (int) (top + (bitmap.getHeight() * 0.15));
			
			Rect dstRect = new Rect(left, top, right, bottom);
			
			RenderingContext.mapCanvas.drawBitmap(bitmap, null, dstRect, null);
			// Releases files reopened by deferred items and highlights during this render.
			GtmFile.CategoryMgr.CloseAllGraphicsFiles();
		}
		catch (Exception ex)
		{
			// Any failure is rethrown as GTI_Exception carrying only the localized message.
			throw new GTI_Exception(ex.getLocalizedMessage());
		}

	}
	
	/**
	 * Fills the axis-aligned rectangle between (xIn, yIn) and (xEnd, yEnd) with maskColor. It
	 * overwrites the shared paint's stroke width, path effect, style and color, so later drawing
	 * must set its own.
	 */
	public void DrawMaskPortion(GTV_Rendering_Context RenderingContext, double xIn, double yIn, double xEnd, double yEnd){
		RenderingContext.mapPaint.setStrokeWidth(0);
		RenderingContext.mapPaint.setPathEffect(null);
		RenderingContext.mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		RenderingContext.mapPaint.setColor(maskColor);
		Path m_path_2D = new Path();
		m_path_2D.moveTo((float)xIn,(float)yIn);
		m_path_2D.lineTo((float)xIn,(float)yEnd);
		m_path_2D.lineTo((float)xEnd,(float)yEnd);
		m_path_2D.lineTo((float)xEnd,(float)yIn);
		m_path_2D.lineTo((float)xIn,(float)yIn);
		RenderingContext.mapCanvas.drawPath(m_path_2D, RenderingContext.mapPaint); 
	}


	/**
	 * Draws a shaft from start to end and a filled triangular head whose tip is at start. The
	 * angle is taken from end toward start, and the length of 25 doubles to 50 when densityDpi is
	 * 240 or more, with a head half as wide. For example, start (100,100), end (200,100) and
	 * length 25 give a shaft from (125,100) to (175,100) and head corners at (125, 87.5) and (125,
	 * 112.5).
	 */
	public void drawArrowHeadLine(float[] start, float[] end, Context c) {
		boolean lowDensity = c.getResources().getDisplayMetrics().densityDpi >= 240? true:false;
		int length = 25;
		if(lowDensity){
			length = 2 * length;
		}
		double width = length / 2.0;
		
		double slopy = Math.atan2((start[1] - end[1]), (start[0] - end[0]));  
		double  cosy = Math.cos(slopy);  
		double siny = Math.sin(slopy); 

		Path mark = new Path();
		mark.moveTo((float)(start[0]-length*cosy), (float)(start[1]-length*siny));
		mark.lineTo((float)(end[0]+length*cosy), (float)(end[1]+length*siny));
		RenderingContext.mapCanvas.drawPath(mark, RenderingContext.mapPaint);
		mark.close();
		mark.reset();
		// arrow head at the start point
		mark.moveTo(start[0], start[1]);
		mark.lineTo((float)(start[0]-length*cosy-width*siny), (float)(start[1]-length*siny+width*cosy));
		mark.lineTo((float)(start[0]-length*cosy+width*siny), (float)(start[1]-length*siny-width*cosy));
		mark.close();	    
		RenderingContext.mapCanvas.drawPath(mark, RenderingContext.mapPaint);

	}

		/**
		 * A missing style is never deferred, so unstyled elements always render in the category
		 * pass.
		 */
		public boolean IsElementDrawingDeferred(GTViewer_StyleDef style_def)
		{
			if (style_def == null) return false;
			else return (style_def.Priority > 0);
		}

		/**
		 * Expects PriorityList to hold at least 26 lists, indexes 0 to MAX_PRIORITIES.
		 */
		public void ClearPriorityLists(GTV_Rendering_Context rc)
		{
			// The inclusive bound also clears index 0, which RenderView's drain loop, starting at
			// 1, does not reach.
			for (int i = 0; i <= GTViewer_Constants.MAX_PRIORITIES; i++)
			{
				rc.PriorityList.get(i).clear();				
			}
		}
	  
		/**
		 * Captures the category, style and clip flag now, because the context moves on to other
		 * elements before the list is drained. The style's Priority byte selects the list, so
		 * CurrentStyleDefinition must be non-null; RenderView only calls this after
		 * IsElementDrawingDeferred confirms that.
		 */
		public void SavePriorityElement(GTV_Base_Element element, GTV_Rendering_Context rc)
		{
			GTViewer_Priority_Item item = new GTViewer_Priority_Item(element, rc.CurrentCategory, rc.CurrentStyleDefinition, rc.ClipFlag);
			byte priority = rc.CurrentStyleDefinition.Priority;
			rc.PriorityList.get((int)priority).add(item);
		}

	/**
	 * GetBitmap paints this color across the new bitmap before anything else.
	 */
	public void SetBackgroundColor(int clr)
	{
		RenderingContext.CurrentBackgroundColor = clr;
	}

	/**
	 * Runs Cohen–Sutherland on each segment of PointBufferX/Y, whose first PointBufferCount
	 * entries are used. Visible pieces go to PointBufferX2/Y2, and SegmentBuffer holds the point
	 * count of each connected run. A rejected segment after a run appends a 0 entry. For example,
	 * three points whose first segment is inside and whose second lies wholly off the right edge
	 * give two output points and SegmentBuffer [2, 0].
	 */
	public void ClipLines(GTV_Rendering_Context rc)
	{
		GTViewer_SegmentedLineInfo sl_info = rc.SegmentedLineInfo;

		sl_info.PointBufferCount2 = 0;
		sl_info.SegmentBufferCount = 0;

		int pt2_cnt = 0;

		double x1 = sl_info.PointBufferX[0];
		double y1 = sl_info.PointBufferY[0];
		double x2, y2;

		for (int i = 0; i < sl_info.PointBufferCount - 1; i++)
		{
			x1 = sl_info.PointBufferX[i];
			y1 = sl_info.PointBufferY[i];
			x2 = sl_info.PointBufferX[i + 1];
			y2 = sl_info.PointBufferY[i + 1];

			// code the beginning coordinate
			byte c1 = 0;
			// Outcode for the start point: y past the pixel height sets CLIP_TOP, y below zero
			// sets CLIP_BOTTOM, then the x tests follow.
			if (y1 > ViewPixelHeight)
				c1 = CLIP_TOP;
			else if (y1 < 0)
				c1 = CLIP_BOTTOM;

			if (x1 > ViewPixelWidth)
				c1 = CLIP_RIGHT;
			else if (x1 < 0)
				c1 |= CLIP_LEFT;

			// code the second coordinate
			byte c2 = 0;
			if (y2 > ViewPixelHeight)
				c2 = CLIP_TOP;
			else if (y2 < 0)
				c2 = CLIP_BOTTOM;

			if (x2 > ViewPixelWidth)
				c2 |= CLIP_RIGHT;
			else if (x2 < 0)
				c2 |= CLIP_LEFT;

			boolean in_box = false;
			boolean out_box = false;
			do
			{
				// Both codes zero accepts the segment, and a shared bit means both ends are beyond
				// the same edge, so it is rejected. Otherwise the outside endpoint moves to the
				// boundary and is recoded, and the loop repeats.
				if ((c1 == 0) && (c2 == 0))
					in_box = true;
				else if ((c1 & c2) != 0)
					out_box = true;
				else
				{
					byte out_code = (c1 != 0) ? c1 : c2;
					double x = x1;
					double y = y1;

					// find out which side this segment intersects with
					if ((out_code & CLIP_TOP) != 0)
					{
						// Similar triangles give the crossing with y = ViewPixelHeight. For
						// example, (0,0)-(100,200) with height 100 gives x = 50. y2 differs from
						// y1 here, because a shared top bit would already have rejected the
						// segment.
						x = (float)((x2 - x1) * (ViewPixelHeight - y1) / (y2 - y1) + x1);
						y = ViewPixelHeight;
					}
					else if ((out_code & CLIP_BOTTOM) != 0)
					{
						x = (float)((x2 - x1) * (0 - y1) / (y2 - y1) + x1);
						y = 0;
					}
					else if ((out_code & CLIP_RIGHT) != 0)
					{
						x = ViewPixelWidth;
						y = (float)((y2 - y1) * (ViewPixelWidth - x1) / (x2 - x1) + y1);
					}
					else if ((out_code & CLIP_LEFT) != 0)
					{
						x = 0;
						y = (float)((y2 - y1) * (0 - x1) / (x2 - x1) + y1);
					}

					// Only the endpoint whose code was chosen moves; the other keeps its
					// coordinates and code.
					if (out_code == c1)
					{
						x1 = x;
						y1 = y;
						if (y1 > ViewPixelHeight)
							c1 = CLIP_TOP;
						else if (y1 < 0)
							c1 = CLIP_BOTTOM;
						else
							c1 = 0;

						if (x1 > ViewPixelWidth)
							c1 |= CLIP_RIGHT;
						else if (x1 < 0)
							c1 |= CLIP_LEFT;
					}
					else
					{
						x2 = x;
						y2 = y;
						if (y2 > ViewPixelHeight)
							c2 = CLIP_TOP;
						else if (y2 < 0)
							c2 = CLIP_BOTTOM;
						else
							c2 = 0;

						if (x2 > ViewPixelWidth)
							c2 |= CLIP_RIGHT;
						else if (x2 < 0)
							c2 |= CLIP_LEFT;
					}
				}
			} while ((in_box == false) && (out_box == false));

			if (in_box == true)
			{
				// The first visible segment after a gap opens a new run of two points.
				if (pt2_cnt == 0)
				{
					sl_info.PointBufferX2[sl_info.PointBufferCount2] = x1;
					sl_info.PointBufferY2[sl_info.PointBufferCount2] = y1;
					sl_info.PointBufferCount2++;
					sl_info.PointBufferX2[sl_info.PointBufferCount2] = x2;
					sl_info.PointBufferY2[sl_info.PointBufferCount2] = y2;
					sl_info.PointBufferCount2++;
					sl_info.SegmentBuffer[sl_info.SegmentBufferCount] = 2;
					sl_info.SegmentBufferCount++;
					pt2_cnt = 2;
				}
				else
				{
					// The run continues only when the clipped start exactly equals the last output
					// point. A segment that re-enters the view starts a new run counted 1, which
					// the increment below makes 2.
					if ((sl_info.PointBufferX2[sl_info.PointBufferCount2 - 1] != x1) || (sl_info.PointBufferY2[sl_info.PointBufferCount2 - 1] != y1))
					{
						sl_info.PointBufferX2[sl_info.PointBufferCount2] = x1;
						sl_info.PointBufferY2[sl_info.PointBufferCount2] = y1;
						sl_info.PointBufferCount2++;
						sl_info.SegmentBuffer[sl_info.SegmentBufferCount] = 1;
						sl_info.SegmentBufferCount++;
						pt2_cnt = 1;
					}
					sl_info.PointBufferX2[sl_info.PointBufferCount2] = x2;
					sl_info.PointBufferY2[sl_info.PointBufferCount2] = y2;
					sl_info.PointBufferCount2++;
					sl_info.SegmentBuffer[sl_info.SegmentBufferCount - 1]++;
					pt2_cnt++;
				}
			}
			else if (out_box == true)
			{
				if (pt2_cnt > 0)
				{
					sl_info.SegmentBuffer[sl_info.SegmentBufferCount] = 0;
					sl_info.SegmentBufferCount++;
					pt2_cnt = 0;
				}
			}
		}
	}

	/**
	 * Clips the same way as ClipLines. It also records in DistBuffer1 each output point's distance
	 * along the unclipped polyline, so cut-off and wholly hidden parts still advance the running
	 * total.
	 */
	public void ClipLinesWithStyle(GTV_Rendering_Context rc)
	{
		GTViewer_SegmentedLineInfo sl_info = rc.SegmentedLineInfo;

		sl_info.PointBufferCount2 = 0;
		sl_info.SegmentBufferCount = 0;
		int pt2_cnt = 0;

		double x1 = sl_info.PointBufferX[0];
		double y1 = sl_info.PointBufferY[0];
		double x2, y2;
		double x, y;
		double seg_len, x1_dist, x2_dist;
		byte c1, c2, out_code;
		double tot_len = 0;

		for (int i = 0; i < sl_info.PointBufferCount - 1; i++)
		{
			x1 = sl_info.PointBufferX[i];
			y1 = sl_info.PointBufferY[i];
			x2 = sl_info.PointBufferX[i + 1];
			y2 = sl_info.PointBufferY[i + 1];

			// code the beginning coordinate
			c1 = 0;
			if (y1 > ViewPixelHeight)
				c1 = CLIP_TOP;
			else if (y1 < 0)
				c1 = CLIP_BOTTOM;

			if (x1 > ViewPixelWidth)
				c1 |= CLIP_RIGHT;
			else if (x1 < 0)
				c1 |= CLIP_LEFT;

			// code the second coordinate
			c2 = 0;
			if (y2 > ViewPixelHeight)
				c2 = CLIP_TOP;
			else if (y2 < 0)
				c2 = CLIP_BOTTOM;

			if (x2 > ViewPixelWidth)
				c2 |= CLIP_RIGHT;
			else if (x2 < 0)
				c2 |= CLIP_LEFT;

			boolean in_box = false;
			boolean out_box = false;
			// Reset per segment so cuts from the previous segment are not counted again.
			x1_dist = x2_dist = 0;
			do
			{
				if ((c1 == 0) && (c2 == 0))
					in_box = true;
				else if ((c1 & c2) != 0)
					out_box = true;
				else
				{
					out_code = (c1 != 0) ? c1 : c2;
					x = x1;
					y = y1;
					// find out which side this segment intersects with
					if ((out_code & CLIP_TOP) != 0)
					{
						x = (float)((x2 - x1) * (ViewPixelHeight - y1) / (y2 - y1) + x1);
						y = (float)ViewPixelHeight;
					}
					else if ((out_code & CLIP_BOTTOM) != 0)
					{
						x = (float)((x2 - x1) * (0 - y1) / (y2 - y1) + x1);
						y = (float)0;
					}
					else if ((out_code & CLIP_RIGHT) != 0)
					{
						x = (float)ViewPixelWidth;
						y = (float)(y1 + (y2 - y1) * (ViewPixelWidth - x1) / (x2 - x1));
					}
					else if ((out_code & CLIP_LEFT) != 0)
					{
						x = (float)0;
						y = (float)(y1 + (y2 - y1) * (0 - x1) / (x2 - x1));
					}

					if (out_code == c1)
					{
						// Measured from the unclipped start point, so when one end is clipped
						// twice the final value is the whole cut length.
						x1_dist = GTI_Geometry.DistanceBetweenPoints(sl_info.PointBufferX[i], sl_info.PointBufferY[i], x, y);

						x1 = x;
						y1 = y;

						if (y1 > ViewPixelHeight)
							c1 = CLIP_TOP;
						else if (y1 < 0)
							c1 = CLIP_BOTTOM;
						else
							c1 = 0;

						if (x1 > ViewPixelWidth)
							c1 |= CLIP_RIGHT;
						else if (x1 < 0)
							c1 |= CLIP_LEFT;
					}
					else
					{
						x2_dist = GTI_Geometry.DistanceBetweenPoints(sl_info.PointBufferX[i + 1], sl_info.PointBufferY[i + 1], x, y);

						x2 = x;
						y2 = y;
						if (y2 > ViewPixelHeight)
							c2 = CLIP_TOP;
						else if (y2 < 0)
							c2 = CLIP_BOTTOM;
						else
							c2 = 0;

						if (x2 > ViewPixelWidth)
							c2 |= CLIP_RIGHT;
						else if (x2 < 0)
							c2 |= CLIP_LEFT;
					}
				}
			} while ((in_box == false) && (out_box == false));

			if (in_box == true)
			{
				if (pt2_cnt == 0)
				{
					// Running total: the cut part at the start, then the visible length, then the
					// cut part at the end. For example, (-10,0)-(10,0) on a 100-pixel-wide view
					// clips the start by 10, storing 10 for the first point and 20 for the second.
					tot_len += x1_dist;
					sl_info.PointBufferX2[sl_info.PointBufferCount2] = x1;
					sl_info.PointBufferY2[sl_info.PointBufferCount2] = y1;
					sl_info.DistBuffer1[sl_info.PointBufferCount2] = (float)tot_len;
					sl_info.PointBufferCount2++;
					sl_info.PointBufferX2[sl_info.PointBufferCount2] = x2;
					sl_info.PointBufferY2[sl_info.PointBufferCount2] = y2;
					seg_len = GTI_Geometry.DistanceBetweenPoints(x1, y1, x2, y2);
					tot_len += seg_len;
					sl_info.DistBuffer1[sl_info.PointBufferCount2] = (float)tot_len;
					sl_info.PointBufferCount2++;
					tot_len += x2_dist;
					sl_info.SegmentBuffer[sl_info.SegmentBufferCount] = 2;
					sl_info.SegmentBufferCount++;
					pt2_cnt = 2;
				}
				else
				{
					if ((sl_info.PointBufferX2[sl_info.PointBufferCount2 - 1] != x1) || (sl_info.PointBufferY2[sl_info.PointBufferCount2 - 1] != y1))
					{
						sl_info.PointBufferX2[sl_info.PointBufferCount2] = x1;
						sl_info.PointBufferY2[sl_info.PointBufferCount2] = y1;
						tot_len += x1_dist;
						sl_info.DistBuffer1[sl_info.PointBufferCount2] = (float)tot_len;
						sl_info.PointBufferCount2++;
						sl_info.SegmentBuffer[sl_info.SegmentBufferCount] = 1;
						sl_info.SegmentBufferCount++;
						pt2_cnt = 1;
					}
					sl_info.PointBufferX2[sl_info.PointBufferCount2] = x2;
					sl_info.PointBufferY2[sl_info.PointBufferCount2] = y2;
					seg_len = GTI_Geometry.DistanceBetweenPoints(x1, y1, x2, y2);
					tot_len += seg_len;
					sl_info.DistBuffer1[sl_info.PointBufferCount2] = (float)tot_len;
					sl_info.PointBufferCount2++;
					sl_info.SegmentBuffer[sl_info.SegmentBufferCount - 1]++;
					pt2_cnt++;
					tot_len += x2_dist;
				}
			}
			else if (out_box == true)
			{
				if (pt2_cnt > 0)
				{
					sl_info.SegmentBuffer[sl_info.SegmentBufferCount] = 0;
					// A rejected segment contributes its full unclipped length whether or not a
					// run was open.
					seg_len = GTI_Geometry.DistanceBetweenPoints(sl_info.PointBufferX[i], sl_info.PointBufferY[i], sl_info.PointBufferX[i + 1], sl_info.PointBufferY[i + 1]);
					tot_len += seg_len;
					sl_info.SegmentBufferCount++;
					pt2_cnt = 0;
				}
				else
				{
					seg_len = GTI_Geometry.DistanceBetweenPoints(sl_info.PointBufferX[i], sl_info.PointBufferY[i], sl_info.PointBufferX[i + 1], sl_info.PointBufferY[i + 1]);
					tot_len += seg_len;
				}
			}
		}
	}


	/**
	 * Renders at the current view pixel size.
	 */
	public Bitmap GetBitmap(GTViewer gtviewer, Context c) throws GTI_Exception{
		return GetBitmap(gtviewer, c, ViewPixelWidth, ViewPixelHeight);
	}
	
	/**
	 * Renders into a new ARGB_8888 bitmap. The background is drawn first, then overlapping rasters
	 * in RasterItemComparator order, then RenderView on top. Bitmap.createBitmap throws for a
	 * width or height of zero or less, and that error is rethrown as GTI_Exception. Width and
	 * height size only the bitmap. Coordinate conversion still uses ViewPixelWidth/Height. Storing
	 * gtviewer here is what RenderView's logo step and GetFeaturesAtPoint rely on. One draw runs at
	 * a time, as all share the rendering context and its canvas.
	 */
	public synchronized Bitmap GetBitmap(GTViewer gtviewer, Context c, int width, int height) throws GTI_Exception
	{
		this.gtviewer = gtviewer;
		try
		{
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			RenderingContext.mapCanvas = new Canvas();
			RenderingContext.mapCanvas.setBitmap(bitmap);

			RenderingContext.mapPaint.setAntiAlias(true);
			RenderingContext.mapCanvas.drawColor(RenderingContext.CurrentBackgroundColor);
			RenderingContext.NoFillFlag = false;

			featuresCount = 0;	
			// Raster drawing is controlled by the static GetMap.drawRaster switch.
			if(GetMap.drawRaster){
				List<GTViewer_Raster_Item> rasters = new ArrayList<GTViewer_Raster_Item>();
				for(GTViewer_Raster_Item item: gtviewer.GTVData.RasterMgr.itemList){
					if(item.Range.Overlapping(ViewRange)){
						rasters.add(item);
					}
				}
				
				Collections.sort(rasters, new RasterItemComparator());
				
				// Any overlapping raster sets NoFillFlag on the context before the vector elements
				// are drawn.
				if(rasters.size() > 0) RenderingContext.NoFillFlag = true;
				
				for(final GTViewer_Raster_Item item: rasters){
					String path = item.filename;
					File file = new File(path);
					if(file.exists()){
						Bitmap mapBitmap = BitmapFactory.decodeFile(path);
						
						DoubleRange range = item.Range;
						DoubleRange view = ComputeViewRange(ViewPosition);
						
						double viewSize, viewFace, mapSize, mapFace;
						int multFactor1;
						int multFactor2;
						int viewWpx, viewHpx;
						
						// When the view and the raster share an orientation (both wider than tall,
						// or both taller than wide), widths pair with widths; otherwise the pixel
						// axes are swapped. The low-minus-high differences are negative, and the
						// ratios below cancel that sign before the abs.
						if((view.Width() > view.Height() && range.Width() > range.Height()) || (view.Height() > view.Width() && range.Height() > range.Width())){
							viewSize = view.XLow - view.XHigh;
							viewFace = view.YLow - view.YHigh;
							viewWpx = ViewPixelWidth;
							viewHpx = ViewPixelHeight;
						}
						else{
							viewSize = view.YLow - view.YHigh;
							viewFace = view.XLow - view.XHigh;
							viewWpx = ViewPixelHeight;
							viewHpx = ViewPixelWidth;
						}
						
						// Formats with no fraction digits and no grouping, so Long.valueOf can
						// parse the result; DecimalFormat rounds half-even, giving "10" for 10.5.
						NumberFormat nf = DecimalFormat.getInstance();
						nf.setMaximumFractionDigits(0);
						nf.setGroupingUsed(false);
						
						DoublePoint dMin = new DoublePoint(range.XLow, range.YLow);
						DoublePoint dMax = new DoublePoint(range.XHigh, range.YHigh);
						
						long lng1 = Long.valueOf(nf.format(dMax.X));							
						long lng2 = Long.valueOf(nf.format(dMin.X));
						
						long lat1 = Long.valueOf(nf.format(dMin.Y));
						long lat2 = Long.valueOf(nf.format(dMax.Y));
						
						mapSize = (double)(lng1 - lng2)/viewSize;
						mapFace = (double)(lat1 - lat2)/viewFace;
						
						// The raster's top-left screen corner comes from (XLow, YHigh), because
						// world Y grows upward.
						LongPoint longPoint = new LongPoint(range.XLow, range.YHigh);	
						int x = (int)ToScreenX(longPoint.X);
						int y = (int)ToScreenY(longPoint.Y);
						
						// Pixel size is the view pixel extent times the raster-to-view ratio. For
						// example, a view 1000 units wide on 500 pixels and a raster 200 units
						// wide give 100 pixels.
						multFactor2 = (int)Math.abs(viewWpx*mapSize);							
						multFactor1 = (int)Math.abs(viewHpx*mapFace);
						
						Rect dstRect = new Rect(x, y, x+multFactor2, y+multFactor1);
											
						RenderingContext.mapCanvas.drawBitmap(mapBitmap, null, dstRect, null);						
					}
				}
			}
			// Vector data is drawn after the rasters, so it sits on top of them.
			RenderView(c);
			return bitmap;
		}
		catch (Exception ex)
		{
			throw new GTI_Exception(ex.getLocalizedMessage());
		}
	}

	/**
	 * Reciprocal conversion between scale and zoom, with 0 mapped to 1.0; for example, 0.5 gives
	 * 2.
	 */
	public static double ToScale(double val)
	{
		if (val == 0) return 1.0;
		return (1.0 / val);
	}

	public static double ToZoomLevel(double val)
	{
		if (val == 0) return 1.0;
		return (1.0 / val);
	}


	/**
	 * Returns null when the category, the element or its range is missing. The element's style is
	 * resolved at the view's current zoom, not at the zoom_level argument.
	 */
	public GTViewer_FeatureRangeInfo GetFeatureRange(int category_id, long offset, double zoom_level) throws GTI_Exception
	{
		GTViewer_Category category;
		GTV_Base_Element element;

		category = GtmFile.CategoryMgr.GetCategoryById(category_id);
		if (category == null) return null;

		// A negative zoom_level falls back to the dataset's DefaultZoomLevel.
		if (zoom_level < 0) zoom_level = GtmFile.DefaultZoomLevel;

		category.OpenGraphicAndIndexFiles();

		element = category.GraphicsFile.ReadElementAtOffset(offset);
		category.CloseGraphicAndIndexFiles();
		if (element == null)
		{
			return null;
		}

		int selected_category_id = category_id;
		RenderingContext.CurrentStyleDefinition = GtmFile.StyleManager.GetStyleDefWithCategoryId(selected_category_id, element.ElementFilterId, ViewPosition.GetViewZoomLevel());
		DoubleRange rng = element.GetElementRange(RenderingContext);
		if (rng == null)
		{
			return null;
		}

		DoubleRange view_rng = null;
		// Zoom 0 frames the element's own range, enlarged by Expand(0.05). Any other zoom builds a
		// window around the element's center sized from the pixel size times the zoom; for
		// example, 800x600 pixels at zoom 2 give 1600x1200 world units.
		if (zoom_level == 0)
		{
			view_rng = new DoubleRange(rng);
			view_rng.Expand(0.05);
		}
		else
		{
			view_rng = new DoubleRange();
			DoublePoint ctr = rng.GetCenter();

			double wc = ViewPixelWidth * zoom_level / 2;
			double ht = ViewPixelHeight * zoom_level / 2;
			view_rng.AddPointFromXY(ctr.X - wc, ctr.Y - ht);
			view_rng.AddPointFromXY(ctr.X + wc, ctr.Y + ht);
		}

		return new GTViewer_FeatureRangeInfo(rng, view_rng, element.key1, element.key2);		
	}


	public List<GTViewer_Feature> GetFeaturesInRange(DoubleRange range, String filterlist, boolean check_on_status, boolean linked_net_elements_only, int limit) throws GTI_Exception
	{
		List<GTViewer_Feature> flist = new ArrayList<GTViewer_Feature>();

		GTV_Rendering_Context rc = RenderingContext;
		if (rc == null) return flist;
		rc.View = this;
		// The list is split on commas or semicolons into "category:levels" items, where "*"
		// selects every filter and levels are separated by "&". For example, "5:*;7:3&4" gives ids
		// [5,7,7] and levels [10000000,3,4]. A non-numeric category id throws
		// NumberFormatException from parseInt.
		String[] items = filterlist.split("[,;]", -1);
		List<Integer> idList = new ArrayList<Integer>();
		List<Integer> levelList = new ArrayList<Integer>();
	
		for(final String item: items){
			final AttrValuePair avp = GTI_Utilities.SplitAttrValue(item, ":");
			if(avp != null)
			{
				final int categoryId = Integer.parseInt(avp.Attr);
				if(avp.Value.compareTo("*") == 0)
				{
					// every filter of this category
					idList.add(categoryId);
					levelList.add(10000000);
				}
				else
				{
					for(final String level: GTI_Utilities.ParseLevelList(avp.Value, "&")){
						idList.add(categoryId);
						levelList.add(Integer.parseInt(level));
					}
				}
			}
		}

		LongRange range2d = range.toLongRange();

		GTViewer_Category category;
		GTV_Base_Element element;
		GTViewer_Feature feature;
		GTViewer_IndexBlock block;
		double zoom_level;
		GTViewer_Filter_File filter = null;
		List<Long> leaves;
		zoom_level = ViewPosition.GetViewZoomLevel();
		List<GTViewer_Category> cateList = GtmFile.CategoryMgr.GetList();

		for (Iterator<GTViewer_Category> iterator = cateList.iterator(); iterator.hasNext();)
		{
			category = iterator.next();

				// Categories of type 2 or 3 and those with SelectFlag 1 are never searched.
				if ((category.CategoryType == 2) || (category.CategoryType == 3) || (category.SelectFlag == 1)) continue;

				boolean process = false;

				boolean[] filter_mask = new boolean[2499];
				filter_mask[0] = false;

				// An empty filter list matches every filter in every remaining category.
				if (idList.size() == 0) //get all
				{
					for (int i = 0; i < 2499; i++)
					{
						filter_mask[i] = true;
					}
					process = true;
				}
				else
				{
					for (int i = 0; i < idList.size(); i++)
					{
						int category_id = idList.get(i);
						if (category_id == category.Id)
						{
							int filter_id = levelList.get(i);
							// The 10000000 marker stands for "*" and turns on all 2499 slots.
							// Level ids outside 1 to 2498 are ignored and do not mark the category
							// for processing.
							if (filter_id == 10000000)
							{
								for (int j = 0; j < 2499; j++)
								{
									filter_mask[j] = true;
								}
							}
							else if ((filter_id > 0) && (filter_id < 2499))
							{
								filter_mask[filter_id] = true;
							}
							else
							{
								continue;
							}
							process = true;
						}
					}
				}
				if (!process) continue;

				RenderingContext.CurrentCategory = category;

				// Without check_on_status, filter stays null, so FilterMask is set all true below.
				if(check_on_status)
				{
					// With check_on_status, a category with no filter is skipped like one that
					// is not displayable.
					filter = DisplaySettings.GetFilterForCategory(category.Id);
					if ((filter == null) || !filter.IsDisplayable(zoom_level)) continue;
				}

				int filter_count = 2499;
				if (filter != null && (filter.FilterCount > 0))
				{
					// FilterMask decides which elements are read; filter_mask, built from the
					// request, decides which of those are kept.
					filter.GetFilterMask(zoom_level, false, FilterMask);
					filter_count = filter.FilterCount;
				}
				else
				{
					for (int i = 0; i < 2499; i++)
					{
						FilterMask[i] = true;
					}
					filter_count = 2499; 
				}

				category.OpenGraphicAndIndexFiles();	
				// The returned list replaces StyleDefinitions, and the lookup below indexes it by
				// filter id.
				StyleDefinitions = GtmFile.StyleManager.InitializeStyleInformationWithCategoryId(category.Id, zoom_level, FilterMask, filter_count, StyleDefinitions);

				leaves = category.SpatialIndexFile.GetLeafsInRange(range2d);

				for (Iterator<Long> blk_iterator = leaves.iterator(); blk_iterator.hasNext();)
				{
					long blk_id = blk_iterator.next();
					block = category.SpatialIndexFile.GetIndexBlock(blk_id);

					if (block != null)
					{
						for (int i = 0; i < block.ItemList.size(); i++)
						{
							GTViewer_SpatialIndexItem item = block.ItemList.get(i);
							if (item.ItemRng.Overlapping(range2d))
							{
								element = category.GraphicsFile.ReadElementWithFilter((int)item.ItemId, FilterMask);

								if (element != null)
								{
									// With linked_net_elements_only, elements with no linkages are
									// skipped.
									if (linked_net_elements_only && (element.LinkageCount() == 0)) continue;
									if(filter_mask[element.ElementFilterId] != true)
										continue;
									
									GTViewer_StyleDef style = StyleDefinitions.get(element.ElementFilterId);
									RenderingContext.CurrentStyleDefinition = style;
									// The style map fallback goes only into the returned feature;
									// the rendering context keeps the slot value.
									if ((style == null) && (element.ElementStyleDefinitionId > 0) && (category.StyleNameMap != null))
									{
										style = category.StyleNameMap.GetStyleForId(element.ElementStyleDefinitionId);
									}
									feature = new GTViewer_Feature(category.Id, (int)item.ItemId, element.key1, element.key2, element.ElementFilterId, "", style);
									flist.add(feature);
									// The limit is checked after each add, so a limit of zero or
									// less still returns the first match. The breaks leave the
									// item, block and category loops in turn, and the category's
									// files are closed before the last one exits.
									if (flist.size() >= limit) break;
								}
							}
						}
						if (flist.size() >= limit) break;
					}
				}

				category.CloseGraphicAndIndexFiles();
				if (flist.size() >= limit) break;
			}

        return flist;
	}

	/**
	 * Works like the string overload, but the request's GTViewer_FeatureString fills each
	 * category's mask, and SelectFlag is not checked.
	 */
	public List<GTViewer_Feature> GetFeaturesInRange(DoubleRange range, GTViewer_FeatureString fstr, boolean check_on_status, boolean linked_only, int limit) throws GTI_Exception, UnsupportedEncodingException
	{
		List<GTViewer_Feature> flist = new ArrayList<GTViewer_Feature>();

		GTV_Rendering_Context rc = RenderingContext;
		if (rc == null) return flist;
		rc.View = this;


		LongRange range2d = range.toLongRange();

		GTViewer_Category category;
		GTV_Base_Element element;
		GTViewer_Feature feature;
		GTViewer_IndexBlock block;
		double zoom_level;
		GTViewer_Filter_File filter = null;
		List<Long> leaves;
		zoom_level = ViewPosition.GetViewZoomLevel();

		for (Iterator<GTViewer_Category> iterator = GtmFile.CategoryMgr.GetList().iterator(); iterator.hasNext();)
		{
			category = iterator.next();

				if ((category.CategoryType == 2) || (category.CategoryType == 3)) continue;

				boolean[] filter_mask = new boolean[2499];
				filter_mask[0] = false;
				// SetFilterMask returning false means the request does not cover this category.
				boolean process = fstr.SetFilterMask(filter_mask, category);
				if (!process) continue;

				RenderingContext.CurrentCategory = category;

				if(check_on_status)
				{
					filter = DisplaySettings.GetFilterForCategory(category.Id);
					if((filter == null) || !filter.IsDisplayable(zoom_level)) {
						continue;
					}
				}

				int filter_count = 2499;
				if (filter != null && (filter.FilterCount > 0))
				{
					filter.GetFilterMask(zoom_level, false, FilterMask);
					filter_count = filter.FilterCount;
				}
				else
				{
					for (int i = 0; i < 2499; i++)
					{
						FilterMask[i] = true;
					}
					filter_count = 2499;
				}

				category.OpenGraphicAndIndexFiles();
				StyleDefinitions = GtmFile.StyleManager.InitializeStyleInformationWithCategoryId(category.Id, zoom_level, FilterMask, filter_count, StyleDefinitions);

				leaves = category.SpatialIndexFile.GetLeafsInRange(range2d);

				for (Iterator<Long> blk_iterator = leaves.iterator(); blk_iterator.hasNext();)
				{
					long blk_id = blk_iterator.next();
					block = category.SpatialIndexFile.GetIndexBlock(blk_id);

					if (block != null)
					{
						for (int i = 0; i < block.ItemList.size(); i++)
						{
							GTViewer_SpatialIndexItem item = block.ItemList.get(i);
							if (item.ItemRng.Overlapping(range2d))
							{
								
								element = category.GraphicsFile.ReadElementWithFilter((int)item.ItemId, FilterMask);

								if (element != null)
								{
									if (linked_only && (element.LinkageCount() == 0)) continue;
									
									if(filter_mask[element.ElementFilterId] != true)
										continue;
									
									GTViewer_StyleDef style = StyleDefinitions.get(element.ElementFilterId);
									RenderingContext.CurrentStyleDefinition = style;

									if ((style == null) && (element.ElementStyleDefinitionId > 0) && (category.StyleNameMap != null))
									{
										style = category.StyleNameMap.GetStyleForId(element.ElementStyleDefinitionId);
									}
									feature = new GTViewer_Feature(category.Id, (int)item.ItemId, element.key1, element.key2, element.ElementFilterId, "", style);
									flist.add(feature);
									if (flist.size() >= limit) break;
								}
							}
						}
						if (flist.size() >= limit) break;
					}
				}

				category.CloseGraphicAndIndexFiles();
				if (flist.size() >= limit) break;
		}

		return flist;
	}


	/**
	 * Gathers up to 250 candidates from a box around wpnt enlarged by precision_f times the zoom.
	 * Each candidate is then re-read and tested with IsPointOnElement in screen coordinates.
	 * Session items under the point are added last with category 0, and those additions are not
	 * capped by limit.
	 */
	public List<GTViewer_Feature> GetFeaturesAtPoint(DoublePoint wpnt, String filter_str, boolean check_on_status, boolean linked_net_elements_only, double precision_f, int limit, Context c) throws GTI_Exception
	{
		List<GTViewer_Feature> flist = new ArrayList<GTViewer_Feature>();
		DoublePoint point;
		GTViewer_Category category;

		point = new DoublePoint(ToScreenX((long)wpnt.X), ToScreenY((long)wpnt.Y));

		double zoom_level = ViewPosition.GetViewZoomLevel();

		DoubleRange range = new DoubleRange(wpnt);
		range.Expand(precision_f * zoom_level);

		List<GTViewer_Feature> xlist = GetFeaturesInRange(range, filter_str, check_on_status, linked_net_elements_only, 250);
		for (Iterator<GTViewer_Feature> iterator = xlist.iterator(); iterator.hasNext();)
		{
			GTViewer_Feature feature = iterator.next();
			category = GtmFile.CategoryMgr.GetCategoryById(feature.CategoryId);
			if (category == null) continue;
			if (category.SelectFlag == 1) continue;
			RenderingContext.CurrentCategory = category;
			RenderingContext.CurrentStyleDefinition = feature.Style;
			category.OpenGraphicAndIndexFiles();
			GTV_Base_Element ele = category.GraphicsFile.ReadElementAtOffset(feature.Offset);
			category.CloseGraphicAndIndexFiles();				
			if (ele == null) continue;
			// Elements whose filter has any Flags set cannot be picked here.
			GTViewer_Filter filterObj = category.Filter.GetFilter(ele.ElementFilterId);
			if(filterObj != null && filterObj.Flags > 0){
				continue;
			}
			if (ele.IsPointOnElement(point, RenderingContext, precision_f))
			{
				feature.Description = GTViewer_Common.GetFilterNameFromCategoryAndElement(category, ele, c);
				flist.add(feature);
				if (flist.size() >= limit) break;
			}
		}
		
		RenderingContext.CurrentCategory = null;
		RenderingContext.CurrentStyleDefinition = null;
		
		// Needs gtviewer, set by GetBitmap or AddHighlight.
		List<Integer> positions = gtviewer.GTVData.SessionGraphicsMgr.GetItemPositionsAtPoint(point, precision_f, RenderingContext);
		
		for(final int position : positions){
			GTViewer_Feature gfeature = new GTViewer_Feature(0, position, 0, 0, 0, c.getResources().getString(R.string.session_note), null);
			flist.add(gfeature);
		}

		return flist;
	}

	/**
	 * Reuses the current preset, or else the viewer's default preset. Nothing is added when the
	 * current history entry has an equal position and the same preset object; a null preset always
	 * adds a new entry.
	 */
	public void AddInfoToViewHistory(boolean discard_after)
	{
		GTViewer_Preset preset = null;

		int size = ViewHistory.GetSize();
		if (DisplaySettings.CurrentPreset != null) preset = DisplaySettings.CurrentPreset;
		else if(gtviewer != null && gtviewer.GTVData.PresetMgr.DefaultPreset != null){
			preset = gtviewer.GTVData.PresetMgr.DefaultPreset;
		}

		if (size > 0)
		{
			ViewHistoryItem vhi = ViewHistory.GetCurrent();
			if (vhi != null)
			{
	    		if (vhi.position.Compare(ViewPosition) && (preset != null) && (preset == vhi.preset))
	    		{
	    			return;
	    		}
			}
		}
		ViewHistory.Add(new ViewHistoryItem(ViewPosition, preset, discard_after));
	}

	/**
	 * Returns null on an empty history; otherwise it steps back through ViewHistory.
	 */
	public ViewHistoryItem GetLastView()
	{
		if (ViewHistory.GetSize() == 0) return null;
		return ViewHistory.GetPrevious();
	}

	/**
	 * Returns null on an empty history; otherwise it steps forward through ViewHistory.
	 */
	public ViewHistoryItem GetNextView()
	{
		if (ViewHistory.GetSize() == 0) return null;
		return ViewHistory.GetNext();
	}


	/**
	 * Category id 0 means a session item, with offset used as its position; such items get mode
	 * "0" and no category. Other categories take their mode from the viewer's query when one
	 * exists. Returns whether HighlightMgr treated the item as new.
	 */
	public boolean AddHighlight(int categoryId, long offset, GTViewer gtviewer) throws GTI_Exception
	{
		this.gtviewer = gtviewer;
		GTViewer_Category category;
		GTV_Base_Element element;
		String mode = "0";
		
		if(categoryId == 0){
			int position = (int)offset;
			GTViewer_SessionItem item = gtviewer.GTVData.SessionGraphicsMgr.GetItemAtPosition(position);
			if(item == null){
				return false;
			}
			element = item.Ele;
			if (element == null) return false;
			GTViewer_Highlight_Item hitem = new GTViewer_Highlight_Item(null, element, GtmFile.HighlightColor, null, "0");
			boolean is_new = HighlightMgr.AddHighlight(hitem);
			return is_new;
		}
		
		if(gtviewer.GTVQuery != null){
			mode = gtviewer.GTVQuery.HighlightMode;
		}

		category = GtmFile.CategoryMgr.GetCategoryById(categoryId);
		if (category == null)
		{
			return false;
		}

		category.OpenGraphicAndIndexFiles();

		element = category.GraphicsFile.ReadElementAtOffset(offset);

		category.CloseGraphicAndIndexFiles();

		if (element == null) return false;

		GTViewer_Highlight_Item hitem = new GTViewer_Highlight_Item(category, element, GtmFile.HighlightColor, null, mode);
		boolean is_new = HighlightMgr.AddHighlight(hitem);

		return is_new;
	}

	public void ClearHighlight()
	{
		HighlightMgr.Clear();
	}
	
	public void ClearWebAppHighlight()
	{
		WebAppHighlightMgr.Clear();
	}
	
	/**
	 * Searches a zero-size range at pt for at most 100 candidates, without checking display
	 * status. It keeps those whose shape contains the point, using IsPointInElement rather than
	 * the on-element test.
	 */
	public List<GTViewer_Feature> GetShapesContainingPointWithFilterStr(DoublePoint pt, String filterStr, Context c) throws GTI_Exception{
		LongPoint lpt = new LongPoint(pt.X, pt.Y);
		
		DoublePoint point = new DoublePoint(ToScreenX(lpt.X), ToScreenY(lpt.Y));

		DoubleRange range = new DoubleRange(pt);

		List<GTViewer_Feature> xlist = GetFeaturesInRange(range, filterStr, false, false, 100);
		
		List<GTViewer_Feature> plist = new ArrayList<GTViewer_Feature>();
		
		GTViewer_Category category;
		for(final GTViewer_Feature feature: xlist){
			category = GtmFile.CategoryMgr.GetCategoryById(feature.CategoryId);
			if (category == null) continue;

			RenderingContext.CurrentCategory = category;
			RenderingContext.CurrentStyleDefinition = feature.Style;

			category.OpenGraphicAndIndexFiles();
			GTV_Base_Element ele = category.GraphicsFile.ReadElementAtOffset(feature.Offset);
			category.CloseGraphicAndIndexFiles();				
			
			if(ele == null){
				continue;
			}
			
			if(ele.IsPointInElement(point, RenderingContext)){
				feature.Description = GTViewer_Common.GetFilterNameFromCategoryAndElement(category, ele, c);
				plist.add(feature);
			}
		}
		
		return plist;
	}
	
	/**
	 * Same containment search as GetShapesContainingPointWithFilterStr, but the filter string is
	 * parsed into a GTViewer_FeatureString.
	 */
	public List<GTViewer_Feature> GetShapesContainingPoint(DoublePoint pt, String filterStr, Context c) throws GTI_Exception, UnsupportedEncodingException{
		LongPoint lpt = new LongPoint(pt.X, pt.Y);
		
		DoublePoint point = new DoublePoint(ToScreenX(lpt.X), ToScreenY(lpt.Y));

		DoubleRange range = new DoubleRange(pt);
		GTViewer_FeatureString fstr = new GTViewer_FeatureString(filterStr, GtmFile);
		List<GTViewer_Feature> xlist = GetFeaturesInRange(range, fstr, false, false, 100);
		
		List<GTViewer_Feature> plist = new ArrayList<GTViewer_Feature>();
		
		GTViewer_Category category;
		for(final GTViewer_Feature feature: xlist){
			category = GtmFile.CategoryMgr.GetCategoryById(feature.CategoryId);
			if (category == null) continue;

			RenderingContext.CurrentCategory = category;
			RenderingContext.CurrentStyleDefinition = feature.Style;

			category.OpenGraphicAndIndexFiles();
			GTV_Base_Element ele = category.GraphicsFile.ReadElementAtOffset(feature.Offset);
			category.CloseGraphicAndIndexFiles();				
			
			if(ele == null){
				continue;
			}
			
			if(ele.IsPointInElement(point, RenderingContext)){
				feature.Description = GTViewer_Common.GetFilterNameFromCategoryAndElement(category, ele, c);
				plist.add(feature);
			}
		}
		
		return plist;
	}

	public double ComputeMeasuredDistance(double x1, double y1, double x2, double y2)
	{
		double dist = 0.0;

		
		// With a coordinate system, each coordinate is multiplied by measureDegreeFactor and
		// passed to geographic as (y, x), and ground_range_to gives the distance.
		if (gtviewer.GTVData.IsCoordSysAvailable())
		{
			x1 *= gtviewer.GTVData.measureDegreeFactor;
			y1 *= gtviewer.GTVData.measureDegreeFactor;
			x2 *= gtviewer.GTVData.measureDegreeFactor;
			y2 *= gtviewer.GTVData.measureDegreeFactor;
			geographic from = new geographic(y1, x1, 0);
			geographic to = new geographic(y2, x2, 0);
			dist = from.ground_range_to(to);
		}
		else
		{
			// Otherwise the distance is Euclidean, scaled by measureFactor / CoordFactorX2 unless
			// measureFactor is -1. For example, (0,0)-(3,4) gives 5, and with measureFactor 2 and
			// CoordFactorX2 10 the result is 1.
			dist = Math.sqrt(Math.pow((x1 - x2), 2.0) + Math.pow((y1 - y2), 2.0));
			if (gtviewer.GTVData.measureFactor != -1.0) dist *= gtviewer.GTVData.measureFactor / gtviewer.GTVData.CoordFactorX2;
		}

		return dist;
	}

	/**
	 * The inverted color takes effect on the next GetBitmap, which paints the background first.
	 */
	public void InvertBackgroundColor()
	{
		int clr = GTI_Utilities.InvertColor(RenderingContext.CurrentBackgroundColor);
		RenderingContext.CurrentBackgroundColor = clr;
	}
	
	/**
	 * RenderView shades the screen outside this range on every render until ResetViewMask clears
	 * it.
	 */
	public void SetViewMask(DoubleRange maskRange){
		this.maskRange = maskRange;
	}
	
	public void ResetViewMask(){
		this.maskRange = null;
	}
}
