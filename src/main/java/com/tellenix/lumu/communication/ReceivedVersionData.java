/*
 * Version result: base value stays zero; hardware and firmware numbers travel in their own fields.
 */
package com.tellenix.lumu.communication;

public class ReceivedVersionData extends ReceivedData{
	public double hwVersion;
	public double fwVersion;
	
	public ReceivedVersionData(double hwv, double fwv) {
		super(ReceivedData.DataType.HW_FW_VERSION, 0);
		hwVersion = hwv;
		fwVersion = fwv;
	}
}
