package unnamed;

import java.security.SecureRandom;
import java.util.Random;

public final class HashDrbgRandom extends Random {
  
  private long counter;
  private MD5Digest digest;
  private byte[] outputBlock;
  private byte[] intBuffer;
  private byte[] longBuffer;
  
  public HashDrbgRandom() {
  super((long)0);
  counter = 1;
  digest = new MD5Digest();
  outputBlock = new byte[digest.getDigestLength()];
  intBuffer = new byte[4];
  longBuffer = new byte[8];
  
  setSeed(System.currentTimeMillis());
  byte[] entropy = new byte[outputBlock.length];
  new SecureRandom().nextBytes(entropy);
  digest.update(entropy, 0, entropy.length);
  }
  
  public final void fillBytes(byte[] buffer)
  {
  int outputPos = 0;
  
  digest.doFinal(outputBlock, 0);
  
  for (int i=0; i!=buffer.length; i++)
  {
  if (outputPos == outputBlock.length)
  {
  byte[] CTR = longToBytes((counter)++);
  
  digest.update(CTR, 0, CTR.length);
  digest.update(outputBlock, 0, outputBlock.length);
  
  digest.doFinal(outputBlock, 0);
  
  outputPos = 0;
  }
  
  buffer[i] = outputBlock[outputPos++];
  }
  
  byte[] CTR = longToBytes((counter)++);
  
  digest.update(CTR, 0, CTR.length);
  digest.update(outputBlock, 0, outputBlock.length);
  }
  
  protected final int next(int kB)
  {
  int b = (kB+7)/8;
  byte[] output = new byte[b];
  int rval = 0;
  
  fillBytes(output);
  
  for (int i=0; i<b; i++) rval = (rval << 8) + (output[i] & 0xff);
  
  // a full 32-bit request keeps every bit
  return kB >= 32 ? rval : rval & ((1 << kB)-1);
  }
  
  private byte[] longToBytes(long v)
  {
  for (int i=0; i!=8;i++)
  {
  longBuffer[i] = ((byte)v);
  v >>>= 8;
  }
  return longBuffer;
  }
  
  public final void setSeed(long s)
  {
  if (s != 0) {
      byte[] seed = longToBytes(s);
      digest.update(seed, 0, seed.length);
  }
}
  
  public final int nextInt()
  {
  fillBytes(intBuffer);
  int rval = 0;
  
  for (int i=0;i<4;i++) rval = (rval << 8) + (intBuffer[i] & 0xff);
  
  return rval;
  }
}
