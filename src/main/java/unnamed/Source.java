/*
 * Models the fixed transport packet header: version, opcode, total packet size, source and
 * destination node addresses and a relay hint byte. It is built from received bytes or from
 * values, checked lazily by isValid and written back out by writeTo. Validation runs once and is
 * cached, so the checked flag decides whether later calls recompute.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class Source
{
  private static final Log logger = Log.getInstance();
  private byte version;
  private byte opcode;
  private int packetSize;
  private NodeId sourceAddress;
  private NodeId destinationAddress;
  private byte relayIdHint;
  private boolean checked;
  private boolean valid;
  private byte validationError;
  private boolean flagged;

  public Source()
  {
    this.sourceAddress = new NodeId();
    this.destinationAddress = new NodeId();
  }

  public Source(byte[] paramArrayOfByte, int paramInt)
  {
    // Offset 2 skips the two bytes where writeTo puts its marker; from there version sits at 2,
    // opcode at 3, the size int at 4 to 7, the source address at 8, the destination at 16 and the
    // relay hint at 24, 25 bytes in all.
    int i = 2;
    if (this.sourceAddress == null)
      this.sourceAddress = new NodeId(paramArrayOfByte, i + 6);
    else
      this.sourceAddress.readFrom(paramArrayOfByte, i + 6);

    if (this.destinationAddress == null)
      this.destinationAddress = new NodeId(paramArrayOfByte, i + 6 + 8);
    else
      this.destinationAddress.readFrom(paramArrayOfByte, i + 6 + 8);
    this.relayIdHint = paramArrayOfByte[(i + 22)];
    this.version = paramArrayOfByte[(i + 0)];
    this.opcode = paramArrayOfByte[(i + 1)];
    this.packetSize = KeyUtil.readInt(paramArrayOfByte, i + 2);

    this.checked = false;
    this.valid = false;
    this.validationError = 0;
    this.flagged = false;
  }

  public Source(byte paramByte1, byte paramByte2, int paramInt, NodeId paramAddress1, NodeId paramAddress2, byte paramByte3)
  {
    this.sourceAddress = paramAddress1;
    this.destinationAddress = paramAddress2;
    this.relayIdHint = paramByte3;
    // Version is set to 1, the only value isValid accepts, whatever the first argument is.
    this.version = 1;
    this.opcode = paramByte2;
    this.packetSize = paramInt;
    this.checked = false;
    this.valid = false;
    this.validationError = 0;
    this.flagged = false;
  }

  public final byte getOpcode()
  {
    return this.opcode;
  }

  public final int getPacketSize()
  {
    return this.packetSize;
  }

  /** The size of the packet, header included (a ping reply has the size of the ping). */
  public final int getPacketId()
  {
    return this.packetSize;
  }

  public final int getPayloadSize()
  {
    // The header takes 25 bytes of the packet, so a packetSize of 125 leaves a payload of 100.
    return this.packetSize - 25;
  }

  public final void setPacketSize(int paramInt)
  {
    this.packetSize = paramInt;
  }

  public final NodeId getSourceAddress()
  {
    return this.sourceAddress;
  }

  public final NodeId getDestinationAddress()
  {
    return this.destinationAddress;
  }

  public final byte getRelayIdHint()
  {
    return this.relayIdHint;
  }

  public final boolean isValid()
  {
    // Once checked, the cached verdict is returned even if setPacketSize has changed the size
    // since.
    if (this.checked)
    {
      return this.valid;
    }
    this.checked = true;
    this.valid = true;
    this.validationError = 0;

    // Checks run in order and each failure overwrites validationError, so the last failing check
    // wins: version 2 with opcode 9 reports 1. A bad version alone reports 0, the same as no
    // error, so callers must read isValid too.
    if ((this.version < 1) || (this.version > 1))
    {
      this.valid = false;
      this.validationError = 0;
    }
    if (this.opcode > 7)
    {
      this.valid = false;
      this.validationError = 1;
    }
    if (this.packetSize > 5242880)
    {
      this.valid = false;
      this.validationError = 65;
    }
    return this.valid;
  }

  public final byte getValidationError()
  {
    // isValid runs first so the error code is filled in before it is read.
    isValid();
    return this.validationError;
  }

  public final boolean isFlagged()
  {
    return this.flagged;
  }

  public final void setFlagged(boolean paramBoolean)
  {
    this.flagged = paramBoolean;
  }

  public final void writeTo(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    try
    {
      paramDataOutputStream.writeShort(31287);
      paramDataOutputStream.write(this.version);
      paramDataOutputStream.write(this.opcode);
      paramDataOutputStream.writeInt(this.packetSize);
      this.sourceAddress.writeTo(paramDataOutputStream);
      this.destinationAddress.writeTo(paramDataOutputStream);
      paramDataOutputStream.write(this.relayIdHint);
    }
    catch (Exception localException)
    {
      // The original exception is logged here, and only its message is carried into the
      // IOException.
      logger.error("Error attempting to serialize the transport header[reason = " + localException.getMessage() + "]" + " buffer = " + paramDataOutputStream + " m_sourceAddress=" + this.sourceAddress + " m_destinationAddress=" + this.destinationAddress, localException);

      throw new IOException(localException.getMessage());
    }
  }

  public final String toString()
  {
    return "Z7TransportPacketHeader : version = " + this.version + ", opcode = " + this.opcode + ", packetSize = " + this.packetSize + ", src = " + this.sourceAddress + ", dst = " + this.destinationAddress + ", relayIdHint = " + this.relayIdHint;
  }
}
