/*
 * Stand-in for the Selene host app's content provider (content://com.melleno.selene.SeleneContentProvider),
 * which can't be had here. It answers only what plugins call: it prints and keeps the events they send,
 * names the shared folder and serves its files. Register it under Robolectric with
 * Robolectric.buildContentProvider(SeleneContentProvider.class).create(SeleneContentProvider.AUTHORITY).
 */
package com.melleno.selene;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SeleneContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.melleno.selene.SeleneContentProvider";

	/** system property: the folder on this machine that holds the host's shared files */
	public static final String SHARED_DIR_PROPERTY = "selene.shared.dir";

	/** the name plugins get for the shared folder; no path on this machine, so they read it through openFile */
	public static final String SHARED_DIR_NAME = "/selene-host/shared/";

	/** the events received, in order, as "method args" */
	public final List<String> received = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(final String method, final String arg, final Bundle extras) {
		final Bundle reply = new Bundle();
		switch (method) {
		case "CLog":
		case "PrintUpdateStatus":
		case "JavaScriptFireEvent":
			final String event = method + " " + arg;
			System.out.println("host received: " + event);
			received.add(event);
			reply.putString("ret", null);
			break;
		case "GetSharedDir":
			reply.putString("ret", JSONObject.quote(SHARED_DIR_NAME));
			break;
		default:
			reply.putString("err", "unknown method: " + method);
		}
		return reply;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		final File file = new File(System.getProperty(SHARED_DIR_PROPERTY), uri.getPath());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
