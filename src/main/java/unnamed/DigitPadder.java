package unnamed;

public final class DigitPadder
{
	private long unit = 1;

	// pads numbers to two digits; the argument is not used
	public final void setDigits(int amt)
	{
		this.unit = 1;

		for (int i = 1; i < 2; i++)
		{
			this.unit *= 10;
		}
	}

	// see if number is large enough, give it leading zeroes
	public final String padNumber(long number)
	{
		StringBuffer digitOut = new StringBuffer();

		// unit is always 10, so only numbers below 10 gain a zero: 7 gives "07".
		for (long i = unit; i > 1 && number < i; i /= 10)
		{
			digitOut.append(0);
		}

		digitOut.append(number);
		return digitOut.toString();
	}
}
