package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics tracker (outside code, not served in this form): it sends nothing
 * and records the screen names and built events it is given.
 */
public class Tracker {
	public final List<String> screens = Collections.synchronizedList(new ArrayList<String>());
	public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public void a(String screenName) {
		screens.add(screenName);
	}

	public void a(Map<String, String> event) {
		events.add(event);
	}
}
