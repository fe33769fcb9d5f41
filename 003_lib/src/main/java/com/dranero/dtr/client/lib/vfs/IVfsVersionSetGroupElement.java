package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

       /**
    * Interface describes element of version set group. Each element describes
    * one member of propagation list belonging to version set group, both to
    * some version set group.
    */
public interface IVfsVersionSetGroupElement
{
    /**
     * The group this element belongs to. getMember gives the version set on the other side of the
     * membership. Both declare VfsException.
     */
    public IVfsVersionSetGroup getGroup()
        throws VfsException;

        /**
    * Return version set which is member of both the propagation list and
    * version set group.
    */
    public IVfsVersionCollection getMember()
        throws VfsException;

        /**
    * @return author (user id) of this version set group element.
    */
    public String getAuthor()
        throws VfsException;

        /**
    * @return creation date of this version set group element.
    */
    public Date getCreationDate()
        throws VfsException;
}
