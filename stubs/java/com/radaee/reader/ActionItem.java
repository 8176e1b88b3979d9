/*
 * Stand-in for the PDF SDK's ActionItem (com.radaee.reader), which no registry serves:
 * one row of a QuickAction popup.
 */
package com.radaee.reader;

public class ActionItem {
    private final int actionId;
    private final String title;
    private final String imagePath;

    /** imagePath names an image file; it may be missing. */
    public ActionItem(int actionId, String title, String imagePath) {
        this.actionId = actionId;
        this.title = title;
        this.imagePath = imagePath;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public String getImagePath() {
        return imagePath;
    }
}
