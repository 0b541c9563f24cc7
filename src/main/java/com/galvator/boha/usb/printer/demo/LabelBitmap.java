/*
 * Produces Android bitmaps for demo printer labels. The nested Type enum names each label, and
 * three methods return the lists of types that are offered. typeName gives each type's display
 * title, and createBitmap sends a type to one of the generator methods, which draw onto ARGB_4444
 * canvases. Sizes for most text labels come from the PrinterProperties passed to the constructor:
 * dpiH and dpiV give dots per inch, and tphW gives the full bitmap width in which narrower content
 * is centred. Some types load PNG assets and some have no bitmap here, so createBitmap can return
 * null.
 */
package com.galvator.boha.usb.printer.demo;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.Size;

import com.galvator.boha.usbprinterlib.common.PrinterProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import transact.boha.usb.printer.demo.R;

@SuppressWarnings("StaticFieldLeak")
public final class LabelBitmap
{

    static final int dpiH = 300;
    static final int dpiV = 300;
    /**
     * Label kinds known to the demo; the declaration order is the order allDebugLabelTypes
     * returns.
     */
    enum Type {
        L_1x1,
        L_2x1,
        L_2x2,
        L_square_MAX,
        L_product,
        L_2x025,
        L_nutri,
        L_nutri_nocut,
        L_nutrition_facts_prn,
        L_macadamia_raster,
        L_continuous_XXL,
        L_Black2x2,
        L_Test3x8,
        L_savedRaster,
        L_24px1in,
        L_square203px,
        L_square208px,
        L_square300px,
        L_square406x609px,
        L_hello_dbg,
        L_nutrition_bmp,
        L_color_cube,
        L_from_file,
        L_XXL_900x3600
    }

    /**
     * Returns every constant in declaration order, including the ones that createBitmap has no
     * generator for.
     */
    static Type[] allDebugLabelTypes() {
        return Type.values();
    }

    /**
     * Eight types offered in release builds; createBitmap draws or loads each of them except
     * L_from_file, for which it logs and returns null.
     */
    static Type[] allReleaseLabelTypes() {
        return new Type[] {
                Type.L_1x1,
                Type.L_2x1,
                Type.L_2x2,
                Type.L_product,
                Type.L_square_MAX,
                Type.L_nutrition_bmp,
                Type.L_from_file,
                Type.L_XXL_900x3600
        };
    }


    /**
     * Asset paths that createBitmap opens through the AssetManager, relative to the assets root.
     */
    public static final String LabNameNutrition = "bmp_labels/nutrition_bitmap.png";

    public static final String LabNameColorCube = "bmp_labels/color_cube.png";

    private static  final String RasterPath = "/sdcard/TransAct/Apps/TransAct/UsbPrinterService/raster.bin";

    private final Context context;
    private final PrinterProperties printerProperties;
    public static final String kSelectedLabelType = "kSelectedLabelType";
    public static final String kSelectedLabelUri = "kSelectedLabelUri";
    /**
     * Not final, so callers can replace the default choice, which starts as L_1x1.
     */
    @SuppressWarnings("CanBeFinal")
    public static Type DefaultLabelType = Type.L_1x1;


    /**
     * Fixed texts that generateBitmap_custom draws on the L_product label.
     */
    private final String makeByName = "John Smith";
    private final String productName = "Lettuce";
    /**
     * Optional caption that generateBitmapSize prints ahead of the pixel size; null is treated as
     * empty.
     */
    public String infoText = null;
    public String longText = null;

    /**
     * Keeps the context for string resources and assets, and the printer properties that set label
     * sizes and the full bitmap width; neither is checked for null, so a null one fails inside
     * createBitmap.
     */
    public LabelBitmap(
            Context context,
            PrinterProperties printerProperties)
    {
        this.context=context;
        this.printerProperties = printerProperties;
    }
    /**
     * Linear scan over a fixed three-element list; none of these three types has a case in
     * createBitmap, so it returns null for them.
     */
    static boolean isPrnType(Type type)
    {
        Type[] prnTypes = new Type[] {
            Type.L_nutrition_facts_prn,
            Type.L_nutri,
            Type.L_nutri_nocut
        };
        for(Type t: prnTypes) {
            if(t == type)
                return true;
        }        return false;
    }

