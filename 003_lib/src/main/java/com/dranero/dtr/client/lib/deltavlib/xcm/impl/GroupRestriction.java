package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.protocol.requests.xcm.VersionSetGroupSpec;
import com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupType;

/**
 * Implementation of the interface of a group restriction The group restriction is used as restriction for queries.
 *
 */
public class GroupRestriction implements IGroupRestriction {
    /**
     * Every criterion starts as null, and getGroupSpec hands a null field to the protocol spec as
     * null.
     */
    private VersionSetGroupType type = null;
    private VersionSetGroupState state = null;
    private Integer externalState = null;
    private String groupCreator = null;
    /**
     * Stored and returned by reference, never copied, so later changes to the caller's array show
     * up in the next getGroupSpec result.
     */
    private String[] memberCreators = null;

    /**
     * Constructor used while creating this object. <br>
     * <br>
     * 
     * @param type The type of the restriction
     * @param state The state of the restriction
     * @param externalState The external state of the restriction
     * @param groupCreator The creator of the group in the restriction
     * @param memberCreators The creators of the members in the restriction
     * 
     */
    public GroupRestriction(VersionSetGroupType type, VersionSetGroupState state, Integer externalState, String groupCreator, String[] memberCreators) {
        this.type = type;
        this.state = state;
        this.externalState = externalState;
        this.groupCreator = groupCreator;
        // No argument is checked; any combination of nulls is accepted, both here and in the
        // setters.
        this.memberCreators = memberCreators;
    }

    /**
     * Method to get the external state. <br>
     *  <br>
     *
     * @return The external state.
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction#getExternalState()
     */
    public java.lang.Integer getExternalState() {
        return externalState;
    }

    /**
     * Method to a group state. <br>
     *  <br>
     *
     * @return The group state
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction#getState()
     */
    public VersionSetGroupState getState() {
        return state;
    }

    /**
     * Method to get the group type. <br>
     *  <br>
     *
     * @return the group type
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction#getType()
     */
    public VersionSetGroupType getType() {
        return type;
    }

    /**
     * Setter method for the external state. <br>
     *  <br>
     *
     * @param externalState The external state
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction#setExternalState(java.lang.Integer)
     */
    public void setExternalState(java.lang.Integer externalState) {
        this.externalState = externalState;
    }

        /**
     * Setter method for the group state. <br>
     *  <br>
     *
     * @param state Sets the group version set state.
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction#setState(com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState)
     */
    public void setState(VersionSetGroupState state) {
        this.state = state;
    }

    /**
     * Setter method for the group type. <br>
     *  <br>
     *
     * @param type Sets the group version set type.
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction#setType(com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupType)
     */
        public void setType(VersionSetGroupType type) {
        this.type = type;
    }

    /**
     * Method to convert the group specs into the protocol level implementation. <br>
     *  <br>
     *
     * @return The protocol specific implementation of the group restriction
     * 
     */
    public VersionSetGroupSpec getGroupSpec() {
        // Builds a new spec on each call from the current field values. Type and state are reduced
        // to their names, with a null guard because either may be unset. The external state, group
        // creator and member creators are passed through unchanged.
        return new VersionSetGroupSpec( type == null?null:type.getName(), state == null?null:state.getName(), externalState, groupCreator, memberCreators );
    }
    
    /**
     * Setter method for the group creator. <br>
     *  <br>
     *
     * @param groupCreator Sets the group creator.
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction#setGroupCreator(java.lang.String)
     */
        public void setGroupCreator(String groupCreator) {
        this.groupCreator = groupCreator;
    }

    /**
     * Getter for the group creator. <br>
     *  <br>
     *
     * @return Returns the group creator.
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction#getGroupCreator()
     */
        public String getGroupCreator() {
        return groupCreator;
    }

    /**
     * Setter for the member creators. <br>
     *  <br>
     *
     * @param memberCreators The member creators
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction#setMemberCreators(java.lang.String[])
     */
    public void setMemberCreators(String[] memberCreators) {
        this.memberCreators = memberCreators;
    }

    /**
     * Getter for the member creators. <br>
     *  <br>
     *
     * @return the member creators
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction#getMemberCreators()
     */
    public String[] getMemberCreators() {
        return memberCreators;
    }
}
