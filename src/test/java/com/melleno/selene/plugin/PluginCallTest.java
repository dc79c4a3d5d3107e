/*
 * Calls into SamplePlugin through the ContentResolver, as the host does, and checks the Bundle it
 * returns: "ret" carries a JSON-encoded result, a binder or a parcelable, and "err" carries a
 * failure text. No host provider is registered in this class, so calls a plugin makes back to the
 * host fail.
 */
package com.melleno.selene.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's calls into a plugin, and the data operations it refuses, here with no host to call back. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallTest {

	private static final Uri PLUGIN_URI = Uri.parse("content://" + SamplePlugin.AUTHORITY);

	private Context context;
	private SamplePlugin plugin;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		plugin = Robolectric.buildContentProvider(SamplePlugin.class).create(SamplePlugin.AUTHORITY).get();
	}

	private Bundle call(final String method, final String arg) {
		return context.getContentResolver().call(PLUGIN_URI, method, arg, null);
	}

	@Test
	public void answersTheHostsCalls() throws Exception {
		// String results arrive JSON-quoted and booleans as "true" or "false".
		assertEquals("\"sample\"", call("GetType", null).getString("ret"));
		assertEquals(300, new JSONObject(call("GetConfig", null).getString("ret")).getInt("dpi"));
		assertEquals("true", call("CanExec", "[\"Print\"]").getString("ret"));
		assertEquals("false", call("CanExec", "[\"Scan\"]").getString("ret"));
		// GetBinder counts as executable even though SamplePlugin.canExec accepts only Print, so
		// the base class answers it. An empty name array gives a null result.
		assertEquals("true", call("CanExec", "[\"GetBinder\"]").getString("ret"));
		assertNull(call("CanExec", "[]").getString("ret"));
		assertNotNull(call("GetBinder", null).getBinder("ret"));

		// GetVersion reads versionName from the package manager's entry for the app's own package,
		// so that entry is installed first.
		final PackageInfo info = new PackageInfo();
		info.packageName = context.getPackageName();
		info.versionName = "2.5";
		shadowOf(context.getPackageManager()).installPackage(info);
		assertEquals("\"2.5\"", call("GetVersion", null).getString("ret"));
	}

	@Test
	public void execRepliesByTheValuesKind() {
		// exec's value is encoded by its kind: a string is quoted, a number is written bare. Null
		// args still give a "ret" key whose value is null.
		assertEquals("\"text\"", call("Echo", "[\"text\"]").getString("ret"));
		assertEquals("5", call("Echo", "[5]").getString("ret"));
		final Bundle none = call("Echo", null);
		assertTrue(none.containsKey("ret"));
		assertNull(none.getString("ret"));
		// A PendingIntent is put into the reply as a parcelable rather than encoded as text.
		assertTrue(call("Intent", "[]").getParcelable("ret") instanceof PendingIntent);
	}

	@Test
	public void badArgumentsAndThrowsGiveErr() {
		// A JSON object where an array is expected is refused before exec runs. An exception
		// thrown by exec becomes "call excepted:" followed by its message.
		assertEquals("failed to parse json array args", call("Echo", "{\"a\":1}").getString("err"));
		assertEquals("call excepted:boom", call("Fail", "[]").getString("err"));
	}

	@Test
	public void dataOperationsAreRefused() {
		final Uri uri = Uri.withAppendedPath(PLUGIN_URI, "x");
		assertThrows(UnsupportedOperationException.class, () -> plugin.query(uri, null, null, null, null));
		assertThrows(UnsupportedOperationException.class, () -> plugin.insert(uri, null));
		assertThrows(UnsupportedOperationException.class, () -> plugin.update(uri, null, null, null));
		assertThrows(UnsupportedOperationException.class, () -> plugin.delete(uri, null, null));
		assertThrows(UnsupportedOperationException.class, () -> plugin.getType(uri));
	}

	@Test
	public void updateStatusLogsAnUnreachableHost() {
		final AbstractPrinter printer = new AbstractPrinter() { };
		printer.setCurJobId(3);
		printer.updateStatus(3, PrintStatus.PRINT_STATUS_ERROR);
		assertEquals(-1, printer.curJobId);
		assertTrue(ShadowLog.getLogsForTag("" + PLogger.MODULE).stream()
				.anyMatch(item -> item.msg.equals("updateStatus:: failed to update status")));
	}
}
