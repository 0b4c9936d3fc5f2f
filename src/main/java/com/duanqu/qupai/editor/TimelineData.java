/*
 * Holds the editor timeline's state and its list of edit bars, and publishes changes through a
 * PropertyChangeSupport keyed by the EVENT_ constants. Listeners subscribe per event name. The
 * progress, enabled, editing and cursor-visibility setters fire events, as do adding and removing
 * bars; duration and the guide flag change silently. Each event fires before the field is updated,
 * so a listener that calls the getter during the event still sees the old value.
 * clearPropertyListener detaches this object's listeners and those of every edit bar.
 */
package com.duanqu.qupai.editor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

public class TimelineData {

    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public static final String EVENT_TIMELINE_ON_EDITING = "timeline_editing";
    public static final String EVENT_TIMELINE_SET_ENABLE = "timeline_enable";
    public static final String EVENT_TIMELINE_SET_CURSOR_VISIBLE = "cursor_visible";
    public static final String EVENT_TIMELINE_SET_CURSOR_PROGRESS = "cursor_progress";

    public static final String EVENT_TIMELINE_ADD_EDIT_ITEM = "add_edit_item";
    public static final String EVENT_TIMELINE_REMOVE_EDIT_ITEM = "remove_edit_item";

    private long progress;
    public boolean isInGuide() {
        return isInGuide;
    }

    public void setIsInGuide(boolean isInGuide) {
        this.isInGuide = isInGuide;
    }

    private boolean isInGuide;

    public long getProgress() {
        return progress;
    }

    /**
     * Fires only when the new value differs from the stored one.
     */
    public void setProgress(long progress) {
        float oldProgress = getProgress();
        if (oldProgress != progress) {
            firePropertyChange(EVENT_TIMELINE_SET_CURSOR_PROGRESS, oldProgress, progress);
        }
        this.progress = progress;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    private long duration;

    public boolean isEnable() {
        return isEnable;
    }

    public void setIsEnable(boolean isEnable) {
        boolean old = isEnable();
        // PropertyChangeSupport drops the event when old and new are equal and non-null, so
        // setting the same boolean again notifies nobody.
        firePropertyChange(EVENT_TIMELINE_SET_ENABLE, old, isEnable);
        this.isEnable = isEnable;
    }

    private boolean isEnable;

    public boolean isOnEditing() {
        return isOnEditing;
    }

    public void setIsOnEditing(boolean isOnEditing) {
        boolean old = isOnEditing();
        firePropertyChange(EVENT_TIMELINE_ON_EDITING, old, isOnEditing);
        this.isOnEditing = isOnEditing;
    }

    private boolean isOnEditing;

    public boolean isCursorVisible() {
        return isCursorVisible;
    }

    public void setIsCursorVisible(boolean isCursorVisible) {
        boolean old = isCursorVisible();
        firePropertyChange(EVENT_TIMELINE_SET_CURSOR_VISIBLE, old, isCursorVisible);
        this.isCursorVisible = isCursorVisible;
    }

    private boolean isCursorVisible;

    private List<EditBarData> editBarDataList = new ArrayList<>();

    public void addEditbar2Timeline(EditBarData data) {
        editBarDataList.add(data);
        // Listeners receive the added item as the event's new value; the fresh EditBarData only
        // fills the old-value slot.
        firePropertyChange(EVENT_TIMELINE_ADD_EDIT_ITEM, new EditBarData(), data);
    }

    /**
     * An id that is not in the list is ignored. The item's own listeners are cleared before the
     * removal event fires, and the item is passed as the event's new value.
     */
    public void removeEditbarFromTimeline(int id) {
        EditBarData data = findDataById(id);
        if (data == null) return;
        editBarDataList.remove(data);
        data.clearPropertyListener();
        firePropertyChange(EVENT_TIMELINE_REMOVE_EDIT_ITEM, new EditBarData(), data);
    }

    /**
     * Linear scan that returns the first bar with a matching id, or null when none matches.
     */
    private EditBarData findDataById(int id) {
        for (EditBarData data : editBarDataList) {
            if (id == data.getId()) {
                return data;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so adding or removing through it bypasses the add and remove events.
     */
    public List<EditBarData> getEditBarDataList() {
        return editBarDataList;
    }


    public void addPropertyChangeListener(String filedName,PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(filedName,listener);
    }

    public void removePropertyChangeListener(String filedName,PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(filedName,listener);
    }

    private void firePropertyChange(String propertyName,Object oldValue,Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName,oldValue,newValue);
    }

    public void clearPropertyListener() {
        // The array also holds listeners registered under a single event name, wrapped as proxies,
        // and removing each one also drops it from its named slot.
        PropertyChangeListener[] ls = propertyChangeSupport.getPropertyChangeListeners();
        for (PropertyChangeListener p : ls) {
            propertyChangeSupport.removePropertyChangeListener(p);
        }

        // also clear the listeners of every edit item
        clearAllItemPropertyListeners();
    }

    public void clearAllItemPropertyListeners() {
        for (EditBarData ebd : editBarDataList) {
            ebd.clearPropertyListener();
        }
    }

}
