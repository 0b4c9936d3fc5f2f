/*
 * Static front end that stamps named events, with optional string params, with the current time,
 * adds them to one shared list and hands the list to TrackService after each add. When the list
 * reaches 10 it is uploaded and then emptied, so it never holds more than 10 events.
 */
package com.duanqu.qupai.tracking;

import android.content.Context;

import com.duanqu.qupai.bean.EventSubmit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QupaiTrackAgent {
	
	static List<EventSubmit> events = new ArrayList<EventSubmit>();

	public static void onEvent(String name, Context context) {
		EventSubmit event = new EventSubmit();
		event.setName(name);
		event.setTime(System.currentTimeMillis());
		events.add(event);

		TrackService.getInstance().startTrack(events, context);

		// By this point startTrack has already serialized the events, so clearing the list does
		// not affect the upload.
		if (events.size() >= 10) {
			events.clear();
		}
	}

	public static void onEvent(String name, Map<String, String> map,
			Context context) {
		
		EventSubmit event = new EventSubmit();
		event.setName(name);
		event.setTime(System.currentTimeMillis());
		event.setParams(map);
		events.add(event);

		TrackService.getInstance().startTrack(events, context);

		if (events.size() >= 10) {
			events.clear();
		}
	}
}
