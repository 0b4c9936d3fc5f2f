/*
 * Abstract source of a Tracker for a given activity.
 */
package com.duanqu.qupai.tracking;

import android.app.Activity;

public abstract class ActivityTrackerFactory {

    public abstract Tracker newInstance(Activity _Context);

}
