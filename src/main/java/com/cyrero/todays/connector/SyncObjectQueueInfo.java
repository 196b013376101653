/*
 * Holds one row of the sync queue: which entity changed (type, localId, globalId), the operation,
 * its version, a per-entry syncId and a rightsId. SyncMLService creates these in its static queue
 * helpers, reads them when building requests, and finds them again by syncId when server statuses
 * arrive. String setters trim their input, except setLocalId, which stores the value as given.
 */
package com.cyrero.todays.connector;

import com.cyrero.todays.persists.PersistField;

import java.util.Date;

public class SyncObjectQueueInfo {
    private static final long serialVersionUID = 1L;
    /**
     * Storage key; the PersistField annotation on its getter marks it autoincrement for the
     * persistence layer, and SyncMLService copies it from an existing entry for the same type and
     * globalId.
     */
    private Long syncSequenceId;

    /**
     * A random UUID per entry when created by SyncMLService; server statuses refer to entries by
     * this value.
     */
    private String syncId;

    /**
     * Name used to look up the entity's Provider, and together with globalId to find an existing
     * entry.
     */
    private String entityType;

    private Integer entitySort;

    private String entityObject;

    private Date updateTime;

    private String operation;

    /**
     * SyncMLService sets 0 for local changes and 1 for changes applied from the server.
     */
    private Long rightsId;

    /**
     * The entity's server-side id; an OK or EXIST status overwrites it with the value the server
     * returns.
     */
    private String globalId;
    
    private String localId;
    
    /**
     * Compared with an incoming server row's version; a higher queued value makes SyncMLService
     * reject that row.
     */
    private Integer entityVersion;


    @PersistField(autoincrement=true)
	public Long getSyncSequenceId() {
        return syncSequenceId;
    }

    public void setSyncSequenceId(Long syncSequenceId) {
        this.syncSequenceId = syncSequenceId;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        // Trims surrounding whitespace; null stays null.
        this.syncId = syncId == null ? null : syncId.trim();
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType == null ? null : entityType.trim();
    }

    public Integer getEntitySort() {
        return entitySort;
    }

    public void setEntitySort(Integer entitySort) {
        this.entitySort = entitySort;
    }

    public String getEntityObject() {
        return entityObject;
    }

    public void setEntityObject(String entityObject) {
        this.entityObject = entityObject == null ? null : entityObject.trim();
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation =operation == null ? null : operation.trim();
    }

    public Long getRightsId() {
        return rightsId;
    }

    public void setRightsId(Long rightsId) {
        this.rightsId = rightsId;
    }

    public String getGlobalId() {
        return globalId;
    }
    public void setGlobalId(String globalId) {
        this.globalId = globalId==null?null:globalId.trim();
    }

    /**
     * @return the localId
     */
    public String getLocalId() {
        return localId;
    }

    /**
     * @param localId the localId to set
     */
    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public Integer getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(Integer entityVersion) {
        this.entityVersion = entityVersion;
    }

    /**
     * Compares every field except localId, null-safe, so entries differing only in localId count
     * as equal.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null) return false;
        if (getClass() != that.getClass()) return false;
        SyncObjectQueueInfo other = (SyncObjectQueueInfo) that;
        return (this.getSyncSequenceId() == null ? other.getSyncSequenceId() == null : this.getSyncSequenceId().equals(other.getSyncSequenceId()))
            && (this.getSyncId() == null ? other.getSyncId() == null : this.getSyncId().equals(other.getSyncId()))
            && (this.getEntityType() == null ? other.getEntityType() == null : this.getEntityType().equals(other.getEntityType()))
            && (this.getEntitySort() == null ? other.getEntitySort() == null : this.getEntitySort().equals(other.getEntitySort()))
            && (this.getEntityObject() == null ? other.getEntityObject() == null : this.getEntityObject().equals(other.getEntityObject()))
            && (this.getUpdateTime() == null ? other.getUpdateTime() == null : this.getUpdateTime().equals(other.getUpdateTime()))
            && (this.getOperation() == null ? other.getOperation() == null : this.getOperation().equals(other.getOperation()))
            && (this.getRightsId() == null ? other.getRightsId() == null : this.getRightsId().equals(other.getRightsId()))
            && (this.getGlobalId() == null ? other.getGlobalId() == null : this.getGlobalId().equals(other.getGlobalId()))
            && (this.getEntityVersion() == null ? other.getEntityVersion() == null : this.getEntityVersion().equals(other.getEntityVersion()));
    }

    /**
     * Combines the same fields as equals with the usual 31 multiplier, so equal entries always
     * hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getSyncSequenceId() == null) ? 0 : getSyncSequenceId().hashCode());
        result = prime * result + ((getSyncId() == null) ? 0 : getSyncId().hashCode());
        result = prime * result + ((getEntityType() == null) ? 0 : getEntityType().hashCode());
        result = prime * result + ((getEntitySort() == null) ? 0 : getEntitySort().hashCode());
        result = prime * result + ((getEntityObject() == null) ? 0 : getEntityObject().hashCode());
        result = prime * result + ((getUpdateTime() == null) ? 0 : getUpdateTime().hashCode());
        result = prime * result + ((getOperation() == null) ? 0 : getOperation().hashCode());
        result = prime * result + ((getRightsId() == null) ? 0 : getRightsId().hashCode());
        result = prime * result + ((getGlobalId() == null) ? 0 : getGlobalId().hashCode());
        result = prime * result + ((getEntityVersion() == null) ? 0 : getEntityVersion().hashCode());
        return result;
    }
    

}
