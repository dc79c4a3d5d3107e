package com.melleno.selene.plugin;

public abstract class AbstractPrinter  {

	protected boolean canceling;
	protected long curJobId;
	
	/** indexes into the job information */
	public static final int JOB_ID = 0;
	public static final int JOB_DATA = 1;
	public static final int JOB_CONFIG = 2;
	
	/** DataString keys */
	public static final String DATA_TYPE = "type";
	public static final String DATA_PREVIEW = "preview";
	public static final String DATA_FILE = "data";
	
	/** supported types */
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_PDF = 1;
	public static final int TYPE_PS = 2;

	/**
	 * Notify the base plugin of updates in job progress
	 */
	protected void updateStatus( long jobId, PrintStatus progress)
	{
		updateStatus(jobId, progress, null);
	}
	
	/**
	 * Notify the base plugin of updates in job progress
	 */
	protected void updateStatus( long jobId, PrintStatus progress, Object optional)
	{
		PLogger.Log(PLogger.LOG_TEDIOUS, PLogger.MODULE,"updateStatus:: updating job" + jobId + " with status:" + progress);
		try {
			PluginBase.execPluginManager( PluginBase.FUNC_PRINT_UPDATE_STATUS, jobId, progress.getValue(), optional);
		}
		catch (final Throwable e)
		{
			PLogger.Log(PLogger.LOG_ALERT, PLogger.MODULE,"updateStatus:: failed to update status");			
		}
		
		switch ( progress )
		{
		case PRINT_STATUS_ERROR:
		case PRINT_STATUS_CANCEL:
		case PRINT_STATUS_FINISH:
			// update the current job
			setCurJobId(-1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Set the current job-id
	 */
	protected void setCurJobId( long jobId)
	{
		synchronized ( this ) {
			canceling = false;
			curJobId = jobId;		
		}	
	}
	
}
