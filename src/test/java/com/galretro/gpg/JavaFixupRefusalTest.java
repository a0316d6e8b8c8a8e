package com.galretro.gpg;

import static org.junit.jupiter.api.Assertions.*;

import com.apple.cocoa.foundation.NSArray;
import com.galretro.javaFixup.JavaFixup;

import org.junit.jupiter.api.Test;

/** With no Objective-C part running (no main nib loaded), JavaFixup refuses. */
class JavaFixupRefusalTest
{
	@Test
	void refusesWithoutItsObjectiveCPart()
	{
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> JavaFixup.format("%@", new NSArray("x")));
		assertTrue(e.getMessage().startsWith("The Objective-C part of JavaFixup is not running"));
	}
}
