/*
 * Wraps a single persistable in a top-level container for the binary format of
 * PersistableContainer. One constructor serves writing and the other serves reading.
 */
package com.dranero.dtr.client.lib.util.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RootContainer extends PersistableContainer {

    /**
     * Together with the terminator prefix, this id forms the end marker "/ROOT".
     */
    public String getId() {
        return "R" + "O" + "O" + "T";
    }

    private IPersistable _toPersist;
    private IDepersistFactory _childrenFactory;
    private IPersistable _mainChild;

    public RootContainer( IPersistable toPersist ) {
        _toPersist = toPersist;
    }

    public RootContainer( IDepersistFactory childrenFactory ) {
        _childrenFactory = childrenFactory;
    }

    /**
     * A second child in the stream makes depersisting fail.
     */
    protected void onNextChild( IPersistable child ) {
        if( _mainChild != null ) {
            throw new IllegalStateException( "Only one child of root container class allowed." );
        }
        _mainChild = child;
    }

    /**
     * Returns null if the stream holds only the terminator.
     */
    public IPersistable depersist( DataInputStream in ) throws IOException {
        super.depersist( in, _childrenFactory );
        return _mainChild;
    }

    public void persist( DataOutputStream out ) throws IOException {
        // A reading instance writes nothing, not even the terminator.
        if( _toPersist != null ) {
            persistChild( out, _toPersist );
            persistNoMoreChildren( out );
        }
    }
}