    /**
     * Builds a new array on each call, so a caller may change the one it gets; two of these types
     * are drawn by createBitmap (L_Test3x8, L_macadamia_raster) and three get null.
     */
    static Type[] allIthaca9000Types() {
        return new Type[] {
                Type.L_nutrition_facts_prn,
                Type.L_Test3x8,
                Type.L_nutri,
                Type.L_nutri_nocut,
                Type.L_macadamia_raster,
        };
    }

    /**
     * Linear scan over allIthaca9000Types, which builds a fresh array on every call.
     */
    static boolean isIthaca9000Type(Type type)
    {
        for(Type t: allIthaca9000Types()) {
            if(t == type)
                return true;
        }
        return false;
    }

    /**
     * A null type throws NullPointerException at the switch, and every current constant has its
     * own case, so "?" is only for constants added without one.
     */
    static String typeName(Type type) {
        switch(type) {
            case L_1x1:
                return "1x1 Test Image";
            case L_2x1:
                return "2x1 Test Image";
            case L_2x2:
                return "2x2 Test Image";
            case L_square_MAX:
                return "Max Size Square";
            case L_product:
                return "Demo Product Label";
            case L_2x025:
                return "2x1/4\" Image";
            case L_nutri:
                return "Nutritional";
            case L_nutri_nocut:
                return "Nutritional No cut";
            case L_nutrition_facts_prn:
                return "Nutrition Facts";
            case L_macadamia_raster:
                return "Macadamia 3x8 (raster)";
            case L_continuous_XXL:
                return "Continuous XXL";
            case L_Black2x2:
                return "2x2 Black";
            case L_Test3x8:
                return "3x8 Test Image";
            case L_savedRaster:
                return "from saved raster";
            case L_24px1in:
                return "24px x 2\" Narrow Image";
            case L_square203px:
                return "203 x 203 px Square";
            case L_square208px:
                return "208 x 208 px Square";
            case L_square300px:
                return "300 x 300 px Square";
            case L_square406x609px:
                return "406 x 609 px Square";
            case L_hello_dbg:
                return "hello dbg";
            case L_nutrition_bmp:
                return "Nutrition bitmap";
            case L_color_cube:
                return "Color cube";
            case L_from_file:
                return "From file...";
            case L_XXL_900x3600:
                return "XXL 900x3600";
            default:
                return "?";
        }
    }

