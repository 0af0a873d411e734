/*
 * Keeps the Activity given to its constructor. addSchedule, te and ifNeedConnect return without
 * effect, and getConflict returns null, so callers must handle a null list.
 */
package com.obsavel.watchair.android.mobile.task;

import android.app.Activity;

import com.obsavel.watchair.android.mobile.xml.XMLScheduleItem;

import java.util.ArrayList;

public class RecTask {

    private Activity mActivity = null;

    public RecTask(Activity activity) {
        mActivity = activity;
    }

    private void ifNeedConnect() {
    }

    public void addSchedule(int recType) {
    }

    public ArrayList<XMLScheduleItem> getConflict() {

        return null;
    }

    public void te() {
    }

}
