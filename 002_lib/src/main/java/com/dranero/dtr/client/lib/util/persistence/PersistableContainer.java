package com.dranero.dtr.client.lib.util.persistence;

import com.sap.tc.logging.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Base of the stream format. Each child is written as byte LF, its id by writeUTF, then its own
 * data. The container ends with LF and "/" plus its id. Subclasses that contain children must
 * override onNextChild, whose default throws.
 */
public abstract class PersistableContainer implements IPersistable {


    private static final Location LOCATION = Location.getLocation(PersistableContainer.class);



    /**
     * Marker byte written before every id and every terminator; readId rejects any other byte with
     * StreamCorruptedException.
     */
    final static int LF = 10;



    /*
        Steuerzeichen:   LF + identifier: Neues Kindobjekt
                             Datenobjekts mit identifier identifier

                         LF + /identifier: Ende des Kindobjekts identifier erreicht
    */



    /**
     * Persists a child using given identifer as identifier of given child in stream. Is saver to use this
     * method to prevent loss or corruption of your polymorphic identifer scheme, if written persistables
     * are read by other (newer) versions of same reader, which might need to know the actual name previously used.
     *
     * @param out       Stream to persist to.
     * @param child     Child to persist.
     * @throws IOException
     */
    protected void persistChild( DataOutputStream out, IPersistable child ) throws IOException {
        /*
            Neues Kindobjekt anfangen
        */
        out.writeByte( LF );
        /*
            Objektidentifizierer
        */
        out.writeUTF( child.getId() );
        /*
            Objekt
        */
        child.persist( out );
    }



    /**
     * Should be used as terminator after writing all children of an persistable. Should not be mixed with {@link #persistChild(java.io.DataOutputStream, com.dranero.dtr.client.lib.util.persistence.IPersistable)} calls.
     *
     * @param out   Stream to persist to.
     */
    protected void persistNoMoreChildren( DataOutputStream out ) throws IOException {
        // Uses the same LF + writeUTF layout as a child start, so readId reads both alike; only
        // the leading "/" tells them apart.
        out.writeByte( LF );
        // For id ROOT this writes byte 10, then a two-byte length of 5 and the bytes "/ROOT".
        out.writeUTF( ID_TERMINATOR_PREFIX + getId() );
    }



    /**
     * @param in                Stream to read from.
     * @return                  Next identifer to handle or terminator.
     * @throws IOException      If stream wasn't in expected position or was corrupted.
     */
    private String readId( DataInputStream in ) throws IOException {
        // readByte throws EOFException at end of stream instead of returning a value.
        byte check = in.readByte();
        if( check != LF ) {
            throw new StreamCorruptedException();
        }
        /*
            Scanne bis zum nächsten Objektbeginn (oder Ende)
        */
        return in.readUTF();
    }



    /**
     * Depersists children of this container using given factory, using the methods provided within this class to do
     * identifying and traversing the structure of the persisted objects. Should only be called once.
     *
     * This method ensures consistency of the expected identifiers of children according to the binary structure of persistable
     * containers. Using provided factory to create instances using according identifier, immediately calls their
     * {@link #depersist( java.io.DataInputStream, com.dranero.dtr.client.lib.util.persistence.IDepersistFactory )} method,
     * which is supposed to read the data and remove the according child from the stream. Additionally, this container
     * will be {@link #onNextChild( com.dranero.dtr.client.lib.util.persistence.IPersistable )}ed with the new restored child instance.
     *
     * If this is correct but was mixed up with your own custom implementation of writing, your subclass is wrong! However,
     * it might be useful sometimes to allow arbitrary usage of the identifiers appearing in the stream and returning
     * <code>null</code> within {@link IDepersistFactory#newInstance(String)}, because a simple structured binary format is not too complicated to parse
     * in your own design.
     *
     * @param in                Stream to read from.
     * @param childrenFactory   Factory for instances being created on reading identifiers.
     * @return                  This instance if everything went fine. The stream will be positioned right after the
     *                          terminator of this object.
     * @throws IOException      If stream wasn't in expected position or was corrupted.
     */
    public IPersistable depersist(DataInputStream in, IDepersistFactory childrenFactory) throws IOException {
        final String METHOD = "depersist";
        LOCATION.entering( METHOD );
        try {
            // The first id is either a child or a terminator. The name after "/" is never compared
            // with getId().
            String id = readId( in );
            // Any id starting with "/" ends the loop, including a terminator that belongs to
            // another container.
            while( ! id.startsWith( ID_TERMINATOR_PREFIX ) ) {
                // Checked only when a child is present, so a container with no children can be
                // read with a null factory.
                if( childrenFactory == null ) {
                    String msg = "No children factory.";
                    LOCATION.errorT( METHOD, msg );
                    throw new IllegalStateException( msg );
                }
                LOCATION.debugT( METHOD, "instantiating {0} ...", new Object[] { id } );
                IPersistable child = childrenFactory.newInstance( id );
                if( child == null ) {
                    String msg = "No child created by factory for '" + id + "'.";
                    LOCATION.errorT( METHOD, msg );
                    throw new IllegalStateException( msg );
                }
                LOCATION.debugT( METHOD, "depersisting {0} ...", new Object[] { child } );
                // The child must consume exactly its own data and terminator; otherwise the next
                // readId meets a byte other than LF and throws.
                child.depersist( in, childrenFactory );
                // Reached only after the child has been read without an exception.
                onNextChild( child );
                id = readId( in );
            }
            LOCATION.debugT( METHOD, "Terminator ''{0}'' found", new Object[] { id } );
            return this;
        } finally {
            LOCATION.exiting();
        }
    }



    /**
     * Called by {@link #depersist( java.io.DataInputStream, com.dranero.dtr.client.lib.util.persistence.IDepersistFactory )} if depersisting
     * of a child has finished successfully. If you use the container as final class, wich can only depersist one child, you might throw
     * an {@link IllegalStateException} if this method is called more than once. If you want to collect the restored child in your own
     * manner, or store a reference to it, your implementation of this method should take place. However, if you use {@link #persistChild(java.io.DataOutputStream, com.dranero.dtr.client.lib.util.persistence.IPersistable)}
     * to write your chilren and you can prohibit each 'id' you can have, you recevice a sure exception from this method in invalid streams.
     *
     * @param child             The child associated with last identifer read from stream.
     * @throws IllegalStateException    If chilren aren't expected.
     */
    protected void onNextChild( IPersistable child ) {
        // Default for containers without children: any child found in the stream is an error.
        final String METHOD = "onNextChild";
        String msg = "Unexpected child";
        LOCATION.errorT( METHOD, msg );
        throw new IllegalStateException( msg );
    }



    /**
     * Should always be implemented by usage of {@link #persistChild(java.io.DataOutputStream, com.dranero.dtr.client.lib.util.persistence.IPersistable)} or rather as a sequence of matching
     * calls of this method, {@link #persistChild(java.io.DataOutputStream, com.dranero.dtr.client.lib.util.persistence.IPersistable)} and
     * {@link #persistNoMoreChildren(java.io.DataOutputStream)}, preferrably called on <code>super.persist(...)</code>.
     *
     * @param out   Stream to persist to.
     */
    public abstract void persist( DataOutputStream out ) throws IOException;



    /**
     * @return      The constant idetifier of this container class.
     */
    public abstract String getId();

}
