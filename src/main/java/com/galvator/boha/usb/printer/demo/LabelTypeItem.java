/*
 * Pairs a label type with its typeName title, which toString returns for display.
 */
package com.galvator.boha.usb.printer.demo;

class LabelTypeItem {
    String title;
    LabelBitmap.Type type;
    LabelTypeItem(LabelBitmap.Type type) {
        this.title = LabelBitmap.typeName(type);
        this.type = type;
    }
    public String toString() {
        return title;
    }
}
