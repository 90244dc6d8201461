/*
 * One row of the history list: the zip file name, its time text and whether the row is checked.
 */
package ui.controller;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class HistoryItemData {

    private final String mFileName;
    private final String mTimeStr;
    private final BooleanProperty mIsChecked = new SimpleBooleanProperty();

    public HistoryItemData(String fileName, String timeStr, boolean isChecked) {
        mFileName = fileName;
        mTimeStr = timeStr;
        mIsChecked.set(isChecked);
    }

    public String getFileName() {
        return mFileName;
    }

    public String getTimeStr() {
        return mTimeStr;
    }

    public boolean isIsChecked() {
        return mIsChecked.get();
    }

    public void setIsChecked(boolean isChecked) {
        mIsChecked.set(isChecked);
    }

    public BooleanProperty isCheckedProperty() {
        return mIsChecked;
    }
}
