/*
 * Declares what a per-entity store offers: create, store with an option to assign a new id,
 * delete, and lookups by local id, by example object or by field value.
 */
package com.cyrero.todays.persists;

import java.util.List;

public interface Provider<T> {
    public T createObject();

    public String delete(T obj);

    public String store(T obj);

    public String store(T obj, boolean needAssignNewId);

    public T findByLocalId(String localId);

    public T findById(T info);

    public List<T> findListById(String fieldName, String val);
}
