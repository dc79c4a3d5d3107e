package com.melleno.selene.plugin;

public enum PrintStatus
{
	/** an error occurred whilst printing */
	PRINT_STATUS_ERROR( -1 ),

	/** the printing has just started */
	PRINT_STATUS_START( 0 ),
		
	/** further job info has been received */
	PRINT_STATUS_UPDATE( 2 ),

	/** the job's config has updated (either asynchronously) */
	PRINT_STATUS_GEN_UPDATE( 3 ),

	/** the printing has finished */
	PRINT_STATUS_FINISH( 4 ),

	/** the printing has been cancelled */
	PRINT_STATUS_CANCEL( 6 ),

	/** the printing has been requested to be canceled */
	PRINT_STATUS_CANCELING( 5 );
	
	private int value;
    public int getValue() { return value; }
   
	PrintStatus( int value )
	{
		this.value = value;
	}	
};
