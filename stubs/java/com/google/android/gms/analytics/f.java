package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics library (outside code, not served in this form): holds the event
 * builder that the screens call as f.a.
 */
public class f {

	/**
	 * Event builder: category, action and label, then a() gives the built event.
	 */
	public static class a {
		private final Map<String, String> event = new HashMap<String, String>();

		public a a(String category) {
			event.put("category", category);
			return this;
		}

		public a b(String action) {
			event.put("action", action);
			return this;
		}

		public a c(String label) {
			event.put("label", label);
			return this;
		}

		public Map<String, String> a() {
			return new HashMap<String, String>(event);
		}
	}
}
