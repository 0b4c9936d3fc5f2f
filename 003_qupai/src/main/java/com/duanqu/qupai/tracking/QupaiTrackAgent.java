/*
 * Collects named, timestamped tracking events in one static list shared by every caller, and hands
 * the whole list to the tracking service after each new event.
 */
package com.duanqu.qupai.tracking;

import com.duanqu.qupai.upload.EventSubmit;
import com.duanqu.qupai.upload.TrackService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QupaiTrackAgent {

    static List<EventSubmit> events = new ArrayList<>();

    public static void onEvent(String name){
        EventSubmit e = new EventSubmit();
        e.setName(name);
        e.setTime(System.currentTimeMillis());
        events.add(e);
        TrackService.getInstance().startTrack(events);
        // The list grows until it holds ten events; the tenth call still passes all ten, then
        // empties the list, so the eleventh call passes a list of one.
        if (events.size()>=10){
            events.clear();
        }
    }
    public static void onEvent(String name, Map<String, String> map){
        EventSubmit e = new EventSubmit();
        e.setName(name);
        e.setTime(System.currentTimeMillis());
        e.setParams(map);
        events.add(e);
        TrackService.getInstance().startTrack(events);
        if (events.size()>=10){
            events.clear();
        }
    }
}
