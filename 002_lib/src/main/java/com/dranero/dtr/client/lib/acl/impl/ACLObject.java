/*
 * Base for releasable ACL objects: once setInvalid runs, isReleased reports true and checkState
 * throws IllegalStateException.
 */
package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.IACLListener;
import com.dranero.dtr.client.lib.acl.IACLObject;

public class ACLObject implements IACLObject {

    protected boolean _invalid = false;

    private IACLListener listener;
    

    /**
	 * @see com.dranero.dtr.client.lib.acl.IACLObject#addListener(com.dranero.dtr.client.lib.acl.IACLListener)
	 */
	public void addListener(IACLListener listener) {
		// Holds a single listener, so a second call replaces the first instead of adding to it.
		this.listener = listener;
	}

    protected void setInvalid() {
        _invalid = true;
    }

    /**
     * @see com.dranero.dtr.client.lib.acl.IACLObject#isReleased()
     */
    public boolean isReleased() {
        return _invalid;
    }

    protected void checkState() {
        if (_invalid) {
            throw new IllegalStateException("ACLObject was released");
        }
    }
}
