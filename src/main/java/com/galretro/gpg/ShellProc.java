package com.galretro.gpg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
* An external proccess started from this JVM. Has an InputStream for output,
* an OutputStream for input, and a BufferedReader for System.err. You have to
* decide which of these is being read from; usually you want readLine() , which
* reads stderr, and/or getAllOutput(), which reads stdout.
*/
public class ShellProc
{

  static final int BLOCKSIZE_FOR_BINARY_WRITE = 0;

  public static final String newLine = System.getProperty("line.separator");
  Vector lines; /* cached lines */
  private Process p;
  ShellProc pipedFrom = null;
  String[] args;
  String stdIn;
  InputStream in;
  BufferedReader err;
  Reader reader; /* background reader collecting stdout */
  OutputStream out;
  OutputStream namedPipe;

  /** for echoing diagnostic output */
  PrintStream log = System.err;

  public ShellProc( String[] s )
  {
    args = s;
  }

  public ShellProc( List s )
  {
    args = new String[ s.size() ];
    s.toArray( args );
  }

  public ShellProc( String[] s, PrintStream p )
  {
    this( s );
    log = p;
  }

  public ShellProc( List s, PrintStream p )
  {
    this( s );
    log = p;
  }

  public void exec()
  {
    try
    {
      for( int i = 0; i < args.length; i++ )
      {
        pr( args[ i ] + " " );
      }
      pl();
      p = Runtime.getRuntime().exec( args );
      in = p.getInputStream();
      err = new BufferedReader(
             new InputStreamReader(
              p.getErrorStream() ) );
      out = p.getOutputStream();
    }
    catch (IOException e)
    {
      // The program could not be started: the failure is logged and thrown, as nothing can be
      // read from or written to it.
      echo( e );
      bomb( e.getMessage() );
    }
  }

  String cacheLine = null;
  boolean sameAgain = false;

  /**
  * Returns the next line from stderr.
  */
  public String readLine()
  {
    return readLine( null );
  }

  public String readLine( String start )
  {
    // return without reading if there's already a line waiting
    if( sameAgain && cacheLine != null )
    {
      sameAgain = false;
      return cacheLine;
    }

    try
    {
      cacheLine = err.readLine();
      pl( cacheLine );

      if( cacheLine == null )
        return null; // We've reached end of stream
      else if( /* any line */ start == null ||
               /* starts with what we're looking for*/
               (start != null && cacheLine.startsWith( start ))
      )
        return cacheLine;
      // else ignore this line and try again
      return readLine( start );
    }
    catch (IOException e)
    {
      cacheLine = null;
      return null;
    }
  }

  public String readStdout( boolean log, String encoding )
  {
    // getAllOutput() reads stdout to EOF, so nothing is left for this method once lines is set.
    if( lines != null )
      this.bomb( "Can't call readStdout() after having called getAllOutput()" +
                 " - stream is already closed" );
    try
    {
      String s = ShellProc.getLineFrom( this.in, encoding );
      if (log)
        pl( s );
      return s /* s==null at EOF */;
    }
    catch (IOException e)
    {
      echo( e );
      return null;
    }
  }

  /**
  * Sends the given String, followed by a line terminator, into stdin.
  */
  public void writeLine( String line )
  {
    try
    {
      if (!line.endsWith( newLine ))
        line = line + newLine;
      // Uses the platform default charset.
      byte[] b = line.getBytes();
      out.write( b );
      out.flush();
    }
    catch (IOException e)
    {
      // could be IllegalThreadStateException in p.exitValue() or "Broken pipe"
      Integer exitCode = null;
      try
      {
        // exitValue() throws while the process is still running. A non-null code therefore means
        // the write failed because the process had already exited.
        exitCode = new Integer(p.exitValue());
      }
      catch (IllegalThreadStateException ee)
      {}

      if( exitCode != null )
        pl( "Process has already terminated with exit code " +
            exitCode.intValue() );
      else
        echo( e );
    }
  }

  public byte[] writeCloseRead( byte[] b )
  {
    writeAndStartReader( b );
    return readDeferred();
  }

  public void startReader()
  {
    writeAndStartReader( new byte[0] );
  }

  public byte[] readDeferred()
  {
    if( reader == null )
      throw new IllegalStateException( "There is no deferred reader waiting to be read" );
    // Closing stdin gives the process EOF on its input. A process that reads until EOF would
    // otherwise never exit, and the join below would never return.
    closeStream();
    try
    {
      reader.myThread.join(); // block until the reader thread's finished
    }
    catch (InterruptedException e)
    {
      echo( e );
      return null;
    }
    // Chunks are joined in arrival order into one array of exactly resultSize bytes.
    byte[] r=new byte[reader.resultSize];
    int ptr = 0;
    for( Iterator i = reader.result.iterator(); i.hasNext(); )
	{
      byte[] b = (byte[])i.next();
      System.arraycopy( b, 0, r, ptr, b.length );
      ptr += b.length;
	}
    return r;
  }

  private static int readerCount = 0;

  private void writeAndStartReader( byte[] b )
  {
    // Only one Reader per ShellProc. A second start throws instead of splitting stdout between two
    // threads.
    if( reader != null )
      throw new IllegalStateException(
        "There is already a Reader listening to this ShellProc's output" );
    reader = new Reader();
    Thread t = new Thread( reader, "ShellProc reader " + (readerCount++) );
    reader.myThread = t;
    t.start();
    try
    {
      // The reader thread is started before this write so stdout is drained while stdin is being
      // filled. Otherwise a process whose output pipe fills could stall, with this write blocked
      // as well.
      out.write( b ); // out feeds the process's stdin
    }
    catch (IOException e)
    {
      echo( e );
    }
  }

