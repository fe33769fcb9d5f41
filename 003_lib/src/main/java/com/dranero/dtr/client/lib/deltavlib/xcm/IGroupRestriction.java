package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.protocol.requests.xcm.VersionSetGroupSpec;

/**
 * Implementation of this interface represent a restriction on the kind of
 * individual version set groups that can possibly be members of a 
 * DMEntitySetDefBasedOnVersionSetGroup.
 * 
 *
 */
public interface IGroupRestriction {
	
	/**
	 * Sets the restriction on the state of the group. Must be done explicitly
	 * by client.<br/> If unset, no restriction is made on the state.
	 * @param state restriction on state
	 */
	public void setState(VersionSetGroupState state);
	
	/**
	 * Returns the (possibly null) restriction for the state<br/>If null, no
	 * restriction on the state is made.
	 * @return state restriction
	 */
	public VersionSetGroupState getState();
	
	/**
	 * Sets the restriction on the type of the version set groups.<br/> If none
	 * is set, no restriction on versionset groups is made.
	 * @param type restriction on type
	 */
	public void setType(VersionSetGroupType type);

  /**
   * Return groupspec restriction with group state and external state
   * @return groupspec
   */
  public VersionSetGroupSpec getGroupSpec();
	
	/**
	 * Returns the restriction on the type of the version set groups.<br/> If
	 * null is returned no restriction on the type is made
	 * @return restriction on type
	 */
	public VersionSetGroupType getType();

	/**
	 * Set the external state in a groupspec of restritions
	 * @param extState
	 */
	public void setExternalState(Integer extState);
	
	/**
	 * Returns the restriction on the external state of the version set groups.<br/> If
	 * null is returned no restriction on the state is made
	 * @return restriction on external state
	 */
	public Integer getExternalState();
	
	/**
	 * Sets restriction on the creator of a versionsetgroup
	 * @param creator restriction on creator
	 */
	public void setGroupCreator(String creator);

	/**
	 * Returns the restriction on the creator of a group
	 * @return restriction on creator
	 */
	public String getGroupCreator();
	
	
	/**
	 * Sets restriction on the creator of group members
	 * @param members restriction on creators
	 */
	public void setMemberCreators(String members[]);

	/**
	 * Returns a string array representing creator list for groups members
	 * @return restriction on creator
	 */
	public String[] getMemberCreators();

}
