package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.text.StatisticsTokenReplacer;

/** 
 * This specific type of StatisticsTokenReplacer is meant to be a generic token replacer
 * that can reasonably be overridden to satisfy any statistics need in a specific
 * AP integration.
 * 
 */
public class APStatisticsTokenReplacer extends StatisticsTokenReplacer {
	public APStatisticsTokenReplacer() throws Exception {super();}
	/**
	 * The statistics are passed through to StatisticsTokenReplacer; the no-argument form passes
	 * none.
	 */
	public APStatisticsTokenReplacer(APStatistics stats) throws Exception {super(stats);}
}
