/*
 * Runs a 16-byte block cipher in cipher block chaining mode: encryption XORs each plaintext block
 * into the previous ciphertext before the engine runs, and decryption XORs the engine output with
 * the previous ciphertext afterwards. The chain starts as a copy of iv, and the engine's lookup
 * tables are static, filled by the first instance and reused by later ones.
 */
package unnamed;

public final class BlockCipherMode
{
  private byte[] iv;
  /**
   * Previous ciphertext block; each processBlock call reads and then replaces it, so blocks must
   * be fed in stream order.
   */
  private byte[] chain;
  private boolean encrypting;
  private byte[] savedBlock;
  private int blockSize;
  private CipherEngine engine = null;


  public BlockCipherMode(boolean paramBoolean, byte[] paramArrayOfByte)
  {
    this.engine = new CipherEngine();
    this.blockSize = 16;
    this.iv = new byte[this.blockSize];
    this.chain = new byte[this.blockSize];
    this.savedBlock = new byte[this.blockSize];

    this.encrypting = paramBoolean;


    System.arraycopy(this.iv, 0, this.chain, 0, this.iv.length);

    // the engine's lookup tables are shared and loaded only once
    if (CipherEngine.sBox == null)
    {
      CipherEngine.sBox = DateUtil.readByteArray(4138, 256, 8);
      CipherEngine.inverseSBox = DateUtil.readByteArray(0, 256, 8);
      CipherEngine.roundConstants = DateUtil.readIntArray(465, 30, 8);
      CipherEngine.encryptionTable = DateUtil.readIntArray(626, 256, 32);
      CipherEngine.decryptionTable = DateUtil.readIntArray(2394, 256, 32);
      // The loaded data is checked against fixed first entries, and a mismatch stops construction.
      if ((CipherEngine.sBox[0] != 99) || (CipherEngine.inverseSBox[0] != 82) || (CipherEngine.decryptionTable[0] != 1353184337))
        throw new RuntimeException("resource loading incorrect");
    }
    this.engine.workingKey = this.engine.generateWorkingKey(paramArrayOfByte, paramBoolean);
    this.engine.forEncryption = paramBoolean;
  }

  public final int processBlock(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2)
  {
    int i;
    if (this.encrypting)
    {
      for (i = 0; i < this.blockSize; i++)
        this.chain[i] = ((byte)(this.chain[i] ^ paramArrayOfByte1[(paramInt1 + i)]));

      // The engine encrypts the XORed chain into the output; the count it returns is overwritten
      // below, so both branches report 16.
      i = 0 + this.engine.process(this.chain, 0, paramArrayOfByte2, paramInt2);

      System.arraycopy(paramArrayOfByte2, paramInt2, this.chain, 0, this.chain.length);
      i = 0 + 16;
    }
    else
    {
      // The ciphertext is saved before decrypting so it survives when input and output share a
      // buffer, and it becomes the next chain.
      System.arraycopy(paramArrayOfByte1, paramInt1, this.savedBlock, 0, this.blockSize);

      i = 0 + this.engine.process(paramArrayOfByte1, paramInt1, paramArrayOfByte2, paramInt2);

      for (i = 0; i < this.blockSize; i++)
        paramArrayOfByte2[(paramInt2 + i)] = ((byte)(paramArrayOfByte2[(paramInt2 + i)] ^ this.chain[i]));

      // Swapping reuses the old chain array as the next save buffer instead of allocating one per
      // block.
      byte[] arrayOfByte = this.chain;
      this.chain = this.savedBlock;
      this.savedBlock = arrayOfByte;
      i = 0 + 16;
    }
    return i;
  }
}
