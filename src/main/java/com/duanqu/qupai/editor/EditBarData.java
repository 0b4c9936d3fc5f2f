/*
 * Holds the editable state of one timeline edit bar (an interval, a start offset, a width, a
 * playhead position and several mode flags) and publishes changes through a java.beans
 * PropertyChangeSupport, using the EVENT_ names below as property names. Every setter that fires
 * sends an event only when the value really changes. setDuration, setId, setExpand, setMinTime and
 * setMaxTime store their value without any event. Listeners register per event name, and
 * clearPropertyListener drops all of them at once.
 */
package com.duanqu.qupai.editor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class EditBarData {
    /**
     * Created with this bar as the event source, so each PropertyChangeEvent reports this object
     * from getSource.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public static final String EVENT_TIMELINE_EDIT_DURATION_CHANGE = "edit_duration_change";

    public static final String EVENT_TIMELINE_EDIT_POSITION_CHANGE = "edit_position_change";

    public static final String EVENT_TIMELINE_EDIT_START_CHANGE = "edit_start_change";

    public static final String EVENT_TIMELINE_EDIT_WIDTH_CHANGE = "edit_width_change";

    public static final String EVENT_TIMELINE_EDIT_GUIDE = "edit_guide";

    /**
     * Fired by setIsInEditing; no method of this class performs a reset.
     */
    public static final String EVENT_TIMELINE_EDIT_RESET = "edit_reset";

    /**
     * Fired by setStartOrEndEditing when editing switches between the start and the end.
     */
    public static final String EVENT_TIMELINE_EDIT_START = "edit_start";

    public static final String EVENT_TIMELINE_EDIT_VISIBLE = "edit_visible";

    private int id;

    /**
     * Null until the first setStartAndEnd call.
     */
    private Interval interval;

    private boolean expand;

    private boolean isInGuide;

    private boolean isInEditing;

    //start为true,end为false
    private boolean startOrEndEditing = true;

    private boolean isVisible;

    private long position;

    private float minTime;

    private float maxTime;

    private long duration;

    private float start;

    private int width;

    /**
     * Always stores a new Interval, but fires EVENT_TIMELINE_EDIT_DURATION_CHANGE only when start
     * or end differs. On the first call the listeners get a null old value, because
     * interval.equals(null) is false. Example: setStartAndEnd(0, 3000) called twice fires once.
     */
    public void setStartAndEnd(long start, long end) {
        Interval interval = new Interval(start, end);
        Interval oldInterval = getInterval();
        this.interval = interval;
        if (!interval.equals(oldInterval)) {
            firePropertyChange(EVENT_TIMELINE_EDIT_DURATION_CHANGE, oldInterval, interval);
        }
    }

    public float getStart() {
        return start;
    }

    public void setStart(float start) {
        float old = getStart();
        this.start = start;
        if (old != start) {
            firePropertyChange(EVENT_TIMELINE_EDIT_START_CHANGE, old, start);
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        // The old width is widened to float, so listeners get a Float old value and an Integer new
        // value in the same event.
        float old = getWidth();
        this.width = width;
        if (old != width) {
            firePropertyChange(EVENT_TIMELINE_EDIT_WIDTH_CHANGE, old, width);
        }
    }

    public boolean isStartOrEndEditing() {
        return startOrEndEditing;
    }

    public void setStartOrEndEditing(boolean startOrEndEditing) {
        boolean old = isStartOrEndEditing();
        this.startOrEndEditing = startOrEndEditing;
        // There is no explicit check here. PropertyChangeSupport itself skips the event when the
        // old and new Boolean are equal, so setting the same value again stays silent.
        firePropertyChange(EVENT_TIMELINE_EDIT_START, old, startOrEndEditing);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        // Changing duration fires nothing; the duration event comes only from setStartAndEnd.
        this.duration = duration;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setIsVisible(boolean isVisible) {
        boolean old = isVisible();
        this.isVisible = isVisible;
        // Silent on repeated values for the same reason as setStartOrEndEditing.
        firePropertyChange(EVENT_TIMELINE_EDIT_VISIBLE, old, isVisible);
    }

    public boolean isInGuide() {
        return isInGuide;
    }

    public void setIsInGuide(boolean isInGuide) {
        boolean old = isInGuide();
        this.isInGuide = isInGuide;
        firePropertyChange(EVENT_TIMELINE_EDIT_GUIDE, old, isInGuide);
    }

    public boolean isInEditing() {
        return isInEditing;
    }

    public void setIsInEditing(boolean isInEditing) {
        boolean old = isInEditing();
        this.isInEditing = isInEditing;
        // Reported under the edit reset event name.
        firePropertyChange(EVENT_TIMELINE_EDIT_RESET, old, isInEditing);
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        long old = getPosition();
        this.position = position;
        if (old != position) {
            firePropertyChange(EVENT_TIMELINE_EDIT_POSITION_CHANGE, old, position);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Interval getInterval() {
        return interval;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public float getMinTime() {
        return minTime;
    }

    public void setMinTime(float minTime) {
        this.minTime = minTime;
    }

    public float getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(float maxTime) {
        this.maxTime = maxTime;
    }

    /**
     * The listener receives only events whose property name equals filedName.
     */
    public void addPropertyChangeListener(String filedName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(filedName, listener);
    }

    public void removePropertyChangeListener(String filedName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(filedName, listener);
    }

    private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * getPropertyChangeListeners also returns named registrations, wrapped as proxies. Removing
     * each entry therefore clears both named and unnamed listeners.
     */
    public void clearPropertyListener() {
        PropertyChangeListener[] ls = propertyChangeSupport.getPropertyChangeListeners();
        for (PropertyChangeListener p : ls) {
            propertyChangeSupport.removePropertyChangeListener(p);
        }
    }

    /**
     * A plain mutable pair of bounds. Equality compares start and end, and setStartAndEnd relies
     * on this to decide whether to fire.
     */
    public static class Interval {
        public long start;

        public long end;

        public Interval(long start, long end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Interval interval = (Interval) o;

            if (Float.compare(interval.start, start) != 0) return false;
            return Float.compare(interval.end, end) == 0;

        }
    }
}
