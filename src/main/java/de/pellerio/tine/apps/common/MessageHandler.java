/*
 * Callbacks that report the outcomes of channel initialization, history reads, saving data or
 * configuration, and loading configuration. The shown implementations print to the console, show
 * dialogs, or do nothing. The two boolean methods return whether to retry, and in the shown
 * implementations only a user's Yes returns true.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ScatterChannel;

import java.io.File;

public interface MessageHandler {

	/**
	 * The shown handlers word their messages specially for TIMEOUT and NODATA, and treat every
	 * other type alike.
	 */
	public enum ErrorType{
		TIMEOUT, 
		NODATA,
		INVALIDDATA,
		UNKNOWN,
		INVALIDCONFIGURATION
	}

	boolean errorInitializingChannel(String message, ErrorType type);
	
	boolean errorWhenLoadingHistory(ScatterChannel channel, ErrorType type, String sourceName, String message);

	void dataStored(ScatterChannel[] channels, String fileName, boolean successful);
	
	void configurationStored(ScatterChannel[] channels, String fileName, boolean successful);

	void visibleConfigurationStored(String fileName, boolean successful);

	/**
	 * Overload for a single ArrayChannel, alongside the array of ScatterChannel above.
	 */
	void dataStored(ArrayChannel channel, String fileName, boolean successful);
	
	void errorLoadingConfiguration(File f);

}
