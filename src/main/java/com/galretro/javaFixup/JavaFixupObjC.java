/*
 * Answers requests that JavaFixup posts as notifications named com.galretro.javaFixup. plus a
 * selector name. awakeFromNib registers this object once for each entry in SELECTORS, and each
 * handler reads its arguments from the notification's userInfo. answer() then writes any result
 * into the posting object's theResult field by reflection. NSNotificationCenter delivers a post
 * synchronously, so the result is already in place when the post returns to the poster.
 */
package com.galretro.javaFixup;

import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;

import java.lang.reflect.Field;

/**
* The Objective-C part of JavaFixup, instantiated in the main nib: it observes the
* com.galretro.javaFixup.* notifications that JavaFixup posts and answers each into the
* posting JavaFixup's theResult.
*/
public class JavaFixupObjC
{
  /**
   * Each entry is both the name of a handler here and the suffix of the notification name.
   * awakeFromNib binds them by spelling alone, so a new handler needs an entry here that matches
   * its method name.
   */
  static final String[] SELECTORS = { "ping", "format", "addToolTip", "removeToolTip",
    "removeAllToolTips", "whoAmI", "launchedApplications" };

  public void awakeFromNib()
  {
    for( int i = 0; i < SELECTORS.length; i++ )
      NSNotificationCenter.defaultCenter().addObserver( this,
        new NSSelector( SELECTORS[i], new Class[]{ NSNotification.class } ),
        "com.galretro.javaFixup." + SELECTORS[i], null );
  }

  public void ping( NSNotification n )
  {
    // Answering with the list of names lets the poster see which requests this object handles.
    answer( n, new NSArray( SELECTORS ) );
  }

  /**
  * Each %@ is replaced by the description of the next argument, and %% gives %.
  */
  public void format( NSNotification n )
  {
    String format = (String)n.userInfo().objectForKey( "format" );
    NSArray args = (NSArray)n.userInfo().objectForKey( "args" );
    StringBuffer sb = new StringBuffer();
    int next = 0;
    for( int i = 0; i < format.length(); i++ )
    {
      char c = format.charAt( i );
      // A lone % or a % at the very end falls to the plain branch and is copied as it is. The args
      // array needs at least as many entries as there are %@ markers.
      if( c == '%' && i + 1 < format.length() && format.charAt( i + 1 ) == '@' )
        sb.append( args.objectAtIndex( next++ ) );
      else if( c == '%' && i + 1 < format.length() && format.charAt( i + 1 ) == '%' )
        sb.append( '%' );
      else
      {
        sb.append( c );
        continue;
      }
      // Skips the second character of the two-character marker just handled. The plain branch
      // continues before this line, so plain characters advance by one only.
      i++;
    }
    answer( n, sb.toString() );
  }

  public void addToolTip( NSNotification n )
  {
    NSDictionary d = n.userInfo();
    // The tip is passed as the tool tip's user data, with this object as owner. The tag is
    // answered so the poster can later hand it back to removeToolTip.
    int tag = ((NSView)d.objectForKey( "view" )).addToolTipRect( (NSRect)d.objectForKey( "rect" ),
      this, d.objectForKey( "tip" ) );
    answer( n, new Integer( tag ) );
  }

  public void removeToolTip( NSNotification n )
  {
    NSDictionary d = n.userInfo();
    ((NSView)d.objectForKey( "view" )).removeToolTip( ((Integer)d.objectForKey( "tag" )).intValue() );
  }

  public void removeAllToolTips( NSNotification n )
  {
    ((NSView)n.userInfo().objectForKey( "view" )).removeAllToolTips();
  }

  public void whoAmI( NSNotification n )
  {
    answer( n, NSBundle.mainBundle().infoDictionary().objectForKey( "CFBundleName" ) );
  }

  public void launchedApplications( NSNotification n )
  {
    answer( n, NSWorkspace.sharedWorkspace().launchedApplications() );
  }

  /**
  * Notifications posted without a JavaFixup (removeToolTip, removeAllToolTips) want no answer.
  */
  private static void answer( NSNotification n, Object result )
  {
    if( n.object() == null )
      return;
    try
    {
      // theResult is looked up on JavaFixup itself, so a posting object of any other class ends in
      // the IllegalStateException below.
      Field f = JavaFixup.class.getDeclaredField( "theResult" );
      f.setAccessible( true );
      f.set( n.object(), result );
    }
    catch (Exception e)
    {
      throw new IllegalStateException( "Can't answer " + n.name() + ": " + e );
    }
  }
}
