package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * To prevent the executor from the calculation of the URLs during preparation. The placHolder can be a value
 * of another variable.
 * For the getValue this can be null, then the executor still fills it afterwards.
 */
public interface ICommandVariable
{

  /**
   * Gives the place holder of this command variable.
   *
   * @return the placeholder (never <code>null</code>).
   */
  public String getPlaceholder();


  /**
   * Gets the value after having executed the command.
   * @return the value.
   */
  public String getValue();

}
