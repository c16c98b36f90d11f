/*
 * Holds a case-insensitive set of excluded strings and answers whether a given value is included
 * or excluded. Two optional tokens, each switched on by its own flag, take effect only when the
 * token is the set's sole entry: the none token makes every value included and the all token makes
 * every value excluded. Every member reaches the set through getExcludedValues, which creates it
 * on first use.
 */
package com.ixtenor.techserv.tsutil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class ExclusionSet {

  private boolean allowNoExclusions;
  public static final String defaultExcludeNoneToken = "none";
  private String excludeNoneToken = defaultExcludeNoneToken;
  private boolean allowAllExclusions;
  public static final String defaultExcludeAllToken = "all";
  private String excludeAllToken = defaultExcludeAllToken;

  private Set<String> excludedValues;

  public ExclusionSet() {
  }
  
  public ExclusionSet(Collection<String> excludedValues) {
    this();
    getExcludedValues().addAll(excludedValues);
  }
  
  public ExclusionSet(String[] excludedValues) {
    this(Arrays.asList(excludedValues));
  }

  public void addExcludedValue(String value) {
    getExcludedValues().add(value);
  }
  
  public void addExcludedValues(Collection<String> values) {
    getExcludedValues().addAll(values);
  }
  
  public void addExcludedValues(String[] values) {
    getExcludedValues().addAll(Arrays.asList(values));
  }

  public Set<String> getExcludedValues() {
    if (excludedValues == null) {
      // Ordering by CASE_INSENSITIVE_ORDER makes "ABC" and "abc" one entry. Because the comparator
      // cannot handle null, adding or looking up a null element throws NullPointerException.
      excludedValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    }
    return excludedValues;
  }

  public void setExcludedValues(Collection<String> excludedValues) {
    // Clear the current collection. The getExcludedValues() method will rebuild it.
    this.excludedValues = null;
    getExcludedValues().addAll(excludedValues);
  }
  
  public void setExcludedValues(String[] excludedValues) {
    setExcludedValues(Arrays.asList(excludedValues));
  }
  
  public boolean isIncludedValue(String testValue) {

    // Handle special exclusions
    if (getExcludedValues().size() == 1) {
      String value = getExcludedValues().iterator().next();
      if (allowNoExclusions() && value.equalsIgnoreCase(getExcludeNoneToken())) {
        return true;
      } else
      if (allowAllExclusions() && value.equalsIgnoreCase(getExcludeAllToken())) {
        return false;
      }
    }
    

    // Convert null to an empty string
    if (null == testValue) {
      // Mapping null to "" keeps contains() from throwing on this comparator-ordered set.
      testValue = "";
    }
    
    return !getExcludedValues().contains(testValue);
  }
  
  public boolean isExcludedValue(String testValue) {
    return !isIncludedValue(testValue);
  }

  public boolean allValuesExcluded() {
    boolean retValue = false;
    if (getExcludedValues().size() == 1) {
      String value = getExcludedValues().iterator().next();
      if (allowAllExclusions() && value.equalsIgnoreCase(getExcludeAllToken())) {
        retValue = true;
      }
    }
    return retValue;
  }
  
  public boolean noValuesExcluded() {
    boolean retValue = false;
    // An empty set counts as no exclusions whether or not allowNoExclusions is set.
    if (getExcludedValues().size() == 0) {
      retValue = true;
    } else
    if (getExcludedValues().size() == 1) {
      String value = getExcludedValues().iterator().next();
      if (allowNoExclusions() && value.equalsIgnoreCase(getExcludeNoneToken())) {
        retValue = true;
      }
    }
    return retValue;
  }
  
  public boolean allowNoExclusions() {
    return allowNoExclusions;
  }
  public void setAllowNoExclusions(boolean allowNoExclusions) {
    this.allowNoExclusions = allowNoExclusions;
  }
  public String getExcludeNoneToken() {
    return excludeNoneToken;
  }
  public void setExcludeNoneToken(String excludeNoneToken) {
    // Values that Util.isEmpty rejects are ignored and the previous token stays in use.
    if (!Util.isEmpty(excludeNoneToken)) {
      this.excludeNoneToken = excludeNoneToken;
    }
  }
  public boolean allowAllExclusions() {
    return allowAllExclusions;
  }
  public void setAllowAllExclusions(boolean allowAllExclusions) {
    this.allowAllExclusions = allowAllExclusions;
  }
  public String getExcludeAllToken() {
    return excludeAllToken;
  }
  public void setExcludeAllToken(String excludeAllToken) {
    if (!Util.isEmpty(excludeAllToken)) {
      this.excludeAllToken = excludeAllToken;
    }
  }

  @Override
  public String toString() {
    String retValue;
    // The all case is tested first, so when both tokens match the same sole entry this prints
    // "ALL".
    if (allValuesExcluded()) {
      retValue = "ALL";
    } else
    if (noValuesExcluded()) {
      retValue = "NONE";
    } else {
      retValue = Arrays.toString(getExcludedValues().toArray());
    }
    return retValue;
  }
  
  
  
}
