/*
 * Base implementation that stores a record's local and global ids as plain fields, with no checks
 * on the values.
 */
package com.cyrero.todays.beans;

import com.cyrero.todays.persists.PersistField;

public class AbstractBaseSync implements BaseSync {
	
	protected String localId;
	protected String globalId;

	public AbstractBaseSync() {

	}
	
	/**
	 * Marks the local id for autoincrement persistence.
	 */
	@PersistField(autoincrement=true)
	public String getLocalId() {
		return this.localId;
	}

	public String globalId() {
		return this.globalId;
	}
	
	public void setLocalId(String lid) {
		this.localId = lid;
	}
	
	public void globalId(String gid) {
		this.globalId = gid;
	}

}
