/*
 * Renders one map symbol as a preview inside an image view. onDraw paints the view white through
 * the canvas and paint held in the application's shared rendering context, looks up the symbol's
 * font, and picks a text size from screen density. It then hands off to the TrueType path or the
 * stroke-based path. Both drawing methods take that shared canvas and paint as arguments.
 * setSymbol must run before the view is first drawn, because onDraw reads fields of the stored
 * symbol straight away.
 */
package gti.software.gtviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;

public class SymbolImageView extends AppCompatImageView {

    private GTViewer gtviewer = null;
    private GTViewer_Symbol mSymbol = null;

    public SymbolImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The application context is cast to GTViewer, so this view only works inside that
        // application.
        gtviewer = (GTViewer) context.getApplicationContext();
    }

    public void setSymbol(GTViewer_Symbol symbol) {
        mSymbol = symbol;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stores this view's canvas in the shared rendering context, which the drawing helpers
        // below receive and draw on.
        gtviewer.GTVView.RenderingContext.mapCanvas = canvas;

        gtviewer.GTVView.RenderingContext.mapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gtviewer.GTVView.RenderingContext.mapPaint.setColor(Color.WHITE);
        gtviewer.GTVView.RenderingContext.mapPaint.setStrokeWidth(2);
        // Fills the whole view with white, so a blank background remains even when no symbol can
        // be drawn.
        gtviewer.GTVView.RenderingContext.mapCanvas.drawRect(new Rect(0, 0, getRight(),
                getBottom()), gtviewer.GTVView.RenderingContext.mapPaint);

        // An unknown font id leaves only the white background.
        GTViewer_Base_Font baseFont = gtviewer.GTVView.GtmFile.Fonts.GetFont(mSymbol.FontId);
        if (baseFont == null) {
            return;
        }
        boolean highDensityDevice = false;
        DisplayMetrics metrics = gtviewer.getApplicationContext().getResources().getDisplayMetrics();
        // Screens of 240 dpi and above count as high density.
        if (metrics.densityDpi >= 240) {
            highDensityDevice = true;
        }
        // Example: a 240 dpi screen keeps a size of 150 pixels, while a 160 dpi screen gets 75.
        int fontSize = 150;
        if (!highDensityDevice) {
            fontSize /= 2;
        }
        if (baseFont.IsTrueType) {
            drawTrueTypeSymbol(mSymbol, fontSize,
                    gtviewer.GTVView.RenderingContext.mapCanvas,
                    gtviewer.GTVView.RenderingContext.mapPaint);
        } else {
            drawStandardSymbol(mSymbol, fontSize,
                    gtviewer.GTVView.RenderingContext.mapCanvas,
                    gtviewer.GTVView.RenderingContext.mapPaint);
        }
    }

    /**
     * Draws the symbol as a single text character whose code is the symbol id. It first creates a
     * typeface from the font name. It replaces that with a typeface loaded from the font file
     * under the data base path, when a file name is given and the file exists. The character is
     * centred horizontally by its advance width, and its baseline sits half the ascent-to-descent
     * height above the view's vertical centre.
     */
    public void drawTrueTypeSymbol(GTViewer_Symbol symbol, double size, Canvas canvas, Paint paint) {
        int index = symbol.SymbolId;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        String cString = Character.toString((char) index);
        int style = Typeface.NORMAL;
        GTViewer_Base_Font font = gtviewer.GTVData.Fonts.GetFont(symbol.FontId);
        Typeface tf = Typeface.create(font.FontName, style);
        File tffile = new File(GTI_Utilities.ConvertPath(gtviewer.GTVData.BasePath,
                font.Filename));
        if (!font.Filename.equals("")) {
            if (tffile.exists()) {
                tf = Typeface.createFromFile(tffile);
            }
        }
        paint.setTypeface(tf);
        paint.setTextSize((float) size);
        Paint.FontMetrics fm = paint.getFontMetrics();
        Rect r = new Rect();
        paint.getTextBounds(cString, 0, cString.length(), r);
        // measureText gives the advance width used for horizontal centring; getRight() / 2 is
        // integer division done before the conversion to double.
        double textAdjust = (double) paint.measureText(cString);
        double heightAdjust = fm.descent - fm.ascent;
        canvas.drawText(cString, (float) ((double) (getRight() / 2) - textAdjust / 2.0),
                (float) ((double) (getBottom() / 2) - heightAdjust / 2.0), paint);
    }

    /**
     * Draws a stroke-defined character in two passes. The first pass finds the bounding box of all
     * its points. The box is then scaled uniformly to fit a square of the given size less 10
     * pixels and centred, and each stroke is drawn according to its type. Nothing is drawn when
     * the font has no character for the symbol id. The font is cast to the standard type, since
     * onDraw calls this only for a font that is not TrueType.
     */
    public void drawStandardSymbol(GTViewer_Symbol symbol, double size, Canvas canvas, Paint paint) {
        int index = symbol.SymbolId;
        GTViewer_Base_Font tFont = gtviewer.GTVData.Fonts.GetFont(symbol.FontId);
        GTViewer_Standard_Font sFont = (GTViewer_Standard_Font) tFont;
        GTViewer_Font_Character character = sFont.GetCharacter(index);
        if (character == null) {
            return;
        }
        // Each stroke's transformed points are written from index 0 into these buffers, so a
        // stroke can hold at most 1024 points.
        double x[] = new double[1024];
        double y[] = new double[1024];
        int color = Color.BLACK;

        // A color of -1 keeps black; any other value is an index into the color table named
        // "ColorFile".
        if (symbol.Color != -1) {
            color = gtviewer.GTVData.ColorTables.GetColorTable("ColorFile").ColorTable[symbol.Color];
        }
        boolean first;

        first = true;
        double lowX = 0, highX = 0, lowY = 0, highY = 0;
        for (int s = 0; s < character.StrokeList.length; s++) {
            GTViewer_Font_Stroke stroke = character.StrokeList[s];
            int pIdx = 0;
            // For type 25 strokes, XList begins with a contour count and one point count per
            // contour, so the real points start after XList[0] + 1 header entries; with 2 contours
            // they start at index 3.
            if (stroke.StrokeType == 25 && stroke.PointCount > 0) {
                pIdx = stroke.XList[0] + 1;
            }
            for (int p = pIdx; p < stroke.PointCount; p++) {
                if (first) {
                    first = false;
                    lowX = stroke.XList[p];
                    highX = lowX;
                    lowY = stroke.YList[p];
                    highY = lowY;
                } else {
                    if (lowX > stroke.XList[p]) {
                        lowX = stroke.XList[p];
                    }
                    if (highX < stroke.XList[p]) {
                        highX = stroke.XList[p];
                    }
                    if (lowY > stroke.YList[p]) {
                        lowY = stroke.YList[p];
                    }
                    if (highY < stroke.YList[p]) {
                        highY = stroke.YList[p];
                    }
                }
            }
        }
        // A character with no points gets a unit box so the extents below are not zero.
        if (first) {
            lowX = lowY = 0;
            highX = highY = 1;
        }
        // Adding 1 keeps the width and height nonzero for a single point or a purely horizontal or
        // vertical stroke.
        double height = highY - lowY + 1;
        double width = highX - lowX + 1;
        double mag1 = 1.0 / (1.0 * height) * (size - 10);
        double mag2 = 1.0 / (1.0 * width) * (size - 10);
        double mag;
        // Example with size 150 (a 140-pixel box): a character 70 high and 35 wide gives mag1 = 2,
        // and 2 * 35 = 70 fits, so mag1 is used; at 140 wide, 2 * 140 = 280 overflows, so mag2 = 1
        // is used and the longer side sets the scale.
        if ((mag1 * 1.0 * width) > (size - 10)) {
            mag = mag2;
        } else {
            mag = mag1;
        }
        // The offsets centre the scaled box in the size-by-size square, rounded to the nearest
        // pixel; for width 35 at mag 2 this gives (150 - 70) / 2 = 40.
        long xOffset = (long) (((size - mag * width) / 2.0) + 0.5);
        long yOffset = (long) (((size - mag * height) / 2.0) + 0.5);
        for (int s = 0; s < character.StrokeList.length; s++) {
            GTViewer_Font_Stroke stroke = character.StrokeList[s];
            int pIdx = 0;
            if (stroke.StrokeType == 25 && stroke.PointCount > 0) {
                pIdx = stroke.XList[0] + 1;
            }

            int nx = 0;
            for (int p = pIdx; p < stroke.PointCount; p++) {
                // Each point is shifted to the box origin, scaled, offset and moved one more
                // pixel; y is not flipped, so larger font y values are drawn lower on screen.
                x[nx] = mag * (stroke.XList[p] - lowX) + xOffset + 1.0;
                y[nx] = mag * (stroke.YList[p] - lowY) + yOffset + 1.0;
                nx++;
            }
            // Type 1 is a filled polygon and 0 a line through the rendering context's styled-line
            // routine. Type 2 is a polygon filled white, type 10 draws nothing and 25 is a
            // multi-contour filled shape; any other type draws nothing.
            switch (stroke.StrokeType) {
                case 1: {
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    Path path = new Path();
                    path.moveTo((float) x[0], (float) y[0]);
                    for (int i = 1; i < stroke.PointCount; i++) {
                        path.lineTo((float) x[i], (float) y[i]);
                    }
                    canvas.drawPath(path, paint);
                    break;
                }
                case 0: {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(color);
                    // This call goes through the shared rendering context with the point buffers
                    // and count, rather than through the canvas parameter.
                    gtviewer.GTVView.RenderingContext.DrawStyledLine(x, y, 0, stroke.PointCount, 0);
                    break;
                }
                case 2:
                case 10: {
                    if (stroke.StrokeType == 2) {
                        paint.setColor(Color.WHITE);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        Path path = new Path();
                        path.moveTo((float) x[0], (float) y[0]);
                        for (int i = 1; i < stroke.PointCount; i++) {
                            path.lineTo((float) x[i], (float) y[i]);
                        }
                        canvas.drawPath(path, paint);
                    }
                    break;
                }
                case 25: {
                    // XList[0] holds the contour count, followed by the point count of each contour
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    short contours = stroke.XList[0];
                    Path path = new Path();
                    // Even-odd filling makes inner contours cut holes in the outer ones.
                    path.setFillType(Path.FillType.EVEN_ODD);
                    int c = 0;
                    int sp = 0;
                    int pt = 0;
                    while (c < contours) {
                        c++;
                        short nPts = stroke.XList[c];
                        int eP = sp + nPts;
                        // The test is false only when a contour has exactly one point; such a
                        // contour is not drawn and pt just steps past its point.
                        if (sp != eP - 1) {
                            path.moveTo((float) x[pt], (float) y[pt]);
                            pt++;
                            for (int i = 1; i < nPts; i++) {
                                path.lineTo((float) x[pt], (float) y[pt]);
                                pt++;
                            }
                            // close() joins each contour back to its first point before the next
                            // contour starts.
                            path.close();
                            sp = eP;
                        } else {
                            pt++;
                        }
                    }
                    canvas.drawPath(path, paint);
                    break;
                }
            }
        }
    }
}
