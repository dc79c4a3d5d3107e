/*
 * Gives the tests a plugin with a known type, a config of {"dpi":300} and canExec true only for
 * Print. exec throws on "Fail", returns an immutable broadcast PendingIntent on "Intent", and
 * otherwise returns its first argument, for tests of each reply kind.
 */
package com.melleno.selene.plugin;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** The plugin the tests call: exec gives back its first argument, or a PendingIntent, or throws. */
public class SamplePlugin extends PluginBase {

	public static final String AUTHORITY = "com.melleno.selene.sample";

	@Override
	public String getType() {
		return "sample";
	}

	@Override
	public JSONObject getConfig() {
		return new JSONObject(Collections.singletonMap("dpi", 300));
	}

	@Override
	public boolean canExec(final String name) {
		return name.equals("Print");
	}

	@Override
	public Object exec(final String action, final JSONArray data) {
		if (action.equals("Fail")) {
			throw new IllegalStateException("boom");
		}
		if (action.equals("Intent")) {
			return PendingIntent.getBroadcast(getContext(), 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
		}
		// opt gives null for an empty array, and for "[5]" it gives the number 5, which is sent
		// back as "5".
		return data.opt(0);
	}
}
