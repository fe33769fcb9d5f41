package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.requests.xcm.MacroRequest;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroOptions;

/**
 * implements IMacroOptions.
 *
 * @see IMacroOptions
 */
public class MacroOptions
implements IMacroOptions
{
  /*--static--nested--type--definitions-------------------------------*/
  public static class Execution {

               /**
     * constant for interpreting the macro until the first line fails.
     */
    final public static Execution STOP_ON_FAILURE =
      new Execution("stop-on-failure");

               /**
     * constant for interpreting the whole macro.
     */
    final public static Execution ALL =
      new Execution("all");

    private String name = null;

    /**
     * Private, so STOP_ON_FAILURE and ALL are the only instances.
     */
    private
    Execution(String name)
    {
      this.name = name;
    }

    public String
    toString()
    {
      return this.name;
    }

    public MacroRequest.ExecutionOption
    toExecutionOption()
    {
      // Only ALL maps to EXECUTE_ALL; every other Execution maps to STOP_ON_FAILURE. The private
      // constructor allows only these two instances, and the default field value is ALL.
      if (this.name.equals(Execution.ALL.toString()))
      {
        return MacroRequest.EXECUTE_ALL;
      }
      else
      {
        return MacroRequest.STOP_ON_FAILURE;
      }
    }

  }

  /*--variables-------------------------------------------------------*/

               /**
   * indicates execution mode.
   */
  private Execution execution = Execution.ALL;

  /**
   * indicates preview mode.
   */
  private boolean preview = false;

  /**
   * indicates whether execution times are included or not.
   */
  private boolean includeExecutionTimes = false;

  /*--interface-implementation----------------------------------------*/

  /**
   * @see IMacroOptions#stopOnFailure()
   */
  public IMacroOptions
  stopOnFailure()
  {
    // Returns this so option calls can be chained. Each setter only switches its option on, and
    // nothing switches it back off.
    this.execution = Execution.STOP_ON_FAILURE;
    return this;
  }

  /**
   * @return see this method in IMacroOptions;
   */
  public Execution
  getExecution()
  {
    return this.execution;
  }

  /**
   * @see IMacroOptions#preview()
   */
  public IMacroOptions
  preview()
  {
    this.preview = true;
    return this;
  }

  /**
   * @return see this method in IMacroOptions;
   */
  public boolean
  isPreview()
  {
    return this.preview ;
  }

  /**
   * @see IMacroOptions#includeExecutionTimes()
   */
  public IMacroOptions
  includeExecutionTimes()
  {
    this.includeExecutionTimes = true;
    return this;
  }

  /**
   * @return see this method in IMacroOptions;
   */
  public boolean
  executionTimesIncluded()
  {
    return this.includeExecutionTimes;
  }

}
