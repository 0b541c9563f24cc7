/*
 * Holds per-document print settings: paper width, height and continuity are fixed at construction,
 * while raster size and flags are set afterwards. Configuration uses the no-argument constructor
 * and then calls setRasterSize with the image width, height and bytes per line.
 */
package com.galvator.boha.usbprinterlib.config;

import com.galvator.boha.usbprinterlib.common.PRNx;

public class PrintDocumentConfig {

    public boolean dbgFillMargins;

    public PRNx.PrinterType printerType = null;

    /** True if dithering is enabled, which it usually should be. */
    public boolean ditheringEnabled = true;

    /**
     * All three stay zero until setRasterSize is called.
     */
    private int rasterWidth = 0, rasterHeight = 0, rasterStride = 0;

    public boolean shouldCenterRasterMinH;

    public int feedReverseLines = -1;

    public final int paperWidth;

    public final int paperHeight;

    public final boolean isContinuous;
    public int paperLengthInch = -1;


    /**
     * Default empty constructor. */
    public PrintDocumentConfig() {
        // With this constructor the paper size is 0 by 0 and the paper is not continuous.
        paperWidth = 0;
        paperHeight = 0;
        isContinuous = false;
    }

    public PrintDocumentConfig(
            int paperWidth,
            int paperHeight,
            boolean isContinuous
    ) {
        this.paperWidth = paperWidth;
        this.paperHeight = paperHeight;
        this.isContinuous = isContinuous;
    }


    /**
     * The values are stored as given, with no check; bpl is the stride, which is the width rounded
     * up to whole bytes.
     */
    public void setRasterSize(int imgWidth, int imgHeight, int bpl) {
        rasterWidth = imgWidth;
        rasterHeight = imgHeight;
        rasterStride = bpl;

    }

    /**
     * Returns 0 if setRasterSize was never called.
     */
    public int getRasterHeightSafe() {
        return rasterHeight;
    }

    public int getRasterWidthSafe() {
        return rasterWidth;
    }

    public boolean isContinuous() {
        return isContinuous;
    }

    public String debugDescription() {
        return "PDConf{ dither:" + ditheringEnabled + "}";
    }
}
