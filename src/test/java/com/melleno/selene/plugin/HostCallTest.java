package com.melleno.selene.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.net.Uri;

import com.melleno.selene.SeleneContentProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A plugin's calls to the stand-in host: calls, logs, shared files, print status and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class HostCallTest {

	private static final String SHARED = SeleneContentProvider.SHARED_DIR_NAME;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SeleneContentProvider host;
	private SamplePlugin plugin;

	@Before
	public void setUp() {
		// The property must be set before anything reads a shared file, because the host's
		// openFile resolves names against it on each call.
		System.setProperty(SeleneContentProvider.SHARED_DIR_PROPERTY, folder.getRoot().getPath());
		host = Robolectric.buildContentProvider(SeleneContentProvider.class).create(SeleneContentProvider.AUTHORITY).get();
		plugin = Robolectric.buildContentProvider(SamplePlugin.class).create(SamplePlugin.AUTHORITY).get();
	}

	/**
	 * Throws IndexOutOfBoundsException when the host has recorded nothing yet.
	 */
	private String lastReceived() {
		return host.received.get(host.received.size() - 1);
	}

	/**
	 * Builds the CLog event PLogger is expected to send: level, module, then "0x", the thread id
	 * in hex, a colon and the message. For thread id 255 and "hi" the quoted part is "0xff:hi".
	 */
	private static String clog(final int level, final String message) {
		return "CLog [" + level + "," + PLogger.MODULE + ",\"0x" + Integer.toHexString(android.os.Process.myTid()) + ":" + message + "\"]";
	}

	@Test
	public void execPluginManagerReadsTheHostsReply() throws Exception {
		// GetSharedDir replies with a JSON-quoted string, and the plain folder name comes back. A
		// reply of JSON null gives Java null, and an err reply becomes a PluginException carrying
		// the host's message.
		assertEquals(SHARED, PluginBase.execPluginManager(PluginBase.FUNC_GET_SHARE_DIR));
		assertNull(PluginBase.execPluginManager(PluginBase.FUNC_CLOG, 1, 2, "x"));
		assertEquals("CLog [1,2,\"x\"]", lastReceived());
		final PluginException e = assertThrows(PluginException.class, () -> PluginBase.execPluginManager("Nope"));
		assertEquals("unknown method: Nope", e.getMessage());
	}

	@Test
	public void logsReachTheHostAtTheirLevels() {
		PLogger.Log(PLogger.LOG_NOTICE, "hello");
		assertEquals(clog(PLogger.LOG_NOTICE, "hello"), lastReceived());
		// The same line also goes to the Android log, tagged with the module number as a string.
		assertTrue(ShadowLog.getLogsForTag("" + PLogger.MODULE).stream().anyMatch(item -> item.msg.equals("hello")));

		final Throwable t = new Throwable();
		t.setStackTrace(new StackTraceElement[] { new StackTraceElement("A", "b", "A.java", 1) });
		PLogger.logStackTrace(t);
		// Each stack frame is sent at LOG_CRIT as three spaces, then class.method(file:line).
		assertEquals(clog(PLogger.LOG_CRIT, "   A.b(A.java:1)"), lastReceived());

		// RUNNING_LOW is logged at debug level, while COMPLETE rises to warning.
		plugin.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertTrue(lastReceived().startsWith("CLog [" + PLogger.LOG_DEBUG + ","));
		plugin.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		assertTrue(lastReceived().startsWith("CLog [" + PLogger.LOG_WARNING + ","));
	}

	@Test
	public void getFileGivesReadablePathsAndCopiesSharedFiles() throws Exception {
		final File readable = folder.newFile("here.txt");
		// A path that can be read is returned unchanged, and no copy is made.
		assertEquals(readable.getPath(), PluginBase.getFile(readable.getPath()));

		final byte[] bytes = { 1, 2, 3, 4 };
		Files.write(new File(folder.getRoot(), "doc.pdf").toPath(), bytes);
		// A name under the shared folder is copied into the cache dir under its own file name,
		// byte for byte.
		final String copy = PluginBase.getFile(SHARED + "doc.pdf");
		assertEquals(new File(plugin.getContext().getCacheDir(), "doc.pdf").getPath(), copy);
		assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));

		// A shared name with no file behind it fails with this message, and a path that is neither
		// readable nor shared is refused too.
		assertEquals("failed to get file",
				assertThrows(PluginException.class, () -> PluginBase.getFile(SHARED + "missing.pdf")).getMessage());
		assertThrows(PluginException.class, () -> PluginBase.getFile("/not-shared/doc.pdf"));
	}

	@Test
	public void getFileProviderGivesTheSharedFilesUri() throws Exception {
		// The URI joins the host's authority with the part of the name after the shared folder.
		assertEquals(Uri.parse("content://" + SeleneContentProvider.AUTHORITY + "/doc.pdf"), PluginBase.getFileProvider(SHARED + "doc.pdf"));
		assertThrows(PluginException.class, () -> PluginBase.getFileProvider("/not-shared/doc.pdf"));
	}

	@Test
	public void updateStatusSendsTheJobsProgress() {
		final AbstractPrinter printer = new AbstractPrinter() { };
		printer.setCurJobId(7);
		// The status goes out as [job id, status code, message], where START is code 0 here and
		// FINISH is code 4. Without a message the last field is null. FINISH also resets curJobId
		// to -1.
		printer.updateStatus(7, PrintStatus.PRINT_STATUS_START, "page 1");
		assertEquals("PrintUpdateStatus [7,0,\"page 1\"]", lastReceived());
		assertEquals(7, printer.curJobId);
		printer.updateStatus(7, PrintStatus.PRINT_STATUS_FINISH);
		assertEquals("PrintUpdateStatus [7,4,null]", lastReceived());
		assertEquals(-1, printer.curJobId);
	}

	@Test
	public void uncaughtExceptionsFireAnEventOnTheHostThenReachThePreviousHandler() {
		final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] passedOn = new Throwable[1];
		// Installed before onCreate, so the plugin's handler finds this one as the previous
		// handler and passes the throwable on to it. The finally restores the original handler for
		// later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
		try {
			plugin.onCreate();
			final Throwable boom = new IllegalStateException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertTrue(host.received.contains("JavaScriptFireEvent [\"plugins\",\"uncaughtExeception\",\"boom\"]"));
			assertSame(boom, passedOn[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
