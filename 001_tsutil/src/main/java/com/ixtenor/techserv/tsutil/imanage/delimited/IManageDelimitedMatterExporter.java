/*
 * Binds the generic matter exporter to delimited file writers and delimited records.
 */
package com.ixtenor.techserv.tsutil.imanage.delimited;

import com.ixtenor.techserv.tsutil.imanage.IManageMatterExporter;

public class IManageDelimitedMatterExporter extends IManageMatterExporter<IManageDelimitedFileWriter, IManageDelimitedRecord>
{
}
