/*
 * Declares paired accessors for a record's local and global identifiers.
 */
package com.cyrero.todays.beans;

/**
 * 数据同步标记对象，业务同步对象必须从此对象继承。
 */
public interface BaseSync {

	String getLocalId();
	
	String globalId();
	
	void setLocalId(String lid);
	
	void globalId(String gid);
}
