/*
 * Computes and checks Damm check digits over decimal strings, with int and long variants that go
 * through String.valueOf. calculateCheckSumDigit folds each digit through the table,
 * generateCheckSum appends the resulting digit, and validate accepts a number whose fold ends at
 * 0.
 */
package others.security;

public class DammCheckSum
{
	private	static	int[][]	matrix =
	{								// Quasigroup table for the Damm algorithm
		{0,3,1,7,5,9,8,6,4,2},
		{7,0,9,2,1,5,4,8,6,3},
		{4,2,0,6,8,7,1,3,5,9},
		{1,7,5,0,9,8,3,4,2,6},
		{6,1,2,3,0,4,5,9,7,8},
		{3,6,7,4,2,0,9,5,8,1},
		{5,8,6,9,7,2,0,1,3,4},
		{8,9,4,5,3,6,2,0,1,7},
		{9,4,3,8,6,1,7,2,0,5},
		{2,5,8,1,4,3,6,7,9,0},
	};

	/**
	 * Starts at row 0 and moves to matrix[interim][digit] for each character, so an empty string
	 * yields 0. Any non-digit throws a RuntimeException, including the minus sign of a negative
	 * int or long.
	 */
	public	static	int		calculateCheckSumDigit(String number)
	{
		int		currentDigit;
		int		currentIndex;
		char	currCh;
		int		interim = 0;

		for(int index = 0; index < number.length(); ++index)
		{
			currCh  = number.charAt(index);
			if(Character.isDigit(currCh))
			{
				currentDigit = currCh - 0x30;
			}
			else
			{
				throw new RuntimeException(number + " is not a valid number");
			}
			currentIndex = currentDigit;
			interim = matrix[interim][currentIndex];
		}
		return interim;
	}

	public	static	int		calculateCheckSumDigit(int number)
	{
		return calculateCheckSumDigit(String.valueOf(number));
	}

	public	static	int		calculateCheckSumDigit(long number)
	{
		return calculateCheckSumDigit(String.valueOf(number));
	}

	/**
	 * The table's diagonal is all zeros, so folding the appended digit d from state d ends at 0,
	 * and validate accepts the result.
	 */
	public	static	String	generateCheckSum(String number)
	{
		int		checkSumDigit = calculateCheckSumDigit(number);
		return number + String.valueOf(checkSumDigit);
	}

	public	static	int		generateCheckSum(int number)
	{
		int		checkSumDigit = calculateCheckSumDigit(number);
		int		checkSumNumber = number*10 + checkSumDigit;
		return checkSumNumber;
	}

	public	static	long	generateCheckSum(long number)
	{
		int		checkSumDigit = calculateCheckSumDigit(number);
		long	checkSumNumber = number*10L + checkSumDigit;
		return checkSumNumber;
	}

	/**
	 * Also true for an empty string, whose fold never leaves 0.
	 */
	public	static	boolean	validate(String number)
	{
		int		checkSumDigit = calculateCheckSumDigit(number);
		if(checkSumDigit == 0)
			return true;
		else
			return false;
	}

	public	static	boolean	validate(int number)
	{
		int		checkSumDigit = calculateCheckSumDigit(number);
		if(checkSumDigit == 0)
			return true;
		else
			return false;
	}

	public	static	boolean	validate(long number)
	{
		int		checkSumDigit = calculateCheckSumDigit(number);
		if(checkSumDigit == 0)
			return true;
		else
			return false;
	}
}
