package com.dranero.dtr.client.lib.util.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Each persistable writes its id, its children, then "/" plus its id; depersist reads back the
 * same sequence.
 */
public interface IPersistable {


    /**
     * Marks the end of a container, e.g. id ROOT ends with "/ROOT". Child ids must therefore not
     * start with "/", or depersist stops at them as if they were a terminator.
     */
    public static final String ID_TERMINATOR_PREFIX = "/";



    /**
     * Persists this persistable to stream. Should first write
     * the identifier, followed by the contained children and its
     * identifier's termination.
     *
     * @param out   Output stream to persist to.
     */
    public void persist(DataOutputStream out) throws IOException;



    /**
     * @return  Unique id of this persistable. To be version free and forwards compatible, keep in mind,
     *          that this could be a enumerated value, constructor parameter or read or concatinated from other fields.
     *          The only place to store some value is the stream preopened from upper persistables, which might not be
     *          available on their <code>persist()</code> methods.
     */
    public String getId();



    /**
     * Depersists a persisted instance. Is called with an persisted instance, which should be instantiated from provided stream.
     * First value should be the identifer of this persistable. Next, depersist until recignizing {@link #ID_TERMINATOR_PREFIX}
     * followed by this instance's identifier.
     *
     * @param in                Stream to read from.
     * @param childrenFactory   Factory for instances being created on reading identifiers.
     * @return                  This instance if everything went fine.
     */
    public IPersistable depersist(DataInputStream in, IDepersistFactory childrenFactory) throws IOException;
}
