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

	/** The node the transfers of this handler go to (an account's address), or null. */
	protected NodeId address = null;

	public DataTransferHandler(MessageConnection2 transport)
	{
		this(transport, (byte) 0);
	}

	public DataTransferHandler(MessageConnection2 transport, byte serviceType, NodeId address)
	{
		this(transport, serviceType);
		this.address = address;
	}

	/**
	 * Make the transfer of a content, bound to a node; answers for that content come to it.
	 */
	public final EventSource createTransport(short contentId, byte instance, NodeId node)
	{
		BoundStore store = new BoundStore(contentId, transport, instance, node);
		synchronized (handlers)
		{
			handlers.put(new Short(contentId), store);
		}
		return store;
	}

	/**
	 * Make the transfer of a content to this handler's node.
	 */
	public final EventSource createCallback(int contentId, byte instance, int accountId)
	{
		Log.debug("data transfer for account " + accountId + ", content " + contentId);
		return createTransport((short) contentId, instance, address);
	}

	/**
	 * The transfer of a content that was made last, else a new one to this handler's node.
	 */
	public final EventSource forType(short contentId)
	{
		synchronized (handlers)
		{
			EventSource transfer = (EventSource) handlers.get(new Short(contentId));
			return transfer != null ? transfer : createTransport(contentId, serviceType, address);
		}
	}

	/** The node changed (new account address); later transfers go to it. */
	public final void setAddress(NodeId address)
	{
		this.address = address;
	}

	/**
	 * The node can't be reached until the account signs in again: fail the transfers
	 * that wait on it.
	 */
	public final void notifyAddress(NodeId node)
	{
		Log.info("data transfers to " + node + " fail: relogin required");
		TrackedSet all;
		synchronized (handlers)
		{
			all = handlers.values();
		}
		for (CacheIterator it = all.iterator(); it.hasNext(); )
		{
			Object t = it.next();
			if (t instanceof TransferChunkHandler)
			{
				((TransferChunkHandler) t).failAll((byte) 25);
			}
		}
	}

	final public Result handleRead(
		Object context,
		Source header,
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
		Source header,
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
		Source header,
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
