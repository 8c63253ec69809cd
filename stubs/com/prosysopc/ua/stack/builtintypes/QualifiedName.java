/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

/**
 * A name in a namespace, namespace 0 unless another is given.
 */
public final class QualifiedName {
    private final int namespaceIndex;
    private final String name;

    public QualifiedName(String name) {
        this(0, name);
    }

    public QualifiedName(int namespaceIndex, String name) {
        this.namespaceIndex = namespaceIndex;
        this.name = name;
    }

    public int getNamespaceIndex() {
        return namespaceIndex;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return namespaceIndex == 0 ? name : namespaceIndex + ":" + name;
    }
}
