package com.ixtenor.techserv.tsutil;

import java.util.Date;

/**
 * A class for performing various date calculations based on fiscal year, month,
 * and quarters, between different calendar years.
 * 
 * 
 */
public class FiscalPeriodCalculator {
  /**
   * Values are 0-based, with JAN as 0, and all month arithmetic in this class works in the range 0
   * to 11.
   */
  public enum Month {
    JAN(0), FEB(1), MAR(2), APR(3), MAY(4), JUN(5), JUL(6), AUG(7), SEP(8), OCT(
        9), NOV(10), DEC(11);

    private int value;

    Month(final int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  };

  /**
   * Holds 0 to 11. A value of 0 (January) makes fiscal years coincide with calendar years.
   */
  private final int fiscalYearStartMonth;

  /**
   * Creates a Fiscal Period calculator using the given FiscalYearStartMonth to
   * determine quarters, and the attribution of dates in arbitrary calendar
   * years to fiscal years.
   * 
   * @param fiscalYearStartMonth
   *          The fiscal year start month. Must be a valid month, indicating the
   *          month when a fiscal year begins.
   * @throws RuleError
   *           If the given fiscal year start month is invalid.
   */
  public FiscalPeriodCalculator(final Month fiscalYearStartMonth)
      throws RuleError {
    super();

    // The month is checked before its value is read.
    Util.check(fiscalYearStartMonth, "Fiscal Year Start Month");

    this.fiscalYearStartMonth = fiscalYearStartMonth.getValue();
  }

  /**
   * Returns the first date of the given fiscal year and quarter.
   * 
   * @param fiscalYear
   *          The fiscal year of a fiscal quarter whose first date is to be
   *          calculated.
   * @param quarter
   *          The quarter of the fiscal year whose first date is to be
   *          calculated.
   * @return The first date of the given fiscal quarter.
   */
  public Date getFiscalQuarterStartDate(final int fiscalYear,
      final Quarter quarter) {
    Date retValue = null;

    if (quarter != null) {
      final int calendarYear = getCalendarYearForFiscalQuarter(fiscalYear,
          quarter);
      retValue = Dates
          .createDate(calendarYear, getFiscalQuarterStartMonth(quarter), 1);
    }

    return retValue;
  }

  public Date getFiscalQuarterStartDate(final FiscalQuarter fq) {
    return getFiscalQuarterStartDate(fq.getFiscalYear(), fq.getQuarter());
  }

  /**
   * Returns the last date of the given fiscal year and quarter.
   * 
   * @param fiscalYear
   *          The fiscal year of a fiscal quarter whose last date is to be
   *          calculated.
   * @param quarter
   *          The quarter of the fiscal year whose last date is to be
   *          calculated.
   * @return The last date of the given fiscal quarter.
   */
  public Date getFiscalQuarterEndDate(final int fiscalYear, final Quarter quarter)
      throws RuleError {
    Date retValue = null;

    if (quarter != null) {
      final Integer calendarYear = getCalendarYearForFiscalQuarter(fiscalYear,
          quarter);
      final int endMonth = getFiscalQuarterEndMonth(quarter);
      // A quarter ending in an earlier month than it starts ends in the next calendar year
      final int endYear = endMonth < getFiscalQuarterStartMonth(quarter)
          ? calendarYear + 1 : calendarYear;

      // Takes the first day of the month after the end month and steps back one day, so month
      // lengths and leap years need no special handling.
      retValue = Dates.createDate(endYear,
          endMonth + 1, 1);
      retValue = Dates.subtractDays(retValue, 1);
    }

    return retValue;
  }

  public Date getFiscalQuarterEndDate(final FiscalQuarter fq)
      throws RuleError {
    return getFiscalQuarterEndDate(fq.getFiscalYear(), fq.getQuarter());
  }

  /**
   * With a July start, fiscal year 2011 runs from 1 July 2010 to 30 June 2011.
   */
  public Date getFiscalYearStartDate(final int fiscalYear) {
    return getFiscalQuarterStartDate(fiscalYear, Quarter.Q1);
  }

  public Date getFiscalYearEndDate(final int fiscalYear) throws RuleError {
    return getFiscalQuarterEndDate(fiscalYear, Quarter.Q4);
  }

  /**
   * Q1 steps back into Q4 of the previous fiscal year. Null input or a null quarter gives null.
   */
  public FiscalQuarter getPreviousFiscalQuarter(final FiscalQuarter fiscalQuarter) {
    FiscalQuarter retValue = null;

    if (fiscalQuarter != null) {
      final Quarter quarter = fiscalQuarter.getQuarter();
      final int fiscalYear = fiscalQuarter.getFiscalYear();

      if (quarter != null) {
        switch (quarter) {
          case Q1:
            retValue = new FiscalQuarter(fiscalYear - 1, Quarter.Q4);
            break;

          case Q2:
            retValue = new FiscalQuarter(fiscalYear, Quarter.Q1);
            break;

          case Q3:
            retValue = new FiscalQuarter(fiscalYear, Quarter.Q2);
            break;

          case Q4:
            retValue = new FiscalQuarter(fiscalYear, Quarter.Q3);
            break;
        }
      }
    }

    return retValue;
  }

