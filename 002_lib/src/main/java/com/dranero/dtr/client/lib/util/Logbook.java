/*
 * Sends text written to four chapters (plain, info, warning, error) both to a console stream and
 * to a logging location. Each chapter is a TeePrintStream. Its first target is System.out or
 * System.err. Its second is a PrintStream that gathers bytes into lines and passes each finished
 * line to LOCATION at the matching severity. The static getters pick the caller's Logbook: one per
 * thread when the default connection pool runs in multithreading mode, one shared instance
 * otherwise. Depending on the which code, they return the tee, one side of it, or a stream that
 * discards everything. The setters replace only the console side, so the log side of an instance
 * never changes.
 */
package com.dranero.dtr.client.lib.util;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 *  There are four <em>chapters</em> defined in a logbook: 
 *  the <em>plain</em> chapter, <em>info</em> chapter,
 *  <em>warning</em> chapter, and <em>error</em> chapter.
 *  The method {@link #instanceGetPlainChapter(int)} (or the 
 *  alternative static method {@link #getPlainChapter(int)}) 
 *  returns a stream that can be written to. Depending on the
 *  value of the "which" parameter the outcome will be slightly
 *  different (see NONE, NO_LOG, LOG_ONLY, BOTH static fields).
 */
public class Logbook
{
  /**
   * Receives every completed line from the four log streams, at path, info, warning or error
   * severity.
   */
  static final Location LOCATION =
    Location.getLocation( Logbook.class );
  /**
   * Shared instance used when the default pool provider is not in multithreading mode. It is
   * created during class initialization, before TRANSIENT_CHAPTER below has been assigned.
   */
  private static Logbook g_singleThreadedInstance = new Logbook();
  /**
   * PrintStream over an output stream whose write methods do nothing, so anything that reaches the
   * underlying stream is dropped.
   */
  static class DumbPrintStream
    extends
      PrintStream
  {
    DumbPrintStream()
    {
      super(new OutputStream()
      {
        public void write( byte[] b )
          throws
            IOException
        {}
        public void write( byte[] b, int off, int len )
          throws
            IOException
        {}
        public void write( int b )
          throws
            IOException
        {}
      });
    }
  }
  /**
   * Passes each overridden print, println, write, flush and close call to two streams in turn,
   * first then second. The superclass stream only serves as a valid PrintStream base.
   */
  static class TeePrintStream
    extends
      DumbPrintStream
  {
    /**
     * For the instance built at class load, this initializer still reads TRANSIENT_CHAPTER as
     * unassigned. The non-null arguments given to the two-argument constructor are what make both
     * fields usable there.
     */
    private PrintStream _firstOut = TRANSIENT_CHAPTER;
    private PrintStream _secondOut = TRANSIENT_CHAPTER;
    TeePrintStream()
    {
      super();
    }
    /**
     * Sets only the first target; the second keeps its default.
     */
    TeePrintStream( PrintStream first )
    {
      setFirst( first );
    }
    TeePrintStream( PrintStream first, PrintStream second )
    {
      setFirst( first );
      setSecond( second );
    }
    /**
     * A null target is replaced by the discard stream, so the forwarding methods need no null
     * checks.
     */
    void setFirst( PrintStream first )
    {
      if( first != null )
      {
        _firstOut = first;
      }
      else
      {
        _firstOut = TRANSIENT_CHAPTER;
      }
    }
    void setSecond( PrintStream second )
    {
      if( second != null )
      {
        _secondOut = second;
      }
      else
      {
        _secondOut = TRANSIENT_CHAPTER;
      }
    }
    /**
     * Both checks run before they are combined, so the second stream's error state is queried even
     * when the first already reports an error.
     */
    public boolean checkError()
    {
      boolean firstCheck = _firstOut.checkError();
      boolean secondCheck = _secondOut.checkError();
      return firstCheck || secondCheck;
    }
    public void print( boolean b )
    {
      _firstOut.print( b );
      _secondOut.print( b );
    }
    public void print( char c )
    {
      _firstOut.print( c );
      _secondOut.print( c );
    }
    public void print( double d )
    {
      _firstOut.print( d );
      _secondOut.print( d );
    }
    public void print( float f )
    {
      _firstOut.print( f );
      _secondOut.print( f );
    }
    public void print( int i )
    {
      _firstOut.print( i );
      _secondOut.print( i );
    }
    public void print( long l )
    {
      _firstOut.print( l );
      _secondOut.print( l );
    }
    public void print( Object obj )
    {
      _firstOut.print( obj );
      _secondOut.print( obj );
    }
    public void print( char[] s )
    {
      _firstOut.print( s );
      _secondOut.print( s );
    }
    public void print( String s )
    {
      _firstOut.print( s );
      _secondOut.print( s );
    }
    public void println()
    {
      _firstOut.println();
      _secondOut.println();
    }
    public void println( boolean x )
    {
      _firstOut.println( x );
      _secondOut.println( x );
    }
    public void println( char x )
    {
      _firstOut.println( x );
      _secondOut.println( x );
    }
    public void println( char[] x )
    {
      _firstOut.println( x );
      _secondOut.println( x );
    }
    public void println( double x )
    {
      _firstOut.println( x );
      _secondOut.println( x );
    }
    public void println( float x )
    {
      _firstOut.println( x );
      _secondOut.println( x );
    }
    public void println( int x )
    {
      _firstOut.println( x );
      _secondOut.println( x );
    }
    public void println( long x )
    {
      _firstOut.println( x );
      _secondOut.println( x );
    }
    public void println( Object x )
    {
      _firstOut.println( x );
      _secondOut.println( x );
    }
    public void println( String x )
    {
      _firstOut.println( x );
      _secondOut.println( x );
    }
    public void close()
    {
      _firstOut.close();
      _secondOut.close();
    }
    public void flush()
    {
      _firstOut.flush();
      _secondOut.flush();
    }
    /**
     * Declared to throw IOException because PrintStream inherits write(byte[]) from
     * FilterOutputStream with that signature.
     */
    public void write( byte[] b )
      throws
        IOException
    {
      _firstOut.write( b );
      _secondOut.write( b );
    }
    public void write( byte[] b, int off, int len )
    {
      _firstOut.write( b, off, len );
      _secondOut.write( b, off, len );
    }
    public void write( int b )
    {
      _firstOut.write( b );
      _secondOut.write( b );
    }
  }
  /**
   * Gives each thread its own Logbook on first use, so in multithreading mode chapter changes made
   * through the setters stay within that thread.
   */
  private static ThreadLocal tls_multiThreadedInstanceHolder =
    new ThreadLocal()
  {
    protected Object initialValue()
    {
      return new Logbook();
    }
  };
  /**
   * The mode is checked on every call, so changing the pool's mode changes which instance later
   * calls see. Settings made on one instance are not carried over to the other.
   */
  private static Logbook getInstance()
  {
    if(ConnectionPool.isMultiThreadingModeForDefaultPoolProvider())
    {
      return (Logbook) tls_multiThreadedInstanceHolder.get();
    }
    else
    {
      return g_singleThreadedInstance;
    }
  }
  /**
   * Discard stream returned for NONE and for any unrecognised which value, and used in place of
   * null targets.
   */
  public static final PrintStream TRANSIENT_CHAPTER = new DumbPrintStream();
  /**
   * Codes for the which argument: NONE gives the discard stream, NO_LOG the console side only,
   * LOG_ONLY the log side only, and BOTH the tee itself.
   */
  public static final int NONE = 0;
  public static final int NO_LOG = 1;
  public static final int LOG_ONLY = 2;
  public static final int BOTH = 3;
  public static PrintStream getPlainChapter( int which )
  {
    return getInstance().instanceGetPlainChapter(which);
  }
  /**
   * NO_LOG and LOG_ONLY return the current target object, so a later setPlainChapter does not
   * affect a stream already handed out. BOTH returns the tee, which follows later changes.
   */
  private PrintStream instanceGetPlainChapter( int which )
  {
    switch( which )
    {
      case NO_LOG :
        return _standardOut._firstOut;
      case LOG_ONLY :
        return _standardOut._secondOut;
      case BOTH :
        return _standardOut;
      case NONE :
      default :
        return TRANSIENT_CHAPTER;
    }
  }
  public static PrintStream getPlainChapter()
  {
    return getInstance().instanceGetPlainChapter();
  }
  private PrintStream instanceGetPlainChapter()
  {
    return _standardOut;
  }
  public static void setPlainChapter( PrintStream standardOut )
  {
    getInstance().instanceSetPlainChapter(standardOut);
  }
  /**
   * Only the console side changes. Passing null falls back to the discard stream, so output then
   * reaches the log only.
   */
  private void instanceSetPlainChapter( PrintStream standardOut )
  {
    _standardOut.setFirst(standardOut);
  }
  public static PrintStream getInfoChapter( int which )
  {
    return getInstance().instanceGetInfoChapter(which);
  }
  /**
   * Same selection rules as the plain chapter, applied to the info tee.
   */
  private PrintStream instanceGetInfoChapter( int which )
  {
    switch( which )
    {
      case NO_LOG :
        return _infoOut._firstOut;
      case LOG_ONLY :
        return _infoOut._secondOut;
      case BOTH :
        return _infoOut;
      case NONE :
      default :
        return TRANSIENT_CHAPTER;
    }
  }
  public static PrintStream getInfoChapter()
  {
    return getInstance().instanceGetInfoChapter();
  }
  private PrintStream instanceGetInfoChapter()
  {
    return _infoOut;
  }
  public static void setInfoChapter( PrintStream infoOut )
  {
    getInstance().instanceSetInfoChapter(infoOut);
  }
  private void instanceSetInfoChapter( PrintStream infoOut )
  {
    _infoOut.setFirst(infoOut);
  }
  public static PrintStream getWarnChapter( int which )
  {
    return getInstance().instanceGetWarnChapter(which);
  }
  /**
   * Same selection rules as the plain chapter, applied to the warning tee.
   */
  private PrintStream instanceGetWarnChapter( int which )
  {
    switch( which )
    {
      case NO_LOG :
        return _warnOut._firstOut;
      case LOG_ONLY :
        return _warnOut._secondOut;
      case BOTH :
        return _warnOut;
      case NONE :
      default :
        return TRANSIENT_CHAPTER;
    }
  }
  public static PrintStream getWarnChapter()
  {
    return getInstance().instanceGetWarnChapter();
  }
  private PrintStream instanceGetWarnChapter()
  {
    return _warnOut;
  }
  public static void setWarnChapter( PrintStream warnOut )
  {
    getInstance().instanceSetWarnChapter(warnOut);
  }
  private void instanceSetWarnChapter( PrintStream warnOut )
  {
    _warnOut.setFirst(warnOut);
  }
  public static PrintStream getErrorChapter( int which )
  {
    return getInstance().instanceGetErrorChapter(which);
  }
  /**
   * Same selection rules as the plain chapter, applied to the error tee.
   */
  private PrintStream instanceGetErrorChapter( int which )
  {
    switch( which )
    {
      case NO_LOG :
        return _errorOut._firstOut;
      case LOG_ONLY :
        return _errorOut._secondOut;
      case BOTH :
        return _errorOut;
      case NONE :
      default :
        return TRANSIENT_CHAPTER;
    }
  }
  public static PrintStream getErrorChapter()
  {
    return getInstance().instanceGetErrorChapter();
  }
  private PrintStream instanceGetErrorChapter()
  {
    return _errorOut;
  }
  public static void setErrorChapter( PrintStream errorOut )
  {
    getInstance().instanceSetErrorChapter(errorOut);
  }
  private void instanceSetErrorChapter( PrintStream errorOut )
  {
    _errorOut.setFirst(errorOut);
  }
  /**
   * Turns printed bytes into log lines. Each byte is appended as a char until a newline arrives;
   * the collected text then goes to LOCATION.pathT and the buffer is emptied. The newline itself
   * is not included, and text with no final newline stays buffered until one is written.
   */
  private PrintStream _standardLog = new PrintStream( new OutputStream()
  {
    StringBuffer _buffer = new StringBuffer();
    public void write( int b )
      throws
        IOException
    {
      if( ( char ) b == '\n' )
      {
        LOCATION.pathT( _buffer.toString() );
        _buffer.setLength( 0 );
      }
      else
      {
        _buffer.append( ( char ) b );
      }
    }
  } );
  /**
   * Works like _standardLog, but each line goes to LOCATION.infoT.
   */
  private PrintStream _infoLog = new PrintStream( new OutputStream()
  {
    StringBuffer _buffer = new StringBuffer();
    public void write( int b )
      throws
        IOException
    {
      if( ( char ) b == '\n' )
      {
        LOCATION.infoT( _buffer.toString() );
        _buffer.setLength( 0 );
      }
      else
      {
        _buffer.append( ( char ) b );
      }
    }
  } );
  /**
   * Works like _standardLog, but each line goes to LOCATION.warningT.
   */
  private PrintStream _warnLog = new PrintStream( new OutputStream()
  {
    StringBuffer _buffer = new StringBuffer();
    public void write( int b )
      throws
        IOException
    {
      if( ( char ) b == '\n' )
      {
        LOCATION.warningT( _buffer.toString() );
        _buffer.setLength( 0 );
      }
      else
      {
        _buffer.append( ( char ) b );
      }
    }
  } );
  /**
   * Works like _standardLog, but each line goes to LOCATION.errorT.
   */
  private PrintStream _errorLog = new PrintStream( new OutputStream()
  {
    StringBuffer _buffer = new StringBuffer();
    public void write( int b )
      throws
        IOException
    {
      if( ( char ) b == '\n' )
      {
        LOCATION.errorT( _buffer.toString() );
        _buffer.setLength( 0 );
      }
      else
      {
        _buffer.append( ( char ) b );
      }
    }
  } );
  /**
   * Plain and info chapters print to System.out, warning and error to System.err. Each tee also
   * feeds a log stream declared above. Field initializers run in order, so those log streams must
   * stay declared first; otherwise setSecond would see null and substitute the discard stream.
   */
  private TeePrintStream _standardOut = new TeePrintStream( System.out,
      _standardLog );
  private TeePrintStream _infoOut = new TeePrintStream( System.out, _infoLog );
  private TeePrintStream _warnOut = new TeePrintStream( System.err, _warnLog );
  private TeePrintStream _errorOut = new TeePrintStream( System.err, _errorLog );
}
