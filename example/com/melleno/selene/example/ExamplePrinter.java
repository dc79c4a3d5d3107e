/*
 * Prints a job by fetching its file through the host and reporting progress: START first, then
 * FINISH with the file's byte count, or ERROR with the exception message. The returned string
 * tells the caller which outcome happened.
 */
package com.melleno.selene.example;

import com.melleno.selene.plugin.AbstractPrinter;
import com.melleno.selene.plugin.PLogger;
import com.melleno.selene.plugin.PluginBase;
import com.melleno.selene.plugin.PluginException;
import com.melleno.selene.plugin.PrintStatus;

import java.io.File;

/** A small example printer: reads the job's file through the host and reports the job's progress. */
public class ExamplePrinter extends AbstractPrinter {

	public String print(final long jobId, final int type, final String file) {
		PLogger.Log("ExamplePrinter: printing job " + jobId + " of type " + type);
		setCurJobId(jobId);
		updateStatus(jobId, PrintStatus.PRINT_STATUS_START);
		try {
			// A shared-folder name is first copied into the plugin's cache dir, as HostCallTest
			// shows, so length measures that local copy.
			final long size = new File(PluginBase.getFile(file)).length();
			updateStatus(jobId, PrintStatus.PRINT_STATUS_FINISH, size);
			return "printed " + size + " bytes";
		}
		catch (final PluginException e) {
			updateStatus(jobId, PrintStatus.PRINT_STATUS_ERROR, e.getMessage());
			return "failed: " + e.getMessage();
		}
	}
}
