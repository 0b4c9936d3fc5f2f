/*
 * Tracking payload pairing a string key with the list of submitted events, both reached only
 * through accessors.
 */
package com.duanqu.qupai.bean;

import java.util.List;

public class TrackBody {

    private List<EventSubmit> events;
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<EventSubmit> getEvents() {
        return events;
    }

    public void setEvents(List<EventSubmit> events) {
        this.events = events;
    }
}