  /**
   * Q4 steps forward into Q1 of the next fiscal year. Null input or a null quarter gives null.
   */
  public FiscalQuarter getNextFiscalQuarter(final FiscalQuarter fiscalQuarter) {
    FiscalQuarter retValue = null;

    if (fiscalQuarter != null) {
      final Quarter quarter = fiscalQuarter.getQuarter();
      final int fiscalYear = fiscalQuarter.getFiscalYear();

      if (quarter != null) {
        switch (quarter) {
          case Q1:
            retValue = new FiscalQuarter(fiscalYear, Quarter.Q2);
            break;

          case Q2:
            retValue = new FiscalQuarter(fiscalYear, Quarter.Q3);
            break;

          case Q3:
            retValue = new FiscalQuarter(fiscalYear, Quarter.Q4);
            break;

          case Q4:
            retValue = new FiscalQuarter(fiscalYear + 1, Quarter.Q1);
            break;
        }
      }
    }

    return retValue;
  }

  public Integer getFiscalQuarterStartMonth(final Quarter quarter) {
    Integer retValue = null;

    if (quarter != null) {
      // Quarters are three-month steps from the fiscal start, wrapped into 0 to 11. With a July
      // start (6): Q1 is 6, Q2 is 9, Q3 is 0 and Q4 is 3.
      retValue = (fiscalYearStartMonth + (quarter.ordinal() * 3)) % 12;
    }

    return retValue;
  }

  public Integer getFiscalQuarterEndMonth(final Quarter quarter) {
    Integer retValue = null;

    if (quarter != null) {
      // Also wraps, so a quarter starting in November (10) ends in January (0).
      retValue = (getFiscalQuarterStartMonth(quarter) + 2) % 12;
    }

    return retValue;
  }

  public FiscalQuarter getFiscalQuarterForDate(final Date date) {
    FiscalQuarter retValue = null;

    if (date != null) {
      final int fiscalYear = getFiscalYearForDate(date), month = Dates
          .getMonth(date);

      // Every month falls in exactly one of the four quarters, so a non-null date always yields a
      // result.
      for (final Quarter quarter : Quarter.values()) {
        final int startMonth = getFiscalQuarterStartMonth(quarter), endMonth = getFiscalQuarterEndMonth(quarter);
        // A quarter whose end month is before its start month spans the turn of the calendar year
        final boolean inQuarter = startMonth <= endMonth
            ? month >= startMonth && month <= endMonth
            : month >= startMonth || month <= endMonth;

        if (inQuarter) {
          retValue = new FiscalQuarter(fiscalYear, quarter);
          break;
        }
      }
    }

    return retValue;
  }

  public Integer getFiscalYearForDate(final Date date) {
    Integer retValue = null;

    if (date != null) {
      final Integer referenceYear = Dates.getYear(date), referenceMonth = Dates
          .getMonth(date);

      Integer fiscalYear = referenceYear;

      final int startMonth = getFiscalYearStartMonth();

      // A January start is excluded because every month is >= 0, which would push every date into
      // the next fiscal year.
      if (startMonth != 0) {
        /*
         * Normal case. When the reference month of the given date is greater
         * than or equal to the fiscal year start month, the fiscal year of the
         * date is next year. Otherwise, the fiscal year of the date is the same
         * as the calendar year of the given date.
         * 
         * That is, dates starting in the fiscal year start month carry over to
         * the next calendar year. E.g. if the fiscal year starts in June, and
         * the reference date is July 2, 2010, then the reference month (July)
         * is greater than the fiscal year start month (June), therefore, the
         * fiscal year of July 2, 2010 is 2011.
         */
        if (referenceMonth >= startMonth) {
          fiscalYear = referenceYear + 1;
        }
      }

      retValue = fiscalYear;
    }

    return retValue;
  }

  public Integer getCalendarYearForFiscalQuarter(final int fiscalYear,
      final Quarter quarter) {
    Integer retValue = null;

    if (quarter != null) {
      final int quarterStartMonth = getFiscalQuarterStartMonth(quarter);

      // Quarters starting before the fiscal start month have wrapped into the calendar year the
      // fiscal year is named after; the others fall in the year before. With a July start and
      // fiscal year 2011, Q1 (July) is in 2010 and Q3 (January) is in 2011.
      if (getFiscalYearStartMonth() == 0
          || quarterStartMonth < getFiscalYearStartMonth()) {
        retValue = fiscalYear;
      } else {
        retValue = fiscalYear - 1;
      }
    }

    return retValue;
  }

  public Integer getCalendarYearForFiscalQuarter(final FiscalQuarter fq) {
    return getCalendarYearForFiscalQuarter(fq.getFiscalYear(), fq.getQuarter());
  }

  /**
   * POST: Returns the configured fiscal year start month. Possible values are
   * <ul>
   * <li>0 to indicate that a calendar year is to be used as a fiscal year.</li>
   * <li>The value of {@link Month#getValue()} for the fiscal year start month
   * when any other month is given to the constructor.</li>
   * </ul>
   */
  public int getFiscalYearStartMonth() {
    return fiscalYearStartMonth;
  }
}
