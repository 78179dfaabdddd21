package com.tellenix.lumu.communication;

/** 
 * Class for processing incoming data from lumu
 * 
 * */
public class ReceivedBytesManager {

	/// 1st byte
	private byte mByte0; 
	/// 2nd byte
	private byte mByte1; 
	/// 3rd byte
	private byte mByte2; 
	/// 4th byte
	private byte mByte3; 
	// Received bytes counter
	private int mByteCounter;

	
	/**
	 * Stores and processes last four incoming bytes. Should be called when a byte is received
	 * @param data single byte data array
	 */
	public ReceivedData receivedByte(byte[] data) {
		mByte0 = mByte1; 
		mByte1 = mByte2; 
		mByte2 = mByte3; 
		mByte3 = data[0];
		mByteCounter++;
		
		ReceivedData receivedData = null;
		
		// No frame is examined until four bytes have arrived since start or since the counter was
		// last set.
		if(mByteCounter >= 4){
			//should check and convert data here
			int headerType = getHeaderType(mByte0);
			checkParityForByte(mByte0);
			switch (headerType) {
			case 0: //it is hardware and firmware version
				if (checkParityForByte(mByte1) && checkParityForByte(mByte2)) {
					int hw = (mByte1 & 0xFF) >> 1; //convert byte to integer, because bitshifts do not support signedness, and mb negative numbers
					int fw = (mByte2 & 0xFF) >> 1;
					receivedData = new ReceivedVersionData(hw, fw);
					mByteCounter = 0;
				} else {
					receivedData = new ReceivedData(ReceivedData.DataType.WRONG_PARITY, 0);
				}
				break;
			case 1://it is harvest voltage
				if (checkParityForByte(mByte1) && checkParityForByte(mByte2)) {
					//xx.xx V
					double harvest = (((mByte1 & 0xFF) >> 1) + ((mByte2 & 0xFF) >> 1) / 100.0); 
					receivedData = new ReceivedData(ReceivedData.DataType.V_HARVEST, harvest);
					// A counter of 1 means the next check comes after three more bytes, and this
					// frame's fourth byte is then taken as the next header.
					mByteCounter = 1;
				} else {
					receivedData = new ReceivedData(ReceivedData.DataType.WRONG_PARITY, 0);
				}
				break;
			case 2://it is data, exclude parity bits again
				if (checkParityForByte(mByte0) && checkParityForByte(mByte1) && checkParityForByte(mByte2) && checkParityForByte(mByte3)) {
					// The shift binds tighter than &, so this takes bits 1 to 3 of the header, and
					// the mask also drops the sign bits.
					int param0 = mByte0 >> 1 & 0x07;
					int param1 = (mByte1 & 0xFF) >> 1;
					int param2 = (mByte2 & 0xFF) >> 1;
					int param3 = (mByte3 & 0xFF) >> 1;
					//accept param0 below 6 with params up to 99, or param0 of 6 with param1 up to 50
					if (((param0 < 6) && (param1 <= 99) && (param2 <= 99) && (param3 <= 99)) || ((param0 == 6) && (param1 <= 50) && (param2 <= 99) && (param3 <= 99))) {
						// Example: params 2, 34, 56 and 78 give 23456.78. The largest accepted
						// value is 65099.99.
						double paramData = param0 * 10000 + param1 * 100 + param2 + param3 / 100.;
						receivedData = new ReceivedData(ReceivedData.DataType.DATA, paramData);
					} else { //wrong data
						receivedData = new ReceivedData(ReceivedData.DataType.WRONG_DATA, 0);
					}
					mByteCounter = 0;
				} else {
					// A parity failure leaves the counter as it is, so the window slides by one
					// byte and each new byte is tried as a header.
					receivedData = new ReceivedData(ReceivedData.DataType.WRONG_PARITY, 0);
				}
				break;
			default:
				receivedData = new ReceivedData(ReceivedData.DataType.WRONG_HEADER, 0);
				break;
			}
		}
		
		return receivedData;
	}
		
	

	/**
	 * Get header type of current byte
	 * @param header header byte representation
	 * @return header type is an integer
	 */
	private int getHeaderType(int header) { 
	
		int headerType;
		int b = (header & 0xFF); //mask to the unsigned byte value
		
		// 0xFF must be tested before the 0xF0 mask, because it matches that mask too.
		if (b == 0xFF) { //255
			headerType = 0;
		} else {
			if (b == 0x0F) { //15
				headerType = 1;
			} else {
				if ((b & 0xF0) == 0xF0) { //240
					headerType = 2;
				} else {
					headerType = -1;
				}
			}
		}
		return headerType;
	}

	
	/**
	 * Check if there is wrong parity bit
	 * @param byt header byte representation
	 * @return is true if parity is ok
	 */
	private boolean checkParityForByte(byte byt) {
		// Returns true when the byte has an odd number of 1 bits, so 0xFF gives false.
		boolean parity = false;
		// Masking keeps a negative byte to eight binary digits instead of 32.
		String bytString = Integer.toBinaryString(byt & 0xFF);
		
		for (int i=0; i < bytString.length(); i++) {
			if (bytString.charAt(i) == '1') {
				if (parity == false) {
					parity = true;
				} else {
					parity = false;
				}
			}
		}
		
		return parity;
	}
}
