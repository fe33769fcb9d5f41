package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.deltavlib.impl.PropertyFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyFormatException;

import java.util.Date;

/**
 * A date property value parsed once from its HTTP date string, so that it can replace the string
 * in a property cache. The date object is handed out as is; callers that give it away clone it.
 */
public class CacheableDate implements IConvertableCachedObj
{
    private final Date dateObject;

    /**
     * @param httpDate the property value in one of the HTTP date formats
     * @throws PropertyFormatException if the value is no HTTP date
     */
    public CacheableDate(String httpDate) throws PropertyFormatException
    {
        Date date = (httpDate == null) ? null : Converter.parseHTTPDate(httpDate);
        if (date == null) {
            throw new PropertyFormatException("Not an HTTP date: " + httpDate);
        }
        this.dateObject = date;
    }

    public Date getDateObject()
    {
        return dateObject;
    }

    public IProperty toProperty(String _namespaceUri, String _propertyName)
    {
        return PropertyFactoryImpl.getInstance().createStringProperty(_namespaceUri, _propertyName, toString());
    }

    public String toString()
    {
        return Converter.dateToHTTPDate(dateObject);
    }
}
