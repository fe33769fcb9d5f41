package com.dranero.dtr.client.lib.util;

/** General String utility methods. */
public final class StringUtilities {

    /** The empty string. */
    public static final String EMPTY_STRING = "";

    /** Returns {@code true} if given string is {@code null} or the empty string.
     *  @param s
     *      the string to be checked
     *  @return
     *      true iff the given Unicode string is null or the empty string
     */
    public static boolean isEmpty( String s ) {
        return s == null || s.length() == 0;
    }

    /** Strips last character from given string.
     *  @param s
     *      a non-empty string
     */
    public static String stripLastCharacter( String s ) {
        // Null or empty input fails with IllegalArgumentException rather than an index error from
        // substring.
        if ( s == null || s.length() == 0 ) throw new IllegalArgumentException( "Can't strip last character from empty string" );
        return s.substring( 0, s.length() -1 );
    }

    /** Does the given string end with the given character?
     *  @param s
     *      the string to check
     *  @param c
     *      the character to check
     */
    public static boolean endsWith( String s, char c ) {
        if ( s == null || s.length() == 0 ) return false;  // covers the case of isEmpty( s )
        return s.charAt( s.length() -1 ) == c;
    }

    /** If there is at most one star, match the specimen.
     *  @param pattern
     *      the pattern that might contain a single star
     *  @param specimen
     *      the specimen matching against the pattern
     */
    public static boolean matchesWithAtmostOneStar( String pattern, String specimen ) {
        // A null specimen matches only a null pattern, and a null pattern matches no non-null
        // specimen.
        if ( specimen == null ) return pattern == null;
        if ( pattern  == null ) return false;
        // At this point, both arguments are effectively non-null.
        int anyregion = pattern.indexOf( '*' );
        // Only the first star splits the pattern; any later star must appear literally in the
        // suffix. For example, "a*b" matches "ab" and "axyb", and "*" alone matches any non-null
        // string.
        if ( anyregion >= 0 ) {
            // Pattern contains a star: match prefix and postfix.
            return    specimen.length() >= pattern.length() - 1
                   && specimen.startsWith( pattern.substring(           0  , anyregion )           )
                   && specimen.endsWith(   pattern.substring( anyregion +1                           ) )
            ;
        } else {
            // No star in the pattern: return only true for equal strings.
            return specimen.equals( pattern );
        }
    }

    /** Concatenate arrays of Strings.
     *  @param a1
     *      the first array
     *  @param a2
     *      the second array
     */
    public static String[] concatenateStringArrays( String[] a1, String[] a2 ) {
    	// Both arrays must be non-null. a1 comes first and a2 follows, so lengths 2 and 3 give a
    	// result of 5.
    	String[] result = new String[ a1.length + a2.length ];
    	System.arraycopy( a1, 0, result, 0, a1.length                   );
    	System.arraycopy( a2, 0, result,    a1.length, a2.length );
        return result;
    }
    
    /** Replace in given text all occurrences of the given substring.
     *  If any argument is null, return text unchanged.
     *  @param text
     *      the original text
     *  @param substring
     *      the old substring to eliminate
     *  @param substitute
     *      the new substitute for the substring
     */
    public static String replace( String text, String substring, String substitute ) {
        if ( text == null || substring == null || substitute == null || substring.length() == 0 ) return text;
        StringBuffer ret = new StringBuffer();
        int lastIndex = 0;
        int nextIndex = text.indexOf( substring );
        while ( nextIndex != -1 ) {
            ret.append( text.substring( lastIndex, nextIndex ) ).append( substitute );
            // Scanning resumes after the replaced match, so matches never overlap and the
            // substitute is never rescanned. For example, replacing "aa" by "b" in "aaa" gives
            // "ba".
            lastIndex = nextIndex + substring.length();
            nextIndex = text.indexOf( substring, lastIndex );
        }
        // Appends whatever follows the last match, or the whole text if nothing matched.
        if ( lastIndex < text.length() ) ret.append( text.substring( lastIndex ) );
        return ret.toString();
    }
}
