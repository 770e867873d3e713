/*
 * Stand-in for the JDK's Windows look and feel, which only Windows JDKs hold. jide-oss 3.6.18's
 * BasicStyledLabelUI tests the current look and feel against this class whenever it paints a
 * StyledLabel (the day planner print's cells); off Windows no look and feel is this one, so the
 * test is false.
 */
package com.sun.java.swing.plaf.windows;

public class WindowsLookAndFeel extends javax.swing.plaf.metal.MetalLookAndFeel
{
	/** Off Windows there are no Windows mnemonics to hide. */
	public static boolean isMnemonicHidden()
	{
		return false;
	}
}
