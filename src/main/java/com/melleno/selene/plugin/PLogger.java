package com.melleno.selene.plugin;

import android.util.Log;

public final class PLogger {
	
	// logging constants
	public static final int LOG_ALERT = 100;
	public static final int LOG_CRIT = 200;
	public static final int LOG_WARNING = 300;
	public static final int LOG_NOTICE = 400;
	public static final int LOG_INFO = 500;
	public static final int LOG_DEBUG = 600;
	public static final int LOG_TEDIOUS = 700;
	public static final int MODULE = 100047;
	
	/**
	 * Log some information to the platform logs
	 * 
	 * @param level
	 * @param module
	 * @param message
	 */
	public static void Log(int level, int module, String message) {
		
		// try to send to our parent
		try {
			PluginBase.execPluginManager( PluginBase.FUNC_CLOG,level, module,  String.format("0x%x:%s", android.os.Process.myTid(), message));	
		}
		catch( final Throwable e ){
			Log.d("PLogger", e.toString());
		}
		
		// always send to the local logs
		Log.d("" + module, message);
	}

	/**
	 * Log some information to the platform logs using default module
	 * 
	 * @param level
	 * @param message
	 */
	public static void Log(int level, String message) {
		PLogger.Log(level, PLogger.MODULE, message);
	}

	/**
	 * Log some information to the platform logs using default level and
	 * module
	 * 
	 * @param message
	 */
	public static void Log( String message)  {
		PLogger.Log(LOG_INFO, PLogger.MODULE, message);
	}
	
    /**
     * Log critical information related to a stack trace
     * 
     * @param e
     */
    public static void logStackTrace( final Throwable e )
    {
    	// log that we have had an exception
        PLogger.Log(PLogger.LOG_CRIT, PLogger.MODULE,"stacktrace:");

        final StackTraceElement[] stack = e.getStackTrace();
        for ( final StackTraceElement traceElement : stack ) {
        	PLogger.Log( PLogger.LOG_CRIT, PLogger.MODULE,"   " + traceElement.toString());
        }
    }
}
