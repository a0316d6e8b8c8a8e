package com.galretro.javaFixup;

import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSRect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
* JavaFixup libs send the methods in here to the Objective-C world using
* NSNotification. It also checks that the Objective-C part of JavaFixup
* is running so that notifications won't just get eaten.
*/
public class JavaFixup
{
  public static int MAX_ABSOLUTE_VOL = 256;
  public static float MAX_LINEAR_VOL = 8.0f;

  private static float apparentVol = -1;

  private static boolean connected = false;
  private Object theResult;

  static void checkConnect()
  {
    // The check succeeds at most once per JVM. Every failure throws and leaves connected false, so
    // the next call retries.
    if( connected )
      return;
    JavaFixup j = new JavaFixup();
    NSNotificationCenter.defaultCenter().postNotification(
      "com.galretro.javaFixup.ping", j );
    // postNotification delivers synchronously, so the Objective-C observer must have stored its
    // answer in theResult before this line runs. If it is still null, no observer is running.
    NSArray resA = (NSArray)j.theResult;
    if( resA != null )
    {
      connected = true;
      // check that the objective-c level implements all selectors
      String[] cMethodsA = new String[ resA.count() ];
      resA.getObjects( cMethodsA );
      List cMethods = Arrays.asList( cMethodsA );
      Method[] jMethods = j.getClass().getDeclaredMethods();
      for( int i = 0; i < jMethods.length; i++ )
	  {
        // Only methods whose modifiers are exactly public static must be listed by the bridge.
        // Names starting with "volume" are exempt, and so are private or non-static helpers such
        // as send and checkConnect.
        if( jMethods[i].getModifiers() == Modifier.PUBLIC+Modifier.STATIC &&
            !cMethods.contains( jMethods[i].getName() ) &&
            !jMethods[i].getName().startsWith( "volume" ) )
          throw new IllegalStateException( "The method " + jMethods[i].getName() +
                                           " is not implemented by the Objective-C bridge" );
	  }
    }
    else
      throw new IllegalStateException( "The Objective-C part of JavaFixup is not " +
                                       "running. Make sure a JavaFixup Obj-C " +
                                       "instance has been instantiated in " +
                                       "Interface Builder" );
  }

  public static int addToolTip( NSView view,
    String tip, NSRect rect )
  {
    if( (view==null) || (rect==null) || (tip==null) )
      throw new IllegalArgumentException( "None of the tooltip, the view it is " +
                                          "definied in nor the rect it covers can be null." );
    NSDictionary nsd=new NSDictionary(
      new Object[]{ view, tip, rect },
      new Object[]{ "view", "tip", "rect" } );
    JavaFixup j=new JavaFixup();
    send( "com.galretro.javaFixup.addToolTip", j, nsd );
    // The returned Integer is the tag that removeToolTip() expects.
    return ((Integer)j.theResult).intValue();
  }

  /**
  * Removes all tooltips in view.
  */
  public static void removeAllToolTips( NSView view )
  {
    NSDictionary nsd=new NSDictionary(
      view, "view");
    // The owner is null because no result is expected back.
    send( "com.galretro.javaFixup.removeAllToolTips", null, nsd );
  }

  /**
  * Removes the rect given by tag, which should be the result of a call to
  * addToolTip().
  */
  public static void removeToolTip( NSView view, int tag )
  {
    NSDictionary nsd=new NSDictionary(
      new Object[]{view, new Integer( tag )},
      new Object[]{"view", "tag" });
    send( "com.galretro.javaFixup.removeToolTip", null, nsd );
  }

  /**
  * Returns the identity string reported by the Objective-C side.
  */
  public static String whoAmI()
  {
    JavaFixup j = new JavaFixup();
    send( "com.galretro.javaFixup.whoAmI", j, null );
    return (String)j.theResult;
  }

  /**
  * Returns the launched applications, as reported by the Objective-C side.
  */
  public static NSArray launchedApplications()
  {
    JavaFixup j = new JavaFixup();
    send( "com.galretro.javaFixup.launchedApplications",  j, null );
    return (NSArray) j.theResult;
  }

  /**
  * For random uses of the Objective-C format string with NSArrays.
  */
  public static String format( String format, NSArray args )
  {
    JavaFixup j = new JavaFixup();
    NSDictionary nsd = new NSDictionary(
      new Object[]{ format, args },
      new Object[]{ "format", "args" } );
    send( "com.galretro.javaFixup.format", j, nsd );
    return (String) j.theResult;
  }

/* private further */

  private static void send( String notification, Object owner, NSDictionary nsd )
  {
    // Each call checks first, so any public method throws IllegalStateException when the
    // Objective-C part is absent.
    checkConnect();
    NSNotificationCenter.defaultCenter().postNotification(
      notification, owner, nsd );
  }
}
