/*
 * Checks Damm check digits: "572" gains digit 4, generated numbers validate, and changing one
 * digit ("5734") fails validation.
 */
package others.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DammCheckSumTest
{
	@Test
	void checkDigitValidatesAndCatchesAChangedDigit()
	{
		assertEquals("5724", DammCheckSum.generateCheckSum("572"));
		assertTrue(DammCheckSum.validate("5724"));
		assertTrue(DammCheckSum.validate(DammCheckSum.generateCheckSum(123456L)));
		assertFalse(DammCheckSum.validate("5734"));
	}
}
