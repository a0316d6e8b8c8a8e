/*
 * Stand-in for Cocoa-Java's NSAlertPanel: prints the alert and reads the button the user clicks,
 * by its title: the default (1), the alternate (0) or the other (-1).
 */
package com.apple.cocoa.application;

public class NSAlertPanel
{
	public static int runAlert(String title, String message, String defaultButton, String alternateButton, String otherButton)
	{
		String[] buttons = { defaultButton == null ? "OK" : defaultButton, alternateButton, otherButton };
		StringBuffer sb = new StringBuffer("alert: ").append(title).append('\n');
		sb.append("  ").append(message.replace("\n", "\n  ")).append("\n  buttons:");
		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i] != null) sb.append(" [").append(buttons[i]).append("]");
		}
		Host.show(sb.append('\n').toString());
		return Host.runModal(new Host.Modal(buttons));
	}
}
