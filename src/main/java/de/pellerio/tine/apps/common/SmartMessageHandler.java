/*
 * Reports MessageHandler events to the user through JOptionPane dialogs owned by the parent frame.
 * For history-read errors it asks whether to retry. Yes returns true; Cancel calls the parent
 * engine's abortAll and returns false; No or closing the dialog returns false. The other callbacks
 * show information or error messages, and the dialogs block the calling code until dismissed.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ScatterChannel;

import java.io.File;

import javax.swing.JOptionPane;

public class SmartMessageHandler implements MessageHandler {

	/**
	 * Used as the owner of every dialog and, on Cancel, as the route to the engine.
	 */
	private AbstractFrame<?> parent;
	
	public SmartMessageHandler(AbstractFrame<?> parent) {
		this.parent = parent;
	}

	@Override
	public boolean errorWhenLoadingHistory(ScatterChannel channel, ErrorType type, String sourceName,
			String message) {
		// TIMEOUT uses the error icon, NODATA the warning icon, and every other type falls to the
		// last branch, which also shows the TINE message.
		if (type==ErrorType.TIMEOUT){
			int command = JOptionPane.showConfirmDialog(parent, "Error reading archived data for "+sourceName+".\nDo you want to retry?",
					"Timeout Reading History", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
			if (command==JOptionPane.YES_OPTION){
				// True tells the caller to retry the read.
				return true;
			}else if (command==JOptionPane.CANCEL_OPTION){
				// Aborts everything running on the engine, not just this channel, and still falls
				// through to return false.
				parent.getEngine().abortAll();
			}
		}else if (type==ErrorType.NODATA){
			int command = JOptionPane.showConfirmDialog(parent, "Error reading archived data for "+sourceName+".\nDo you want to retry?",
					"No Data in History", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (command==JOptionPane.YES_OPTION){
				return true;
			}else if (command==JOptionPane.CANCEL_OPTION){
				parent.getEngine().abortAll();
			}
		}else{
			// The message is concatenated into the text, so a null message appears as "null".
			int command = JOptionPane.showConfirmDialog(parent, "Error reading archived data for "+sourceName+".\n" +
					"TINE message: "+message+" Do you want to retry?",
					"Unknown error", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (command==JOptionPane.YES_OPTION){
				return true;
			}else if (command==JOptionPane.CANCEL_OPTION){
				parent.getEngine().abortAll();
			}
		}
		// Reached after No, Cancel, or closing the dialog without a choice.
		return false;
	}

	@Override
	public void configurationStored(ScatterChannel[] channels, String fileName, boolean successful) {
		if (successful){
			JOptionPane.showMessageDialog(parent, "Configuration stored successfully to the file '"+fileName+"'.", "Configuration Stored", JOptionPane.INFORMATION_MESSAGE);
		}else{
			JOptionPane.showMessageDialog(parent, "Configuration was not stored successfully to the file '"+fileName+"'.", "Configuration Storing Error.", JOptionPane.ERROR_MESSAGE);			
		}
	}

	@Override
	public void visibleConfigurationStored(String fileName, boolean successful) {
		if (successful){
			JOptionPane.showMessageDialog(parent, "Configuration stored successfully to the file '"+fileName+"'.", "Configuration Stored", JOptionPane.INFORMATION_MESSAGE);
		}else{
			JOptionPane.showMessageDialog(parent, "Configuration was not stored successfully to the file '"+fileName+"'.", "Configuration Storing Error.", JOptionPane.ERROR_MESSAGE);			
		}
	}

	@Override
	public void dataStored(ScatterChannel[] channels, String fileName, boolean successful) {
		if (successful){
			JOptionPane.showMessageDialog(parent, "Data stored successfully to the file\n'"+fileName+"'.", "Data Stored", JOptionPane.INFORMATION_MESSAGE);
		}else{
			JOptionPane.showMessageDialog(parent, "Data was not stored successfully to the file\n'"+fileName+"'.", "Data Storing Error.", JOptionPane.ERROR_MESSAGE);			
		}
	}

	@Override
	public void dataStored(ArrayChannel channel, String fileName, boolean successful) {
		if (successful){
			// Dereferences the channel to name it, so this overload needs a non-null channel.
			JOptionPane.showMessageDialog(parent, "Data for channel '"+channel.getFullName()+"' successfully stored to the file\n'"+fileName+"'.", "Data Stored", JOptionPane.INFORMATION_MESSAGE);
		}else{
			JOptionPane.showMessageDialog(parent, "Data for channel '"+channel.getFullName()+"' was not stored successfully to the file\n'"+fileName+"'.",
					"Data Storing Error", JOptionPane.ERROR_MESSAGE);			
		}
	}

	@Override
	public void errorLoadingConfiguration(File f) {
		// Shows the absolute path, so the File must be non-null.
		JOptionPane.showMessageDialog(parent, "Error while loading configuration file\n'"+f.getAbsolutePath()+"'.", "Data Loading Error.",
				JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public boolean errorInitializingChannel(String message, ErrorType type) {
		// Shows the message as given, ignores the type, and never requests a retry.
		JOptionPane.showMessageDialog(parent, message, "Channel loading error",
				JOptionPane.ERROR_MESSAGE);
		return false;
	}
}
