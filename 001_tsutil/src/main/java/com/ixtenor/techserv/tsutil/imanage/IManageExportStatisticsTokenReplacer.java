/*
 * Adds a TotalMatterCount token to the statistics token replacer, filled from the statistics when
 * the replacer is constructed.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.StatisticsTokenReplacer;

public class IManageExportStatisticsTokenReplacer extends StatisticsTokenReplacer {

    public static final String totalMatterCountToken = "TotalMatterCount";
    private static final String[] tokens = new String[] {
        totalMatterCountToken };


    public IManageExportStatisticsTokenReplacer(IManageExportStatistics stats) throws Exception {
        super();
        registerTokens(tokens);
        // Takes a snapshot of the count at construction; later changes to the statistics are not
        // reflected unless setTotalMatterCount is called again.
        setTotalMatterCount(stats.getTotalMatterCount());
    }

    public void setTotalMatterCount(int value) throws Exception {
        putValue(totalMatterCountToken, value);
    }
}
