/*
 * Carrier for one queued change, with the version, three ids, the entity type name, the operation
 * and the entity itself; it has setters and no getters, so anything that turns it into JSON must
 * read the fields directly.
 */
package com.cyrero.todays.connector;

import com.cyrero.todays.beans.BaseSync;

/**
 * One queued change sent to the server; operation is "Add", "Upd" or "Del".
 */
public class SyncObject {

	/**
	 * Integer rather than int, so an unset version stays null instead of 0.
	 */
	private Integer version;
	private String syncId;
	private String localId;
	private String globalId;
	private String entityType;
	private String operation;
	private BaseSync entity;

	public SyncObject() {

	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setEntity(BaseSync entity) {
		this.entity = entity;
	}
}
