/*
 * Bean of one event's name, time and parameter map; Jackson reads it through the getters, so
 * renaming a getter renames the JSON property.
 */
package com.duanqu.qupai.bean;

import java.util.Map;

/**
 * One tracked event as TrackService serializes it (Jackson, through the getters).
 */
public class EventSubmit {
    private String name;
    private long time;
    /**
     * Values may be of any type; the setter stores the caller's map itself, not a copy.
     */
    private Map<String, ?> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Map<String, ?> getParams() {
        return params;
    }

    public void setParams(Map<String, ?> params) {
        this.params = params;
    }
}
