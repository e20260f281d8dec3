/* Stand-in for the control-system client library (not available): the information a server gives about a property. */
package de.pellerio.tine.queryUtils;

/**
 * Property information: formats, sizes, units, range and history depth.
 */
public class TPropertyQuery {
	public String prpName = "";
	public String prpDescription = "";
	public String prpUnits = "";
	public String rngUnits = "";
	public String prpTag = "";
	public String prpTagIn = "";
	public int prpFormat = 51;
	public int prpFormatIn = 51;
	public int prpSize;
	/** Bits: 16 one value per device, 32 trace, 64 matrix. */
	public int prpArrayType;
	public int prpGraphType;
	public int prpHistoryDepthShort;
	public float prpMaxValue;
	public float prpMinValue;
	public int rowSize;
	public int prpNumOverloads = 1;

	/** History properties are the ".HIST" meta properties. */
	public boolean isHistoryProperty() {
		return prpName != null && prpName.endsWith(".HIST");
	}
}
