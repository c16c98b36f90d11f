package com.ixtenor.techserv.tsutil;

/**
 * Definition indicating that a task can be terminated
 */
public interface TerminableTask {
  
  /**
   * Called when the tasks should run-down and terminate execution
   * @return True if the request is accepted. 
   */
  public boolean requestTermination();

}
