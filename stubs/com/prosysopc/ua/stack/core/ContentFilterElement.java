/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

/**
 * One operator with its operands.
 */
public class ContentFilterElement {
    private final FilterOperator filterOperator;
    private final FilterOperand[] filterOperands;

    public ContentFilterElement(FilterOperator filterOperator, FilterOperand... filterOperands) {
        this.filterOperator = filterOperator;
        this.filterOperands = filterOperands;
    }

    public FilterOperator getFilterOperator() {
        return filterOperator;
    }

    public FilterOperand[] getFilterOperands() {
        return filterOperands;
    }
}
