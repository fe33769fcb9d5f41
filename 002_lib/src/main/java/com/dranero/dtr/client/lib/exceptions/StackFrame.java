/*
 * Wraps a single text line so that frames print, compare and hash by that string alone.
 */
package com.dranero.dtr.client.lib.exceptions;

public final
class StackFrame
{

  private String _line;


  StackFrame(final String line)
  {
    _line = line;
  }


  public String toString()
  {
    return _line;
  }


  public boolean equals(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (!(obj instanceof StackFrame))
    {
      return false;
    }

    // If the frame was built with a null line, this throws NullPointerException, and so does
    // hashCode.
    return (_line.equals(((StackFrame) obj)._line));
  }


  public int hashCode()
  {
    return _line.hashCode();
  }
}
