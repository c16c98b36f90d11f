package com.ixtenor.techserv.tsutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * This annotation identifies a dependent library. The value is a list of dependent class names.
 */
@Target(ElementType.TYPE)
public @interface RequireLibrary {
    /**
     * Return the required class names
     */
    String[] value();
}
