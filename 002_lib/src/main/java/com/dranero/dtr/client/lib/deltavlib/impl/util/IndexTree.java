package com.dranero.dtr.client.lib.deltavlib.impl.util;

import java.util.NoSuchElementException;

/**
 * Tree based on integer indexes as values and keys. Optimized for efficient use of 
 * memory to store the deeep structure.
 *
 */
public class IndexTree {

    /**
     * Parallel arrays indexed by slot. Slot 0 is the "none" value for child and sibling links, and
     * entries start at slot 1 with the root.
     */
    int[] keys;
    
    /**
     * Slot of the first child, 0 if there is none. Slots are stored as char, so they cannot exceed
     * 65535.
     */
    char[] leftChildren;
    
    /**
     * Slot of the next sibling to the right, 0 for the last child.
     */
    char[] rightSiblings;

    /**
     * Next free slot. Slot 1 holds the root, so this is always the number of stored entries plus
     * one.
     */
    char nextIndex = 2;
    
    
    /**
     * Constructor for the root of the tree.
     * 
     * @param rootKey
     * @param size
     */
    public IndexTree(int rootKey, int size) {
        // Slots 1..size are usable, so the tree holds the root plus size - 1 children. A further
        // addChild runs past the arrays and throws ArrayIndexOutOfBoundsException.
        keys = new int[size + 1];
        leftChildren = new char[size + 1];
        rightSiblings = new char[size + 1];
        
        keys[1] = rootKey;
        leftChildren[1] = 0;
        rightSiblings[1] = 0;
    }
    

    /**
     * Adds a new parent entry / child relation. Must be called for each vs-path of
     * the resources of this tree. Note that the child
     * needn't be yet available!
     *   
     * @param parentKey identifies the parent entrie
     * @param newKey identifies the child entry to be added as child of the parent entrie
     */
    public void addChild(int parentKey, int newKey) {
        // The parent lookup walks the tree from the root, so each add costs time proportional to
        // the entries already stored. With duplicate keys, the first match in depth-first order is
        // used.
        char parentIndex = findKey(parentKey, (char)1); 
        if (parentIndex == 0) {
            throw new IllegalArgumentException("Parent key " + parentKey + " not found when adding child " + newKey + ".");
        }
        keys[nextIndex] = newKey;
        leftChildren[nextIndex] = 0;
        rightSiblings[nextIndex] = 0;
        
        // Appending at the end of the sibling chain keeps children in insertion order, which is
        // the order getChild and getIndexOfChild count in.
        if (leftChildren[parentIndex] != 0) {
            int siblingIndex = leftChildren[parentIndex];
            while (rightSiblings[siblingIndex] != 0) {
                siblingIndex = rightSiblings[siblingIndex];
            }
            // now we are at the right end
            rightSiblings[siblingIndex] = nextIndex;
        }
        else {
            leftChildren[parentIndex] = nextIndex;
        }
        
        nextIndex++;
    }

    
    /**
     * Get the key identifier of the parent of this entry
     * 
     * @param childKey the id of the entry to scan for its parent
     * @return the id of the parent entry, -1 if not found
     */
    public int getParent(int childKey) {
        // No slot links to the root, so the root is answered before the scans below.
        if (keys[1] == childKey) {
            return -1; // root itself
        }
        char childIndex = findKey(childKey, (char)1);

        if (childIndex == 0) {
            return -1;
        }

        // Only the leftmost child is linked from its parent's leftChildren entry, so first walk
        // left through the siblings. Each step scans rightSiblings, so this is quadratic in the
        // sibling count.
        char parentIndex = childIndex;
        char leftSiblingIndex = getLeftSiblingIndex(childIndex);
         // search for the oldest sibling
        while (leftSiblingIndex != 0) {
            childIndex = leftSiblingIndex;
            leftSiblingIndex = getLeftSiblingIndex(childIndex);
        }
        // search for its parent
        
        
        // lower addresses first
        for (int i = childIndex - 1; i >= 0; i--) {
            if (leftChildren[i] == childIndex) {
                parentIndex = (char)i;
                return keys[parentIndex];
            }
        }
        // higher addresses last
        for (int i = childIndex + 1; i <= leftChildren.length; i++) {
            if (leftChildren[i] == childIndex) {
                parentIndex = (char)i;
                return keys[parentIndex];
            }
        }
        
        return -1;
    }
    
    
    /**
     * Get one of the children of a parent identified by the parentKey value.
     * 
     * @param parentKey Identifies the parent instance
     * @param index of the child to be determined. Must be lower than the number
     *              of children, otherwise -1 will be returned. 
     * 
     * @return the id of the child, -1 if the index is out of bound
     */
    public int getChild(int parentKey, int index) {

        char parentIndex = findKey(parentKey, (char)1);
        
        if (parentIndex == 0) {
            return -1;
        }

        int siblingIndex = leftChildren[parentIndex];
        if (siblingIndex == 0) {
            return -1;
        }
        
        // Steps index times along the sibling chain. A negative index behaves like 0.
        while (index > 0) {
            siblingIndex = rightSiblings[siblingIndex];
            if (siblingIndex == 0) {
                return -1;
            }
            index--;
        }

        return keys[siblingIndex];
    }
    

