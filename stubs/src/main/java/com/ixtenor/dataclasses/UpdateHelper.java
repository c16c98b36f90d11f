/* Stand-in for the suite server's com.ixtenor.dataclasses.UpdateHelper marker interface (tsutil host stand-in). */
package com.ixtenor.dataclasses;

public interface UpdateHelper {
}
