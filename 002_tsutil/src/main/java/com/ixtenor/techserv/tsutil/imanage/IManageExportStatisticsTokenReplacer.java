package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.text.StatisticsTokenReplacer;

/**
 * A {@link StatisticsTokenReplacer} specifically tuned for reporting matter export statistics.
 */
public class IManageExportStatisticsTokenReplacer extends StatisticsTokenReplacer {
  
  public static final String totalMatterCountToken = "TotalMatterCount";
  
  /**
   * These tokens are registered in the constructor before any value is set.
   */
  private final String[] tokens = {
    totalMatterCountToken, 
  };
  
  /**
   * Creates a new {@link StatisticsTokenReplacer} setting some values based on the given {@link IManageExportStatistics} instance.
   * @param stats
   * @throws java.lang.Exception
   */
  public IManageExportStatisticsTokenReplacer(IManageExportStatistics stats) throws Exception {
    super(stats);
    registerTokens(tokens);
    // The count is copied once here. Later changes to the statistics do not reach this replacer.
    setTotalMatterCount(stats.getTotalMatterCount());
  }
  
  /**
   * Sets the value for the <tt>TotalMatterCount</tt> token.
   * @param value
   * @throws java.lang.Exception
   */
  public void setTotalMatterCount(int value) throws Exception {
    putIntegerValue(totalMatterCountToken, value);
  }
  
}
