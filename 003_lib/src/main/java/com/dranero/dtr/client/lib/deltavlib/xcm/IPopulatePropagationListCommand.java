package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * PopulatePropagationListCommand represents an extension of the RFC3253
 * standard to add versions to a Propagation list or to remove versions from it.
 * <b>Usage:</b> After creating the command, you can use createActionEntry(Action)
 * to add further information.
 * The resulting object needs to be executed to have the effect.
 *
 * 
 */
public interface IPopulatePropagationListCommand extends ICommand {

    /**
     * Defines an action that can be a parameter of the create method.
     */
    public static final class Action {

        /**
         * This populate propagationlist action should add the versions
         * that this propagationlist is populated with to this
         * non-empty propagationlist.
         */
        public static final Action ADD        = new Action("add");

        /**
         * This populate propagationlist action should replace all
         * versions of this non-empty propagationlist by the versions
         * that this propagationlist is populated with.
         */
        public static final Action REPLACE    = new Action("replace");

        /**
         * This populate propagationlist action should remove versions that
         * this propagationlist is populated with to this non-empty
         * propagationlist.
         */
        public static final Action REMOVE     = new Action("remove");

        /**
         * All versions should be removed from this non-empty propagationlist.
         */
        public static final Action REMOVE_ALL = new Action("remove all");

        // <<interface>> + private constructor = type-safe enumeration
        private Action (String name) { _name = name; }

        /**
         * Returns the label given to the constructor, so REMOVE_ALL prints as "remove all", with a
         * space rather than an underscore.
         */
        public String toString() { return _name; }

        /**
         * Set only by the private constructor and never changed, so ADD, REPLACE, REMOVE and
         * REMOVE_ALL are the only Action instances there can be. Since equals is not overridden,
         * two Actions match only when they are the same constant.
         */
        private final String _name;
    }

    /**
     * Create a of version set entry actions that can be added to a list of actions.
     * 
     * @param action one of the Action constants
     * @return ActionEntry to finally execute
     */
    public IPopulatePropagationListActionEntry createActionEntry(Action action);

    /**
     * Returns the complete decoded path to the propagation list that
     * is about to be populated.
     * 
     * @return complete, decoded path to the propagation list that
     *         is about to be populated.
     */
    public String decodedPropagationListPath();

    /**
     * Returns the response entity of the PropagationList to populate
     *
     * @return PropagationList object to populate
     */
    public IPropagationList getPropagationList() throws VcmFailure;

}
