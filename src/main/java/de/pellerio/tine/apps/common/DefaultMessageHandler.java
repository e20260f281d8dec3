/*
 * Reports every MessageHandler event as a line on standard output, and never shows a dialog. Both
 * boolean callbacks return false, so this handler never asks for a retry. The class is
 * package-private and keeps no state.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ScatterChannel;

import java.io.File;

class DefaultMessageHandler implements MessageHandler{
	@Override
	public boolean errorWhenLoadingHistory(ScatterChannel channel, ErrorType type, String sourceName,
			String message) {
		// Only TIMEOUT and NODATA print anything; INVALIDDATA, UNKNOWN and INVALIDCONFIGURATION
		// pass silently.
		if (type==ErrorType.TIMEOUT){
			System.out.println("Timeout reading archived data for "+sourceName+".");
		}else if (type==ErrorType.NODATA){
			System.out.println("No data returned when reading history for "+sourceName+".");
		}
		// Always false. SmartMessageHandler, by contrast, returns true when the user chooses to
		// retry.
		return false;
	}
	
	@Override
	public void dataStored(ScatterChannel[] channels, String fileName, boolean successful) {
		if (successful){
			System.out.println("Data successfully stored to the file '"+fileName+"'.");
		}else{
			System.out.println("Unable to store data to the file '"+fileName+"'.");
		}
	}

	@Override
	public void configurationStored(ScatterChannel[] channels, String fileName, boolean successful) {
		if (successful){
			System.out.println("Configuration stored to file '"+fileName+"'.");
		}else{
			System.out.println("Unable to store configuration to the file '"+fileName+"'.");
		}
	}
	
	@Override
	public void visibleConfigurationStored(String fileName, boolean successful) {
		if (successful){
			// Prints the same text as configurationStored, because the channel array there is not
			// used either.
			System.out.println("Configuration stored to file '"+fileName+"'.");
		}else{
			System.out.println("Unable to store configuration to the file '"+fileName+"'.");
		}
	}

	@Override
	public void dataStored(ArrayChannel channels, String fileName, boolean successful) {
		if (successful){
			System.out.println("Data successfully stored to the file '"+fileName+"'.");
		}else{
			System.out.println("Unable to store data to the file '"+fileName+"'.");
		}		
	}
	
	@Override
	public void errorLoadingConfiguration(File f) {
		// The File is printed through its toString, so the path appears as it was given rather
		// than made absolute.
		System.out.println("Unable to load configuration file '"+f+"'.");
	}

	@Override
	public boolean errorInitializingChannel(String message, ErrorType type) {
		System.out.println(message);
		// Prints the message unchanged, ignores the type and never requests a retry.
		return false;
	}
}
