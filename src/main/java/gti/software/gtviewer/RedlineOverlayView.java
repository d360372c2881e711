/*
 * Draws and edits redline session graphics over the map, turning touch gestures into freehand
 * paths, rectangles, circles, polylines, polygons, dimensions and text, or into selection and
 * move, scale and rotate edits of existing session items. The touch listener sorts each
 * MotionEvent into a numeric state and dispatches it to GestureBegan, GestureChanged or
 * GestureEnded, or posts SingleTapSelect or DoubleTapSelect through a Timer. These methods share
 * screen-space fields (firstPoint, redPrevPoint, pathPoints, movePoint, anchorPoints) with onDraw,
 * which previews the shape in progress. Committing goes through saveSessionGraphic,
 * FinishTextPlacement or finishSelectDrag, which convert screen points to world coordinates
 * through app.GTVView, add GTViewer_SessionItem objects to the session graphics manager, send
 * MSG_GET_MAP and reset the overlay. Editing deletes the chosen item on entry, and saving adds a
 * new item built from the edited element.
 */
package gti.software.gtviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RedlineOverlayView extends AppCompatImageView implements RotationGestureDetector.RotationListener {

    /**
     * Message codes sent to GetMap.handler: MSG_GET_MAP follows every change to the session
     * graphics or selection, and MSG_SHOW_PROGRESS is sent as text placement starts committing.
     */
    protected static final int MSG_GET_MAP = 2;
    protected static final int MSG_SHOW_PROGRESS = 22;
    /**
     * Initial ARGB of the shared paint. An alpha of 0 leaves it fully transparent until onDraw
     * sets a real colour.
     */
    private int alpha = 0;
    private int red = 255;
    private int green = 0;
    private int blue = 0;
    /**
     * Static, so every overlay instance shares one Paint. The GetMap-taking constructor replaces
     * it, and onDraw, setLineStyle, CreateTextElement and FinishTextPlacement all change its
     * colour, stroke, dash or text size.
     */
    private static Paint mPaint;
    /**
     * Dash patterns for line styles 1 to 7, given as alternating on and off lengths in pixels and
     * chosen by setLineStyle from lineStyle.
     */
    private static float[] Linestyle_1 = {1, 4};
    private static float[] Linestyle_2 = {(float) 3.5, (float) 1.5};
    private static float[] Linestyle_3 = {11, 4};
    private static float[] Linestyle_4 = {4, 4, 2, 4};
    private static float[] Linestyle_5 = {4, 6};
    private static float[] Linestyle_6 = {6, (float) 4, (float) 1.5, (float) 4, (float) 1.5, (float) 4};
    private static float[] Linestyle_7 = {11, (float) 4, (float) 2, (float) 4};
    /**
     * Passed as the second argument of DashPathEffect, which Android reads as a phase offset into
     * the intervals. Each value therefore shifts where its pattern starts.
     */
    private static int Linestyle_1_Count = 2;
    private static int Linestyle_2_Count = 2;
    private static int Linestyle_3_Count = 2;
    private static int Linestyle_4_Count = 4;
    private static int Linestyle_5_Count = 2;
    private static int Linestyle_6_Count = 6;
    private static int Linestyle_7_Count = 4;

    /**
     * Screen positions of the first and second pointer at the last handled event. Zero stands for
     * "not set", which the touch filter and the zoom step both test for.
     */
    private float lastPoint1X = 0;
    private float lastPoint1Y = 0;
    private float lastPoint2X = 0;
    private float lastPoint2Y = 0;
    /**
     * While true, the touch listener returns at once for every event. Only GestureEnded clears it
     * here.
     */
    public boolean updatingView = false;

    /**
     * Counts pointer-up events. Together with lastTouchTime2 it selects state 8 in the touch
     * listener.
     */
    private int tapCount = 0;
    PointF start = new PointF();
    /**
     * Mode string compared against "select", "free", "rect", "circle", "shape", "line",
     * "dimension", "text" and "edit". While the mode is "edit", subType records the kind of
     * element being edited.
     */
    public String type = "select";
    public String subType = "";
    private Path path = new Path();
    /**
     * Screen-space vertices of the current freehand path, polygon or polyline. Polygon and
     * polyline vertices come from taps, freehand vertices from drag midpoints.
     */
    private List<DoublePoint> pathPoints = new ArrayList<>();
    /**
     * firstPoint holds where a drag started and redPrevPoint the latest finger position. The rect,
     * circle, select and dimension modes read both, and onDraw treats a zero coordinate in
     * firstPoint as "nothing drawn yet".
     */
    private float[] firstPoint = new float[2];
    private float[] redMidPoint = new float[2];
    private float[] redPrevPoint = new float[2];
    /**
     * Text to place and its pixel size. 50 is the size restored by resetRedlineOverlay and
     * FinishTextPlacement.
     */
    public String redlineText = "";
    public float redTextSize = 50;
    public boolean customizing = false;

    /**
     * Time in milliseconds of the latest ACTION_DOWN, or -1 once cleared. It drives the 250 ms
     * double-tap window and the 200 ms tap window.
     */
    private long lastTouchTime1 = -1;
    private long lastTouchTime2 = -1;
    /**
     * Pointer count seen by the previous GestureChanged. Pan and zoom steps run only when it
     * matches the current count, so the first move after a finger is added or lifted only
     * re-synchronises.
     */
    private int lastTouchPoints = 0;
    private boolean panGestureActive = false;
    private boolean zoomGestureActive = false;
    private boolean gestureStarted = false;
    /**
     * Screen anchor of text being placed. Placement starts it at the centre of the screen and
     * drags on the text move it.
     */
    private float[] movePoint = new float[2];
    private boolean clearFlag = false;
    public boolean SelectAreaActive = false;
    public boolean redlineFinished = false;
    public boolean selectingSymbol = false;
    /**
     * Item under edit. editRedline deletes it from the manager on entry, and saveSessionGraphic
     * adds a new item holding its element.
     */
    public GTViewer_SessionItem redlineItemToEdit = null;
    public float redlineRotation = 0;
    public float prevRotation = 0;
    /**
     * Index of the vertex being dragged, or -1. Pan sets it and GestureEnded clears it.
     */
    public int CurrentPanVertex = -1;
    private boolean onElement;
    /**
     * Pixel length of the latest single-finger move accepted by the touch filter. ACTION_UP treats
     * more than 10 px as a drag rather than a tap.
     */
    private float panDist;
    /**
     * Screen-space handles tested by isAnchorPoint. anchorPtPos is the index of the grabbed
     * handle, or -1 when none is held.
     */
    private List<IntPoint> anchorPoints = new ArrayList<>();
    private int anchorPtPos = -1;
    private GTViewer_Symbol redlineSymbol = null;
    /**
     * Tracks pan origin and position, scale factor and rotation angle across a gesture. Pan, Scale
     * and Rotate read these values to change the edited element.
     */
    private GTViewer_EditContext EditContext = new GTViewer_EditContext();
    /**
     * Created lazily by GetRenderingContext and kept apart from app.GTVView.RenderingContext.
     * onDraw points its mapCanvas at the canvas of each frame.
     */
    private GTV_Rendering_Context RenderingContext = null;
    /**
     * Timer for the delayed single-tap task. It is replaced on every touch event, which drops any
     * pending task.
     */
    private Timer timer = null;
    /**
     * Latest angle from the rotation detector. It is passed negated to EditContext.
     */
    private float mAngle = 0;
    /**
     * Screen position of the last tap, read by SingleTapSelect and DoubleTapSelect.
     */
    private DoublePoint tapPoint = new DoublePoint();
    /**
     * Defaults and current attributes for new graphics. Colour ids index the "ColorFile" colour
     * table.
     */
    public short defaultWeight;
    public short defaultStyle;
    public short defaultColorId;
    public short lineColorId;
    public short lineStyle;
    public short lineWeight;

    /**
     * Screen size given at construction. It is used to centre placed text and to size the clearing
     * rectangle.
     */
    int screenHeight;
    int screenWidth;

    /**
     * Static, so constructing another overlay replaces the detector wired to an earlier one.
     */
    private static RotationGestureDetector myRotationDetector = null;
    private GetMap gm;

    public RedlineOverlayView(Context context) {
        super(context);
    }

    /**
     * Returns the index of the anchor equal to p, or else of the first anchor whose box contains
     * p, or -1 when none matches. In text mode each anchor is first tested against a box reaching
     * 40 px left and up and 20 px right and down, then against the ±40 px box used in every mode.
     * Example: an anchor at (100,100) matches p = (130,70).
     */
    private int isAnchorPoint(IntPoint p) {
        if (anchorPoints.contains(p)) {
            return anchorPoints.indexOf(p);
        } else {
            for (int i = 0; i < anchorPoints.size(); i++) {
                IntPoint pt = anchorPoints.get(i);
                if (type.equals("text")) {
                    if ((p.X <= pt.X + 20 && p.X >= pt.X - 40) && (p.Y <= pt.Y + 20 && p.Y >= pt.Y - 40)) {
                        return i;
                    }
                }
                if ((p.X <= pt.X + 40 && p.X >= pt.X - 40) && (p.Y <= pt.Y + 40 && p.Y >= pt.Y - 40)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Sets default line attributes, overrides them with any values saved for the current project,
     * builds the private rendering context and installs the touch listener that drives the gesture
     * methods.
     */
    public RedlineOverlayView(GetMap getMap, int height, int width) {
        super(getMap.getApplicationContext());
        gm = getMap;
        screenHeight = height;
        screenWidth = width;
        // Recreating the static Paint here drops whatever an earlier overlay had set on it.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setARGB(alpha, red, green, blue);
        GTViewer app = (GTViewer) gm.getApplicationContext();
        // The default weight is doubled on high-DPI screens. onDraw doubles the stroke width again
        // there, so a default weight of 4 draws 8 px wide.
        if (app.GTVView.RenderingContext.highDPI)
            defaultWeight = 4;
        else
            defaultWeight = 2;
        defaultStyle = 0;
        // The default colour is the colour-table entry closest to pure red.
        defaultColorId = (short) app.GTVData.GetClosestColorId(Color.RED);
        lineColorId = defaultColorId;
        lineStyle = defaultStyle;
        lineWeight = defaultWeight;
        // The private rendering context must exist before the next line writes its highlight
        // colour.
        if (RenderingContext == null)
        {
            GetRenderingContext ();
        }
        RenderingContext.HighlightColor = app.GTVData.HighlightColor;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
        String projectName = settings.getString("project", "");
        // Saved attributes are keyed by project name. The getInt default of -1 stays -1 after the
        // cast to short and means nothing was saved, so the default stands.
        short savedColor = (short) settings.getInt("redlineSavedColor " + projectName, -1);
        short savedWeight = (short) settings.getInt("redlineSavedWeight " + projectName, -1);
        short savedStyle = (short) settings.getInt("redlineSavedStyle " + projectName, -1);
        if (savedColor != -1)
            lineColorId = savedColor;
        if (savedWeight != -1)
            lineWeight = savedWeight;
        if (savedStyle != -1)
            lineStyle = savedStyle;
        myRotationDetector = new RotationGestureDetector(this);
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The rotation detector sees every event before the updatingView check, so mAngle
                // stays current even while events are swallowed.
                myRotationDetector.onTouch(event);
                if (updatingView) {
                    Log.e("action", "Skipping event because view is updating...");
                    return true;
                }
                // A cancelled Timer cannot schedule again, so each event cancels the old one,
                // which drops any pending tap, and creates a fresh Timer.
                if (timer != null)
                {
                    timer.cancel();
                }
                timer = new Timer();
                // TimerTask runs on the timer's background thread, so the task posts
                // SingleTapSelect to the UI thread through runOnUiThread.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        gm.runOnUiThread(RedlineOverlayView.this::SingleTapSelect);
                    }
                };
                GTViewer app = (GTViewer) gm.getApplicationContext();
                float[] e = new float[2];
                e[0] = event.getX();
                e[1] = event.getY();
                // Only the first two pointers are ever read; a third finger is ignored.
                int cnt = event.getPointerCount();
                if (cnt > 2) {
                    cnt = 2;
                }
                float x1 = 0;
                float y1 = 0;
                float x2 = 0;
                float y2 = 0;
                if (cnt > 0) {
                    x1 = event.getX(0);
                    y1 = event.getY(0);
                }
                if (cnt > 1) {
                    x2 = event.getX(1);
                    y2 = event.getY(1);
                }
                // State codes: 1 begin, 2 change, 3 end, 4 cancel, 5 ignore, 6 double tap, 8 quick
                // two-pointer tap. The value -1 leaves the event unhandled.
                int state = -1;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    // A down within 250 ms of the previous down, with no pan or zoom running, is a
                    // double tap. For example, downs at 1000 ms and 1180 ms give 180 < 250, so
                    // state 6. A down while a pan is active ends that gesture instead.
                    case MotionEvent.ACTION_DOWN:
                        long eventTime = System.currentTimeMillis();
                        if (panGestureActive == false && zoomGestureActive == false && lastTouchTime1 != -1
                                && eventTime - lastTouchTime1 < 250) {
                            state = 6;
                        } else {
                            state = 1;
                        }

                        if (panGestureActive) {
                            state = 3;
                        }
                        lastTouchTime1 = eventTime;

                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        state = 2;
                        break;

                    // On a move from two fingers to one, the pan restarts at the remaining finger
                    // so the element does not jump. From one finger to two, scale and rotate are
                    // ended, and GestureChanged starts them again whenever their state is 0.
                    case MotionEvent.ACTION_MOVE:
                        if (cnt == 1 && lastTouchPoints == 2) {
                            double x = app.GTVView.FromScreenX(e[0]);
                            double y = app.GTVView.FromScreenY(e[1]);
                            EditContext.PanEnded();
                            EditContext.PanStartedWithXY(x, y);
                        } else if (cnt == 2 && lastTouchPoints == 1) {
                            EditContext.RotateEnded();
                            EditContext.ScaleEnded();
                        }
                        state = 2;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        state = 4;
                        break;
                    // A second pointer-up within 200 ms of lastTouchTime2, while tapCount is 1,
                    // resets two-pointer tracking as state 8. Any other pointer-up is counted and
                    // handled as a change.
                    case MotionEvent.ACTION_POINTER_UP:
                        state = 2;
                        if (lastTouchTime2 != -1 && tapCount == 1) {
                            long now = System.currentTimeMillis();
                            if ((now - lastTouchTime2)<200) {
                                state = 8;
                                lastTouchPoints = 0;
                                lastPoint1X = 0;
                                lastPoint1Y = 0;
                                lastPoint2X = 0;
                                lastPoint2Y = 0;
                                tapCount = 0;
                                panDist = 0;
                            }
                        } else {
                            tapCount++;
                            state = 2;
                        }

                        break;

                    // A lift within 200 ms of the down is a tap. Unless the finger moved more than
                    // 10 px outside edit mode, the tap records its point and arms the single-tap
                    // task 225 ms later, long enough for a second down to cancel it and become a
                    // double tap. Slower lifts end the gesture.
                    case MotionEvent.ACTION_UP:
                        if (customizing && selectingSymbol) {
                            state = 3;
                        } else if (lastTouchTime1 != -1) {
                            long now = System.currentTimeMillis();
                            if ((now - lastTouchTime1)<200) {
                                if (panDist > 10 && !type.equals ("edit")) {
                                    state = 5;
                                } else {
                                    tapPoint = new DoublePoint(event.getX(), event.getY());
                                    timer.schedule(task,225);
                                    state = 5;
                                }
                            } else {
                                state = 3;
                            }
                        } else {
                            state = 3;
                        }
                        break;
                }

                // Drops begin, change and cancel events that carry no real movement: one finger
                // moved under 10 px since the last point, or two fingers at exactly the same
                // positions, with the pointer count unchanged.
                if (state != 5) {
                    if (state != 3) {
                        if (state != 6) {
                            if (state != 8) {
                                if (cnt == lastTouchPoints) {
                                    // Example: a last point of (100,100) and a new point of
                                    // (106,108) are 10 px apart and pass, while (103,104) is 5 px
                                    // away and is dropped. The distance is also kept in panDist
                                    // for ACTION_UP.
                                    if (cnt == 1 && lastPoint1X != 0 && lastPoint1Y != 0) {
                                        float xDist = (x1 - lastPoint1X);
                                        float yDist = (y1 - lastPoint1Y);
                                        float dist = (float) Math.sqrt(xDist * xDist + yDist * yDist);
                                        panDist = dist;

                                        if (dist < 10) {
                                            state = 5;
                                        }
                                    } else if (cnt == 2) {
                                        if (lastPoint1X == x1 &&
                                                lastPoint1Y == y1 &&
                                                lastPoint2X == x2 &&
                                                lastPoint2Y == y2) {
                                            state = 5;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // A begin also arms the single-tap task 1500 ms out, so a press held with no
                // further events runs SingleTapSelect. Change and end events are handled only
                // after a begin, cancel clears all gesture tracking, and a double tap is handled
                // at once.
                if (state == 1 && !updatingView) {
                    GestureBegan(event);
                    timer.schedule(task,1500);
                } else if (state == 2 && gestureStarted) {
                    GestureChanged(event);
                } else if (state == 3 && gestureStarted) {
                    GestureEnded(event);
                } else if (state == 4) {
                    lastTouchPoints = 0;
                    lastPoint1X = 0;
                    lastPoint1Y = 0;
                    lastPoint2X = 0;
                    lastPoint2Y = 0;
                    tapCount = 0;
                    panGestureActive = false;
                    zoomGestureActive = false;
                    gestureStarted = false;
                } else if (state == 6) {
                    tapPoint = new DoublePoint(event.getX(), event.getY());
                    DoubleTapSelect();
                }
                return true;
            }
        });
    }

    /**
     * Starts a gesture: opens a pan or a scale and rotate in EditContext, tests whether a text
     * drag grabs the text, starts a new stroke in drawing modes, or in edit mode checks for a
     * vertex under the finger.
     */
    public void GestureBegan(MotionEvent event) {
        Log.e("GTViewer", "Gesture began");
        GTViewer app = (GTViewer) gm.getApplicationContext();
        float[] e = new float[2];
        e[0] = event.getX();
        e[1] = event.getY();
        int cnt = event.getPointerCount();

        if (cnt > 2)
            cnt = 2;
        float x1 = 0;
        float y1 = 0;
        float x2 = 0;
        float y2 = 0;

        if (cnt > 0) {
            x1 = event.getX(0);
            y1 = event.getY(0);
        }
        if (cnt > 1) {
            x2 = event.getX(1);
            y2 = event.getY(1);
        }
        // lastTouchTime1 is stamped again here, so the 200 ms tap window in ACTION_UP counts from
        // this call.
        long eventTime = System.currentTimeMillis();
        if (RenderingContext == null)
        {
            GetRenderingContext ();
        }
        lastTouchTime1 = eventTime;

        gestureStarted = true;
        if (!customizing && !selectingSymbol) {
            // The shape and line modes always return here, because their vertices come only from
            // taps handled by SingleTapSelect.
            if ((type.equals("shape") && (!type.equals("edit") || !subType.equals("shape")))
                    || (type.equals("line") && (!type.equals("edit") || !subType.equals("line")))) {
                return;
            }
            redlineFinished = false;
            // The pan is started in world coordinates, the same space Pan uses to move the
            // element.
            if (cnt == 1) {
                double x = app.GTVView.FromScreenX(e[0]);
                double y = app.GTVView.FromScreenY(e[1]);
                EditContext.PanStartedWithXY(x, y);
                panGestureActive = true;
            }
            // Rotation starts from the negated detector angle, matching the sign used later in
            // GestureChanged.
            if (cnt > 1) {

                EditContext.ScaleStarted();
                EditContext.RotateStartedWithAngle(-mAngle);
            }
            // Builds the candidate text element at movePoint and tests whether the touch lands
            // within 50 of it. onElement then decides in GestureChanged whether drags move the
            // text.
            if (type.equals("text")) {
                GTViewer_Base_Font font = null;
                boolean IsTrueType = false;
                String fontName = "";
                if (redlineSymbol != null) {
                    font = app.GTVView.GtmFile.Fonts.GetFont(redlineSymbol.FontId);
                    IsTrueType = font.IsTrueType;
                }
                if (redlineSymbol == null || !IsTrueType) {
                    fontName = "Arial";
                } else {
                    fontName = font.FontName;
                    redlineText = String.valueOf(redlineSymbol.SymbolId);
                }

                Typeface tf = Typeface.create(fontName, Typeface.NORMAL);
                Rect bounds = new Rect();
                mPaint.setTextSize(redTextSize);
                mPaint.getTextBounds(redlineText, 0, redlineText.length(), bounds);
                if (redlineSymbol == null || !IsTrueType) {
                    float w = 0, h = 0;
                    if (bounds.width() > 0) {
                        w = bounds.width();
                    }
                    if (bounds.height() > 0) {
                        h = bounds.height();
                    }
                }
                GTV_Text32_Element ele = CreateTextElement();
                DoublePoint p = new DoublePoint(e[0], e[1]);
                onElement = ele.IsPointOnElement(p, RenderingContext, 50);
            }
            // Drawing modes begin a new stroke at the touch. Both firstPoint and redPrevPoint
            // refer to the same array until GestureChanged assigns redPrevPoint a new one.
            if (!type.equals("edit")) {
                gestureStarted = true;
                path.reset();
                path.moveTo(e[0], e[1]);
                pathPoints.clear();
                pathPoints.add(new DoublePoint((double) e[0], (double) e[1]));
                firstPoint = e;
                lastPoint1X = x1;
                lastPoint1Y = y1;
                lastPoint2X = x2;
                lastPoint2Y = y2;
                redPrevPoint = e;
                // Text mode returns before invalidate because nothing moved yet.
                if (type.equals ("text"))  {
                    return;
                }
            } else {
                // Edit mode redraws only when the touch starts near a vertex of a vertex-editable
                // element. The tolerance is 30 times the zoom level in world units, so zoom 2.5
                // gives 75.
                if (redlineItemToEdit == null) {
                    return;
                }
                if (!redlineItemToEdit.Ele.AllowVertexEdit()) {
                    return;
                }
                double x = app.GTVView.FromScreenX(e[0]);
                double y = app.GTVView.FromScreenY(e[1]);

                double scalar = app.GTVView.ViewPosition.GetViewZoomLevel();
                double offset = 30 * scalar;
                int i = redlineItemToEdit.Ele.IsVertexAtPointXYWithTolerance(x, y, offset);
                if (i == -1) {
                    return;
                }
            }
            invalidate();
        }
    }

    /**
     * Continues a gesture. One finger pans the edited element and extends the drawing or marquee.
     * Two fingers scale by the change in span and rotate by the detector angle.
     */
    private void GestureChanged(MotionEvent event) {
        GTViewer app = (GTViewer) gm.getApplicationContext();
        float[] e = new float[2];
        e[0] = event.getX();
        e[1] = event.getY();
        int cnt = event.getPointerCount();
        if (cnt > 2) {
            cnt = 2;
        }

        float x1 = 0;
        float y1 = 0;
        float x2 = 0;
        float y2 = 0;

        if (cnt > 0) {
            x1 = event.getX(0);
            y1 = event.getY(0);
        }
        if (cnt > 1) {

            x2 = event.getX(1);
            y2 = event.getY(1);
            // Scale and rotate start only once per two-finger phase, when EditContext reports them
            // idle.
            if (EditContext.ScaleState == 0) {
                EditContext.ScaleStarted();
            }
            if (EditContext.RotateState == 0) {
                EditContext.RotateStartedWithAngle(-mAngle);
            }
        }
        if (RenderingContext == null)
        {
            GetRenderingContext ();
        }
        // A one-finger step runs only if the previous step also had one finger, and Pan applies it
        // to the edited element before the mode-specific work below.
        if (cnt == 1 && lastTouchPoints == 1) {
            float deltaX = 0;
            float deltaY = 0;
            double x = app.GTVView.FromScreenX(e[0]);
            double y = app.GTVView.FromScreenY(e[1]);
            EditContext.PanWithXY(x, y);
            Pan();
            lastPoint1X = x1;
            lastPoint1Y = y1;

            /* Do not perform while "customizing" and "selecting symbol".
             */
            if (!customizing && !selectingSymbol
                    && (!type.equals ("shape") || type.equals ("edit") && subType.equals ("shape"))
                    && (!type.equals ("line") || type.equals ("edit") && subType.equals ("line"))) {
                // After the first 100 ms of the touch, a drag on the text shifts movePoint and
                // every anchor by the finger's movement. Example: previous (200,300), now
                // (210,295) gives a delta of (-10,5), so movePoint moves by +10 and -5.
                if (type == "text" && onElement == true) {
                    long now = System.currentTimeMillis();
                    if (now - lastTouchTime1 > 100) {
                        deltaX = redPrevPoint[0] - e[0];
                        deltaY = redPrevPoint[1] - e[1];
                        movePoint[0] = movePoint[0] - deltaX;
                        movePoint[1] = movePoint[1] - deltaY;
                        for (int i = 0; i < anchorPoints.size(); i++) {
                            IntPoint p = anchorPoints.get(i);
                            p.X = (int) (p.X - deltaX);
                            p.Y = (int) (p.Y - deltaY);
                            anchorPoints.set(i, p);
                        }
                        redPrevPoint = e;
                    }
                }
                if (!type.equals("edit")) {
                    Log.e("action", "Continue Pan");
                    // Freehand strokes go to the midpoint of the previous and current points,
                    // which smooths the line. (100,100) and (110,120) add (105,110).
                    if (type == "free") {
                        redMidPoint = midpoint(redPrevPoint, e);
                        path.lineTo(redMidPoint[0], redMidPoint[1]);
                        pathPoints.add(new DoublePoint((double) redMidPoint[0], (double) redMidPoint[1]));

                    } else if (type.equals ("select")) {
                        // A select drag only raises the marquee flag; onDraw draws it from
                        // firstPoint and redPrevPoint.
                        SelectAreaActive = true;
                    }

                    redPrevPoint = e;
                    lastPoint1X = x1;
                    lastPoint1Y = y1;
                    panGestureActive = true;
                } else {


                    if (type.equals("circle")) {

                        if (anchorPtPos != -1) {
                            if (anchorPtPos == 0) {
                                float anchorPointDeltaX = firstPoint[0] - e[0];
                                float anchorPointDeltaY = firstPoint[1] - e[1];
                                firstPoint = e;
                                redPrevPoint[0] -= anchorPointDeltaX;
                                redPrevPoint[1] -= anchorPointDeltaY;
                                anchorPoints.set(1, new IntPoint(redPrevPoint));
                            } else if (anchorPtPos == 1) {
                                redPrevPoint = e;
                            }
                            anchorPoints.set(anchorPtPos, new IntPoint(e));
                        }
                    } else if (type.equals ("free")) {
                        redPrevPoint[0] -= deltaX;
                        redPrevPoint[1] -= deltaY;
                        for (int i = 0; i < pathPoints.size(); i++) {
                            DoublePoint pt = pathPoints.get(i);
                            pt.X = pt.X - deltaX;
                            pt.Y = pt.Y - deltaY;
                            pathPoints.set(i, pt);

                        }

                    } else if (type.equals("dimension")) {
                        if (anchorPtPos == -1 && onElement == true) {
                            float anchorPointDeltaX = movePoint[0] - e[0];
                            float anchorPointDeltaY = movePoint[1] - e[1];
                            firstPoint[0] -= anchorPointDeltaX;
                            firstPoint[1] -= anchorPointDeltaY;
                            redPrevPoint[0] -= anchorPointDeltaX;
                            redPrevPoint[1] -= anchorPointDeltaY;
                            for (int i = 0; i < anchorPoints.size(); i++) {
                                IntPoint p = anchorPoints.get(i);
                                p.X = (int) (p.X - anchorPointDeltaX);
                                p.Y = (int) (p.Y - anchorPointDeltaY);
                                anchorPoints.set(i, p);
                            }
                            movePoint[0] -= anchorPointDeltaX;
                            movePoint[1] -= anchorPointDeltaY;
                        } else if (anchorPtPos == 0) {
                            firstPoint = e;
                            anchorPoints.set(anchorPtPos, new IntPoint(e[0], e[1]));
                        } else if (anchorPtPos == 1) {
                            redPrevPoint = e;
                            anchorPoints.set(anchorPtPos, new IntPoint(e[0], e[1]));
                        }
                    } else if (anchorPtPos != -1 && !type.equals ("text")) {
                        // A grabbed handle and its path vertex both jump to the finger position.
                        pathPoints.set(anchorPtPos, new DoublePoint((double) e[0], (double) e[1]));
                        anchorPoints.set(anchorPtPos, new IntPoint(e));
                    }

                }

                invalidate();
            }
        } else if (cnt == 2 && lastTouchPoints == 2) {
            // Two-finger step: the scale factor is the ratio of the current finger span to the
            // previous span.
            Log.e("action", "Continue Zoom");
            // This needs a recorded second pointer. Example: a span going from 200 px to 250 px
            // gives 1.25 and turns a text size of 50 into 62.5. A previous span of 0 keeps the
            // factor at 1.
            if ((lastPoint2X != 0) && (lastPoint2Y != 0)) {
                float dist0 = (float) Math.sqrt((lastPoint2X - lastPoint1X) * (lastPoint2X - lastPoint1X) +
                        (lastPoint2Y - lastPoint1Y) * (lastPoint2Y - lastPoint1Y));

                float dist1 = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y1 - y2) * (y1 - y2));

                float d = 1;

                if (dist0 > 0) {
                    d = dist1 / dist0;
                }

                EditContext.ScaleFrom(e, d);
                Scale();
                if (type == "text") {
                    {
                        if (redTextSize + d >= 0)
                            redTextSize *= d;
                    }
                }
            }

            // Rotation is applied on every two-finger step, even when the scale step above was
            // skipped.
            EditContext.Rotate(e, -mAngle);
            redlineRotation = mAngle;
            Rotate();
            lastPoint1X = x1;
            lastPoint1Y = y1;
            lastPoint2X = x2;
            lastPoint2Y = y2;
            zoomGestureActive = true;
            invalidate();
        }


        // Recorded last, so the next call can tell whether the pointer count changed.
        lastTouchPoints = cnt;
    }

    /**
     * Ends a gesture. It closes the pan or the scale and rotate in EditContext, commits freehand,
     * rect, circle and dimension drawings or finishes a marquee selection, then clears all gesture
     * tracking.
     */
    private void GestureEnded(MotionEvent event) {
        GTViewer app = (GTViewer) gm.getApplicationContext();
        float[] e = new float[2];

        e[0] = event.getX();
        e[1] = event.getY();
        int cnt = event.getPointerCount();
        if (cnt > 2)
            cnt = 2;
        if (RenderingContext == null)
        {
            GetRenderingContext ();
        }
        if (panGestureActive && cnt == 1) {
            EditContext.PanEnded();
        } else if (zoomGestureActive && cnt > 1) {
            EditContext.ScaleEnded();
            EditContext.RotateEnded();
        }
        // Redraws so the selected-vertex highlight goes away once the drag stops.
        if (CurrentPanVertex != -1)
            invalidate();
        CurrentPanVertex = -1;


        if (type.equals("edit")) {
            anchorPtPos = -1;
        }

        // The shape and line modes wait for more tap vertices, text commits on the tap timer, and
        // edit commits elsewhere, so only the remaining modes commit here.
        if (!customizing && !selectingSymbol && !type.equals ("edit") && !type.equals ("shape")
                && !type.equals ("line") && !type.equals ("text")) {
            if (type.equals("select")) {
                finishSelectDrag();
            } else {
                saveSessionGraphic();
            }
            if (lastTouchTime1 != -1) {
                long now = System.currentTimeMillis();
                if (((now - lastTouchTime1)<200)) {
                    if ((panDist == 0) && type.equals("edit")) {
                        if (redlineItemToEdit == null) {
                            return;
                        }
                        GTV_Base_Element ele = redlineItemToEdit.Ele;
                        GTV_Base_Element.GTV_ElementType elementType = ele.GetElementType ();
                        if (elementType == GTV_Base_Element.GTV_ElementType.GTV_Dimension32) {
                            int d = 30;
                            DoublePoint p = new DoublePoint(e[0], e[1]);
                            GTV_Dimension32_Element dimension = (GTV_Dimension32_Element) ele;
                            if (dimension.IsPointOnText(p, RenderingContext, d)) {
                                final AlertDialog.Builder alert = new AlertDialog.Builder(gm.getApplicationContext());
                                final EditText input = new EditText(gm.getApplicationContext());
                                alert.setTitle(getResources().getString(R.string.enter_dim_text));
                                input.setText(dimension.Text);
                                alert.setView(input);
                                alert.setCancelable(false);
                                alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (!input.getText().toString().equals("")) {
                                            dimension.Text = input.getText().toString();
                                            invalidate();
                                        }
                                    }
                                });
                                alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });
                                alert.show();
                            }
                        } else if (elementType == GTV_Base_Element.GTV_ElementType.GTV_Text32) {
                            GTV_Text32_Element text = (GTV_Text32_Element) ele;
                            if (app.GTVData.Fonts.GetFont(text.FontId).FontType == GTViewer_Base_Font.GTViewer_FontType.Symbol) {
                                return;
                            }
                            invalidate();
                        }
                    }
                    panDist = 0;
                }
            }
        }
        // Clearing lastTouchTime1 keeps this gesture's down from pairing with the next down as a
        // double tap. updatingView is also cleared here.
        lastTouchPoints = 0;
        lastPoint1X = 0;
        lastPoint1Y = 0;
        lastPoint2X = 0;
        lastPoint2Y = 0;
        tapCount = 0;
        panDist = 0;
        lastTouchTime1 = -1;
        panGestureActive = false;
        zoomGestureActive = false;
        updatingView = false;
        gestureStarted = false;
    }

    /**
     * The Timer task posts this to the UI thread; invalidate and popup updates are also posted
     * with runOnUiThread.
     */
    private void SingleTapSelect () {
        // Edit mode commits the edit on a tap. The other modes place text, toggle or open a
        // selection, or add a polygon or polyline vertex.
        if (!type.equals ("edit")) {
            if (type.equals("text")) {
                Log.e ("GTViewer", "finish text 1");
                FinishTextPlacement();
                gm.runOnUiThread(this::invalidate);
            }  else if (type.equals ("select")) {
                if (!customizing && !selectingSymbol) {
                    GTViewer app = (GTViewer) gm.getApplicationContext();
                    GTV_Rendering_Context ctx = app.GTVView.RenderingContext;

                    if (type.equals ("select")) {
                        List<GTViewer_SessionItem> candidates = new LinkedList<GTViewer_SessionItem>();
                        // With a selection present, a tap on the one selected item opens it for
                        // editing. Candidates come only from selected, non-deleted items within 30
                        // of the tap.
                        if (app.GTVData.SessionGraphicsMgr.HasSelectedItems()) {
                            int selectionCount = 0;
                            for (GTViewer_SessionItem si : app.GTVData.SessionGraphicsMgr.itemList) {
                                if (si.IsDeleted()) {
                                    continue;
                                }
                                if (!si.IsSelected()) {
                                    continue;
                                }
                                selectionCount++;
                                GTV_Base_Element ele = si.Ele;
                                if (ele.IsPointOnElement(tapPoint, ctx, 30)) {
                                    candidates.add(si);
                                }
                            }
                            GTViewer_SessionItem selected = ctx.GetBestSelectionCandidateFromListAtPointWithTolerance(candidates, tapPoint, 30);
                            if ((selectionCount == 1) && (selected != null)) {
                                gm.runOnUiThread(() -> {
                                    editRedline(selected);
                                });
                                return;
                            }
                        }
                        // Otherwise all items within 50 are collected, the best within 30 has its
                        // selection toggled, and the popup shows the select buttons while any item
                        // remains selected.
                        candidates = app.GTVData.SessionGraphicsMgr.GetItemsAtPoint(tapPoint, 50.0, app.GTVView.RenderingContext);
                        GTViewer_SessionItem item = ctx.GetBestSelectionCandidateFromListAtPointWithTolerance(candidates, tapPoint, 30);
                        if (item != null) {
                            gm.runOnUiThread(() -> {
                                item.ToggleSelect();
                                if (app.GTVData.SessionGraphicsMgr.HasSelectedItems()) {
                                    GetMap.redlinePopUp.setButtonsForSelect();
                                    invalidate();
                                } else {
                                    GetMap.redlinePopUp.setSelect();
                                }
                            });
                        }
                        // The redraw and MSG_GET_MAP are sent even when the tap hit nothing.
                        redlineFinished = true;
                        gm.runOnUiThread(this::invalidate);
                        GetMap.handler.sendEmptyMessage(MSG_GET_MAP);
                    }
                }
            } else if (type.equals("shape") || type.equals("line")) {
                float[] p = new float[2];
                p[0] = (float) tapPoint.X;
                p[1] = (float) tapPoint.Y;
                // The first vertex also becomes firstPoint. Each tap creates a new DoublePoint, so
                // no two stored vertices share an object.
                if (pathPoints.size() == 0) firstPoint = p;
                pathPoints.add(tapPoint);
                gm.runOnUiThread(this::invalidate);
            }
        } else {
            // In edit mode a tap commits the edited element.
            gm.runOnUiThread(this::saveSessionGraphic);
        }

        // Same reset as at the end of GestureEnded, except that updatingView is left as it is.
        lastTouchPoints = 0;
        lastPoint1X = 0;
        lastPoint1Y = 0;
        lastPoint2X = 0;
        lastPoint2Y = 0;
        tapCount = 0;
        panDist = 0;
        lastTouchTime1 = -1;
        panGestureActive = false;
        zoomGestureActive = false;
        gestureStarted = false;
    }

    /**
     * In edit mode, a double tap on a dimension's text (within 30) or anywhere on a text element
     * whose font is not a symbol font opens the text editing dialog.
     */
    public void DoubleTapSelect () {
        Log.e ("GTViewer", "*** DoubleTapSelect ***  - Type: " + (type.equals ("edit")) + " SubType: " + subType);
        GTViewer app = (GTViewer) gm.getApplicationContext();
        GTV_Rendering_Context ctx = app.GTVView.RenderingContext;

        if (type.equals ("edit")) {
            if (redlineItemToEdit == null) {
                return;
            }
            GTV_Base_Element ele = redlineItemToEdit.Ele;
            GTV_Base_Element.GTV_ElementType elementType = ele.GetElementType ();
            if (elementType == GTV_Base_Element.GTV_ElementType.GTV_Dimension32) {
                GTV_Dimension32_Element dimension = (GTV_Dimension32_Element) ele;
                int tolerance = 30;
                if (dimension.IsPointOnText(tapPoint, app.GTVView.RenderingContext, tolerance)) {
                    editRedlineText(redlineItemToEdit);
                }
            } else if (elementType == GTV_Base_Element.GTV_ElementType.GTV_Text32) {
                GTV_Text32_Element text =(GTV_Text32_Element) ele;
                GTViewer_Base_Font font = app.GTVData.Fonts.GetFont(text.FontId);
                if (font.FontType == GTViewer_Base_Font.GTViewer_FontType.Symbol) {
                    return;
                }
                editRedlineText(redlineItemToEdit);
                invalidate();
            }
        }
    }

    /**
     * Returns the midpoint of two screen points, for example (100,100) and (110,120) give
     * (105,110).
     */
    public float [] midpoint (float [] redPrevPoint, float [] e) {
        float mx = ((redPrevPoint[0] + e[0]) /2);
        float my = ((redPrevPoint[1] + e[1]) /2);
        return  new float [] { mx, my };
    }

    /**
     * Previews the current mode on the overlay canvas: the freehand path, polygon or polyline with
     * vertex handles, rectangle, circle, select marquee or dimension, or the highlighted edited
     * element with its handles and outline.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        GTViewer app = (GTViewer) gm.getApplicationContext();
        int colorId = lineColorId;
        if (RenderingContext == null)
        {
            GetRenderingContext ();
        }
        RenderingContext.mapCanvas = canvas;

        // The edited element's colour replaces the line colour, but only outside edit mode, which
        // uses the highlight colour instead.
        if (redlineItemToEdit != null) {
            colorId = redlineItemToEdit.Ele.ElementColorId();
        }
        if (type.equals ("edit")) {
            mPaint.setColor(app.GTVView.RenderingContext.HighlightColor);
            mPaint.setStyle(Paint.Style.STROKE);
        } else {
            GTViewer_ColorTable colorTable = app.GTVData.ColorTables.GetColorTable ("ColorFile");
            int color = colorTable.ColorTable[colorId];
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
        }
        setLineStyle();

        // The clear flag wipes the overlay for a single frame and then resets itself.
        if (clearFlag) {
            mPaint.setColor(Color.TRANSPARENT);
            canvas.drawRect(0, 0, screenWidth, screenHeight, mPaint);
            clearFlag = false;
        } else {

            float radius = 10;

            // High-DPI screens double both the stroke width and the vertex handle radius.
            if (app.GTVView.RenderingContext.highDPI) {
                mPaint.setStrokeWidth(lineWeight * 2);
                radius = 20;
            } else {
                mPaint.setStrokeWidth(lineWeight);
            }

            if (type == "free") {
                canvas.drawPath(path, mPaint);
            } else if (type.equals ("shape") || type.equals ("line")) {
                Path p = new Path();
                for (int i = 0; i < pathPoints.size(); i++) {
                    DoublePoint pt = pathPoints.get(i);
                    if (i == 0) {
                        p.moveTo((float) pt.X, (float) pt.Y);
                    } else {
                        p.lineTo((float) pt.X, (float) pt.Y);
                    }
                }
                if (type.equals ("shape")) {
                    p.close();
                }
                canvas.drawPath(p, mPaint);

                for (int i = 0; i < pathPoints.size(); i++) {
                    DoublePoint pt = pathPoints.get(i);
                    RenderingContext.DrawHandleAtXYUsingSizeAndMode ((float)pt.X, (float)pt.Y, radius, 1);
                }
            } else if (type == "rect") {
                // The rectangle starts and ends half a stroke width beyond its first corner so the
                // two ends overlap and the corner closes. A weight of 4 gives an offset of 2;
                // integer division turns a weight of 3 into 1.
                path.reset();
                if (firstPoint[0] == 0 || firstPoint[1] == 0) {
                    return;
                }
                if (firstPoint[0] < redPrevPoint[0]) {
                    path.moveTo(firstPoint [0] - (lineWeight / 2), firstPoint [1]);
                } else {
                    path.moveTo(firstPoint [0] + (lineWeight / 2), firstPoint [1]);
                }
                path.lineTo(redPrevPoint[0], firstPoint[1]);
                path.lineTo(redPrevPoint[0], redPrevPoint[1]);
                path.lineTo(firstPoint[0], redPrevPoint[1]);
                if (firstPoint[1] > redPrevPoint[1]) {
                    path.lineTo(firstPoint[0], firstPoint[1] + (lineWeight / 2));
                } else {
                    path.lineTo(firstPoint[0], firstPoint[1] - (lineWeight / 2));
                }
                canvas.drawPath(path, mPaint);
            } else if (type == "circle") {
                if (firstPoint[0] == 0 || firstPoint[1] == 0) {
                    return;
                }
                mPaint.setPathEffect(null);
                // The radius is the distance from the first point to the current finger, so
                // (100,100) to (130,140) gives 50. The dash effect is dropped first, so circles
                // always preview solid.
                float radiusFromShorter = (float) Math.sqrt((Math.pow(redPrevPoint[0] - firstPoint[0],2) + (Math.pow(redPrevPoint[1] - firstPoint[1],2))));
                canvas.drawCircle(firstPoint[0], firstPoint[1], radiusFromShorter, mPaint);
            } else if (type.equals("edit")) {
                if (redlineItemToEdit == null) {
                    return;
                }
                // Renders the element highlighted, then its vertex handles, then its bounding
                // rectangle in the highlight colour at weight 1, style 2. The save and restore
                // keep these canvas changes to this block.
                canvas.save();
                GTV_Base_Element ele = redlineItemToEdit.Ele;
                RenderingContext.HighlightFlag = true;
                ele.Render(RenderingContext);
                RenderingContext.HighlightFlag = false;
                if (ele.AllowVertexEdit()) {
                    ele.RenderHandlesWithSelectedVertex (RenderingContext, CurrentPanVertex);
                }
                RenderingContext.mapPaint.setColor (app.GTVView.RenderingContext.HighlightColor);
                RenderingContext.SetPenWeightAndLinestyleAndPhase(1,2,0);
                ele.GetRectangle(RenderingContext);

                RenderingContext.ConvertPointBufferToScreenPoint ();

                RenderingContext.DrawLineSegments ();

                canvas.restore ();
            } else if (type == "select") {
                // The marquee is a gray 2 px dashed rectangle between the drag start and the
                // current finger.
                if (SelectAreaActive == true) {
                    path.reset ();
                    float[] intervals = new float[]{1.0f, 1.0f};
                    mPaint.setPathEffect (new DashPathEffect (intervals, 2.0f));
                    mPaint.setColor (Color.GRAY);
                    mPaint.setStyle (Paint.Style.STROKE);
                    mPaint.setStrokeWidth (2);
                    path.moveTo (firstPoint[0], firstPoint[1]);
                    path.lineTo (redPrevPoint[0], firstPoint[1]);
                    path.lineTo (redPrevPoint[0], redPrevPoint[1]);
                    path.lineTo (firstPoint[0], redPrevPoint[1]);
                    path.lineTo (firstPoint[0], firstPoint[1]);
                    canvas.drawPath (path, mPaint);

                }
            } else if (type.equals ("dimension")) {
                // The dimension is rebuilt each frame. Emphasis is switched off only for this
                // render and then restored, and the text size of 30 set here applies from the next
                // frame and to the committed element.
                GTV_Dimension32_Element dim = CreateDimensionElement();
                this.redTextSize = 30;
                GTViewer_SegmentedLineInfo info = RenderingContext.SegmentedLineInfo;
                dim.SetElementColorId (lineColorId);
                boolean savedActive = app.GTVView.EmphasizeSessionGraphicsActive;
                app.GTVView.EmphasizeSessionGraphicsActive = false;
                dim.Render (RenderingContext);
                app.GTVView.EmphasizeSessionGraphicsActive = savedActive;
            }
        }
    }

    /**
     * Commits the placed text: builds a text element at movePoint with the current attributes and
     * a height derived from redTextSize, adds it to the session graphics, resets placement state
     * and asks for a map refresh.
     */
    public void FinishTextPlacement() {
        GTViewer app = (GTViewer) gm.getApplicationContext();

        GetMap.handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        GTV_Text32_Element text = new GTV_Text32_Element();
        text.ElementFilterId = 0;
        text.SetElementWeight(lineWeight);
        text.SetElementColorId(lineColorId);
        text.SetElementStyleId(lineStyle);
        text.FontId = 0;
        text.Justification = 0;
        text.Text = redlineText;
        text.Rotation = (float) 0.00;

        mPaint.setAntiAlias(true);
        Typeface tf = Typeface.create("Arial", Typeface.NORMAL);
        mPaint.setTypeface(tf);
        mPaint.setTextSize(redTextSize);

        GTViewer_Base_Font font = app.GTVData.Fonts.GetFont(0);
        // Without font 0 this returns after MSG_SHOW_PROGRESS was sent, and MSG_GET_MAP is not
        // sent.
        if (font == null) {
            return;
        }

        // Example: a font scale of 1 and a view scale of 100 give a multiplier of 0.9, so a text
        // size of 50 gives a height of about 55.6, stored as 55.
        double lengthMult = font.Scale * 0.009000000000000001 * app.GTVView.ViewPosition.ViewScale;
        double xHeightMult = (double) redTextSize / lengthMult;

        Log.e ("GTViewer", "finish text placement HeightMult: " + xHeightMult);
        // Height and length are clamped before the cast to long.
        if (xHeightMult > 1.9327352823E09)
        {
            xHeightMult = 1.9327352823E09;
        }
        text.HeightMult = (long) xHeightMult;
        text.LengthMult = (long) xHeightMult;
        LongPoint xypt = new LongPoint(0,0);
        xypt.X = (long)movePoint [0];
        xypt.Y = (long)movePoint [1];
        // The screen anchor is converted to world coordinates for the origin.
        DoublePoint ppt = app.GTVView.FromScreenCoordinate (xypt);
        text.Origin.X = (long) ppt.X;
        text.Origin.Y = (long) ppt.Y;

        LongRange rng = text.GetElementRange (app.GTVView.RenderingContext).toLongRange();
        GTViewer_SessionItem sessionItem = new GTViewer_SessionItem (rng, text);
        app.GTVData.SessionGraphicsMgr.Add (sessionItem);
        // Placement state is cleared so the next text starts fresh at the default size.
        redlineText = "";
        redTextSize = 50;
        redlineFinished = true;
        GetMap.redlinePopUp.setSelect();
        firstPoint = new float [2];
        redPrevPoint = new float [2];
        movePoint = new float [2];
        onElement = false;
        anchorPoints.clear();

        GetMap.handler.sendEmptyMessage (MSG_GET_MAP);
    }

    /**
     * Removes the newest polygon or polyline vertex. The list must not be empty, or remove(-1)
     * throws IndexOutOfBoundsException.
     */
    public void undoLastShapePoint () {
        pathPoints.remove(pathPoints.size() - 1);
        invalidate();
    }

    public void resetRedlineShape () {
        pathPoints.clear();
        invalidate();
    }

    /**
     * Builds a text element for the given string at the centre of the screen and opens it in edit
     * mode. editRedline then clears redlineText and the symbol, but the element built here keeps
     * its text.
     */
    public void StartTextPlacement(String text) {
        firstPoint = new float [2];
        redPrevPoint = new float [2];
        onElement = false;
        GTViewer app = (GTViewer) gm.getApplicationContext();

        redlineText = text;

        movePoint [0] = screenWidth / 2;
        movePoint [1] = screenHeight / 2;

        GTV_Base_Element ele = CreateTextElement ();
        LongRange rng = ele.GetElementRange (RenderingContext).toLongRange();
        GTViewer_SessionItem item = new GTViewer_SessionItem (rng, ele);
        type = "text";
        GetMap.redlinePopUp.clearSelectedIcon();
        editRedline(item);
    }

    /**
     * Replaces the text of the element being edited; the edited element must be a text element.
     */
    public void SetEditedText(String sym) {

        GTV_Base_Element ele = redlineItemToEdit.Ele;
        GTV_Text32_Element text = (GTV_Text32_Element) ele;
        text.Text = sym;
        invalidate();
    }

    /**
     * Same as StartTextPlacement, but the text element is built from the chosen symbol's font,
     * character, colour and size.
     */
    public void StartSymbolPlacement(GTViewer_Symbol sym) {
        selectingSymbol = false;
        redlineSymbol = sym;
        movePoint [0] = screenWidth / 2;
        movePoint [1] = screenHeight / 2;

        GTV_Base_Element ele = CreateTextElement ();
        LongRange rng = ele.GetElementRange (RenderingContext).toLongRange();
        GTViewer_SessionItem item = new GTViewer_SessionItem (rng, ele);
        type = "text";

        GetMap.redlinePopUp.clearSelectedIcon();
        editRedline(item);
    }

    /**
     * Builds a text element for redlineText or the current symbol at movePoint, choosing its font,
     * colour, justification and height multipliers. It also sets redTextSize when a symbol
     * supplies the height. Returns null when no font exists for the chosen id.
     */
    public GTV_Text32_Element CreateTextElement()
    {
        GTViewer app = (GTViewer) gm.getApplicationContext();
        double xHeightMult = 120;
        GTV_Base_Element editele = null;
        int fontId = 0;
        double lengthMult = 0.0;
        GTViewer_Base_Font font = null;
        boolean IsTrueType = false;
        String fontName = "Arial";
        // A symbol replaces redlineText with the character of its symbol id.
        if (redlineSymbol != null) {
            font = app.GTVView.GtmFile.Fonts.GetFont(redlineSymbol.FontId);
            IsTrueType = font.IsTrueType;
            redlineText = String.valueOf ((char) redlineSymbol.SymbolId);
        }
        // Font choice: a TrueType symbol uses its own font, an edited item uses its element's
        // font, any other symbol uses its font id, and font 0 applies otherwise.
        if (IsTrueType==true) {
            fontName = font.FontName;
            fontId = redlineSymbol.FontId;
        } else if (redlineItemToEdit != null) {
            editele = redlineItemToEdit.Ele;
            GTV_Text32_Element edittext = (GTV_Text32_Element) editele;
            font = app.GTVView.GtmFile.Fonts.GetFont((int) edittext.FontId);
            fontName = font.FontName;
            fontId = edittext.FontId;
        } else if (font != null) {
            fontId = redlineSymbol.FontId;
        }

        GTV_Text32_Element text = new GTV_Text32_Element ();
        text.ElementFilterId = 0;
        // lineWeight is forced to 2 here, which also changes the weight of later shapes.
        lineWeight = 2;
        text.SetElementWeight (lineWeight);
        // Colour priority: the symbol's colour if set, then the edited element's colour, then the
        // current line colour.
        if (redlineSymbol != null && redlineSymbol.Color != -1) {
            text.SetElementColorId((short) redlineSymbol.Color);
        } else {
            if (redlineItemToEdit != null) {
                text.SetElementColorId((short) (redlineItemToEdit.Ele.ElementColorId()));
            } else {
                text.SetElementColorId(lineColorId);
            }
        }
        text.SetElementStyleId (lineStyle);
        text.FontId = (short) fontId;
        GTViewer_Base_Font editFont = app.GTVData.Fonts.GetFont(fontId);
        // Justification 104 is used for a non-symbol font when there is no symbol or the symbol is
        // TrueType; every other case uses 0.
        if (redlineSymbol==null || IsTrueType) {
            if (editFont != null && editFont.FontType == GTViewer_Base_Font.GTViewer_FontType.Symbol) {
                text.Justification = 0;
            } else {
                text.Justification = 104;
            }
        } else {
            text.Justification = 0;
        }

        text.Text = redlineText;
        text.Rotation = redlineRotation;
        // A symbol's own height multipliers are used, with length defaulting to height. The pixel
        // size follows from them; for a non-TrueType symbol with height 100, font scale 1, view
        // scale 10 and font height 2, that is 100×0.001×1×10×2 = 2.
        if (redlineSymbol != null && redlineSymbol.HeightMult != -1) {
            if (redlineSymbol.LengthMult !=-1) {
                text.HeightMult = (long) redlineSymbol.HeightMult;
                text.LengthMult = (long) redlineSymbol.LengthMult;
            } else {
                text.HeightMult = (long) redlineSymbol.HeightMult;
                text.LengthMult = (long) redlineSymbol.HeightMult;
            }
            float textPix;
            if (IsTrueType) {
                textPix = (float) ((redlineSymbol.HeightMult * 6.0) * 0.001 * font.Scale * app.GTVView.ViewPosition.ViewScale);
                textPix = (float) (textPix*1.5) ;
            } else {
                textPix = (float) (redlineSymbol.HeightMult * 0.001 * font.Scale * app.GTVView.ViewPosition.ViewScale) ;
                textPix *= font.Height;
            }
            redTextSize = textPix;
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
            // A size equal to the cached preference reuses the cached multipliers.
            if (settings.getFloat("editRedTextSize", -1) == redTextSize) {
                text.HeightMult = settings.getLong("editHeightMult", 0);
                text.LengthMult = settings.getLong("editLengthMult", 0);
            }else {
                if(editFont == null) {
                    return null;
                }
                // Non-TrueType symbol fonts divide by 0.001 × scale × view scale × font height;
                // other fonts divide by 0.0087 × scale × view scale. For example, a scale of 1 and
                // a view scale of 100 give 0.87, and a size of 50 gives 57.
                if (editFont.FontType == GTViewer_Base_Font.GTViewer_FontType.Symbol && !editFont.IsTrueType) {
                    lengthMult = 0.001 * editFont.Scale * app.GTVView.ViewPosition.ViewScale;
                    lengthMult = lengthMult * editFont.Height;
                    xHeightMult = (double) redTextSize / lengthMult;
                } else {
                    lengthMult = 0.0087 * editFont.Scale * app.GTVView.ViewPosition.ViewScale;
                    xHeightMult = (double) redTextSize / lengthMult;
                }

                // The cast to int saturates very large values at Integer.MAX_VALUE before they are
                // clamped to 1932735282.
                int length =(int)xHeightMult;
                if (length > 1932735282)
                {
                    length = 1932735282;
                }

                text.HeightMult = length;
                text.LengthMult = length;
            }
        }
        Typeface tf = Typeface.create(fontName, Typeface.NORMAL);
        Rect bounds = new Rect();

        // The text is measured with the shared paint, and the origin moves down by its pixel
        // height. A bounds height of 36 puts the origin at the anchor's y + 36.
        mPaint.setTextSize (redTextSize);
        mPaint.getTextBounds(redlineText, 0, redlineText.length(), bounds);

        float w = 0, h = 0;

        if (bounds.width() > 0) {
            w = bounds.width();
        }
        if (bounds.height() > 0) {
            h = bounds.height();
        }

        LongPoint xypt = new LongPoint();
        xypt.X = (long)movePoint [0];
        xypt.Y = (long)(movePoint [1] + h);
        DoublePoint ppt = app.GTVView.FromScreenCoordinate (xypt);
        int modSize = 0;
        text.Origin.X = (long)(ppt.X + modSize);
        text.Origin.Y = (long)(ppt.Y + modSize);
        return text;
    }

    /**
     * Builds a dimension from the drag start to the current finger in world coordinates. Its text
     * height comes from redTextSize and font 0, and its text and style come from preferences.
     * Returns null without font 0.
     */
    public GTV_Dimension32_Element CreateDimensionElement ()
    {
        GTViewer app = (GTViewer) gm.getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
        GTV_Dimension32_Element dim = new GTV_Dimension32_Element ();
        dim.InitializePointList (2);
        DoublePoint p1 = app.GTVView.FromScreenCoordinate (new LongPoint (firstPoint[0], firstPoint[1]));
        DoublePoint p2 = app.GTVView.FromScreenCoordinate(new LongPoint(redPrevPoint[0], redPrevPoint[1]));
        dim.pointList [0].X = (long) p1.X;
        dim.pointList [0].Y = (long) p1.Y;
        dim.pointList [1].X = (long) p2.X;
        dim.pointList [1].Y = (long) p2.Y;

        dim.FontId = (short) 0;
        GTV_Dimension32_Element candidate = dim;
        GTViewer_Base_Font font = app.GTVData.Fonts.GetFont(0);
        if (font == null)
            return null;
        double xHeightMult;
        double lengthMult;
        // The height rule matches CreateTextElement: symbol fonts divide by 0.001 × scale × view
        // scale × height, other fonts by 0.0087 × scale × view scale.
        if (font.FontType == GTViewer_Base_Font.GTViewer_FontType.Symbol && !font.IsTrueType) {
            lengthMult = 0.001 * font.Scale * app.GTVView.ViewPosition.ViewScale;
            lengthMult = lengthMult * font.Height;
            xHeightMult = (double) redTextSize / lengthMult;
        } else {
            lengthMult = 0.0087 * font.Scale * app.GTVView.ViewPosition.ViewScale;
            xHeightMult = (double) redTextSize / lengthMult;
        }

        int length =(int)xHeightMult;
        if (length > 1932735282)
            length = 1932735282;
        candidate.HeightMult = length;
        candidate.LengthMult = length;

        // A leader-line dimension gets empty text, auto text uses the measured distance, and
        // otherwise redlineText is used.
        String projectName = settings.getString ("project", "");
        if (settings.getInt("dimensionLeaderLine", 0) == 1){
            candidate.Text = "";
        } else if (settings.getBoolean("dimAutoText " + projectName, true)) {
            candidate.Text = calculateDistance ();
        } else {
            candidate.Text = redlineText;
        }
        candidate.SetElementWeight (lineWeight);
        candidate.SetElementColorId (lineColorId);
        candidate.DimType = (short) settings.getInt("dimensionLeaderLine", 0);

        // A leader-line dimension uses style 4 and orientation mode 1; other dimensions take both
        // values from preferences.
        if (candidate.DimType == 1) {
            candidate.DimStyle = 4;
            candidate.OrientationMode = 1;
        } else {
            candidate.DimStyle = (short) settings.getInt ("dimensionTermOrientation", 0);
            candidate.OrientationMode = (short) settings.getInt ("dimensionTextOrientation", 0);
        }
        return candidate;
    }

    /**
     * Sets the dash effect for lineStyle on the shared paint. Style 0 and any value outside 1 to 7
     * draw solid.
     */
    public void setLineStyle() {
        switch(lineStyle) {
            case 0:
                mPaint.setPathEffect(null);
                break;
            case 1:
                mPaint.setPathEffect(new DashPathEffect(Linestyle_1, Linestyle_1_Count));
                break;
            case 2:
                mPaint.setPathEffect(new DashPathEffect(Linestyle_2, Linestyle_2_Count));
                break;
            case 3:
                mPaint.setPathEffect(new DashPathEffect(Linestyle_3, Linestyle_3_Count));
                break;
            case 4:
                mPaint.setPathEffect(new DashPathEffect(Linestyle_4, Linestyle_4_Count));
                break;
            case 5:
                mPaint.setPathEffect(new DashPathEffect(Linestyle_5, Linestyle_5_Count));
                break;
            case 6:
                mPaint.setPathEffect(new DashPathEffect(Linestyle_6, Linestyle_6_Count));
                break;
            case 7:
                mPaint.setPathEffect(new DashPathEffect(Linestyle_7, Linestyle_7_Count));
                break;
            default:
                mPaint.setPathEffect(null);

        }
    }

    /**
     * Sets the clear flag and redraws; onDraw clears the overlay for one frame and resets the
     * flag.
     */
    public void SetClearFlag(boolean clearBool) {
        clearFlag = clearBool;
        invalidate();
    }
    /**
     * Puts an item into edit mode: clears the overlay, sets subType from the element kind, deletes
     * the item from the manager and asks for a map refresh. A null item or element returns after
     * the reset and leaves the mode unchanged.
     */
    public void editRedline(GTViewer_SessionItem item) {
        resetRedlineOverlay();
        CurrentPanVertex = -1;
        if (item == null || item.Ele == null) {
            return;
        }
        GTV_Base_Element.GTV_ElementType eletype = item.Ele.GetElementType();
        redlineFinished = false;
        type = "edit";
        subType = "";
        if (eletype == GTV_Base_Element.GTV_ElementType.GTV_Text32) {
            subType = "text";
        }
        else if (eletype == GTV_Base_Element.GTV_ElementType.GTV_Shape32) {
            subType = "shape";
        } else if  (item.Ele instanceof GTV_Circle32_Element) {
            subType = "circle";
        } else if  (item.Ele instanceof GTV_LineString32_Element) {
            subType = "line";
        } else if  (item.Ele instanceof GTV_Dimension32_Element) {
            subType = "dimension";
        }


        redlineItemToEdit = item;
        // Deleted items are skipped by selection, so the map shows the item only on the overlay
        // until saveSessionGraphic adds it back.
        item.Delete ();
        GetMap.handler.sendEmptyMessage(MSG_GET_MAP);
        invalidate();
    }

    /**
     * Loads a text element's attributes, text, size and screen position into the overlay so it can
     * be edited as placed text.
     */
    public void editRedlineTextItem(GTViewer_SessionItem item) {
        redlineFinished = false;
        GTV_Text32_Element text = (GTV_Text32_Element) item.Ele;
        lineWeight = (short)text.ElementWeight();
        lineColorId = (short)text.ElementColorId();
        lineStyle = (short)text.ElementStyleId();
        redlineText = text.Text;
        GTViewer app = (GTViewer ) gm.getApplicationContext();
        GTViewer_Base_Font font = app.GTVData.Fonts.GetFont(0);
        // The pixel size is height × 6 × 0.001 × font scale × view scale × 1.5, using font 0. A
        // height of 50 with scale 1 and view scale 10 gives 4.5.
        double d = text.HeightMult * 6.0 * 0.001 * font.Scale * app.GTVView.ViewPosition.ViewScale * 1.5;
        redTextSize = (float)d;

// Need to pull out the text origin point ...
        movePoint [0] = (float)app.GTVView.ToScreenX  (text.Origin.X);
        movePoint [1] = (float)app.GTVView.ToScreenY  (text.Origin.Y);

        mPaint.setAntiAlias(true);
        Typeface tf = Typeface.create("Arial", Typeface.NORMAL);
        mPaint.setTypeface(tf);
        mPaint.setTextSize(redTextSize);
        invalidate();
    }

    /**
     * Shows a dialog holding the element's text. OK with non-empty input replaces the item with a
     * new one holding the new text, saves the session graphics and asks for a map refresh. Empty
     * input or Cancel changes nothing.
     */
    public void editRedlineText(final GTViewer_SessionItem item) {
        final GTViewer app = (GTViewer) gm.getApplicationContext();
        final AlertDialog.Builder alert = new AlertDialog.Builder(gm);
        final EditText input = new EditText(gm.getApplicationContext());
        alert.setTitle(getResources().getString(R.string.edit_session_graphic_text));
        final GTV_Text32_Element itemText = (GTV_Text32_Element) item.Ele;
        input.setText(itemText.Text);
        alert.setView(input);
        alert.setCancelable(false);
        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if(!input.getText().toString().equals("")) {
                    GTV_Text32_Element text = (GTV_Text32_Element)item.Ele;
                    text.Text = input.getText().toString();
                    // The new item keeps the old item's range even though its text may differ.
                    GTViewer_SessionItem newItem = new GTViewer_SessionItem(item.Range, text);
                    item.Delete();
                    app.GTVData.SessionGraphicsMgr.Add(newItem);
                    // On a save failure the error is logged and the map refresh is skipped, while
                    // the new item stays added.
                    try {
                        app.GTVData.SessionGraphicsMgr.Save();
                    } catch (GTI_Exception e) {
                        app.log.Add(1, "Edit SG Text exception: " + e.getLocalizedMessage());
                        return;
                    } catch (IOException e) {
                        app.log.Add(1, "Edit SG Text exception: " + e.getLocalizedMessage());
                        return;
                    }
                    GetMap.handler.sendEmptyMessage(MSG_GET_MAP);
                }
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();

    }

    /**
     * Applies the chosen attributes to the edited element and commits it; with no edited item only
     * the customizing flag is cleared.
     */
    public void finishedCustomizing() {
        if (redlineItemToEdit != null) {
            redlineItemToEdit.Ele.SetElementWeight(lineWeight);
            redlineItemToEdit.Ele.SetElementColorId(lineColorId);
            redlineItemToEdit.Ele.SetElementStyleId(lineStyle);
            saveSessionGraphic();

        }
        customizing = false;
    }

    public void cancelledCustomizing() {
        customizing = false;
    }

    /**
     * Clears the drawing, text and edit state. The mode, movePoint, onElement and the current line
     * attributes stay as they are.
     */
    public void resetRedlineOverlay() {
        anchorPtPos = -1;
        anchorPoints.clear();
        pathPoints.clear();
        firstPoint = new float [2];
        redPrevPoint = new float [2];
        redMidPoint = new float [2];
        redlineText = "";
        redlineSymbol = null;
        prevRotation = 0;
        redlineRotation = 0;
        redTextSize = 50;
        redlineItemToEdit = null;
        panGestureActive = false;
        zoomGestureActive = false;
        subType = "";
    }

    /**
     * Measures the world distance between the drag start and the current finger and formats it as
     * text for a dimension, using the decimal places and unit style set by the dimensionTextFormat
     * preference.
     */
    public String calculateDistance() {
        GTViewer app = (GTViewer) gm.getApplicationContext();
        DoublePoint p1 = app.GTVView.FromScreenCoordinate(new LongPoint(firstPoint[0], firstPoint[1]));
        DoublePoint ap1 = app.GTVData.ComputeActualCoordinateFromXY(p1.X, p1.Y);
        DoublePoint p2 = app.GTVView.FromScreenCoordinate(new LongPoint(redPrevPoint[0], redPrevPoint[1]));
        DoublePoint ap2 = app.GTVData.ComputeActualCoordinateFromXY ( p2.X, p2.Y);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());


        int format = settings.getInt("dimensionTextFormat", -1);
        // Formats 1 and 4 use 0 decimals, 2 and 5 use 1, and any other value, including the
        // missing default of -1, uses 2.
        int dp = 0;
        if ((format == 1) || (format == 4)) {
            dp = 0;
        } else if ((format == 2) || (format == 5)) {
            dp = 1;
        } else {
            dp = 2;
        }

        boolean b = app.GTVData.IsCoordSysAvailable();
        DoublePoint s1 = ap1;
        DoublePoint s2 = ap2;
        // The actual coordinates go through the coordinate system's FromSystem before measuring,
        // when a coordinate system is available.
        if (b == true) {
            s1 = app.GTVData.CoordSys.FromSystem (ap1.X,ap1.Y);
            s2 = app.GTVData.CoordSys.FromSystem (ap2.X,ap2.Y);
        }
        double distance = app.GTVView.ComputeMeasuredDistance(s1.X,s1.Y,s2.X,s2.Y);

        String units = app.GTVData.GetMeasuredUnit();
        // The measured value is multiplied by 1000 when the major unit is "M", and by 3280.84
        // otherwise.
        if (app.GTVData.majorUnit.compareToIgnoreCase("M")==0)
        {
            distance = distance * 1000;
        } else {
            distance = distance*3280.84;
        }

        if ((units.compareToIgnoreCase("MU")==0)) {
            units = "FT";
        }
        String result = "";

        // Formats 1 to 3 append a unit name, and the others give the number alone. Example: with
        // units FT, format 3 and a value of 6561.68, the value is over 5280, so the result is
        // "1.24 miles". Formatting follows the default locale.
        if ((format == 1) || (format == 2) || (format == 3)) {
           if ((units.compareToIgnoreCase("FT") == 0) && (distance > 5280)) {
               NumberFormat formatter = DecimalFormat.getInstance();
               formatter.setMaximumFractionDigits (dp);
               String r = formatter.format(distance / 5280);
               result = r + " miles";
           } else if ((units.compareToIgnoreCase("M") == 0) && (distance > 1000)) {
               NumberFormat formatter = DecimalFormat.getInstance();
               formatter.setMaximumFractionDigits (dp);
               String r = formatter.format(distance / 1000);
               result = r + " kilometers";
           } else {
               NumberFormat formatter = DecimalFormat.getInstance();
               formatter.setMaximumFractionDigits (dp);
               String r = formatter.format(distance );
               result = r + " " + units;
           }
        } else {
            if ((units.compareToIgnoreCase("FT")==0)&&(distance >5280)) {
                NumberFormat formatter = DecimalFormat.getInstance();
                formatter.setMaximumFractionDigits (dp);
                String r = formatter.format(distance/5280);
                result = r;
            } else if ((units.compareToIgnoreCase("M")==0)&&(distance >1000)) {
                NumberFormat formatter = DecimalFormat.getInstance();
                formatter.setMaximumFractionDigits (dp);
                String r = formatter.format(distance/1000);
                result = r;
            } else {
                NumberFormat formatter = DecimalFormat.getInstance();
                formatter.setMaximumFractionDigits (dp);
                String r = formatter.format(distance );
                result = r;
            }
        }
        return result;
    }

    /**
     * Copies the current dimension preferences to temp keys and flags that a copy exists.
     */
    public void saveDimensionAttributes() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
        String projectName = settings.getString("project", "");
        boolean auto = settings.getBoolean("dimAutoText " + projectName, true);
        int termOr = settings.getInt("dimensionTermOrientation", -1);
        int textOr = settings.getInt("dimensionTextOrientation", -1);
        int format = settings.getInt("dimensionTextFormat", -1);
        int lLine = settings.getInt("dimensionLeaderLine", 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("tempDimensionLeaderLine", lLine);
        editor.putBoolean("tempDimAutoText " + projectName, auto);
        editor.putInt("tempDimensionTermOrientation", termOr);
        editor.putInt("tempDimensionTextOrientation", textOr);
        editor.putInt("tempDimensionTextFormat", format);
        editor.putBoolean("savedDimensionAttributes", true);
        editor.apply();
    }

    /**
     * Copies the temp dimension preferences back and removes the temp keys, except
     * tempDimensionLeaderLine.
     */
    public void restoreDimensionAttributes() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
        String projectName = settings.getString("project", "");
        boolean auto = settings.getBoolean("tempDimAutoText " + projectName, false);
        int termOr = settings.getInt("tempDimensionTermOrientation", -1);
        int textOr = settings.getInt("tempDimensionTextOrientation", -1);
        int format = settings.getInt("tempDimensionTextFormat", -1);
        int lLine = settings.getInt("tempDimensionLeaderLine", 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("dimensionLeaderLine", lLine);
        editor.putBoolean("dimAutoText " + projectName, auto);
        editor.putInt("dimensionTermOrientation", termOr);
        editor.putInt("dimensionTextOrientation", textOr);
        editor.putInt("dimensionTextFormat", format);
        editor.remove("tempDimAutoText " + projectName);
        editor.remove("tempDimensionTermOrientation");
        editor.remove("tempDimensionTextOrientation");
        editor.remove("tempDimensionTextFormat");
        editor.apply();
    }
    /**
     * Creates the overlay's own rendering context, bound to the app's view, data and "ColorFile"
     * colour table.
     */
    public void GetRenderingContext ()
    {
        GTViewer app = (GTViewer) gm.getApplicationContext();
        RenderingContext = new GTV_Rendering_Context ();
        RenderingContext.Initialize (gm.getApplicationContext());
        RenderingContext.View = app.GTVView;
        RenderingContext.GtmFile = app.GTVData;
        RenderingContext.CurrentColorTable = app.GTVData.ColorTables.GetColorTable ("ColorFile");
        RenderingContext.HighlightColor = app.GTVData.HighlightColor;
    }
    @Override
    public void onRotate(float rotationAngle) {
        // Stores the detector's angle; GestureChanged passes it negated to EditContext.
        mAngle = rotationAngle;
    }

    /**
     * Rotates the edited element about its centre by only the change since the last call. Example:
     * a rotate angle of 30 with a last angle of 20 turns it by 10 and records 30.
     */
    public void Rotate () {
        if (redlineItemToEdit == null) {
            return;
        }
        if (redlineItemToEdit.Ele == null) {
            return;
        }
        GTV_Base_Element ele = redlineItemToEdit.Ele;
        DoublePoint center = ele.GetCenterPoint (RenderingContext);
        if (center == null) {
            return;
        }
        double angle = EditContext.RotateAngle - EditContext.RotateAngleLast;
        EditContext.RotateAngleLast = EditContext.RotateAngle;
        ele.RotateFromOriginXYByAngle (center.X, center.Y, angle);
    }

    /**
     * Scales the edited element about its centre by EditContext's current scale factor.
     */
    public void Scale () {
        if (redlineItemToEdit == null) {
            return;
        }
        if (redlineItemToEdit.Ele == null) {
            return;
        }
        GTV_Base_Element ele = redlineItemToEdit.Ele;
        DoublePoint center = ele.GetCenterPoint (RenderingContext);
        if (center == null) {
            return;
        }
        double scale = EditContext.ScaleFactor;
        ele.ScaleFromOriginXYByFactor (center.X,center.Y,scale);
    }

    /**
     * Moves the edited element by the pan change since the last call, or drags just its held
     * vertex. With no vertex held, a vertex within 30 × zoom of the pan origin is looked up and
     * execution goes on to the whole-element move below; later calls with a vertex held move only
     * that vertex.
     */
    public void Pan () {
        double deltaX;
        double deltaY;
        if (redlineItemToEdit == null) {
            return;
        }
        if (redlineItemToEdit.Ele == null) {
            return;
        }
        GTV_Base_Element ele = redlineItemToEdit.Ele;
        if (redlineItemToEdit.Ele.AllowVertexEdit()) {
            GTViewer app = (GTViewer) gm.getApplicationContext();

            int vertex;
            if (CurrentPanVertex == -1) {
                double x = EditContext.PanOrigin.x;
                double y = EditContext.PanOrigin.y;

                double scalar = app.GTVView.ViewPosition.GetViewZoomLevel();
                double offset = 30 * scalar;
                vertex = redlineItemToEdit.Ele.IsVertexAtPointXYWithTolerance(x, y, offset);

                if (vertex != -1) {
                    CurrentPanVertex = vertex;
                }
            } else {
                deltaX = EditContext.PanPositionX - (double) EditContext.PanOrigin.x;
                deltaY = EditContext.PanPositionY - (double) EditContext.PanOrigin.y;
                vertex = CurrentPanVertex;
                if (vertex == -1) {
                    return;
                }
                ele.UpdateVertexWithDeltaXY (vertex, deltaX, deltaY);
                // The origin moves to the current position, truncated to whole numbers, so each
                // call applies only new movement. Example: origin (100,200) and position
                // (103.7,198) give a delta of (3.7,-2), and the origin becomes (103,198).
                EditContext.PanOrigin.x = (int) EditContext.PanPositionX;
                EditContext.PanOrigin.y = (int) EditContext.PanPositionY;
                return;
            }
        }
        deltaX = EditContext.PanPositionX - (double) EditContext.PanOrigin.x;
        deltaY = EditContext.PanPositionY - (double) EditContext.PanOrigin.y;
        EditContext.PanOrigin.x = (int) EditContext.PanPositionX;
        EditContext.PanOrigin.y = (int) EditContext.PanPositionY;
        ele.MoveWithDeltaXY (deltaX, deltaY);
    }

    /**
     * Commits the current mode to the session graphics: converts screen points to world
     * coordinates, builds the element, adds it, then refreshes the popup and map and clears the
     * overlay.
     */
    public void saveSessionGraphic() {
        GTViewer app = (GTViewer) gm.getApplicationContext();
        // Drag corners are truncated to whole pixels before conversion.
        Point p1 = new Point((int) firstPoint [0], (int) firstPoint [1]);
        Point p2 = new Point((int) redPrevPoint [0], (int) redPrevPoint [1]);


        if (type.equals ("free")) {

            GTV_LineString32_Element line = new GTV_LineString32_Element();
            line.ElementFilterId = 0;
            line.SetElementWeight(lineWeight);
            line.SetElementColorId(lineColorId);
            line.SetElementStyleId(lineStyle);
            int n = pathPoints.size();
            line.InitializePointList(n);
            for (int i = 0; i < n; i++) {
                long x = (long) pathPoints.get(i).X;
                long y = (long) pathPoints.get(i).Y;
                long[] camPt = { x, y};
                DoublePoint pp = app.GTVView.FromScreenCoordinate (new LongPoint (camPt[0], camPt[1]));
                line.pointList[i].X = (long) pp.X;
                line.pointList[i].Y = (long) pp.Y;
            }
            // Element ranges here are computed with a null rendering context.
            LongRange rng = line.GetElementRange (null).toLongRange();
            GTViewer_SessionItem item = new GTViewer_SessionItem (rng, line);
            app.GTVData.SessionGraphicsMgr.Add (item);
        } else if (type.equals("rect")) {
            GTV_Shape32_Element shape = new GTV_Shape32_Element ();
            shape.ElementFilterId = 0;
            shape.SetElementWeight(lineWeight);
            shape.SetElementColorId(lineColorId);
            shape.SetElementStyleId(lineStyle);
            shape.InitializePointList (4);
            // The four rectangle corners come from the two diagonal points, in order: start, start
            // x/current y swapped, current, and the remaining corner.
            DoublePoint p3 = app.GTVView.FromScreenCoordinate (new LongPoint (p1.x, p1.y));
            DoublePoint p4 = app.GTVView.FromScreenCoordinate (new LongPoint (p2.x, p2.y));
            shape.pointList [0].X = (long)p3.X;
            shape.pointList [0].Y = (long)p3.Y;
            shape.pointList [1].X = (long)p4.X;
            shape.pointList [1].Y = (long)p3.Y;
            shape.pointList [2].X = (long)p4.X;
            shape.pointList [2].Y = (long)p4.Y;
            shape.pointList [3].X = (long)p3.X;
            shape.pointList [3].Y = (long)p4.Y;
            LongRange rect = shape.GetElementRange (null).toLongRange();
            GTViewer_SessionItem item = new GTViewer_SessionItem (rect, shape);
            app.GTVData.SessionGraphicsMgr.Add (item);
        } else if (type.equals ("circle")) {
            GTV_Circle32_Element circle = new GTV_Circle32_Element ();
            circle.ElementFilterId = 0;
            circle.SetElementWeight(lineWeight);
            circle.SetElementColorId(lineColorId);
            circle.SetElementStyleId(lineStyle);
            DoublePoint ppt = app.GTVView.FromScreenCoordinate (new LongPoint (p1.x,p1.y));
            DoublePoint ppt1 = app.GTVView.FromScreenCoordinate (new LongPoint (p2.x,p2.y));
            circle.Center.X = (long) ppt.X;
            circle.Center.Y = (long) ppt.Y;
            // The radius is the world-space distance between centre and finger, truncated to a
            // long.
            double distance = ((Math.pow (ppt1.X - ppt.X, 2.0) + Math.pow (ppt1.Y - ppt.Y, 2.0)));
            circle.Radius = (long) Math.sqrt (distance);
            LongRange rng = circle.GetElementRange (null).toLongRange();
            GTViewer_SessionItem item = new GTViewer_SessionItem (rng, circle);
            app.GTVData.SessionGraphicsMgr.Add (item);
            invalidate();
        } else if (type.equals ("select") || type.equals ("edit") && redlineItemToEdit == null) {
            Log.e ("GTViewer", "********************************** Redlining SELECT **********************************");
            boolean reloadMap = false;
            // Each selected item is replaced by a copy carrying the current weight, colour and
            // style. This also commits the edit of several selected items, which has no single
            // item to edit.
            for (int i = 0; i < app.GTVData.SessionGraphicsMgr.itemList.size(); i++) {
                GTViewer_SessionItem si = app.GTVData.SessionGraphicsMgr.itemList.get (i);
                if (si.IsSelected ()) {
                    GTViewer_SessionItem item = new GTViewer_SessionItem (si.Range, si.Ele);
                    si.Delete ();
                    item.Ele.SetElementWeight(lineWeight);
                    item.Ele.SetElementColorId(lineColorId);
                    item.Ele.SetElementStyleId(lineStyle);
                    app.GTVData.SessionGraphicsMgr.Add (item);
                    reloadMap = true;
                }
            }
            if (reloadMap) {
                invalidate();
                GetMap.handler.sendEmptyMessage(MSG_GET_MAP);
            }
            redlineFinished = true;
            invalidate();
        } else if (type.equals ("shape")) {
            int n = pathPoints.size();
            // With fewer than two vertices this returns without the reset, so the taps made so far
            // stay in place.
            if (n <= 1) {
                return;
            }
            GTV_Shape32_Element shape = new GTV_Shape32_Element();
            shape.ElementFilterId = 0;
            shape.SetElementWeight(lineWeight);
            shape.SetElementColorId(lineColorId);
            shape.SetElementStyleId(lineStyle);
            shape.InitializePointList (pathPoints.size());
            for (int i = 0; i < n; i++) {
                LongPoint cpt = app.GTVView.FromScreenCoordinateToLong (pathPoints.get (i));

                shape.pointList[i].X = cpt.X;
                shape.pointList[i].Y = cpt.Y;
            }
            LongRange rng = shape.GetElementRange (null).toLongRange();
            GTViewer_SessionItem sessionItem = new GTViewer_SessionItem (rng, shape);
            app.GTVData.SessionGraphicsMgr.Add(sessionItem);
        } else if (type.equals("line")) {

            int n = pathPoints.size();
            if (n <= 1) {
                return;
            }
            GTV_LineString32_Element line = new GTV_LineString32_Element();
            line.ElementFilterId = 0;
            line.SetElementWeight(lineWeight);
            line.SetElementColorId(lineColorId);
            line.SetElementStyleId(lineStyle);
            line.InitializePointList (pathPoints.size());
            for (int i = 0; i < n; i++) {
                LongPoint cpt = app.GTVView.FromScreenCoordinateToLong (pathPoints.get (i));
                line.pointList[i].X = cpt.X;
                line.pointList[i].Y = cpt.Y;
            }
            LongRange rng = line.GetElementRange (null).toLongRange();
            GTViewer_SessionItem sessionItem = new GTViewer_SessionItem (rng, line);
            app.GTVData.SessionGraphicsMgr.Add (sessionItem);
        } else if (type.equals("dimension")) {
            GTV_Dimension32_Element dim = CreateDimensionElement();
            LongRange rng = dim.GetElementRange (null).toLongRange();
            GTViewer_SessionItem sessionItem = new GTViewer_SessionItem (rng, (GTV_Base_Element) dim);
            app.GTVData.SessionGraphicsMgr.Add(sessionItem);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gm.getApplicationContext());
            // Restores the dimension preferences saved earlier. The following remove also drops
            // the dimensionLeaderLine value restore just wrote, so it later reads as its default
            // 0.
            if (settings.getBoolean("savedDimensionAttributes", false) == true) {
                restoreDimensionAttributes();
                settings.edit().remove("savedDimensionAttributes").remove("dimensionLeaderLine").apply();
            }
        } else if (type.equals("edit")) {
            // Only reached with an edited item, because the edit-without-item case is taken above.
            // The edited element is added back as a new item and the mode returns to select.
            LongRange rng = redlineItemToEdit.Ele.GetElementRange (RenderingContext).toLongRange();
            final GTViewer_SessionItem item = new GTViewer_SessionItem (rng, redlineItemToEdit.Ele);
            app.GTVData.SessionGraphicsMgr.Add (item);
            redlineText = "";
            GetMap.redlineOverlay.type = "select";
            GetMap.redlinePopUp.setSelect();
        }

        if (type.equals("dimension")) {
            GetMap.redlineDimensionDone();
        }

        // The popup is set back to select for every mode except freehand and edit.
        if ((!type.equals ("free")) && (!type.equals ("edit"))) {
            GetMap.redlinePopUp.setSelect();
        }

        invalidate();
        GetMap.handler.sendEmptyMessage (MSG_GET_MAP);
        // Reset runs last, after the branches above have read the points and edited item.
        resetRedlineOverlay();
    }

    /**
     * Replaces the selection with every non-deleted item in the world range spanned by the marquee
     * corners, updates the popup, asks for a map refresh, marks the manager modified when anything
     * was selected, and clears the overlay.
     */
    public void finishSelectDrag () {
        GTViewer app = (GTViewer) gm.getApplicationContext();
        app.GTVData.SessionGraphicsMgr.ClearSelected();
        DoublePoint pp1 = app.GTVView.FromScreenCoordinate (new LongPoint (firstPoint[0], firstPoint[1]));
        DoublePoint pp2 = app.GTVView.FromScreenCoordinate (new LongPoint (redPrevPoint[0], redPrevPoint[1]));
        DoubleRange rng = new DoubleRange(pp1, pp2);
        boolean reloadMap = false;
        List<GTViewer_SessionItem> list = app.GTVData.SessionGraphicsMgr.GetItemsInRange(rng, app.GTVView.RenderingContext);
        for (GTViewer_SessionItem item : list) {

            if (!item.IsDeleted()) {
                item.Select();
                GetMap.redlinePopUp.setButtonsForSelect();
                reloadMap = true;
            }
        }
        SelectAreaActive = false;
        redlineFinished = true;
        GetMap.redlinePopUp.setSelect();
        invalidate();
        GetMap.handler.sendEmptyMessage (MSG_GET_MAP);
        if (reloadMap)
            app.GTVData.SessionGraphicsMgr.Modified();
        resetRedlineOverlay();
    }
}
