package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.deltavlib.IMemberIterator;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Tree based on resource members, optimized for efficient use of 
 * memory to store the deeep tree structure.
 *
 */
public class MemberTree extends IndexTree {

    
    /**
     * Root key. All other keys are indexes into members, so -1 cannot clash with them.
     */
    static final int ROOT_KEY = -1;
    private String parentPath;

    private IResource[] members;
    

    /**
     * Checks only that childPath starts with parentPath followed by a separator, so deeper
     * descendants pass too. Nesting comes from the sort order and the recursion in buildSubTree.
     * Example: parent "/a" gives childStartPos 3, so "/a/b" passes and "/ab" fails. parentPath
     * must not be empty.
     */
    public static boolean isDirectChildOfParent(String childPath, String parentPath) {

        int childStartPos = parentPath.length();
        if (parentPath.charAt(childStartPos - 1) != '/') {
            childStartPos ++;
        }
        // the child path must continue the parent path after a separator
        return childPath.length() > childStartPos
            && childPath.charAt(childStartPos - 1) == '/'
            && childPath.startsWith(parentPath);
    }

    
    /**
     * Orders paths by character, with the separator before every other character.
     */
    private static int comparePaths(String path1, String path2) {
        return path1.replace('/', '\0').compareTo(path2.replace('/', '\0'));
    }

    /**
     * Sorts the members so that a collection precedes the members it contains.
     */
    private void performDepthFirstSort() {        
        // A path that is a prefix of another sorts first. Differing paths that are not
        // prefixes of each other are ordered by comparePaths, keeping descendants together.
        Comparator comp = new Comparator() {
            
            public int compare(Object o1, Object o2) {
                final String path1 = ((IResource)o1).getEncodedPath();
                final String path2 = ((IResource)o2).getEncodedPath();
                
                int len1 = path1.length();
                int len2 = path2.length();
                
                if (len1 == len2) {
                    // length is equal
                    return path1.equals(path2) 
                        ? 0 // identity
                        : comparePaths(path1, path2);
                        // separator sorts before other characters
                }
                if (len1 > len2) {
                    return path1.startsWith(path2) 
                        ? 1 // shorter is first
                        : comparePaths(path1, path2);
                }
                // len2 > len1
                return path2.startsWith(path1) 
                    ? -1 // shorter is first
                    : comparePaths(path1, path2);
            }
         };

         Arrays.sort(members, comp); 
    }
    


    /**
     * Builds recursive this sub tree from the flat depth-first ordered
     * member status. Hierarchy is build using the path prefixes to find
     * out what are the members directly contained in collections.
     * 
     * 
     * @param parentIndex has to be called with -1, has recursion start handle
     * @return returns the maximal index of all children (direct, and their children)
     * @throws VcmFailure
     */
    private int buildSubTree(int parentIndex) throws  VcmFailure {
        
        // -1 stands for the root and equals ROOT_KEY, so addChild(-1, i) attaches to the root.
        final String currentParentPath = parentIndex == -1 ? parentPath : members[parentIndex].getEncodedPath(); 
        
        int i = parentIndex + 1;
        while (i < members.length) {
            String childPath = members[i].getEncodedPath();
            if (!isDirectChildOfParent(childPath, currentParentPath)) {
                // first member found that 
                // does not belong to current sub-tree
                return i - 1;
            }
            addChild(parentIndex, i);

            // may result in subsequent children of a current member
            if (members[i].isCollection()) {
                // The recursion consumes the collection's descendants and returns the last index
                // it used, so the i++ below moves to the first member not yet placed.
                i = buildSubTree(i);
            }
            i++;
        }

        // all members are used up.
        return members.length;
    }


    
    private void writeTree(PrintStream stream, int parentKey, int depth) {
        // indentation, e.g. "|       |......." for depth 1
        int delta = 8;
        // Every delta-th column is '|', and columns at or beyond depth * delta are '.'. Depth 0
        // gives "|.......".
        char[] depthAlign = new char[(depth + 1) * delta];
        Arrays.fill(depthAlign, ' ');

        for (int i = 0; i < depthAlign.length; i++) {
            if (i % delta == 0) {
                depthAlign[i] = '|';
            }
            else if (i / delta >= depth) {
                depthAlign[i] = '.';
            }
        }
        
        IndexIterator it = this.getChildrenIterator(parentKey);
        if (it == null) {
            return;
        }
        int i = 0;
        while (it.hasNext()) {
            int parentIndex = it.next();
            IResource resource = members[parentIndex];

            stream.print(depthAlign);
            stream.println(resource.getName());
            
            // writeTree declares no checked exception, so a VcmFailure from isCollection is
            // rethrown unchecked.
            try {
                if (resource.isCollection()) {
                    writeTree(stream, parentIndex, depth + 1);
                }
            }
            catch (VcmFailure e) {
                throw new IllegalStateException("expected intialized resource");
            }
        }
    }


    /**
     * A null array fails with NullPointerException on members.length before setMembers runs. Size
     * members.length + 1 gives room for the root and every member.
     */
    public MemberTree(IResource[] members) throws VcmFailure {
        // sets the root to -1 and storage to members.length + 1
        super(MemberTree.ROOT_KEY, members.length + 1);
        setMembers(members);
    }
    

    
    private void setMembers(IResource[] members) throws  VcmFailure {
        
        if (members == null) {
            throw new NullPointerException();
        }
        if (members.length > 0) {
            this.members = members;
            performDepthFirstSort();

            // Taken from the first member after sorting. All top-level members are expected to
            // sit under this path.
            this.parentPath = PathUtil.getParentPath(members[0].getEncodedPath());

            buildSubTree(-1); // -1 is root

        }
        else {
            // An empty array leaves only the root, so getTopLevelMembers returns null.
            this.members = null;
            this.parentPath = null;
        }
    }


    /**
     * Returns null when there are no members or none is attached to the root.
     */
    public IMemberIterator getTopLevelMembers() {
        if (members == null) {
            return null;
        }
        IndexIterator indexIt = this.getChildrenIterator(MemberTree.ROOT_KEY);
        if (indexIt == null) {
            return null;
        }
        return new Iterator(indexIt);
    }
    
    
    public void printTree(PrintStream stream) {
        writeTree(stream, MemberTree.ROOT_KEY, 0);
    }
    
    
    // ============================ LOCAL IMPLEMENTATION ======================

    private class Iterator implements IMemberIterator {
    
        private IndexIterator indexIt;
        /**
         * Stays ROOT_KEY until nextMember is called, so membersOfCurrent throws before the first
         * step.
         */
        private int currentKey = ROOT_KEY;

        private Iterator(IndexIterator memberIndexIt) {
            if (memberIndexIt == null) {
                throw new NullPointerException();
            }
            indexIt = memberIndexIt;
        }

        public boolean hasNext() {
            return indexIt.hasNext();
        }

        public IResource nextMember() {
            if (indexIt.hasNext()) {
                currentKey = indexIt.next();
                return members[currentKey];
            }
            throw new NoSuchElementException();
        }

        public IMemberIterator membersOfCurrent() {
            if (currentKey < 0) {
                throw new NoSuchElementException();
            }
            IndexIterator it = MemberTree.this.getChildrenIterator(currentKey);
            // Null rather than an empty iterator when the current member has no children.
            if (it == null) {
                return null;
            }
            return new Iterator(it);
        }

        /**
         * Size of the whole level, not the number of members remaining.
         */
        public int memberCount() {
            return indexIt.count();
        }
    }
}
