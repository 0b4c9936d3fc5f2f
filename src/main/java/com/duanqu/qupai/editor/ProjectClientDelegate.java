/*
 * Fans one ProjectClient change notification out to any number of listeners, since ProjectClient
 * itself holds only one. Listeners are called in the order they were added. addOnChangeListener
 * accepts duplicates, which then hear each change more than once, while addOnChangeListenerUnique
 * skips a listener already present by equals.
 */
package com.duanqu.qupai.editor;

import java.util.ArrayList;

public class ProjectClientDelegate implements ProjectClient.OnChangeListener {

    private final ProjectClient _Client;

    public ProjectClientDelegate(ProjectClient client) {
        _Client = client;
    }

    public ProjectClient getClient() {
        return _Client;
    }

    public void onChange(final ProjectClient client, final int changeBits) {
        for (final ProjectClient.OnChangeListener item : _OnChangeListenerList) {
            item.onChange(client, changeBits);
        }

    }

    private final ArrayList<ProjectClient.OnChangeListener> _OnChangeListenerList
            = new ArrayList<ProjectClient.OnChangeListener>();


    public void addOnChangeListener(final ProjectClient.OnChangeListener listener) {
        _OnChangeListenerList.add(listener);
    }

    public boolean addOnChangeListenerUnique(final ProjectClient.OnChangeListener listener) {
        if (_OnChangeListenerList.contains(listener)) {
            return false;
        }
        _OnChangeListenerList.add(listener);
        return true;
    }
}
