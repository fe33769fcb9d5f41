/*
 * Gathers the outcome of one Operation by sorting a mixed status list into a single activity
 * status and a list of folder item statuses, which the getters then expose. The constructor is the
 * only place this data is set.
 */
package com.dranero.dtr.client.lib.macro.impl;

import com.dranero.dtr.client.lib.macro.IActivityStatus;
import com.dranero.dtr.client.lib.macro.IFolderItemStatus;
import com.dranero.dtr.client.lib.macro.IOperationStatus;
import com.dranero.dtr.client.lib.macro.operations.Operation;

import java.util.ArrayList;
import java.util.List;

public class OperationStatus
   implements IOperationStatus
{
   private List m_folderItemStatus;
   private Operation m_operation;
   private IActivityStatus m_activityStatus;
   
   public OperationStatus(Operation operation, List statusList)
   {
      m_operation  = operation;
      m_folderItemStatus = new ArrayList();
      // A null list leaves no folder item statuses and a null activity status.
      if(statusList != null) {
         for(int i=0;i < statusList.size();++i) {
            Object status = statusList.get(i);
            // If several activity statuses appear, the last one wins; any other element is cast to
            // IFolderItemStatus, which throws ClassCastException for an unrelated type.
            if(status instanceof IActivityStatus)  {
               m_activityStatus = (IActivityStatus)status;
            }
            else {
               m_folderItemStatus.add((IFolderItemStatus)status);
            } 
         }
      }
      
      return;
   }
   
   public IFolderItemStatus[] getFolderItemStatus()
   {
      // Builds a new array on each call, in input order; for example, the list [activity, fileA,
      // fileB] yields [fileA, fileB].
      return (IFolderItemStatus[])m_folderItemStatus.toArray(new IFolderItemStatus[m_folderItemStatus.size()]);    
   }
   
    public Operation getOperation()
    {
        return m_operation;
    }
    
    public IActivityStatus getActivityStatus()
    {
       return m_activityStatus;
    }
}
