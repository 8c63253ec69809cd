/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

/**
 * The fields selected from each event and the condition events must meet.
 */
public class EventFilter {
    private SimpleAttributeOperand[] selectClauses;
    private ContentFilter whereClause;

    public SimpleAttributeOperand[] getSelectClauses() {
        return selectClauses;
    }

    public void setSelectClauses(SimpleAttributeOperand[] selectClauses) {
        this.selectClauses = selectClauses;
    }

    public ContentFilter getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(ContentFilter whereClause) {
        this.whereClause = whereClause;
    }
}
