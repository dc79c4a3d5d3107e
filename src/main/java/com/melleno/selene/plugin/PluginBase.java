/*
 * Turns an Android content provider into a plugin endpoint and gives the plugin a static channel
 * back to the platform's own provider. Incoming calls arrive at call(), which parses the argument
 * string as a JSON array, answers a few built-in method names itself, passes every other name to
 * the subclass's exec, and returns one Bundle holding either "ret" or "err". Outgoing requests go
 * through execPluginManager, which sends a function name and a JSON array to the platform URI and
 * decodes the reply with the same key rules. The static provider is set only in onCreate, so
 * execPluginManager, getFile and getFileProvider throw PluginException until that has run.
 */
package com.melleno.selene.plugin;

import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class PluginBase  extends ContentProvider {
	
	// optional events
	public static final String FUNC_CLOG = "CLog";
	public static final String FUNC_PRINT_UPDATE_CONFIG = "PrintUpdateConfig";
	/**
	 * Sent by AbstractPrinter.updateStatus with the job id, the PrintStatus number and an optional
	 * extra value.
	 */
	public static final String FUNC_PRINT_UPDATE_STATUS = "PrintUpdateStatus";
    public static final String FUNC_JAVASCRIPT_FIRE_EVENT = "JavaScriptFireEvent";
    /**
     * The reply is cast to String and used as a path prefix by getFile and getFileProvider.
     */
    public static final String FUNC_GET_SHARE_DIR = "GetSharedDir";
	
    /**
     * Target of every execPluginManager call and also the base of the file URIs built by getFile
     * and getFileProvider.
     */
    private static final String SELENE_CONTENT_PROVIDER_URI = "content://com.melleno.selene.SeleneContentProvider";
    /**
     * Every Bundle built by call() holds exactly one of these two keys, and execPluginManager
     * checks for "err" before "ret".
     */
    private static final String BUNDLE_RET = "ret";
    private static final String BUNDLE_ERR = "err";
    
    /**
     * Stays null until onCreate runs; getProvider returns it as it is.
     */
    private static PluginBase contentProvider = null;
    
  
    private Bundle createStringReturnBundle(final String name, final String text)
    {
        Bundle returnValue = new Bundle();
        returnValue.putString(name, text);
        return returnValue;
    }

    private Bundle createIBinderReturnBundle(final String name, final IBinder binder)
    {
        Bundle returnValue = new Bundle();
        returnValue.putBinder(name, binder);
        return returnValue;
    }

    private Bundle createPendingIntentReturnBundle(final String name, final PendingIntent intent)
    {
        Bundle returnValue = new Bundle();
        returnValue.putParcelable(name, intent);
        return returnValue;
    }

    /**
     * All the table operations are final and throw, so call() is the provider's only working entry
     * point.
     */
    @Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public final String getType(Uri uri) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}


    public boolean supportsLifecycle() {
        return true;
    }

    /**
     * getType and getConfig answer "GetType" and "GetConfig", canExec answers "CanExec" for any
     * name except GetBinder and GetVersion, and exec receives every other method name along with
     * the parsed arguments.
     */
    public abstract String getType();
    public abstract JSONObject getConfig();
    public abstract Object exec(final String action, final JSONArray data);
    public abstract boolean canExec(String name);

    /**
     * Returns null if the lookup of the app's own package fails, and call() then sends that null
     * as an empty "ret".
     */
    private String getVersion() {
        String version = null;

        try {
            final Context context = getContext();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),0);
            version = info.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            PLogger.Log(PLogger.LOG_WARNING, PLogger.MODULE, "PluginBase::getVersion method: Failed to get our own package name.");
        }
        
        return version;
    }

    @Override
	public final Bundle call(final String method, final String arg, final Bundle extras) {
    	
    	PLogger.Log(PLogger.LOG_TEDIOUS, PLogger.MODULE,"PluginBase::call method:" + method + " with args:" + arg);
        
        try {
        
	        // With no arg the array stays empty, so exec gets [] and CanExec's getString(0) throws
	        // and is handled below.
	        JSONArray argArray = new JSONArray();
	        Object retVal = null;
	        
	        // try parse JSON array
            if ( arg != null )
            {
            	try {
				    argArray = new JSONArray(arg);
                } 
                catch( final JSONException e ) {
                	// A malformed argument string stops the call here, before any method is
                	// dispatched.
                	return createStringReturnBundle(BUNDLE_ERR, "failed to parse json array args" );       
                }
            }
	
	        if ( method.equals("GetConfig") ) {
	        	retVal = getConfig();
	        } 
	        else if ( method.equals("GetType")) {
	        	retVal = getType();
	        } 
	        else if ( method.equals("CanExec")) {
	            // special case for "GetBinder" and "GetVersion" calls (they can always be executed)
	        	try {
	        		// The two built-in names always report true and are never passed to the
	        		// subclass.
	        		if( argArray.getString(0).equals("GetBinder") || argArray.getString(0).equals("GetVersion") ) { 
	        			retVal = true;
	        		}
	        		else {
	        			retVal = canExec(argArray.getString(0));
	        		}
		        	
	        	} 
	        	catch (final JSONException e) {
	             	// A missing first argument gives a "ret" key with a null value instead of an
	             	// "err".
	             	retVal = null;
	            }
	        } 
	        else if ( method.equals("GetVersion") ) {
	            retVal = getVersion();
	        } 
	        else if ( method.equals("GetBinder") ) {
	            // A new, empty Binder is made on every call.
	            retVal = new Binder();
	        } 
	        else {
	        	retVal = exec(method, argArray );
	        }
	        
	        PLogger.Log(PLogger.LOG_TEDIOUS, PLogger.MODULE,"PluginBase::call method:" + method + " returning:" + retVal);
	
	        // Strings are JSON-quoted so the receiver's JSONTokener gets a String back; for
	        // example a"b becomes "a\"b". Other values use toString, so Boolean true becomes true
	        // and a JSONObject becomes its JSON text, and both parse back to the same type.
	        if (retVal instanceof String) {
	            return createStringReturnBundle(BUNDLE_RET, JSONObject.quote((String)retVal));
	        }
	        else if (retVal instanceof IBinder) {
	            return createIBinderReturnBundle(BUNDLE_RET, (IBinder)retVal);
	        }
	        else if (retVal instanceof PendingIntent) {
	            return createPendingIntentReturnBundle(BUNDLE_RET, (PendingIntent)retVal);
	        }
	        else {
	        	return createStringReturnBundle(BUNDLE_RET, (retVal == null) ? null : retVal.toString());
	        }
        }
        catch (final Throwable e) {
            // Any Throwable, including one thrown from the subclass's exec, is turned into an
            // "err" reply, so the exception never leaves call().
            e.printStackTrace();
            return createStringReturnBundle(BUNDLE_ERR, "call excepted:" + e.getMessage());
        }
    }

    /*
     * override default onCreate and set a default uncaught exception handler
     * 
     * (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public final boolean onCreate() {
    	
    	// keep the previous default handler, so that it still gets the exception after ours
    	final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is process-wide: it logs the exception, tells the platform through a
        // JavaScript event, and then passes the exception on to whatever handler was set before.
        Thread.setDefaultUncaughtExceptionHandler( 
	    		new Thread.UncaughtExceptionHandler(){ 
	    			
	    			@Override
		    		public void uncaughtException(final Thread paramThread, final Throwable e) {
		            	 
		    			 // log that we have had an exception
		    			 PLogger.Log(PLogger.LOG_CRIT, PLogger.MODULE,"Uncaught Exception occured: " + e.getMessage());
		    			 PLogger.logStackTrace(e);
			    		 
			    		 try {
			    			 // execPluginManager wraps all of its failures in PluginException, so
			    			 // this catch covers a missing provider or an unreachable platform.
			    			 PluginBase.execPluginManager(FUNC_JAVASCRIPT_FIRE_EVENT, "plugins", "uncaughtExeception", e.getMessage());
			    		 } catch (PluginException e1) {
			    			 PLogger.Log(PLogger.LOG_CRIT, PLogger.MODULE,"Failed to alert platform to the exception" + e1.getMessage());
			    			 PLogger.logStackTrace(e1);
			    		 }
			    		 // Passing the exception on keeps the earlier handler's behaviour, such as
			    		 // ending the process, in place after the logging.
			    		 if (previousHandler != null) {
			    			 previousHandler.uncaughtException(paramThread, e);
			    		 }
			    	 }
	    	});
        
        // store off this content provider as we know it is right
        contentProvider = this;
        return true;
    }

    @Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	throw new UnsupportedOperationException("Not supported by this provider");
	}

    @Override
	public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	throw new UnsupportedOperationException("Not supported by this provider");
	}

    /**
     * Get the provider
     */
	public static PluginBase getProvider() {
		return contentProvider;
	}
	
	/**
	 * Execute a function call on the plugin manager
	 */
	public static Object execPluginManager( String func, Object... args ) throws PluginException
	{	
		// Without the provider there is no Context through which to reach the platform's
		// ContentResolver.
		final PluginBase provider = PluginBase.getProvider();
		if ( provider == null ) {
			throw new PluginException("no provider set");
		}
		else
		{
			final JSONArray jsonArgs = new JSONArray();
			for( final Object arg: args )
			{
				// Each argument becomes one array element; for example Log(LOG_TEDIOUS, MODULE,
				// "x") sends CLog with [700,100047,"0x1a2b:x"].
				jsonArgs.put(arg);
			}
			
			Bundle result = null;
	    	final Uri bindingUri = Uri.parse(SELENE_CONTENT_PROVIDER_URI);
	    	
	    	try
	    	{
	    		// A null Bundle and any exception thrown by the resolver both end up as a
	    		// PluginException carrying the exception's toString text.
	    		result = provider.getContext().getContentResolver().call(bindingUri, func, jsonArgs.toString(), null);
				if ( result == null ){
					throw new Exception("failed to get result");
				}
			}
	    	catch(final Throwable e)
	    	{
	    		throw new PluginException(e.toString());
	    	}
	    	
	    	// do we have an error message 
	        if(result.containsKey(BUNDLE_ERR))
	        {
	        	// An "err" key wins even if "ret" is also present.
	        	throw new PluginException(result.getString(BUNDLE_ERR));
	        }
	        else if(result.containsKey(BUNDLE_RET))
	        {
	        	// lets process the results
		        final String retVal = result.getString(BUNDLE_RET);
		        if ( retVal == null ){
		        	return null;
		        }
		        else {
			        try { 
			        	// nextValue undoes the encoding in call(): a quoted string gives a String,
			        	// true gives a Boolean, digits give a number, and braces or brackets give
			        	// a JSONObject or JSONArray.
			        	return new JSONTokener(retVal).nextValue();
			        }
			        catch (final JSONException e) {
			        	throw new PluginException("Failed to parse result");
			        }
		        }
	        }
	        else
	        {
	        	throw new PluginException("Bundle does not contain required key");
	        }
		}
	}
	
	/**
	 * Obtain a content uri for a file from natives public root directory
	 * 
	 * @param file
	 */
	public static Uri getFileProvider( String file ) throws PluginException
	{			
		// get the public files root directory
		final String publicRootDir = (String) execPluginManager(FUNC_GET_SHARE_DIR);
		// The check only compares string prefixes; it does not resolve or normalise the path.
		if ( !file.startsWith(publicRootDir) ) {
			throw new PluginException("cannot get file as not in public dir");
		}
		
		// get the 'public' friendly filename (if have '/' within string)
		final String publicFile = file.substring( publicRootDir.length() );
		// For a root of /pub/ and a file of /pub/docs/a.pdf, publicFile is docs/a.pdf and filename
		// is a.pdf; here filename appears only in the log.
		final int index = publicFile.lastIndexOf("/");
		final String filename = publicFile.substring((index == -1) ? 0 : index+1);	
		
		PLogger.Log(PLogger.LOG_TEDIOUS, PLogger.MODULE,"getFile: found:" + publicFile + " filename:" + filename);
		
		// return the file provider
		return Uri.parse(SELENE_CONTENT_PROVIDER_URI + "/" + publicFile);
	}
	
	/**
	 * Obtain a readable file from natives public root directory
	 * 
	 * @param file
	 */
	public static String getFile( String file ) throws PluginException
	{	
		// The provider is checked first because the copy below needs its Context for the resolver
		// and the cache directory.
		final PluginBase provider = PluginBase.getProvider();
		if ( provider == null ) {
			throw new PluginException("no provider set");
		}
		
		PLogger.Log(PLogger.LOG_TEDIOUS, PLogger.MODULE,"getFile:" + file);
		
		// do we have access to this file?
		if (new File(file).canRead())
        {
        	// A path this app can already read is returned unchanged, and no copy is made.
        	return file;
        }
		
		// get the public files root directory
		final String publicRootDir = (String) execPluginManager(FUNC_GET_SHARE_DIR);
		// Files that cannot be read directly must sit under the platform's shared root so they can
		// be fetched through its provider.
		if ( !file.startsWith(publicRootDir) ) {
			throw new PluginException("cannot get file as not in public dir");
		}
		
		// get the 'public' friendly filename (if have '/' within string)
		final String publicFile = file.substring( publicRootDir.length() );
		final int index = publicFile.lastIndexOf("/");
		final String filename = publicFile.substring((index == -1) ? 0 : index+1);	
		
		PLogger.Log(PLogger.LOG_TEDIOUS, PLogger.MODULE,"getFile: found:" + publicFile + " filename:" + filename);
		
        // get the provider uri
    	final Uri fileUri = Uri.parse(SELENE_CONTENT_PROVIDER_URI + "/" + publicFile);
		try
		{
		    // we have to copy the file into its cache
			final String cachedFilename = provider.getContext().getCacheDir().getPath() + "/" + filename;
			
			// The cached copy is named only by the last path segment, so fetching a second file
			// with the same name replaces the first copy.
			PLogger.Log(PLogger.LOG_TEDIOUS, PLogger.MODULE,"getFile: uri:" + fileUri.toString());
			
			// openInputStream throws FileNotFoundException when the platform cannot open the URI,
			// and that is reported as "failed to get file".
			try (final InputStream inputStream = provider.getContext().getContentResolver().openInputStream(fileUri);
				final OutputStream fileStream = new FileOutputStream(cachedFilename)) {

		    // Only the bytes counted by each read are written, so the last, partly filled chunk is
		    // copied exactly.
		    final byte[] buffer = new byte[1024];
		    
		    int read = 0;

		    while ((read = inputStream.read(buffer)) != -1)  {
		        fileStream.write(buffer, 0, read);
		    }

		    // now flush the file stream; both streams close as the block ends, even on an error
		    fileStream.flush();
			}
		    
		    PLogger.Log(PLogger.LOG_TEDIOUS, PLogger.MODULE,"getFile: outputFilename:" + cachedFilename);
		    
		    // return the cached filename
		    return cachedFilename;   
		}
		catch ( final FileNotFoundException e)
		{
			// This catch must stay before the IOException catch because FileNotFoundException is a
			// subclass of IOException.
			throw new PluginException("failed to get file");
		}
		catch ( final IOException e)
		{
			throw new PluginException("failed to copy file");			
		}		
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.content.ComponentCallbacks2#onTrimMemory(int)
	 */
	@Override
	public void onTrimMemory( final int level ) {
		// Levels below TRIM_MEMORY_COMPLETE are logged at debug, and TRIM_MEMORY_COMPLETE itself
		// is logged as a warning.
		PLogger.Log( ((level < ComponentCallbacks2.TRIM_MEMORY_COMPLETE ) ? PLogger.LOG_DEBUG : PLogger.LOG_WARNING), "Plugin: " + this.getContext().getPackageName() + " received onTrimMemory message at level " + level );
	    
		// call super
	    super.onTrimMemory(level);
	}
	
}
