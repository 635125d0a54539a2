package unnamed;

import java.io.InputStream;

public class DataTransferHandler implements StreamHandler
{
	private Log log = Log.getInstance();

    protected MessageConnection2 transport = null;
	protected byte serviceType = 0;
	protected ObjectMap handlers = null;
	
	public DataTransferHandler(MessageConnection2 transport, byte serviceType)
	{
		this.transport = transport;
		this.handlers = new ObjectMap();
		this.serviceType = serviceType;
	}

	final public Result handleRead(
		Object context,
		TransportPacketHeader header,
		short protocol,
		short msgCode,
		InputStream inputStream)
	{
		// decline this.
		transport.sendAckFor(serviceType, context, false, (byte) -1);
		
		return Result.HANDLED;
	}

	final public Result handleWrite(
		Object context,
		TransportPacketHeader header,
		short protocol,
		short msgCode,
		InputStream inputStream)
	{
		// parse 'request' of incoming data
		IntObjectMap params = null;
		try
		{
			params = (IntObjectMap) ObjectWriter.deserialize(inputStream);
		} catch (Exception ex)
		{
			Log.warn("Failed to deserialize request parameters, ", ex);
			transport.sendAckFor(serviceType, context, false, (byte) -1);

			return Result.FAILED;
		}
		
		// key 1 holds the content id
		short cid = params.getShort(1, (short) 0);
		if (cid == 0)
		{
			Log.warn("Failed to get content id from the data transfer request");
			transport.sendAckFor(serviceType, context, false, (byte) -1);

			return Result.FAILED;
		}
		
		// locate the handler to handle this
		Transport dataTransferHandler = (Transport) handlers.get(new Short(cid));
		if (dataTransferHandler == null)
		{
			Log.warn("Failed to get data transfer handler for content id "+cid);
			transport.sendAckFor(serviceType, context, false, (byte) -1);
			
			return Result.HANDLED;
		}
		
		// handle it right there.
		Result res = dataTransferHandler.handle(header.getSourceAddress(),
			header.getDestinationAddress().getLowByte(), context, msgCode, params);
		
		if (Result.isFailure(res))
		{
			transport.sendAckFor(serviceType, context, false, (byte) -1);
		}
		
		return res;
	}

	final public Result handleSync(
		Object context,
		TransportPacketHeader header,
		short protocol,
		short msgCode,
		InputStream inputStream)
	{
		// parse 'response' of incoming data
		IntObjectMap params = null;
		try
		{
			params = (IntObjectMap) ObjectWriter.deserialize(inputStream);
		} catch (Exception ex)
		{
			Log.warn("Failed to deserialize response parameters, ", ex);
			transport.sendAckFor(serviceType, context, false, (byte) -1);

			return Result.FAILED;
		}
		
		// key 1 holds the content id
		short cid = params.getShort(1, (short) 0);
		if (cid == 0)
		{
			Log.warn("Failed to get content id from the data transfer response");
			transport.sendAckFor(serviceType, context, false, (byte) -1);

			return Result.FAILED;
		}
		
		// locate the handler to handle this
		Transport dataTransferHandler = (Transport) handlers.get(new Short(cid));
		if (dataTransferHandler == null)
		{
			Log.warn("Failed to get data transfer handler for content id "+cid);
			transport.sendAckFor(serviceType, context, false, (byte) -1);
			return Result.HANDLED;
		}
		
		// handle it right there.
		return dataTransferHandler.handle(context, msgCode, params);
	}
}
