package com.dranero.dtr.client.lib.util.persistence;

/**
 * Maps an id read from the stream to a fresh child; returning null makes depersist throw.
 */
public interface IDepersistFactory {


    /**
     * @param id    Id of requested persistent.
     *
     * @return      Instantiated persistent with given id. Should not be initialized.
     */
    IPersistable newInstance(String id);
}
