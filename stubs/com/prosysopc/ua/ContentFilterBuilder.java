/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua;

import com.prosysopc.ua.stack.builtintypes.UnsignedInteger;
import com.prosysopc.ua.stack.core.ContentFilter;
import com.prosysopc.ua.stack.core.ContentFilterElement;
import com.prosysopc.ua.stack.core.ElementOperand;
import com.prosysopc.ua.stack.core.FilterOperand;
import com.prosysopc.ua.stack.core.FilterOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects conditions into a where clause; several conditions must all hold.
 */
public class ContentFilterBuilder {
    private final List<ContentFilterElement> conditions = new ArrayList<>();

    public void add(FilterOperator operator, FilterOperand... operands) {
        conditions.add(new ContentFilterElement(operator, operands));
    }

    /**
     * With n conditions, elements 0..n-2 are And elements chaining the conditions, which follow
     * at n-1..2n-2.
     */
    public ContentFilter getContentFilter() {
        int n = conditions.size();
        List<ContentFilterElement> elements = new ArrayList<>();
        for (int k = 0; k < n - 1; k++) {
            int next = k + 1 < n - 1 ? k + 1 : 2 * n - 2;
            elements.add(new ContentFilterElement(FilterOperator.And,
                    new ElementOperand(UnsignedInteger.valueOf(n - 1 + k)), new ElementOperand(UnsignedInteger.valueOf(next))));
        }
        elements.addAll(conditions);
        return new ContentFilter(elements.toArray(new ContentFilterElement[0]));
    }
}
