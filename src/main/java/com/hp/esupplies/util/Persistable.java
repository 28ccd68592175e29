/*
 * Objects stored by ObjectPersister: id, shared ordering and dirty flag.
 */
package com.hp.esupplies.util;

import java.util.Comparator;

public interface Persistable {
    public String getId();

    public Comparator comparator();

    public boolean isDirty();
}
