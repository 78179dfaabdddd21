package com.tellenix.lumu.communication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** 
 * Class for keeping some general statistics about incoming data.
 * 
 * */
public class MetaData {

	/// Did receive hardware and firmware version
	private boolean didReceiveHwFwVersion;
	/// Counter for wrong data
	private int wrongDataCount;
	/// Counter for wrong parity
	private int wrongParityCount;
	/// Counter for wrong headers
	private int wrongHeadersCount;
	/// Counter for good bytes
	private int goodBytesCount;
	/// received hardware version
	private double hwVersion;
	/// received firmware version
	private double fwVersion;
	/// harvest voltage
	private double harvestVoltage;
	/// Start time of the debug counters
	private long startTime;
	

	/**
	 * Calculates the percentage of good bytes among all received bytes.
	 * @return percentage of good bytes
	 */
	public double getGoodBytesPercentage() {
		int allBytes;
		// Wrong headers and parity errors count as one byte each. A wrong data frame counts as
		// four, matching the four bytes added per good frame.
		int wrongBytes = getWrongHeadersCount() + getWrongParityCount() + wrongDataCount * 4;
		allBytes = wrongBytes + getGoodBytesCount();
		// Example: 8 good bytes, 1 wrong header and 1 wrong data give 5 wrong of 13, about 61.54
		// %. With nothing received this is 0/0, so the result is NaN.
		return 100 - ((double)wrongBytes/allBytes * 100);
	}
	
	
	/**
	 * User can see this debug info on MainActivity after starting lumu.
	 * @return debug info string
	 */
	public String getDebugInfoHtmlString() {
		
		String prcnt = String.format("%6.2f", this.getGoodBytesPercentage());
		String speed = String.format("%6.2f B/s", this.getAverageSpeed());
		String debugInfo = "OK: " + getGoodBytesCount() + "<br /> WH: " + getWrongHeadersCount() + 
				"<br /> WP: " + getWrongParityCount() + "<br /> WD: " + wrongDataCount + 
				"<br /> PRCNT: " + prcnt + " %<br /> FW_ver: " + getFwVersion() + "<br /> HW_ver: " + 
				getHwVersion() + "<br /> V_harv: " + getHarvestVoltage() + "<br /> Time: " + getRunningTime() + "<br /> Speed: " + speed;
		return debugInfo;
	}
	
	/**
	 * Constructor.
	 */
	public MetaData() {
		resetMetaData();
	}
	
	/**
	 * Increments the wrong data counter.
	 */
	public void incrementWrongDataCount() { 
		wrongDataCount++;
	}
	
	/**
	 * Set if did receive hardware and firmware versions.
	 */
	public void setDidReceiveHwFwVersion() {
		didReceiveHwFwVersion = true;
	}
	
	/**
	 * Increments the counter for good data received.
	 */
	public void incrementGoodBytesCount() {
		// One good frame is four bytes, so the count rises in steps of four.
		goodBytesCount += 4;
	}
	
	/**
	 * Increments the counter for wrong header data.
	 */
	public void incrementWrongHeadersCount() {
		wrongHeadersCount++;
	}
	
	/**
	 * Increments the counter for wrong parity count.
	 */
	public void incrementWrongParityCount() {
		wrongParityCount++;
	}	
		
	/**
	 * Sets the hardware version.
	 * @param hwV the hardware version
	 */
	public void setHwVersion(double hwV) {
		hwVersion = hwV;
	}
	

	
	/**
	 * Sets the firmware version.
	 * @param fwV the firmware version
	 */
	public void setFwVersion(double fwV) {
		fwVersion = fwV;
	}
	
	/**
	 * Sets the harvest voltage.
	 * @param harvest_v the received harvest voltage value
	 */
	public void setHarvestVoltage(double harvest_v) {
		harvestVoltage = harvest_v;
	}
	
	/**
	 * Returns the running time of the debug counters.
	 * @return running time as string
	 */
	public String getRunningTime() {
		long endTime;
		long t;
		
		endTime = System.currentTimeMillis();
		t = endTime - startTime;
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		Date resultdate = new Date(t);
		// The elapsed milliseconds are formatted as a UTC time of day, so no zone offset is added.
		// 3,723,000 ms shows as 01:03:03, and HH wraps after 24 hours.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(resultdate);
	}
	
	/**
	 * Calculates and return the average speed of data stream.
	 * @return speed as double
	 */
	public double getAverageSpeed() {
		
		int allBytes;
		int wrongBytes = getWrongHeadersCount() + getWrongParityCount() + wrongDataCount * 4;
		allBytes = wrongBytes + getGoodBytesCount();	
		
		// The milliseconds are divided as doubles, so the divisor keeps its fraction: 1000 bytes
		// after 2.5 s give 400 B/s.
		return allBytes / ((System.currentTimeMillis() - startTime) / 1000.0);
	}
	
	/**
	 * @return the harvest voltage
	 */	
	public double getHarvestVoltage() {
		return harvestVoltage;
	}
	
	/**
	 * @return the firmware version double
	 */	
	public double getFwVersion() {
		return fwVersion;
	}
	
	/**
	 * @return the hardware version double
	 */	
	public double getHwVersion() {
		return hwVersion;
	}
	
	/**
	 * @return the wrong parity counter
	 */	
	public int getWrongParityCount() {
		return wrongParityCount;
	}
	
	/**
	 * @return the wrong headers counter
	 */
	public int getWrongHeadersCount() {
		return wrongHeadersCount;
	}
	
	/**
	 * @return the good data counter
	 */	
	public int getGoodBytesCount() {
		return goodBytesCount;
	}
	
	/**
	 * Get boolean for fw and hw version.
	 * @return if did receive fw and hw version
	 */	
	public boolean isDidReceiveHwFwVersion() {
		return didReceiveHwFwVersion;
	}
	

	/**
	 * Resets all the debug counters.
	 */
	public void resetMetaData() { 
		didReceiveHwFwVersion = false;
		wrongDataCount = 0;
		wrongParityCount = 0;
		wrongHeadersCount = 0;
		goodBytesCount = 0;
		harvestVoltage = 0;
		fwVersion = 0;
		hwVersion = 0;
		// Restarting the clock makes running time and speed count from the last reset.
		startTime = System.currentTimeMillis();
	}
}
