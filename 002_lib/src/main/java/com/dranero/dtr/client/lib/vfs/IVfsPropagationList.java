/*
 * Subtype of IVfsVersionSet that declares no members of its own.
 */
package com.dranero.dtr.client.lib.vfs;

public interface IVfsPropagationList extends IVfsVersionSet {

}
