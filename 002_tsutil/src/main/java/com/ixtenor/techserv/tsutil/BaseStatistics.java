/*
 * Tallies the outcomes of processed items as separate success and failure counts, which callers
 * can set directly or grow one at a time. getTokenReplacer exposes this object to a
 * StatisticsTokenReplacer so that message text can render the counts.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.text.StatisticsTokenReplacer;
import com.ixtenor.techserv.tsutil.text.TokenReplacerProvider;

/**
 * Base class for storing message processing statistics (manages success/failure counts).
 */
public class BaseStatistics implements TokenReplacerProvider<StatisticsTokenReplacer> {
   protected int successCount;
   protected int failureCount;

   public int getSuccessCount() {
      return successCount;
   }

   public void setSuccessCount(int successCount) {
      this.successCount = successCount;
   }

   public void incSuccessCount() {
      successCount++;
   }

   public int getFailureCount() {
      return failureCount;
   }

   public void setFailureCount(int failureCount) {
      this.failureCount = failureCount;
   }

   public void incFailureCount() {
      failureCount++;
   }

   /**
    * A true result increments only successCount and a false result increments only failureCount,
    * so the two counts together equal the number of items added.
    */
   public void addItem(boolean isSuccess) {
      if (isSuccess)
         incSuccessCount();
      else
         incFailureCount();
   }

   /**
    * A new replacer is built on every call, with this instance passed to it.
    */
   public StatisticsTokenReplacer getTokenReplacer() throws Exception {
      return new StatisticsTokenReplacer(this);
   }

   @Override
   public String toString() {
      return "Statistics [successCount=" + successCount + ", failureCount=" + failureCount + "]";
   }
}
