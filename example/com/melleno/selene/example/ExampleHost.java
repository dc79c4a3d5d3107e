package com.melleno.selene.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.melleno.selene.SeleneContentProvider;
import com.melleno.selene.plugin.AbstractPrinter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the Selene host's part and no more. Under Robolectric it creates the stand-in host and the
 * example plugin, calls the plugin as the host does and prints each reply; the stand-in prints what it receives.
 * Run it with: mvn -B test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	private static final String AUTHORITY = "com.melleno.selene.example";

	@Test
	public void run() throws Exception {
		final File shared = Files.createTempDirectory("selene-shared").toFile();
		System.setProperty(SeleneContentProvider.SHARED_DIR_PROPERTY, shared.getPath());
		Files.write(new File(shared, "page.pdf").toPath(), "%PDF-1.4 example page".getBytes());

		Robolectric.buildContentProvider(SeleneContentProvider.class).create(SeleneContentProvider.AUTHORITY);
		Robolectric.buildContentProvider(ExamplePlugin.class).create(AUTHORITY);

		// on a device the installed plugin APK's manifest gives its versionName
		final Context context = RuntimeEnvironment.getApplication();
		final PackageInfo info = new PackageInfo();
		info.packageName = context.getPackageName();
		info.versionName = "1.0";
		shadowOf(context.getPackageManager()).installPackage(info);

		call(context, "GetType", null);
		call(context, "GetConfig", null);
		call(context, "CanExec", "[\"Print\"]");
		call(context, "GetVersion", null);
		call(context, "Print", "[1,{\"type\":" + AbstractPrinter.TYPE_PDF + ",\"data\":\""
				+ SeleneContentProvider.SHARED_DIR_NAME + "page.pdf\"},{}]");
	}

	private static void call(final Context context, final String method, final String arg) {
		final Bundle reply = context.getContentResolver().call(Uri.parse("content://" + AUTHORITY), method, arg, null);
		System.out.println("plugin replied to " + method + ": "
				+ (reply.containsKey("err") ? "err " + reply.getString("err") : reply.getString("ret")));
	}
}
