/*
 * Helpers for splitting, comparing and normalising path strings, using either the local platform
 * separator or the forward slash used for remote paths. Most operations come in two forms: one
 * picks the separator by a boolean (LOCAL_PATH or NO_LOCAL_PATH), the other asks an IFileService
 * for it. REMOTE_FILESERVICE serves only to supply the remote separator; its file-building methods
 * all throw UnsupportedOperationException. Every method works on strings alone and never touches
 * the file system.
 */
package com.dranero.dtr.client.lib.util;

import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

public final class PathUtilities
{
  public static final char LOCAL_SEPARATOR_CHAR = File.separatorChar;
  public static final String REMOTE_SEPARATOR = "/";
  public static final String LOCAL_SEPARATOR = File.separator;
  /**
   * Readable names for the boolean arguments isLocalPath and isRelative.
   */
  public static final boolean LOCAL_PATH = true;
  public static final boolean NO_LOCAL_PATH = false;
  public static final boolean RELATIVE_PATH = true;
  public static final boolean NO_RELATIVE_PATH = false;
  /**
   * Fixed set of results returned by comparePaths, comparable by identity because the private
   * constructor allows no other instances.
   */
  public static class PathRelations
  {
    public static final PathRelations IDENTICAL = new PathRelations(
        "IDENTICAL" );
    public static final PathRelations FIRST_UNDER_SECOND = new PathRelations(
        "FIRST_UNDER_SECOND" );
    public static final PathRelations SECOND_UNDER_FIRST = new PathRelations(
        "SECOND_UNDER_FIRST" );
    public static final PathRelations DIFFERENT = new PathRelations(
        "DIFFERENT" );
    public final String name;
    private PathRelations( String name )
    {
      this.name = name;
    }
    public String toString()
    {
      return name;
    }
  }
  public static final IFileService REMOTE_FILESERVICE = new IFileService()
  {
    public IVirtualFile constructFile( IVirtualFile parent, String child )
    {
      throw new UnsupportedOperationException();
    }
    public IVirtualFile constructFile( String parent, String child )
    {
      throw new UnsupportedOperationException();
    }
    public IVirtualFile constructFile( String pathname )
    {
      throw new UnsupportedOperationException();
    }
    public InputStream constructFileInputStream( IVirtualFile path )
    {
      throw new UnsupportedOperationException();
    }
    public OutputStream constructFileOutputStream( IVirtualFile path )
    {
      throw new UnsupportedOperationException();
    }
    public String getSeparator()
    {
      return PathUtilities.REMOTE_SEPARATOR;
    }
    public char getSeparatorChar()
    {
      return PathUtilities.REMOTE_SEPARATOR.charAt( 0 );
    }
    public IVirtualFile createTempFile( String prefix, String suffix )
    {
      throw new UnsupportedOperationException();
    }
    public IVirtualFile createTempFile(
        String prefix,
        String suffix,
        IVirtualFile directory )
    {
      throw new UnsupportedOperationException();
    }
  };
  /**
   * Returns the text up to and including the last separator, ignoring one trailing separator. With
   * '/', both "a/b/c" and "a/b/c/" give "a/b/", and "/a" gives "/". A lone separator gives null. A
   * path with no separator gives "" when isRelative and null otherwise. Null or empty input gives
   * null.
   */
  public static String getParentPath( String path, boolean isLocalPath, boolean isRelative )
  {
    if( path == null || path.length() == 0 )
    {
      return null;
    }
    else
    {
      char separator = isLocalPath
          ? LOCAL_SEPARATOR_CHAR
          : REMOTE_FILESERVICE.getSeparatorChar();
      int lastSeparatorPos;
      if( StringUtilities.endsWith( path, separator ) )
      {
        if( path.length() <= 1 )
        {
          return null;
        }
        else
        {
          // The search starts before the final character so that a trailing separator is not taken
          // as the parent boundary.
          lastSeparatorPos = path.lastIndexOf( separator, path.length() - 2 );
        }
      }
      else
      {
        lastSeparatorPos = path.lastIndexOf( separator );
      }
      if( lastSeparatorPos >= 0 )
      {
        return path.substring( 0, lastSeparatorPos + 1 );
      }
      else
      {
        if( isRelative )
        {
          return "";
        }
        else
        {
          return null;
        }
      }
    }
  }
  /**
   * Same rules as the boolean form, with the separator taken from fileService.
   */
  public static String getParentPath(
      String path,
      IFileService fileService,
      boolean isRelative )
  {
    if( path == null || path.length() == 0 )
    {
      return null;
    }
    else
    {
      char separator = fileService.getSeparatorChar();
      int lastSeparatorPos;
      if( StringUtilities.endsWith( path, separator ) )
      {
        if( path.length() <= 1 )
        {
          return null;
        }
        else
        {
          lastSeparatorPos = path.lastIndexOf( separator, path.length() - 2 );
        }
      }
      else
      {
        lastSeparatorPos = path.lastIndexOf( separator );
      }
      if( lastSeparatorPos >= 0 )
      {
        return path.substring( 0, lastSeparatorPos + 1 );
      }
      else
      {
        if( isRelative )
        {
          return "";
        }
        else
        {
          return null;
        }
      }
    }
  }
  /**
   * Returns the text after the last separator, so "a/b/c" gives "c". For "a/b/c/" the trailing
   * separator is kept and the result is "c/". A path without a separator is returned whole; a lone
   * separator, null or empty input gives null.
   */
  public static String getName( String path, IFileService fileService )
  {
    if( path == null || path.length() == 0 )
    {
      return null;
    }
    else
    {
      char separator = fileService.getSeparatorChar();
      int lastSeparatorPos;
      if( StringUtilities.endsWith( path, separator ) )
      {
        if( path.length() <= 1 )
        {
          return null;
        }
        else
        {
          lastSeparatorPos = path.lastIndexOf( separator, path.length() - 2 );
        }
      }
      else
      {
        lastSeparatorPos = path.lastIndexOf( separator );
      }
      if( lastSeparatorPos >= 0 )
      {
        return path.substring( lastSeparatorPos + 1 );
      }
      else
      {
        return path;
      }
    }
  }
  /**
   * The ending is checked once, so a path ending in two separators is passed to stripLastCharacter
   * only a single time. Null and empty input are returned unchanged.
   */
  public static String preventTrailingSeparator(String path, boolean isLocalPath)
  {
    if(path == null || path.length() == 0)
    {
      return path;
    }
    else
    {
      char separator = isLocalPath
          ? LOCAL_SEPARATOR_CHAR
          : REMOTE_FILESERVICE.getSeparatorChar();
      
      if(StringUtilities.endsWith( path, separator ))
      {
        return StringUtilities.stripLastCharacter( path );
      }
      else
      {
        return path;
      }
    }
  }
  public static String preventTrailingSeparator(String path, IFileService fileService)
  {
    if(path == null || path.length() == 0)
    {
      return path;
    }
    else
    {
      char separator = fileService.getSeparatorChar();
      
      if(StringUtilities.endsWith( path, separator ))
      {
        return StringUtilities.stripLastCharacter( path );
      }
      else
      {
        return path;
      }
    }
  }
  /**
   * Appends the separator when it is missing, so "a/b" gives "a/b/". Null and empty input are
   * returned unchanged rather than becoming a lone separator.
   */
  public static String assureTrailingSeparator(String path, boolean isLocalPath)
  {
    if(path == null || path.length() == 0)
    {
      return path;
    }
    else
    {
      String separator = isLocalPath
          ? LOCAL_SEPARATOR
          : REMOTE_FILESERVICE.getSeparator();
      
      if(!path.endsWith( separator ))
      {
        return path.concat( separator );
      }
      else
      {
        return path;
      }
    }
  }
  public static String assureTrailingSeparator(String path, IFileService fileService)
  {
    if(path == null || path.length() == 0)
    {
      return path;
    }
    else
    {
      String separator = fileService.getSeparator();
      
      if(!path.endsWith( separator ))
      {
        return path.concat( separator );
      }
      else
      {
        return path;
      }
    }
  }
  /**
   * Splits with StringTokenizer, which skips empty segments, so "/a//b/" gives ["a", "b"]. Null or
   * empty input gives null, and a path made only of separators gives an empty array.
   */
  public static String[] chopPath(String path, boolean isLocalPath)
  {
    if(path == null || path.length() == 0)
    {
      return null;
    }
    String separator = isLocalPath
        ? LOCAL_SEPARATOR
        : REMOTE_FILESERVICE.getSeparator();
    StringTokenizer tokenizer = new StringTokenizer(path, separator);
    String[] array = new String[tokenizer.countTokens()];
    int i = 0;
    while( tokenizer.hasMoreTokens() )
    {
      array[i++] = tokenizer.nextToken();
    }
    return array;
  }
  /**
   * Strips one trailing separator from each path before comparing. A containment match must end at
   * a separator, so "a/bc" is not under "a/b". With '/', "a/b/c" against "a/b/" gives
   * FIRST_UNDER_SECOND. Neither path may be null.
   */
  public static PathRelations comparePaths(String firstPath, String secondPath, IFileService fileService)
  {
    String firstPathWork = firstPath;
    String secondPathWork = secondPath;
    String separator = fileService.getSeparator();
    if(firstPathWork.endsWith( separator ))
    {
      firstPathWork = firstPathWork.substring( 0, firstPathWork.length() - separator.length() );
    }
    if(secondPathWork.endsWith( separator ))
    {
      secondPathWork = secondPathWork.substring( 0, secondPathWork.length() - separator.length() );
    }
    // Comparison is case sensitive.
    if(firstPathWork.equals(secondPathWork))
    {
      return PathRelations.IDENTICAL;
    }
    else if(firstPathWork.startsWith(secondPathWork + separator))
    {
      return PathRelations.FIRST_UNDER_SECOND;
    }
    else if(secondPathWork.startsWith(firstPathWork + separator))
    {
      return PathRelations.SECOND_UNDER_FIRST;
    }
    else 
    {
      return PathRelations.DIFFERENT;
    }
  }
}
