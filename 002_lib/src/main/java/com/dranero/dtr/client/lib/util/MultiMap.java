/*
 * Stores several values per key by keeping a LinkedList of values under each key in the underlying
 * HashMap. put appends to that list, get returns its first element and getAll the whole list.
 * size, values, containsValue and the value iterator walk every list, so duplicate values are
 * counted each time they occur. The inherited keySet and remove(key) still act on whole keys, and
 * entrySet is not supported.
 */
package com.dranero.dtr.client.lib.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap
  extends
    HashMap
  implements
    Map
{
  /**
   * Shared read-only result of getAll for keys that have no list.
   */
  private static final Collection emptyList =
    Collections.unmodifiableList( new LinkedList() );
  /*
   * Methods to illustrate the multiplicity of this Map.
   */
  public boolean containsKey( Object key )
  {
    return keySet().contains( key );
  }
  public boolean containsValue( Object value )
  {
    Iterator keyIt = keySet().iterator();
    while( keyIt.hasNext() )
    {
      if( getAll( keyIt.next() ).contains( value ) )
        return true;
    }
    return false;
  }
  public boolean containsKeyValue( Object key, Object value )
  {
    return getAll( key ).contains( value );
  }
  /*
   * Methods to access the key-value associations of this Map. (in the manner
   * of Map, not a Multimap)
   */
  public Object get( Object key )
  {
    // A key can map to an empty list after remove_2 takes its last value, so both null and empty
    // yield null.
    List l = ( List ) super.get( key );
    if( l == null || l.size() == 0 )
    {
      return null;
    }
    else
    {
      return l.get( 0 );
    }
  }
  /**
   * Always returns null. The value is appended even when an equal value is already in the key's
   * list.
   */
  public Object put( Object key, Object value )
  {
    List l = ( List ) super.get( key );
    if( l == null )
    {
      l = new LinkedList();
      super.put( key, l );
    }
    l.add( value );
    return null;
    // MultiMap is a context were the put method should always return the fact
    // that no value already exists in the Map.
  }
  /**
   * Removes only the first value equal to the given one and keeps the key even when its list
   * becomes empty. value must not be null, since equals is called on it.
   */
  public void remove_2( Object key, Object value )
  {
    List l = ( List ) super.get( key );
    if( l != null )
    {
      Iterator iterator = l.iterator();
      while( iterator.hasNext() )
      {
        if( value.equals( iterator.next() ) )
        {
          iterator.remove();
          return;
        }
      }
    }
  }
  public void putAll( Map t )
  {
    Iterator kInt = t.keySet().iterator();
    Object k;
    // From another MultiMap every value under each key is copied, so k with [a, b] adds both a and
    // b here. From a plain Map each key contributes its single value.
    if( t instanceof MultiMap )
    {
      while( kInt.hasNext() )
      {
        k = kInt.next();
        Iterator lInt = ( ( MultiMap ) t ).getAll( k ).iterator();
        while( lInt.hasNext() )
          put( k, lInt.next() );
      }
    }
    else
    {
      while( kInt.hasNext() )
      {
        k = kInt.next();
        put( k, t.get( k ) );
      }
    }
  }
  /*
   * New methods for multiplicity features
   */
  public Collection getAll( Object key )
  {
    Collection ret = ( Collection ) super.get( key );
    return ret == null ? emptyList : ret;
  }
  public Iterator valueIterator()
  {
    return new MultiMapValueIterator( this );
  }
  public Collection values()
  {
    List ret = new LinkedList();
    Iterator keyIt = keySet().iterator();
    while( keyIt.hasNext() )
      ret.addAll( getAll( keyIt.next() ) );
    return Collections.unmodifiableList( ret );
  }
  public Set entrySet()
  {
    throw new UnsupportedOperationException(
        "Method entrySet() not yet implemented." );
  }
  /**
   * Counts values, not keys: keys holding two and three values give 5, and a key with an empty
   * list adds 0.
   */
  public int size()
  {
    int ret = 0;
    Iterator i = keySet().iterator();
    while( i.hasNext() )
    {
      ret += getAll( i.next() ).size();
    }
    return ret;
  }
  class MultiMapValueIterator
    implements
      Iterator
  {
    MultiMap map;
    Iterator keyIt;
    Iterator valueIt;
    public MultiMapValueIterator( MultiMap m )
    {
      map = m;
      keyIt = map.keySet().iterator();
      valueIt = null;
    }
    /**
     * Moves across keys, skipping those with empty lists, until a value is found or the keys run
     * out.
     */
    public boolean hasNext()
    {
      while( ( valueIt == null || !valueIt.hasNext() ) && keyIt.hasNext() )
        valueIt = map.getAll( keyIt.next() ).iterator();
      return valueIt != null && valueIt.hasNext();
    }
    /**
     * Returns null instead of throwing when no value remains.
     */
    public Object next()
    {
      if( !hasNext() )
        return null;
      return valueIt.next();
    }
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
