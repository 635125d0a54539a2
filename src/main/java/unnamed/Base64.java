package unnamed;

public final class Base64
{

	/**
	 * 64 entries, one per 6-bit value.
	 */
	private static final byte[] ENCODE_TABLE = 
		DateUtil.readByteArray(2338, 64, 7);

	/**
	 * Indexed by 7-bit character codes; characters not set below, including '=', decode as 0.
	 */
	private static final byte[] DECODE_TABLE = new byte[128];

	static
	{
		for (int i = 'A'; i <= 'Z'; i++)
		{
			DECODE_TABLE[i] = (byte)(i - 'A');
		}

		for (int i = 'a'; i <= 'z'; i++)
		{
			DECODE_TABLE[i] = (byte)(i - 'a' + 26);
		}

		for (int i = '0'; i <= '9'; i++)
		{
			DECODE_TABLE[i] = (byte)(i - '0' + 52);
		}

		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;
	}

	// Encode an array of bytes into an array of base64 characters
	public static byte[] encode(byte[] pString) 
	{
		byte[] dArr;

		int extra = pString.length % 3;

		if (extra == 0)
		{
			// Four characters per three bytes, rounded up to a full padded group: 5 bytes give 8
			// characters, and empty input gives an empty array.
			dArr = new byte[4 * pString.length / 3];
		}
		else
		{
			dArr = new byte[4 * ((pString.length / 3) + 1)];
		}

		int sIndex = 0;
		int dIndex = 0;
		// Note the 'end' index is *not* the last index.
		// It is the index after the last full group of three bytes.
		int end = pString.length - extra;

		while (sIndex < end) 
		{
			// make sure we only use the last 8 bits
			int i0 = pString[sIndex++] & 0xff;
			int i1 = pString[sIndex++] & 0xff;
			int i2 = pString[sIndex++] & 0xff;

			dArr[dIndex++] = ENCODE_TABLE[(i0 >>> 2) & 0x3F];
			// Low two bits of i0 joined with the high four of i1: "Man" (77, 97, 110) gives
			// indexes 19, 22, 5, 46.
			dArr[dIndex++] = ENCODE_TABLE[(i0 << 4 | i1 >>> 4) & 0x3F];
			dArr[dIndex++] = ENCODE_TABLE[(i1 << 2 | i2 >>> 6) & 0x3F];
			dArr[dIndex++] = ENCODE_TABLE[i2 & 0x3F];
		}

		// Care for the remaining bytes
		switch (extra) 
		{
			case 2:
				// The main loop has filled every slot before the last four.
				int i0 = pString[pString
					.length - 2] & 0xff;
				int i1 = pString[pString
					.length - 1] & 0xff;

				int index0 = (i0 >>> 2) & 0x3F;
				int index1 = (i0 << 4 | i1 >>> 4) & 0x3F;
				int index2 = (i1 << 2) & 0x3F;

				// two bytes left: three characters and one padding
				dArr[dArr.length - 4] = ENCODE_TABLE[index0];
				dArr[dArr.length - 3] = ENCODE_TABLE[index1];
				dArr[dArr.length - 2] = ENCODE_TABLE[index2];
				dArr[dArr.length - 1] = '=';
				break;

			case 1:
				int i0_ = pString[pString.length - 1] & 0xff;
				int index0_ = (i0_ >>> 2) & 0x3F;
				int index1_ = (i0_ << 4) & 0x3F;

				// one byte left: two characters and two padding
				dArr[dArr.length - 4] = ENCODE_TABLE[index0_];
				dArr[dArr.length - 3] = ENCODE_TABLE[index1_];
				dArr[dArr.length - 2] = (byte)'=';
				dArr[dArr.length - 1] = (byte)'=';

				break;

			case 0:
				// Nothing to do
				break;

			default:
		}

		return dArr;
	}

	public static byte[] decode(byte[] pArray)
	{
		byte[] dArr;

		// size the output, skipping the padding

		if (pArray[pArray.length - 2] == '=') // padded
		{
			// Tested before the last '=' because a "==" ending also has '=' last. Two signs leave
			// one byte in the last group: 8 characters give 3 + 1 = 4 bytes.
			dArr = new byte[(pArray.length/4 - 1) * 3 + 1];
		}

		else if (pArray[pArray.length - 1] == '=') // padded
		{
			dArr = new byte[(pArray.length/4 - 1) * 3 + 2];

		}

		else
		{
			dArr = new byte[(pArray.length/4) * 3];

		}

		int sIndex = 0;
		int dIndex = 0;
		// the last group of four characters is handled separately below
		int len = pArray.length - 4;

		// Input length must be a positive multiple of four; with exactly four characters this loop
		// does not run.
		while (sIndex < len) 
		{
			byte i0 = DECODE_TABLE[pArray[sIndex++]];
			byte i1 = DECODE_TABLE[pArray[sIndex++]];
			byte i2 = DECODE_TABLE[pArray[sIndex++]];
			byte i3 = DECODE_TABLE[pArray[sIndex++]];

			// Each table value has 6 bits, so i1 >> 4 keeps its top two; the byte cast drops bits
			// shifted above 8.
			dArr[dIndex++] = (byte)((i0 << 2) | (i1 >> 4));
			dArr[dIndex++] = (byte)((i1 << 4) | (i2 >> 2));
			dArr[dIndex++] = (byte)(i2 << 6 | i3);
		}

		// Check for the padding in the last group
		if (pArray[pArray.length - 2] == '=') // padded
		{
			// Same test order as the sizing above, so these writes land inside the array.
			byte i0 = DECODE_TABLE[pArray[pArray.length - 4]];
			byte i1 = DECODE_TABLE[pArray[pArray.length - 3]];
			dArr[dArr.length - 1] = (byte)((i0 << 2) | (i1 >> 4));
		}

		else if (pArray[pArray.length - 1] == '=') // padded
		{
			byte i0 = DECODE_TABLE[pArray[pArray.length - 4]];
			byte i1 = DECODE_TABLE[pArray[pArray.length - 3]];
			byte i2 = DECODE_TABLE[pArray[pArray.length - 2]];
			dArr[dArr.length - 2] = (byte)((i0 << 2) | (i1 >> 4));
			dArr[dArr.length - 1] = (byte)((i1 << 4) | (i2 >> 2));

		}

		else // normal case
		{
			byte i0 = DECODE_TABLE[pArray[pArray.length - 4]];
			byte i1 = DECODE_TABLE[pArray[pArray.length - 3]];
			byte i2 = DECODE_TABLE[pArray[pArray.length - 2]];
			byte i3 = DECODE_TABLE[pArray[pArray.length - 1]];

			dArr[dArr.length - 3] = (byte)((i0 << 2) | (i1 >> 4));
			dArr[dArr.length - 2] = (byte)((i1 << 4) | (i2 >> 2));
			dArr[dArr.length - 1] = (byte)((i2 << 6) | i3);

		}

		return dArr;
	}
}
