/*
 * Bare container for a list of submitted events, with no key.
 */
package com.duanqu.qupai.bean;

import java.util.List;

public class TrackEvent {
    private List<EventSubmit> events;

    public List<EventSubmit> getEvents() {
        return events;
    }

    public void setEvents(List<EventSubmit> events) {
        this.events = events;
    }
}