    /**
     * Retrieve the number of direct children of a specified id
     * 
     * @param parentKey the id query its children
     * @return the number of this entry children (possible 0)
     */
    public int getChildCount(int parentKey) {

        char parentIndex = findKey(parentKey, (char)1);
        int count = 0;

        if (parentIndex == 0) {
            return 0;
        }

        char childIndex = leftChildren[parentIndex];
        while (childIndex != 0) {
            count++;
            childIndex = rightSiblings[childIndex];
        }
        return count;
    }
    
    
    /**
     * Retrieves all direct children of the entry with the parentKey. 
     * 
     * @param parentKey Identifies the parent to query
     * @return array of all direct children of the parent. 
     *         Returns an empty array in case of no children   
     */
    public int[] getChildren(int parentKey) {
        int count = getChildCount(parentKey);
        if (count == 0) {
            return new int[0];
        }
        
        int[] children = new int[count];
        int i = 0;
        
        char parentIndex = findKey(parentKey, (char)1);
        char childIndex = leftChildren[parentIndex];
        while (childIndex != 0) {
            children[i] = keys[childIndex];
            childIndex = rightSiblings[childIndex];
            i++;
        }
        
        return children;
    }


    public IndexIterator getChildrenIterator(int parentKey) {


        // Returns null rather than an empty iterator when the key is unknown or has no children,
        // so callers must check for null.
        final int childCount = getChildCount(parentKey);
        if (childCount == 0) {
            return null;
        }

        final char parentIndex = findKey(parentKey, (char)1);

        IndexIterator it = new IndexIterator() {

            private char childIndex = leftChildren[parentIndex];

            public boolean hasNext() {
                return childIndex != 0;
            }

            public int count() {
                return childCount;
            }

            public int next() {
                if (childIndex != 0) {
                    int returnIndex = keys[childIndex];
                    childIndex = rightSiblings[childIndex];
                    return returnIndex;
                }
                else {
                    throw new NoSuchElementException();
                }
            }
            
        };
        return it;
    }
    
    
    /**
     * Retrieves the index of the childKey of one of the direct children of
     * the parentKey. 
     * 
     * @param parentKey Query's parent
     * @param childKey id of the wanted child
     * @return the index of that child, -1 if the childKey is not a child of the
     *         parent
     */
    public int getIndexOfChild(int parentKey, int childKey) {
        int index = 0;
        // An unknown parent gives slot 0, whose leftChildren entry is always 0, so the result is
        // -1 rather than an exception.
        int parentIndex = findKey(parentKey, (char)1);
        char childIndex = leftChildren[parentIndex];
        if (childIndex == 0) {
            return -1;
        }
        do {
            if (keys[childIndex] == childKey) {
                return index;
            }
            index++; 
            childIndex = rightSiblings[childIndex];
        } while (childIndex != 0);
        
        return -1;
    }


