/*
 * Turns settings text into a base-36 token and back. Each character becomes a chained three-digit
 * number, each group gets random filler digits, and the reversed string carries a Damm check
 * digit. Both directions reset the shared static shift to 321 and then walk the characters in
 * order.
 */
package others.security;

import java.math.BigInteger;
import java.util.Random;
import java.util.stream.Collectors;

public class SettingsBase
{
	private	static	int shift;
	protected static final String encrypt(String value)
	{
		shift = 321;
		value =  value.chars().mapToObj(SettingsBase::encryptShift).collect(Collectors.joining());
		value =  (new StringBuilder(encryptSprinkle(value))).reverse().toString();
		value = DammCheckSum.generateCheckSum(value);
		return  (new BigInteger(value)).toString(Character.MAX_RADIX);
	}
	private static String encryptShift(int codePoint)
	{
		// Example: 'A' (65) with shift 321 gives 451 and the next shift 225, and decryptUnshift
		// returns (451-321)/2 = 65. Decrypt reads exactly three digits per group, so each value
		// must stay between 100 and 999.
		final int retVal = (codePoint * 2) + shift;
		shift = (retVal >>> 1);
		return retVal+"";
	}
	private static String encryptSprinkle(String value)
	{
		Random	r = new Random();
		StringBuilder sb = new StringBuilder((int)(value.length() * 3.66));
		for(int x = 0; x < value.length(); x += 3)
		{
			int p = r.nextInt(8);
			sb = sb.append(p)
				.append(value.substring(x, x+3))
				.append(r.ints(p, 0, 8)
					.mapToObj(Integer::toString)
						.collect(Collectors.joining()));
		}
		return sb.toString();
	}

	private static int decryptUnshift(int encoded)
	{
		final int retVal  = (encoded - shift)/2;
		shift = (encoded >>> 1);
		return retVal;
	}
	// Reverses encrypt(); returns the input unchanged if the checksum does not match
	protected static final String decrypt(String value)
	{
		String intString = (new BigInteger(value, Character.MAX_RADIX)).toString();

		if(DammCheckSum.validate(intString))
		{													//reverse String it
			StringBuilder s1 = (new StringBuilder(intString)).reverse();
			StringBuilder s2 = new StringBuilder((int)(s1.length() / 3.66));
			shift = 321;									//reverse shift and field
			for(int x = 1, step, c; x < s1.length()-1; x += step)
			{
				// Each group is a count digit p, three value digits and p filler digits, so the
				// count character minus 0x2C equals p plus 4, the length of the whole group. After
				// reversal index 0 holds the check digit, which is why x starts at 1.
				step = s1.charAt(x)-0x2C;
				c = Integer.parseInt(s1.substring(x+1, x+4));
				s2.append((char)decryptUnshift(c));
			}
			value = s2.toString();
		}
		return value;
	}
}