    /**
     * Returns a new bitmap for the type, or null for L_savedRaster, L_from_file, a failed or
     * undecodable asset, and the three prn types, which have no case and fall through to the last
     * return. Sizes are in dots at the printer's resolution, so Size(dpiH, dpiV) is one inch
     * square; at 300 dpi, L_2x1 asks for 600 x 300. Text labels get the whole tphW width and
     * centre their frame in it.
     */
    public Bitmap createBitmap(final Type type, final int PRID)
    {
        // Read once per call, even for types that draw no text.
        final String longtxt = context.getString(R.string.long_txt);
        final int maxW = printerProperties.tphW;
        switch(type) {
            case L_1x1:
                return generateBitmapWithText(new Size(printerProperties.dpiH, printerProperties.dpiV), maxW, longtxt);

            case L_2x1:
                return generateBitmapWithText(new Size(printerProperties.dpiH *2, printerProperties.dpiV), maxW, longtxt);

            case L_2x2:
                return generateBitmapWithText(new Size(printerProperties.dpiH *2, printerProperties.dpiV *2), maxW, longtxt);

            case L_square_MAX:
                // The frame is as wide as the printhead and square.
                return generateBitmapWithText(new Size(maxW, maxW), maxW, longtxt);

            case L_product:
                return generateBitmap_custom();

            case L_2x025:
                // A quarter-inch-tall frame; at 300 dpi it is 600 x 75, so most of the long text
                // is cut off.
                return generateBitmapWithText(new Size(printerProperties.dpiH *2, printerProperties.dpiV /4), maxW, longtxt);

            case L_macadamia_raster:
                // Fixed pixel size, not scaled by dpi; a height of 300 stays under the 1000 limit
                // where generateBitmapSize adds the gradient, and it gets one copy of the long
                // text.
                return generateBitmapSize(900, 300);

            case L_continuous_XXL:
                // Two and a half inches by twenty inches, with only a frame; the cast truncates,
                // so 203 dpi gives a width of 507.
                return generateBitmapWithText(new Size((int)(printerProperties.dpiH *2.5), printerProperties.dpiV *20), maxW, null);

            case L_Black2x2:
                return generateBitmap_2x2Black();

            case L_Test3x8:
                return generateBitmap_3x8();
            case L_24px1in:
                // 24 dots wide and two inches tall with no text; the 5-dot inset on each side
                // leaves 14 dots inside the frame line.
                return generateBitmapWithText(new Size(24, printerProperties.dpiV *2), maxW, null);
            case L_savedRaster:
                return null;
            case L_square203px:
                return generateBitmapWithText(new Size(203, 203), maxW, "203");

            case L_square208px:
                return generateBitmapWithText(new Size(208, 208), maxW, "208");

            case L_square300px:
                // Passes 300 instead of tphW as the bitmap width, so the bitmap is exactly 300 x
                // 300 with no side margin.
                return generateBitmapWithText(new Size(300, 300), 300, "300");

            case L_square406x609px:
                return generateBitmapWithText(new Size(406, 609), maxW, "406x609");

            case L_hello_dbg:
                return generateBitmap_hello_dbg();

            case L_nutrition_bmp:
                // Decodes the PNG asset as it is, with no scaling to the printer; decodeStream
                // yields null when the data cannot be decoded.
                AssetManager assetManager = context.getAssets();
                InputStream istr = null;
                try {
                    istr = assetManager.open(LabNameNutrition);
                    return BitmapFactory.decodeStream(istr);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        istr.close();
                    }
                    catch(Exception e)
                    { }
                }
                return null;

            // Same load-and-close pattern as L_nutrition_bmp, for the color cube asset.
            case L_color_cube: {
                AssetManager am = context.getAssets();
                InputStream iStr = null;
                try {
                    iStr = am.open(LabNameColorCube);
                    return BitmapFactory.decodeStream(iStr);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        iStr.close();
                    }
                    catch(Exception e)
                    { }
                }
                return null;
            }
            // No bitmap is made here for this type; it logs and leaves the switch to return null.
            case L_from_file:
                log("Error: please open image file yourself");
                break;
            case L_XXL_900x3600:
                return generateBitmapSize(900, 3600);
        }
        return null;
    }


    /**
     * A 600 x 600 bitmap filled solid black, which is two inches square at 300 dpi.
     */
    protected Bitmap generateBitmap_2x2Black() {
        final int WIDTH = 600;
        final int HEIGHT = 600;
        Bitmap bm = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(0xFF000000);
        return bm;
    }

    /**
     * 640 wide and 7*224+6 = 1574 tall; that is over 1000, so generateBitmapSize paints the
     * gradient and prints the long text twice.
     */
    public Bitmap generateBitmap_3x8()
    {
        return generateBitmapSize(640, 7*224+6);
    }

    /**
     * Draws a test pattern of the given size: a white background, a repeating colour gradient when
     * taller than 1000, black edge lines and ticks at top and bottom, red side marks when wider
     * than 300, the caption with the size, and the long_txt resource with one extra copy for each
     * started 1000 dots beyond the first 1000.
     */
    private Bitmap generateBitmapSize(int WIDTH, int HEIGHT) {
        Bitmap bm = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(0xffFFFFFF);
        Paint paint = new Paint();

        // Only tall bitmaps get the colour fill; L_macadamia_raster, at 300 high, stays white.
        if(HEIGHT > 1000) {
            // color rect
            int[] colorRect = {
                    Color.parseColor("#33004c"),
                    Color.parseColor("#4600d2"),
                    Color.parseColor("#0000ff"),
                    Color.parseColor("#0099ff"),
                    Color.parseColor("#00eeff"),
                    Color.parseColor("#00FF7F"),
                    Color.parseColor("#48FF00"),
                    Color.parseColor("#B6FF00"),
                    Color.parseColor("#FFD700"),
                    Color.parseColor("#ff9500"),
                    Color.parseColor("#FF6200"),
                    Color.parseColor("#FF0000"),
                    Color.parseColor("#33004c")};

            // The gradient runs from the origin along the vector (WIDTH/4, WIDTH/8) and repeats,
            // so for WIDTH 900 one cycle spans (225, 112); the list starts and ends on the same
            // colour, so the repeats join without a seam.
            Shader colorShader = new LinearGradient(0, 0, WIDTH/4, WIDTH/8, colorRect, null, Shader.TileMode.REPEAT);

            paint.setStyle(Paint.Style.FILL);

            int h = 10;
            paint.setShader(colorShader);
            // The fill stops 10 dots short of every edge, leaving a white border for the edge
            // lines.
            canvas.drawRect(10, h, WIDTH-10, HEIGHT-10, paint);

        }


        // The shader must be cleared, or the stroked lines below would paint with the gradient
        // instead of the set colour.
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);

        paint.setStrokeWidth(10);
        // A 10-wide stroke centred on y=0 and y=HEIGHT shows only its inner half, 5 dots, inside
        // the bitmap.
        canvas.drawLine(0, 0, WIDTH, 0, paint);
        canvas.drawLine(0, HEIGHT, WIDTH, HEIGHT, paint);


        paint.setStrokeWidth(4);
        canvas.drawLine(0, 10, WIDTH, 10, paint);
        canvas.drawLine(0, HEIGHT-10, WIDTH, HEIGHT-10, paint);

        paint.setStrokeWidth(4);
        int i = 0;
        int h = 35;
        // Ticks every 16 dots; their ends cycle with i&3 through 27, 31, 35 and 39, so marks
        // starting at y=10 are 17, 21, 25 and 29 long, mirrored at the bottom.
        for(int x = 0; x < WIDTH; x += 16, i += 1) {
            int len = h + ((i&0x3)-2)*4;
            canvas.drawLine(x, 10, x, len, paint);
            canvas.drawLine(x, HEIGHT-10, x, HEIGHT-len, paint);
        }

        // h2 stays 35 for narrow bitmaps; it sets where the caption and the long text go.
        int h2 = h;
        if(WIDTH>300) {
            // red side marks
            h = h + 8;
            // With h now 43, the marks run from y=43 to y=63, and over the same distances up from
            // the bottom.
            h2 = h + 20;
            // Marks sit 2 dots outside a 600-wide span centred in the bitmap: for WIDTH 900, cx is
            // 150 and the marks land at x=148 and x=752; below 600 wide, cx is negative and the
            // clamp puts them at 0 and WIDTH.
            int cx = (WIDTH-600)/2;

            paint.setStrokeWidth(16);

            paint.setColor(0xFFFF0000);
            int x = cx-2;
            if(x < 0) x = 0;
            //left
            canvas.drawLine(x, h, x, h2, paint);
            canvas.drawLine(x, HEIGHT-h, x, HEIGHT-h2, paint);
            //right
            x = WIDTH-x;
            canvas.drawLine(x, h, x, h2, paint);
            canvas.drawLine(x, HEIGHT-h, x, HEIGHT-h2, paint);
        }

        String infoTxt = infoText;
        // A null infoText leaves only the size tag, e.g. "[900x3600px]".
        if(infoTxt == null)
            infoTxt = "";
        String infoTxtWithSize = infoTxt+"["+WIDTH+"x"+HEIGHT+"px]";
        // TEST TEXT
        TextPaint tp = new TextPaint();
        tp.setTextSize(20);
        // The caption wraps at the bitmap width and is drawn with its top at h2-25, so at y=38 on
        // wide bitmaps and y=10 on narrow ones, 60 dots from the left.
        StaticLayout mTextLayout = new StaticLayout(infoTxtWithSize, tp, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.save();
        canvas.translate(60, h2-25);
        tp.setColor(0xFFFFFFFF);

        // draw white outlined text
        canvas.translate(1, 1);
        mTextLayout.draw(canvas);
        tp.setColor(0xFF000000);
        canvas.translate(-1, -1);
        mTextLayout.draw(canvas);
        canvas.restore();

        // Counts caption lines by line breaks, matching \r\n first so a CRLF pair counts once;
        // lines made by wrapping are not counted.
        Pattern pattern = Pattern.compile("\r\n|\r|\n");
        Matcher m = pattern.matcher(infoTxtWithSize);
        int linesCount = 1;
        while (m.find())
        {
            linesCount = linesCount + 1;
        }
        // This translate is outside save/restore, so it stays in effect and the long text starts
        // at h2 + 12 per caption line + 60; for a one-line caption on a wide bitmap that is 63 +
        // 12 + 60 = 135.
        canvas.translate(0, h2+linesCount*12);

        String txtPage = context.getString(R.string.long_txt);
        if(txtPage != null) {
            String longTxt = txtPage;
            // One extra copy for each started 1000 dots beyond the first 1000: HEIGHT 3600 gives 3
            // extra copies, 1574 gives 1, and 300 gives none.
            int testHeight = HEIGHT - 1000;
            while (testHeight > 0) {
                longTxt += "\n------------------------------------------\n" + txtPage;
                testHeight -= 1000;
            }
            tp = new TextPaint();
            tp.setTextSize(25);

            // Wraps 20 dots narrower than the bitmap to match the 10-dot left offset; any text
            // past the bottom edge falls outside the bitmap and is lost.
            mTextLayout = new StaticLayout(longTxt, tp, canvas.getWidth()-20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.save();
            canvas.translate(10, 60);

            // Same white-edge drawing as the caption, offset 2 right and 1 down.
            canvas.translate(2, 1);
            tp.setColor(0xFFFFFFFF);
            mTextLayout.draw(canvas);
            canvas.translate(-2, -1);
            tp.setColor(0xFF000000);
            mTextLayout.draw(canvas);
            canvas.restore();
        }
        return bm;
    }


    /**
     * Returns a bitmap maxW wide and bmpSize tall, with a frame the size of bmpSize centred
     * horizontally and, when longTxt is not null, wrapped text inside the frame.
     */
    public Bitmap generateBitmapWithText(Size bmpSize, int maxW, String longTxt) {
        Bitmap bm = Bitmap.createBitmap(maxW, bmpSize.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(0xFFFFFFFF);

        //Draw in the middle of the canvas
        Paint paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        // Centres the frame: maxW 832 and width 600 give left = 116; a width above maxW makes left
        // negative and cuts the frame on both sides.
        int left = (maxW - bmpSize.getWidth()) / 2;
        canvas.translate(left, 0);

        Rect myRect = new Rect(0, 0, bmpSize.getWidth(), bmpSize.getHeight());
        // An inset of 5, half the 10-dot stroke, keeps the whole frame line inside the bmpSize
        // area.
        myRect.inset(5, 5);
        canvas.drawRect(myRect, paint);

        if (longTxt != null) {
            TextPaint tp = new TextPaint();
            tp.setTextSize(25);
            // Text wraps 20 dots inside the frame width and starts 10 dots in from its top-left
            // corner; text taller than the bitmap is cut off at the bottom.
            StaticLayout mTextLayout = new StaticLayout(longTxt, tp, bmpSize.getWidth() - 20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.translate(10, 10);
            mTextLayout.draw(canvas);
        }
        return bm;
    }
    /**
     * Draws the demo product label: a 600 x 440 box centred in a tphW-wide bitmap, holding a day
     * name, the product and maker names, two fixed date lines and a small wrapped paragraph;
     * drawText y values are baselines.
     */
    public Bitmap generateBitmap_custom() {
        final int maxW = printerProperties.tphW;
        final int w = 600;
        final int h = 440;
        // If tphW is under 600, left is negative and the box is cut on both sides.
        int left = (maxW - w) / 2;
        Bitmap bm = Bitmap.createBitmap(maxW, h, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(0xFFFFFFFF);

        canvas.translate(left, 0);
        Paint paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        Rect myRect = new Rect(0, 0, w, h);
        // An inset of 1 matches half the 2-dot stroke, so the border stays inside the box.
        myRect.inset(1, 1);
        canvas.drawRect(myRect, paint);


        Paint dow;
        dow = new Paint();
        dow.setColor(0xff000000);
        dow.setTextSize(95);
        dow.setStrokeWidth(7);
        // FILL_AND_STROKE with width 7 thickens the glyphs beyond the font's own weight.
        dow.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawText("MONDAY", 10, 100, dow);


        Paint mproduct = new Paint();
        mproduct.setColor(0xff000000);
        mproduct.setTextSize(60);
        mproduct.setStrokeWidth(2);
        mproduct.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawText(productName, 10, 210, mproduct);

        Paint mmakeBy = new Paint();
        mmakeBy.setColor(0xff000000);
        mmakeBy.setTextSize(25);
        mmakeBy.setStyle(Paint.Style.FILL);
        canvas.drawText(makeByName, 10, 290, mmakeBy);

        Paint mmade = new Paint();
        mmade.setColor(0xff000000);
        mmade.setTextSize(25);
        mmade.setStyle(Paint.Style.FILL);
        canvas.drawText("01/30/2019 11:23 am", 10, 320, mmade);

        Paint must = new Paint();
        must.setColor(0xff000000);
        must.setTextSize(25);
        must.setStyle(Paint.Style.FILL);
        canvas.drawText("Must Use By:", 10, 350, must);
        Paint mmust = new Paint();
        mmust.setColor(0xff000000);
        mmust.setTextSize(25);
        mmust.setStyle(Paint.Style.FILL);
        canvas.drawText("02/04/2019 11:23 am", 10, 380, mmust);

        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(12);
        // Wraps at the full bitmap width from canvas.getWidth() and starts 4 dots below the last
        // text baseline at 380.
        StaticLayout mTextLayout = new StaticLayout("Preheat oven to 425°. Whisk together eggs and 3 Tbsp. water in a small bowl. Dip chicken in egg mixture, and dredge in breadcrumbs, pressing firmly to adhere. Place on an aluminum foil-lined baking sheet. Bake 15 minutes or until chicken is brown and done.",
                mTextPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.save();
        canvas.translate(10, 384);
        mTextLayout.draw(canvas);
        canvas.restore();
        return bm;
    }


    /**
     * A fixed 400 x 400 debug label with a 4-dot border, a bold heading at the top and a line of
     * small text at the bottom; one Paint is changed in place between draws, so the order of the
     * settings matters.
     */
    public Bitmap generateBitmap_hello_dbg() {
        final int WIDTH = 400;
        final int HEIGHT = 400;
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        Paint numPaint  = new Paint();
        numPaint.setColor(0xFF000000);
        numPaint.setStrokeWidth(4);

        numPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the bitmap edges, so only its inner 2 dots are visible.
        canvas.drawRect(0, 0, WIDTH, HEIGHT, numPaint);

        numPaint.setTextSize(48);
        numPaint.setFakeBoldText(true);
        numPaint.setStyle(Paint.Style.FILL);
        canvas.drawText("Hello BOHA! printer", 2, 40, numPaint);

        numPaint.setTextSize(20);
        numPaint.setFakeBoldText(false);
        numPaint.setStyle(Paint.Style.FILL);
        canvas.drawText("A swift brown fox jumped over the lazy dog", 2, HEIGHT-4, numPaint);

        return bitmap;
    }

    private void fillPattern(Canvas canvas, Paint numPaint, Rect rr) {
        float n;
        float y;
        float dx;
        float strokeWidth = numPaint.getStrokeWidth();

        Rect r = new Rect(rr.left, rr.top, (int)(rr.right+strokeWidth), rr.bottom);

        float lineStep = r.height() / 3;
        final int dotSpace = 3;

        y = r.top;
        dx = 0;
        numPaint.setStrokeWidth(0); // hairline

        for (int i = 0; i < 3; i++, y += lineStep, ++dx) {
            n = r.left + dx;
            while (n < r.width()) {
                canvas.drawLine(n, y, n, y+lineStep, numPaint);
                n += dotSpace;
            }
        }

        numPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * True when external storage is mounted, either read-write or read-only.
     */
    public boolean isExternalStorageReadable () {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Writes debug-level logcat output under the tag LabelBitmap.
     */
    private static void log(String msg){
        Log.d("LabelBitmap", msg);
    }

}