    /**
     * The depth of the entry identified by the key value parameter. The
     * root has a depth of 0.
     * 
     * @param key entry to query its depth
     * @return the depth of the entry, -1 if not found
     */
    public int getDepth(int key) {
        // One-element array, so the recursive helper can update a shared counter.
        int[] depth = new int[] { 0 };
        if (findDepth(key, (char)1, depth) == 0) {
            return -1;
        }

        return depth[0];
    }
    
    
    /**
     * The recursive depth-sorted children of a entry. 
     * 
     * @param parentKey the id of the parent to query
     * @return ALL children in depth-first order of traversal 
     */
    public int[] getRecursiveChildren(int parentKey) {
        // An unknown parent gives slot 0 and so an empty result. The parent itself is never
        // included.
        char startIndex = findKey(parentKey, (char)1);

        // The total entry count is an upper bound on the descendants. The result is trimmed to
        // cursor below.
        int[] depthKeys = new int[nextIndex - 1];
        int cursor = 0;
        char childIndex = leftChildren[startIndex];
        while (childIndex != 0) {
            cursor = fillDepthKeys(childIndex, depthKeys, cursor);
            childIndex = rightSiblings[childIndex];
        }
        int [] dKeys = new int[cursor];
        for (int i = 0; i < cursor; i++) {
            dKeys[i] = depthKeys[i];
        }
        return dKeys;
    }
    
    
    /**
     * Query the given entry id if it is a leaf, meaning
     * that there is no parent to any other key value.
     * 
     * @return true if this entry is not involved as parent
     */
    public boolean isLeaf(int key) {
        // An unknown key is reported as not a leaf.
        int keyIndex = findKey(key, (char)1);
        if (keyIndex == 0) {
            // invalid key
            return false;
        }
        return leftChildren[keyIndex] == 0;
    }


    public int[] keys() {
        // Keys come out in slot order, which is insertion order with the root first, not tree
        // order.
        int[] k = new int[nextIndex - 1];
        for (int i = 0; i < k.length; i++) {
            // entries are stored from index 1 on
            k[i] = keys[i + 1];
        }
        return k;
    }


    // PRIVATE SEARCH HELPER
    
    /**
     * @param value the value to search for. Here always unique!
     * @param startIndex from where to search downward.
     * 
     * @return the child where the value was found. 0 if not
     */
    private char findKey(int value, char startIndex) {
        if (startIndex == 0) {
            return 0;
        }
        if (keys[startIndex] == value) {
            return startIndex;
        }

        // Preorder search. The recursion depth equals the tree depth.
        char childIndex = leftChildren[startIndex];
        while (childIndex != 0) {
            char recursiveIndex = findKey(value, childIndex);
            if (recursiveIndex != 0) {
                return recursiveIndex;
            }
            childIndex = rightSiblings[childIndex];
        }
        return 0;
    }
    
    
    private char findDepth(int value, char startIndex, int[] depth) {
        if (startIndex == 0) {
            return 0;
        }
        if (keys[startIndex] == value) {
            return startIndex;
        }

        char childIndex = leftChildren[startIndex];
        while (childIndex != 0) {
            // Count one level before descending and undo it on backtrack, so on a hit depth[0] is
            // the number of edges from startIndex. Example: for root, child A and grandchild B,
            // searching B gives 2.
            depth[0] = depth[0] + 1;
            char recursiveIndex = findDepth(value, childIndex, depth);
            if (recursiveIndex != 0) {
                return recursiveIndex;
            }
            depth[0] = depth[0] - 1;

            childIndex = rightSiblings[childIndex];
        }
        return 0;
    }

    /**
     * Writes the subtree at startIndex in preorder, starting at cursor, and returns the next free
     * position.
     */
    private int fillDepthKeys(char startIndex, int[] depthKeys, int cursor) {
        depthKeys[cursor] = keys[startIndex];
        cursor++;
        char childIndex = leftChildren[startIndex];
        while (childIndex != 0) {
            cursor = fillDepthKeys(childIndex, depthKeys, cursor);
            childIndex = rightSiblings[childIndex];
        }
        return cursor;
    }
    

    /**
     * Finds the slot whose right-sibling link points at index, or 0 for a leftmost child. Slot 0
     * never matches, because its link stays 0 and index is nonzero.
     */
    private char getLeftSiblingIndex(char index) {
        
        // lower addresses first
        for (int i = index - 1; i >= 0; i--) {
            if (rightSiblings[i] == index) {
                return (char)i;
            }
        }

        // higher addresses last
        for (int i = index + 1; i < rightSiblings.length; i++) {
            if (rightSiblings[i] == index) {
                return (char)i;
            }
        }
        
        return 0;
    }
    

    /**
     * count() is the total number of children, not the number remaining.
     */
    public interface IndexIterator {
        boolean hasNext();
        int count();
        
        int next();
    }
}
