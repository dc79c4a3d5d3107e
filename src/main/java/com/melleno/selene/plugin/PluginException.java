package com.melleno.selene.plugin;

public final class PluginException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Construct a new Plugin Exception
	 * @param message
	 */
	public PluginException(String message) {
        super(message);
    }
}
