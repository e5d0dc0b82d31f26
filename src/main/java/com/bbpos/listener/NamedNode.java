/*
 * Tree node holding a name, path, value, selection flag and child list. Nodes are ordered by name
 * without regard to case, so sorting a list of them gives alphabetical order.
 */
package com.bbpos.listener;

import java.util.List;

final class NamedNode implements Comparable {

    public String name;
    public String path;
    public String value;
    public boolean selected;
    public List<NamedNode> children;

    /**
     * Casts the argument, so a non-NamedNode throws ClassCastException, and a null name on either
     * side throws NullPointerException. For example, "apple" against "Banana" compares negative.
     */
    public final int compareTo(Object obj)
    {
        NamedNode other = (NamedNode) obj;
        return name.compareToIgnoreCase(other.name);
    }

}
