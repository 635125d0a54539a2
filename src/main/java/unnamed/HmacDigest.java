package unnamed;

public final class HmacDigest 
{
	private byte[] innerPad = new byte[64]; // HMAC block size
	private byte[] outerPad = new byte[64]; // HMAC block size
	private BlockDigest digest;
	int digestLength;

	/** @param d the underlying digester
	 */
	public HmacDigest(BlockDigest d)
	{
		this.digest = d;
		this.digestLength = d.getDigestLength();
	}

	/** Set the key and start the inner hash.
	 */
	final public void initKey(byte[] key)
    {
        digest.reset();
        if (key.length > 64) 
	    {
            // if the key is too long, hash it
            digest.update(key, 0, key.length);
            digest.doFinal(innerPad, 0);
            // need to zero out extra bytes!
            for (int i = digestLength; i < innerPad.length; ++i)
                innerPad[i] = 0;
        }
        else 
	    {
            System.arraycopy(key, 0, innerPad, 0, key.length);
            // need to zero out extra bytes!
            for (int i = key.length; i < innerPad.length; ++i) 
		{
                innerPad[i] = 0;
            }
        } 
        outerPad = new byte[innerPad.length];
        System.arraycopy(innerPad, 0, outerPad, 0, innerPad.length);
        for (int i = 0; i < innerPad.length; ++i) 
	    {
            innerPad[i] ^= (byte)0x36;
        }
        for (int i = 0; i < outerPad.length; ++i) 
	    {
            outerPad[i] ^= (byte)0x5C;
        }
        // start inner hash with the inner padding
        digest.update(innerPad, 0, innerPad.length);
    }

	/** Update our hash with the input bytes.
	 *@param inputOffset ignored; input is read from index 0.
	 */
	final public void update(byte[] input,
		int inputOffset,
		int len)
	{
	    digest.update(input, 0, len);
	}	

	/** <P> Called to compute the digest of the data so far and reset the
	 *  digester to re-initialize its context.
	 *@param output The array the digest is to be copied into.
	 *@param outOffset ignored; the digest is written from index 0.
	 */ 
	final public int doFinal(byte[] output, int outOffset)
    {
        byte[] tmp = new byte[digestLength];
        digest.doFinal(tmp, 0);
        // now compute the outerhash with the outerpadding and 
	// the innerhash already in tmp
        digest.update(outerPad, 0, outerPad.length);
        digest.update(tmp, 0, tmp.length);
        int result = digest.doFinal(output, 0);
        reset();
	return result;
    }

	/** Reset the digester and restart the inner hash.
	 */
	final public void reset()
    {
        digest.reset();
        // start inner hash with the inner padding
        digest.update(innerPad, 0, innerPad.length);
    }
}
