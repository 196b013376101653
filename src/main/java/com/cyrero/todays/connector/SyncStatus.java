package com.cyrero.todays.connector;

/**
 * Per-item result code exchanged with the server. The numeric values are sent over the wire, so
 * they must not be renumbered.
 */
public class SyncStatus {
	public static final int STATUS_OK	=0;
	public static final int STATUS_EXIST=1;
	public static final int STATUS_NOT_EXIST=2;
	public static final int STATUS_VERION=3;
	public static final int STATUS_ERROR=4;

	private String syncId;
	private String globalId;
	private int status;
	
	/**
	 * The no-argument constructor lets Gson build instances.
	 */
	public SyncStatus(){
		
	}
	
	public SyncStatus(String sId,int syncStatus){
		syncId=sId;
		status=syncStatus;
	}

	/**
	 * @return the syncId
	 */
	public String getSyncId() {
		return syncId;
	}

	/**
	 * @param syncId the syncId to set
	 */
	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}
	
	public String getGlobalId() {
		return globalId;
	}

	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

}
