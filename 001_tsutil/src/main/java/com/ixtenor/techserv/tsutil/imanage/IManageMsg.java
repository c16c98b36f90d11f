/*
 * Names of the three run-summary messages; their name() strings serve as lookup keys for the
 * message text.
 */
package com.ixtenor.techserv.tsutil.imanage;

public enum IManageMsg {
	Message_ExportSuccess,
	Message_NoMattersToExport,
	Message_ExportFailure,
}
