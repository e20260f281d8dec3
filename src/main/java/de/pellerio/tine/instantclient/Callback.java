/*
 * Two-method listener: one method takes an error message and code, the other a data object, its
 * link and two time values.
 */
package de.pellerio.tine.instantclient;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

public interface Callback {
	
	public void readError(String message,int errorCode);
	public void displayData(int cc,TDataType data, TLink lnk,long startTime,long callDuration);
	

}
