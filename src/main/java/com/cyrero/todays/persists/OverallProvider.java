/*
 * Stores OverallInfo rows, keyed on OverallId, through the AbstractProvider base, and finds one
 * row by its FromKey and SendKey pair.
 */
package com.cyrero.todays.persists;

import com.cyrero.todays.beans.OverallInfo;

import java.util.List;

public class OverallProvider extends AbstractProvider<OverallInfo> {
    public OverallProvider(DatabaseHelper helper) {
        super(helper, OverallInfo.class, new String[]{"OverallId"});
    }

    @Override
    public OverallInfo findByLocalId(String localId) {
        return null;
    }

    /**
     * Returns the first of the matching rows, or null when the list is null or empty.
     */
    public OverallInfo findBySession(String fromKey, String sendKey) {
        List<OverallInfo> sessions = findListByCondition("FromKey = ? AND SendKey = ?",
                new String[]{fromKey, sendKey},
                null);
        return (sessions != null && sessions.size() > 0) ? sessions.get(0) : null;
    }
}
