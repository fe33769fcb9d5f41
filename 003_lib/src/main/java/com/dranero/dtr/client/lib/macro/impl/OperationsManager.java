/*
 * Keeps one shared OperationsManager, created the first time getInstance is called and returned on
 * every later call.
 */
package com.dranero.dtr.client.lib.macro.impl;

import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.macro.IOperationsManager;

public class OperationsManager
   implements IOperationsManager
{
   /**
    * This stays null until the first getInstance call creates the instance.
    */
   private static OperationsManager m_operationsManager = null;
   
   public IOperationsGroup createOperationsGroup()
   {
      return null;
   }    
   
   public static IOperationsManager getInstance()
   {
      if(m_operationsManager == null) {
         m_operationsManager = new OperationsManager();
      }
      return m_operationsManager;
   }
}
