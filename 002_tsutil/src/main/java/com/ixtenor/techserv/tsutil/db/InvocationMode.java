/*
 * Enumerates the data-change kinds Insert, Update and Delete, plus None.
 */
package com.ixtenor.techserv.tsutil.db;

public enum InvocationMode {
    Insert, Update, Delete, None
}
