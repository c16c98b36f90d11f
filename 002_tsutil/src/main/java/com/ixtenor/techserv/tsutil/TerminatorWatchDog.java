/*
 * Holds a termination flag one thread sets and others poll; volatile makes writes visible across
 * threads.
 */
package com.ixtenor.techserv.tsutil;

public class TerminatorWatchDog {
  
  private volatile boolean terminationRequested;
  
  public boolean terminationRequested() {
    return terminationRequested;
  }
  
  public void requestTermination(boolean newValue) {
    this.terminationRequested = newValue;
  }

}
