/*
 * Iterator over export objects that must also report its element count.
 */
package com.ixtenor.techserv.tsutil.ap;

import java.util.Iterator;

public abstract class APIterator<E extends APExportObject> implements Iterator<E> {
    abstract public E next();
    abstract public int size();
}
