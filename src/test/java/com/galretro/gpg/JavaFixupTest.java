/*
 * Loads the MainMenu nib into the shared application, which sets up the GpgController delegate and
 * JavaFixup's Objective-C part. JavaFixup's static calls then go through that part. System.out is
 * redirected into a buffer because showing a window prints its tooltips. The buffer is reset
 * before each showing, and the original stream is restored in finally.
 */
package com.galretro.gpg;

import static org.junit.jupiter.api.Assertions.*;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSRect;
import com.galretro.javaFixup.JavaFixup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** JavaFixup's public calls, through its Objective-C part as the main nib makes it. */
class JavaFixupTest
{
	@Test
	void callsGoThroughTheObjectiveCPartOfTheMainNib() throws Exception
	{
		NSApplication app = NSApplication.sharedApplication();
		PrintStream out = System.out;
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(screen, true));
		try
		{
			assertTrue(NSApplication.loadNibNamed("MainMenu", app));
			// The controller is reached by reflection on NSApplication's delegate field.
			Field delegate = NSApplication.class.getDeclaredField("delegate");
			delegate.setAccessible(true);
			GpgController c = (GpgController)delegate.get(app);

			// Each %@ takes the next array element in order, and %% yields a single percent sign.
			assertEquals("50% of Alice <a@example.org> and 3", JavaFixup.format("%@%% of %@ and %@",
				new NSArray(new Object[] { Integer.valueOf(50), "Alice <a@example.org>", Integer.valueOf(3) })));
			assertEquals("Security", JavaFixup.whoAmI());
			NSDictionary me = (NSDictionary)JavaFixup.launchedApplications().objectAtIndex(0);
			assertEquals("Security", me.objectForKey("NSApplicationName"));
			// The process identifier is compared as an Integer with this JVM's own pid.
			assertEquals(Integer.valueOf((int)ProcessHandle.current().pid()), me.objectForKey("NSApplicationProcessIdentifier"));

			NSView view = c.contextDummyView;
			int first = JavaFixup.addToolTip(view, "Encrypt files", new NSRect(0, 0, 10, 10));
			int second = JavaFixup.addToolTip(view, "Sign files", new NSRect(10, 0, 10, 10));
			// Each addToolTip returns its own tag, which removeToolTip takes to remove just that
			// tooltip.
			assertNotEquals(first, second);
			JavaFixup.removeToolTip(view, first);
			screen.reset();
			c.contextDummyW.makeKeyAndOrderFront(null);
			assertFalse(screen.toString().contains("Encrypt files"), screen.toString());
			assertTrue(screen.toString().contains("tooltip " + second + " \"Sign files\""), screen.toString());
			JavaFixup.removeAllToolTips(view);
			screen.reset();
			c.contextDummyW.makeKeyAndOrderFront(null);
			// After removeAllToolTips, showing the window prints no tooltip lines at all.
			assertFalse(screen.toString().contains("tooltip"), screen.toString());
		}
		finally
		{
			System.setOut(out);
		}
	}
}
