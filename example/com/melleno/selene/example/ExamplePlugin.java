/*
 * Serves the example as a printer plugin: it reports the type "printer" and an A4 paper config,
 * and accepts only Print. Each Print call's JSON args become one call on the single ExamplePrinter
 * it holds, and that printer's string becomes the reply.
 */
package com.melleno.selene.example;

import com.melleno.selene.plugin.AbstractPrinter;
import com.melleno.selene.plugin.PluginBase;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** A small example plugin: hands each Print job to ExamplePrinter. */
public class ExamplePlugin extends PluginBase {

	private final ExamplePrinter printer = new ExamplePrinter();

	@Override
	public String getType() {
		return "printer";
	}

	@Override
	public JSONObject getConfig() {
		return new JSONObject(Collections.singletonMap("paper", "A4"));
	}

	@Override
	public boolean canExec(final String name) {
		return name.equals("Print");
	}

	@Override
	public Object exec(final String action, final JSONArray data) {
		if (!action.equals("Print")) {
			return null;
		}
		// The job id and the job's data object come from the args by the AbstractPrinter
		// positions, as in ExampleHost's args [1,{...},{}].
		final JSONObject job = data.optJSONObject(AbstractPrinter.JOB_DATA);
		return printer.print(data.optLong(AbstractPrinter.JOB_ID), job.optInt(AbstractPrinter.DATA_TYPE),
				job.optString(AbstractPrinter.DATA_FILE));
	}
}
