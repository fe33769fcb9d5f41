/*
 * Holds objects paired with horizontal offsets in two parallel lists kept at the same index. The
 * iterator returns views that read each pair from the lists by position.
 */
package com.dranero.dtr.client.eclipse.ui.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * List of images with horizontal offsets.
 * 
 *
 */
public class ObjectOffsets
{
    public static interface ObjectOffset
    {
        Object getObject();

        int getOffset();
    }

    public int size()
    {
        return _objects.size();
    }

    public void add( Object o, int xOffset )
    {
        // Nulls are rejected before either list changes, so the two lists always stay the same
        // length.
        if ( o == null )
            throw new NullPointerException();

        _objects.add( o );
        _xOffsets.add( new Integer( xOffset ) );
    }

    private ArrayList _objects = new ArrayList();
    private ArrayList _xOffsets = new ArrayList();

    public Iterator iterator()
    {
        return new Iterator()
        {
            private int index = 0;

            public boolean hasNext()
            {
                return index < _objects.size();
            }

            public Object next()
            {
                if ( !hasNext() )
                {
                    throw new NoSuchElementException();
                }
                else
                {
                    return new ObjectOffset()
                    {
                        // Each view captures its position once and moves the iterator forward, so
                        // later calls on a view read the same pair.
                        private int position = index++;

                        public Object getObject()
                        {
                            return _objects.get( position );
                        }

                        public int getOffset()
                        {
                            return ((Integer) _xOffsets.get( position )).intValue();
                        }
                    };
                }
            }

            // Removal is not supported, since it would have to keep both lists in step.
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }
}
