/*
 * Supplies the read-only Properties view rows for one version relation: a class-wide list of four
 * descriptors and a lookup that maps each descriptor id to a value read from the wrapped relation.
 * The view first calls getPropertyDescriptors to learn the rows, then getPropertyValue once per
 * id. The relation type becomes a display label, the creation date is formatted as a GMT string,
 * the creator is passed through as it is, and the resource type is a fixed label.
 */
package com.dranero.dtr.client.eclipse.ui.view;

import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.VfsVersionRelationType;

import java.util.ArrayList;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * BTX-Objects Property Sheet : Version Relation
 */
public class VersionRelationPropertySheet extends VfsObjectPropertySheet {

	/**
	 * The relation read on each value lookup; it must not be null for the relation type, creation
	 * date and creator rows, since those call it without a check.
	 */
	private IVfsVersionRelation	versionRelation;

	/**
	 * Ids the view hands back to getPropertyValue; each must match one branch there, or that row
	 * gets a null value.
	 */
	private static final String	P_ID_RESOURCETYPE	= "resourcetype";
	private static final String P_ID_RELATIONTYPE	= "relationtype";
	private static final String P_ID_CREATIONDATE	= "creationdate";
	private static final String P_ID_CREATOR		= "creator";
	
	/**
	 * Display names shown beside each row in the Properties view.
	 */
	private static final String P_RESOURCETYPE		= "Resource Type";
	private static final String P_RELATIONTYPE		= "Relation Type";
	private static final String P_CREATIONDATE		= "Creation Date";
	private static final String P_CREATOR			= "Creator";

	/**
	 * Labels for the relation types; the two that start with CONFLICT are used for the collision
	 * types.
	 */
	private static final String T_PRED_SUCC_COLLISION = "CONFLICT: Predecessor-Successor";
	private static final String T_BRANCH = "Branch";
	private static final String T_PRED_SUCC = "Predecessor Successor";
	private static final String T_COPY_MERGE = "Copy Merge";
	private static final String T_CYCLIC_MERGE_COLLISION = "CONFLICT: Cyclic Merge";
	private static final String T_DISCARD_MERGE = "Discard Merge";
	private static final String T_EDIT_MERGE = "Edit Merge";
	private static final String T_MERGE = "Merge";
	private static final String T_EQUALS = "Equal";
	private static final String T_VERSION_RELATION = "VERSION RELATION"; 
	
	/**
	 * Static and filled once when the class loads, so every sheet instance returns the same four
	 * descriptors in this order.
	 */
	private static ArrayList    descriptors = new ArrayList();
    
    static {
        PropertyDescriptor pd;
        
        pd = new PropertyDescriptor( P_ID_RELATIONTYPE, P_RELATIONTYPE);
        // Marking a descriptor as always incompatible keeps its row out of the view when several
        // elements are selected at once.
        pd.setAlwaysIncompatible( true );
        // P_CAT_INFO comes from VfsObjectPropertySheet, so all four rows are grouped under one
        // category.
        pd.setCategory( P_CAT_INFO );
        descriptors.add( pd );    
        
        pd = new PropertyDescriptor( P_ID_CREATIONDATE, P_CREATIONDATE);
        pd.setAlwaysIncompatible( true );
        pd.setCategory( P_CAT_INFO );
        descriptors.add( pd );    	
        
        pd = new PropertyDescriptor( P_ID_CREATOR, P_CREATOR);
        pd.setAlwaysIncompatible( true );
        pd.setCategory( P_CAT_INFO );
        descriptors.add( pd );    
        
        pd = new PropertyDescriptor( P_ID_RESOURCETYPE, P_RESOURCETYPE );
        pd.setAlwaysIncompatible( true );
        pd.setCategory( P_CAT_INFO );
        descriptors.add( pd );

    }	
	
	
	public VersionRelationPropertySheet( IVfsVersionRelation versionRelation )
    {
		super();
		this.versionRelation = versionRelation;
    }    
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyDescriptors()
	 */
	public IPropertyDescriptor[] getPropertyDescriptors() 
	{
		// Builds a new typed array on each call, so a caller changing the result does not change
		// the shared list.
		return (IPropertyDescriptor[]) descriptors.toArray( new IPropertyDescriptor[descriptors.size()] );
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
	 */
	public Object getPropertyValue(Object id)
	{
		// Stays null for an id that matches no branch below.
		Object result = null;
		
		if( id.equals( P_ID_RELATIONTYPE ) ) {
			String type = null;
			// The type is compared by identity against each constant in turn and the first match
			// wins; a type matching none leaves the label null.
			if(versionRelation.getRelationType() == VfsVersionRelationType.BRANCH)
				type = T_BRANCH;
			else if(versionRelation.getRelationType() == VfsVersionRelationType.COPY_MERGE)
				type = T_COPY_MERGE;
			else if(versionRelation.getRelationType() == VfsVersionRelationType.CYCLIC_MERGE_COLLISION)
				type = T_CYCLIC_MERGE_COLLISION;
			else if(versionRelation.getRelationType() == VfsVersionRelationType.DISCARD_MERGE)
				type = T_DISCARD_MERGE;
			else if(versionRelation.getRelationType() == VfsVersionRelationType.EDIT_MERGE)
				type = T_EDIT_MERGE;
			else if(versionRelation.getRelationType() == VfsVersionRelationType.MERGE)
				type = T_MERGE;
			else if(versionRelation.getRelationType() == VfsVersionRelationType.EQUALS)
				type = T_EQUALS;
			else if(versionRelation.getRelationType() == VfsVersionRelationType.PRED_SUCC_COLLISION)
				type = T_PRED_SUCC_COLLISION;
			else if(versionRelation.getRelationType() == VfsVersionRelationType.PRED_SUCC)
				type = T_PRED_SUCC;
			
			result = type;
		}
		else if( id.equals( P_ID_CREATIONDATE ) ) {
			// Both branches format the creation date through Util.getGMTString, so the relation
			// type does not change this value.
			if (versionRelation.getRelationType() == VfsVersionRelationType.PRED_SUCC) {
				result = Util.getGMTString(versionRelation.getRelationCreationDate() );
			} else {
				result = Util.getGMTString(versionRelation.getRelationCreationDate() );
			}
			
		}
		else if( id.equals( P_ID_CREATOR ) ) {
		  // Every branch here returns getCreator() unchanged, whether it is null, empty or set.
		  if (versionRelation.getRelationType() != VfsVersionRelationType.PRED_SUCC) {
		  	
		  	if ((versionRelation.getCreator() == null) || (versionRelation.getCreator().length() == 0)) {
		  		result = versionRelation.getCreator();
		  	} else {
		  		result = versionRelation.getCreator(); 
		  	}
		  	
		  } else {
		  	result = versionRelation.getCreator();
		  }
		  
		}
		else if( id.equals( P_ID_RESOURCETYPE ) ) {
			// A fixed label, so every version relation shows the same resource type.
			result = T_VERSION_RELATION;
		}
		
		return result;
	}				
}
