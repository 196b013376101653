/*
 * Holds a sequence number and a sync type; DatabaseHelper.onCreate builds a table from its
 * getters, and populate fills it through the setters.
 */
package com.cyrero.todays.persists;

public class SyncTime {
	private long sequence;
	private String syncType;
	
	public long getSequence() {
		return sequence;
	}
	
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	
	public String getSyncType() {
		return syncType;
	}
	
	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}
}
