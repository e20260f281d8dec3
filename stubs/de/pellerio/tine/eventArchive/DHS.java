/* Stand-in for the control-system client library (not available): the header of an event-archive record. */
package de.pellerio.tine.eventArchive;

/**
 * Header of one archived event channel.
 */
public class DHS {
	public String channelID = "";
	public int eventCode;
	public int datalength;
	public int arraysize;
	public short datatype;
	public float SamplingRate;
	public int numPreTriggerValues;
	public float TimeOffset;
	public int LowCount;
	public int HighCount;
	public String egu = "";
	public float LowEGU;
	public float HighEGU;
	public String comment = "";
}
