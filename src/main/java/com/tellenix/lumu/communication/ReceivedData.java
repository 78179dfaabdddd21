/*
 * Pairs a DataType kind with a decoded number; error results carry zero as the number.
 */
package com.tellenix.lumu.communication;

public class ReceivedData {
	public enum DataType {
		HW_FW_VERSION, V_HARVEST, DATA, WRONG_PARITY, WRONG_HEADER, WRONG_DATA
	};

	public DataType dataType;
	public double value;
	
	public ReceivedData() {

	}

	public ReceivedData(DataType type, double val) {
		dataType = type;
		value = val;
	}
}
