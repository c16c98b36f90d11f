package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.StatisticsTokenReplacer;

/**
 * Implements TokenReplacer to generate default replacement values for
 * standard Statistics tokens from a Statistics object.
 */
public class APStatisticsTokenReplacer extends StatisticsTokenReplacer {

    public APStatisticsTokenReplacer() throws Exception {
        super();
    }

    /**
     * Only narrows the statistics type to APStatistics; token handling is inherited unchanged.
     */
    public APStatisticsTokenReplacer(APStatistics stats) throws Exception {
        super(stats);
    }

}