  public void closeStream()
  {
    try
    {
      out.close();
    }
    catch (IOException e)
    {
      echo( e );
    }
  }

  public Vector getAllOutput( boolean monitorStdErr,
    String encoding /*null means binary*/ )
  {
    // Only the first call reads anything. Later calls return the same cached Vector whatever the
    // arguments are.
    if( lines == null )
    {
      lines = new Vector();
      try
	  {
        for ( ; ;)
        {
          // ready() does not block, so stderr lines are logged only while they are already
          // waiting, between stdout lines.
          if( monitorStdErr && err.ready() )
          {
            pl( "stdErr: " + err.readLine() );
          }
          else
          {
            String s = ShellProc.getLineFrom( in, encoding );
            if (s == null)
              break;
            pl( s );
            lines.add( s );
          }
        }
	  }
      catch (IOException e)
	  {
        echo( e );
	  }
    }
    return lines;
  }

  public void rewindLine()
  {
    // The buffer holds one line, so two rewinds without a read between them are rejected.
    if( sameAgain )
    {
      // sameness has achieved overflow!
      throw new IllegalStateException("ShellProc's buffer is only one line - " +
                               "attempt to call rewindLine() twice");
    }
    sameAgain = true;
  }

  public void destroy()
  {
    // A process that was never started (no data to decode) has nothing to end.
    if( p != null )
      p.destroy();
  }

/* Shortcuts */

  void pl()
  {
    if( log != null )
      log.println();
  }

  void pl( String s )
  {
    if( log != null )
      log.println( s );
  }

  void pr( String s )
  {
    if( log != null )
      log.print( s );
  }

  void bomb( String s )
  {
    pl( s );
    throw new IllegalStateException( s );
  }

  void echo( Exception e )
  {
    if( log != null )
      e.printStackTrace( log );
  }

/* Static utils */

/**
* Expects a byte-by-byte UTF-8 stream.
* Looks at every byte with bit 7 high, and treats the continuation bytes
* after it as part of the same multibyte character. Throws
* IllegalStateException if the decoded length doesn't match the prediction.
* If calling with binary data, be aware that intermediate \n characters
* will mark line ends.
*/
  static String getLineFrom( InputStream b, String encoding ) throws IOException
  {
    Vector bb = new Vector();
    int stringLen = 0; // No of characters in line according to UTF-8
    boolean inMultibyteChar = false;
    boolean hitEnd = false;

    for( ; ; )
    {
      int next = b.read();

      // The '\n' is consumed and never stored. A preceding '\r' stays in the returned string.
      if (next == '\n')
        break;
      else if (next == -1)
      {
        hitEnd = true;
        break;
      }
      else
      {
        bb.add( new Byte( (byte)next) );

        // Counts characters as the bytes arrive. With "utf-8", a byte above 0x7F starts a
        // character and the continuation bytes (10xxxxxx) after it are not counted; a four-byte
        // character is two Java chars. Example: "é" is C3 A9 and "€" is E2 82 AC, each giving
        // one predicted character, which matches the decoded length 1.
        if (!inMultibyteChar || (next & 0xC0) != 0x80)
        {
          stringLen += ( next >= 0xF0 && "utf-8".equals(encoding) ) ? 2 : 1;
          // Check for a high-bit-set char
          inMultibyteChar = ( next > 0xff/2  && "utf-8".equals(encoding) );
        }
      }
    }

    // Returns null only when EOF comes with no bytes collected. A last line without '\n' is still
    // returned, and "\n" just before EOF yields "".
    if( hitEnd && bb.size() == 0 )
      return null;

    byte[] line = new byte[ bb.size() ];
    Byte[] oline = new Byte[ bb.size() ];
    bb.toArray( oline );

    for (int i=0; i<line.length; i++)
      line[i] = oline[i].byteValue();

    if (encoding == null)
      return new String(line);
    else
    {
      String lineString = new String( line, encoding );
      if( lineString.length() != stringLen )
      {
        System.out.println( "actual line = " + lineString );
        System.out.println( "len = " + lineString.length() +
                            " predicted len = " + stringLen );
        throw new IllegalStateException( "Stream is not " +
                                  encoding );
      }
      return lineString;
    }
  }

  /**
  * Sucks data off the in stream until it hits EOF, and stashes it.
  */
  class Reader implements Runnable
  {
    List result = new ArrayList();
    int resultSize=0;
    Thread myThread;

    public void run()
    {
      try
      {
        for( ;; )
        {
          // available() can be 0, and read() into a zero-length array then returns 0 without
          // blocking. The numRead == 0 branch therefore falls back to a one-byte blocking read,
          // which is also the only way EOF is noticed while nothing is buffered.
          byte[] b = new byte[ ShellProc.this.in.available() ];
          int numRead = ShellProc.this.in.read( b );
          if( numRead == 0 )
          {
            byte[] b1 = new byte[1];
            int x = ShellProc.this.in.read();
            if( x == -1 )
              return; /* EOF */
            else
            {
              b1[0] = (byte) x;
              result.add( b1 );
              resultSize++;
            }
          }
          else if( numRead > 0 )
          {
            result.add( b );
            resultSize += b.length;
          }
          else if( numRead == -1 )
          {
            return; /* EOF */
          }
        }
      }
      catch(IOException e)
      {
        pl( Thread.currentThread().getName() + " Reader failed:" );
        echo( e );
      }
    }
  }
}
