package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Multiplexes data, ack, nack, ping, partial-ack and status packets over one stream pair.
 * Subclasses supply the codec encoders and decoders and onPacket. outboundPackets holds our
 * packets awaiting an ack, nack or response, keyed by packet id. pendingRequests holds received
 * packets awaiting our ack or response. Every write to m_output happens under writeLock. Where
 * locks nest, the order is pendingRequests, then writeLock, then outboundPackets; taking them in
 * another order could deadlock.
 */
public abstract class MessageConnection2 {


	private static Log log = Log.getLog();

	private Object writeLock;

	private DataOutputStream m_output;

	private DataInputStream m_input;

	/** Context holding the endpoint profiles (keys and codecs) and the relay information. */
	private TransportSettings context;

	private int mode;

	private int sentCount;

	private int receivedCount;

	/** Idle time in milliseconds after which a partial ACK is sent for a pending request; zero disables it. */
	private int ackTimeout;

	private int errorCount;

	/** Time of the first keep-alive sent since the last reset. */
	protected long lastSendTime;

	/** the list of currently unacknowledged packets */
	private IntObjectMap outboundPackets;

	/**
	 * Source address mapped to a map from content/instance key to handler.
	 */
	private ObjectMap2 inboundHandlers;

	/**
	 * Keyed by content id << 16 only.
	 */
	private IntObjectMap defaultHandlers;

	private StreamHandler contentHandler;

	private AccountStatusHandler observer;

	private ChannelMonitor monitor;

	/** List of actions that are waiting for an acknowledgment.  */
	private ObjectMap2 pendingRequests;

	/** class that performs low-level reads of the packet flow from the data stream */
	private PacketReader inputReader;

	/** Keys for this connection are the content identifiers; values are lists of command
	 * ids that correspond to that key.
	 */
	private IntObjectMap expectedCodecs;

	/**
	 * Counts failed data writes across all connections.
	 */
	private static long sendFailures = 0;

	/**
	 * Create a new message connection.
	 * @param a_output the stream to send data too
	 * @param a_input the stream from which to read data from
	 * @param a_context the preference context used by the connection
	 */
	public MessageConnection2(DataOutputStream a_output, DataInputStream a_input, TransportSettings a_context) {
		this(a_output, a_input, a_context, new PacketReader());
	}

	private MessageConnection2(DataOutputStream a_output, DataInputStream a_input, TransportSettings a_context, PacketReader a_reader) {
		this.writeLock = new Object();
		outboundPackets = new IntObjectMap();
		inboundHandlers = new ObjectMap2();
		defaultHandlers = new IntObjectMap();
		pendingRequests = new ObjectMap2();
		expectedCodecs = new IntObjectMap();

		m_output = a_output;
		m_input = a_input;
		context = a_context;
		mode = 0;
		sentCount = 0;
		receivedCount = 0;
		ackTimeout = 0;
		errorCount = 0;
		lastSendTime = 0;

		contentHandler = null;
		inputReader = a_reader;
		inputReader.setListener(this);
		observer = null;
		monitor = null;
	}

	/**
	 * Reset the input and output streams.
	 * @param a_output the new output stream
	 * @param a_input the new input stream
	 */
	public void setStreams(DataOutputStream a_output, DataInputStream a_input) {
		// Swapped under writeLock so no write is in progress on the old output.
		synchronized (writeLock) {
			m_output = a_output;
			m_input = a_input;
		}
		Log.debug("Input/Output streams have be reset");
	}

	/**
	 * set a content stream handler for a specific instance and reate combination.
	 * @param instanceId the instance to use for an inbound packet
	 * @param address the transport address for the inbound packet
	 * @param contnetId the content ID part of the inbound address
	 * @param handler the content handler instance for the address pieces
	 * @return the old handler, or null if none.
	 */
	public final StreamHandler handlerFor(byte instanceId, NodeId address, short contnetId, StreamHandler handler) {
		// The key holds the content id in the upper 16 bits and the instance in the lower.
		// Example: content 5 on instance 2 gives 0x00050002. A null handler removes the entry; the
		// per-address map stays even when empty.
		StreamHandler oldHandler = null;
		synchronized (inboundHandlers) {
			IntObjectMap handlers = (IntObjectMap) inboundHandlers.get(address);
			if (handlers == null) {
				handlers = new IntObjectMap();
				inboundHandlers.put(address, handlers);
			}
			Object oldItem = null;
			int key = contnetId << 0x10;
			key = key | instanceId;
			if (handler != null) {
				oldHandler = (StreamHandler) handlers.put(key, handler);
			}
			else {
				oldHandler = (StreamHandler) handlers.remove(key);
			}
		}
		return oldHandler;
	}

	/**
	 * Register a content handler for packets from one endpoint to one local instance.
	 * @see #handlerFor(byte, NodeId, short, StreamHandler)
	 */
	public final StreamHandler registerHandler(byte instanceId, NodeId address, short contentId, StreamHandler handler) {
		return handlerFor(instanceId, address, contentId, handler);
	}

	/**
	 * Set the session mode flags.
	 * @param a_mode the mode flags
	 */
	public final void configure(int a_mode) {
		mode = a_mode;
	}

	/**
	 * register the NOK/ACK/status observer
	 * @param a_observer the new status handler
	 * @return the old observer
	 */
	public final AccountStatusHandler setObserver(AccountStatusHandler a_observer) {
		AccountStatusHandler oldHandler = null;
		oldHandler = observer;
		observer = a_observer;
		return oldHandler;
	}

	/**
	 * Only the content id forms the key (content << 16), and instanceId does not enter it.
	 * readContent finds these handlers through its content-only lookup.
	 */
	public final StreamHandler defaultHandlerFor(byte instanceId, short contentId, StreamHandler handler) {
		StreamHandler oldHandler = null;
		synchronized (defaultHandlers) {
			Object oldItem = null;
			int key = contentId << 0x10;
			if (handler != null) {
				oldHandler = (StreamHandler) defaultHandlers.put(key, handler);
			}
			else {
				oldHandler = (StreamHandler) defaultHandlers.remove(key);
			}
		}
		return oldHandler;
	}

	/**
	 * Command id 0xFFFFFFFF (-1) allows every command for the content id. Adding it clears the
	 * specific ids, and once it is present nothing else is added. Duplicate ids are skipped.
	 */
	final void allowCodec(short contentId, int commandId) {
		synchronized (expectedCodecs) {
			TrackedSet commands = null;
			commands = (ObjectList2) expectedCodecs.get2(contentId);
			if (commands == null) {
				commands = new ObjectList();
				expectedCodecs.put(contentId, commands);
			}
			if (commands.contains(new Integer(commandId)) || commands.contains(new Integer(0xffffffff))) {
				return;
			}
			if (commandId == 0xffffffff) {
				commands.clear();
			}
			commands.add(new Integer(commandId));
		}
	}

	/**
	 * Send a keep-alive packet.
	 * @return mail result indicating failure or success
	 */
	public final Result sendKeepAlive() {
		synchronized (writeLock) {
			try {
				// keep-alive marker
				m_output.writeShort(-9510);
				m_output.flush();
				if (lastSendTime == 0) {
					lastSendTime = System.currentTimeMillis();
				}
			}
			catch (IOException e) {
				return Result.WRITE_FAILED;
			}
		}
		return Result.OK;
	}

	/**
	 * Reset the send time of this connection.
	 */
	public final void resetSendTime() {
		lastSendTime = 0;
	}

	/**
	 * Clear the last send time for this message connection.
	 */
	public void clearSendTime() {
		lastSendTime = 0;
	}

	public final void handleRelayHint(Source a_header) {
		if (Log.isDebugEnabled()) {
			Log.debug("Received packet header: " + a_header);
		}
		TransportSettings a_transportContext = context;
		NodeId a_endpointAddress = a_header.getSourceAddress();
		byte a_instance = a_header.getRelayIdHint();
		NodeId a_address = a_endpointAddress;
		TransportSettings a_context = a_transportContext;
		Log.debug("RelayHint set to:" + a_instance + " Address:" + a_address );
		// Stores the relay id hint from each received header against its source address.
		synchronized (a_context.instanceIdMap) {
			a_context.instanceIdMap.put(a_address, new Byte(a_instance));
		}
	}

	/**
	 * Read and process packets off the input stream.
	 *
	 * @return mail result indicating success or failure
	 */
	public final Result readPacket() {
		// Nothing here changes result[0]; only a read failure alters the return value.
		Result[] result = new Result[1];
		result[0] = Result.OK;
		try {
			inputReader.readPackets(m_input);
		}
		catch (IOException ioex) {
			if (ioex instanceof InterruptedIOException) {
				Log.warn("Multiplexer input stream closed");
			}
			else {
				if (Log.isTraceEnabled()) {
					Log.trace("Multiplexer error: ", ioex);
				}
				Log.error("Multiplex processing exception: " + ioex);
			}
			// A read failure resets the reader and fails every outstanding send with reason 19.
			inputReader.reset();
			failPendingPackets((byte) 19);
			return Result.READ_FAILED;
		}
		return result[0];
	}

	/**
	 * Dispatches one packet by opcode: 0 data, 1 ack, 2 nack, 3 ping, 4 partial ack, 5 status.
	 * result[0] carries the outcome back. Unknown opcodes get nack 1 with packet id 0, and invalid
	 * headers get a nack carrying the validation error.
	 */
	public final Result dispatchPacket(Result[] result, Source header, DataInputStream payloadStream) {
		boolean shouldContinue = true;
		if (Log.isDebugEnabled()) {
			Log.debug("Received all packet data, now processing");
		}
		if (header.isValid()) {
			shouldContinue = true;
			switch (header.getOpcode()) {
				case 1: {
					shouldContinue = processAcks(result, header, payloadStream);
					break;
				}
				case 2: {
					shouldContinue = processNacks(result, header, payloadStream);
					break;
				}
				case 3: {
					shouldContinue = processPing(result, header, payloadStream);
					break;
				}
				case 4: {
					shouldContinue = processPartialAcks(result, header, payloadStream);
					break;
				}
				// Data packet. If the profile holds a second key in extra and the stream supports
				// mark, the payload is marked so it can be read again with the other key when
				// decoding fails.
				case 0: {
					boolean didMark = false;
					ProfileRecord endpointInfo = null;
					ProfileRecord backupInfo = null;
					endpointInfo = context.getEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress());
					if (endpointInfo != null && endpointInfo.extra != null && payloadStream.markSupported()) {
						payloadStream.mark(header.getPayloadSize());
						didMark = true;
					}
					shouldContinue = readHeaderAndPayload(result, header, payloadStream);
					if (endpointInfo != null) {
						// On a decryption or decompression failure the two keys trade places and
						// the packet is read once more from the mark. If that read succeeds, the
						// swapped profile stays stored. If not, the original payload and extra are
						// put back.
						if ((result[0].equals(Result.DECRYPTION_FAILED) || result[0].equals(Result.DECOMPRESSION_FAILED)) && didMark) {
							if (endpointInfo.extra != null) {
								try {
									payloadStream.reset();
								}
								catch (IOException ignored) {
									Log.error("ATM 534");
								}
								byte[] tmp = endpointInfo.payload;
								byte[] current = endpointInfo.extra;
								endpointInfo.payload = endpointInfo.extra;
								endpointInfo.extra = tmp;
								Log.error("ATM 546");
								context.setEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), false, endpointInfo);
								readHeaderAndPayload(result, header, payloadStream);
								if (Result.isSuccess(result[0])) {
									log.warn("Processing data with old encryption key succeeded. Swapped keys but not persisting yet");
								}
								else {
									// tmp held the original payload and now sits in extra, so
									// these two lines restore the profile exactly as it was read.
									endpointInfo.payload = endpointInfo.extra;
									endpointInfo.extra = current;
									context.setEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), false, endpointInfo);
								}
							}
						}
						else if (Result.isSuccess(result[0]) && endpointInfo.extra != null) {
							backupInfo = context.getEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress());
							if (backupInfo == null || backupInfo.extra == null || !KeyUtil.sameKey(backupInfo.extra, endpointInfo.payload)) {
								log.warn("Got data with currently active encryption key. Invalidating other encryption key");
								endpointInfo.extra = null;
								context.setEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), false, endpointInfo);
							}
						}
					}
					break;
				}
				case 5: {
					shouldContinue = processStatus(result, header, payloadStream);
					break;
				}
				default: {
					sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), (short) 0, (byte) 1);
					break;
				}
			}
			if (!shouldContinue) {
				return result[0];
			}
		}
		else {
			Log.error("invalid packet header " + header.getValidationError());
			sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), (short) 0, header.getValidationError());
		}
		return result[0];
	}


	/**
	 * Check for any partial ACKs that need to be sent.
	 */
	public final void sendPartialAcks() {
		// For each pending request waiting longer than ackTimeout since createdAt, sends a partial
		// ack (opcode 4) and restarts createdAt. One partial ack therefore goes out per ackTimeout
		// interval until the request is answered.
		if (!(pendingRequests.isEmpty()) && ackTimeout > 0L) {
			ActionEntry inboundPacket = null;
			// pendingRequests stays locked across the writes, and writeLock is taken inside it.
			synchronized (pendingRequests) {
				for (int i = 0; i < pendingRequests.size(); ++i) {
					inboundPacket = (ActionEntry) pendingRequests.getAt(i);
					long waitTime = 0L;
					if (waitTime != 0L && System.currentTimeMillis() - inboundPacket.lastSentAt > waitTime) {
						pendingRequests.removeAt(i--);
					}
					else {
						waitTime = ackTimeout;
						if (waitTime != 0L && System.currentTimeMillis() - inboundPacket.createdAt > waitTime) {
							byte instance = context.getInstanceId(inboundPacket.target);
							// The entry's priority field serves as the local instance.
							NodeId localDest = new NodeId(context.getRelayInfo(), inboundPacket.priority);
							Source header = new Source((byte) 1, (byte) 4, 27, localDest, inboundPacket.target, instance);
							synchronized (writeLock) {
								try {
									header.writeTo(m_output);
									m_output.writeShort(inboundPacket.code);
									m_output.flush();
									inboundPacket.createdAt = System.currentTimeMillis();
								}
								catch (IOException ioe) {
									Log.error("failed to send partial ack");
									// A write failure stops the pass; the remaining requests wait
									// for the next call.
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reset the packet reader.
	 */
	public final void closeInput() {
		inputReader.reset();
	}

	/**
	 * Set the request ACK timeout for this connection.
	 * @param a_timeout the timeout in milliseconds; zero disables partial ACKs
	 */
	public final void setAckTimeout(int a_timeout) {
		ackTimeout = a_timeout;
	}

	/**
	 * Send data with delivery options.
	 * @param a_instance the instance to send on
	 * @param a_remoteAddress the remote endpoint address
	 * @param a_contentId the content ID
	 * @param a_commandId the command ID
	 * @param a_data the data to send
	 * @param a_handler the observer notified about delivery, or null
	 * @param a_callerToken the token passed to the observer
	 * @param a_sequenced sets the sequence flag (8)
	 * @param a_disableEncrypt should encryption be disabled
	 * @param a_priority the priority of this packet
	 * @param a_flag40 sets the flag 0x40
	 * @return mail result indicating failure or success
	 */
	public final Result sendData(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, ItemListener a_handler, Object a_callerToken, boolean a_sequenced, boolean a_disableEncrypt, byte a_priority, boolean a_flag40) {
		// Flag 8 marks the packet sequenced, 0x40 comes from a_flag40, and 1 asks for an ack when
		// a handler is given, which sendEncoded then tracks.
		boolean b_flag100 = false;
		short e_flags = 0;
		if (a_sequenced) {
			e_flags = 8;
		}
		if (a_flag40) {
			e_flags |= 0x40;
		}
		if (b_flag100) {
			e_flags |= 0x100;
		}
		if (a_handler != null) {
			e_flags |= 1;
		}
		short packetId = context.nextId();
		if (Log.isDebugEnabled()) {
			Log.debug("Sending data [contentId: " + (a_contentId & 0xffff) + ", commandId: " + (a_commandId & 0xffff) + "] to " + a_remoteAddress);
			Log.debug("  assigned packetId " + (packetId & 0xffff));
			if (a_handler != null) {
				Log.debug("  delivery observer on token: " + a_callerToken);
			}
		}
		return sendEncoded(a_instance, a_remoteAddress, a_contentId, a_commandId, packetId, a_data, a_handler, a_callerToken, a_disableEncrypt, a_priority, e_flags, null);
	}

	/** Send data with priority 1; the given priority is ignored. */
	private Result sendData(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, ItemListener a_handler, Object a_callerToken, boolean a_sequenced, boolean a_disableEncrypt, byte a_priority) {
		return sendData(a_instance, a_remoteAddress, a_contentId, a_commandId, a_data, a_handler, a_callerToken, a_sequenced, a_disableEncrypt, (byte) 1, false);
	}

	/** Send data with command id 3 and default options; the given command id is ignored. */
	public final Result sendData(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, ItemListener a_handler, Object a_callerToken) {
		return sendData(a_instance, a_remoteAddress, a_contentId, (short) 3, a_data, a_handler, a_callerToken, false, false, (byte) 1);
	}

	/** Send the data unencrypted on instance 0 with content id 1 and command id 2, without observer. */
	public final Result sendData(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, ItemListener a_handler, Object a_callerToken, boolean a_sequenced, boolean a_disableEncrypt) {
		return sendData((byte) 0, a_remoteAddress, (short) 1, (short) 2, a_data, null, null, false, true, (byte) 1);
	}

	/**
	 * Send a request that expects a response.
	 * @param a_instance the instance to send on
	 * @param a_remoteAddress the remote endpoint address
	 * @param a_contentId the content ID
	 * @param a_commandId the command ID
	 * @param a_data the data to send
	 * @param a_handler the observer notified about delivery
	 * @param a_callerToken the token passed to the observer
	 * @param a_disableEncrypt should encryption be disabled
	 * @param a_priority the priority of this packet
	 * @param a_flag40 sets the flag 0x40
	 * @return mail result indicating failure or success
	 */
	public final Result sendRequest(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, ItemListener a_handler, Object a_callerToken, boolean a_disableEncrypt, byte a_priority, boolean a_flag40) {
		// Flag 16 marks a request, and 80 is 16 | 0x40. A handler and a token are required because
		// the response is delivered through them.
		int e_flags = 16;
		if (a_flag40) {
			e_flags = 80;
		}
		if (a_handler == null) {
			Log.fatal("must pass delivery observer to sendRequest()");
			return Result.INVALID_ARGUMENT;
		}
		if (a_callerToken == null) {
			Log.fatal("must pass token to sendRequest()");
			return Result.INVALID_ARGUMENT;
		}
		short packetId = context.nextId();
		if (Log.isDebugEnabled()) {
			Log.debug("Sending request [contentId: " + (a_contentId & 0xffff) + ", commandId: " + (a_commandId & 0xffff) + "] to " + a_remoteAddress);
			Log.debug("  assigned packetId " + (packetId & 0xffff));
			if (a_handler != null) {
				Log.debug("  delivery observer on token: " + a_callerToken);
			}
		}
		return sendEncoded(a_instance, a_remoteAddress, a_contentId, a_commandId, packetId, a_data, a_handler, a_callerToken, a_disableEncrypt, a_priority, (short) e_flags, null);
	}

	/** Send a request with priority 1; the given priority is ignored. */
	private Result sendRequest(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, ItemListener a_handler, Object a_callerToken, boolean a_disableEncrypt, byte a_priority) {
		return sendRequest(a_instance, a_remoteAddress, a_contentId, a_commandId, a_data, a_handler, a_callerToken, a_disableEncrypt, (byte) 1, false);
	}

	public final Result sendRequest(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, ItemListener a_handler, Object a_callerToken, boolean a_disableEncrypt) {
		return sendRequest(a_instance, a_remoteAddress, a_contentId, a_commandId, a_data, a_handler, a_callerToken, a_disableEncrypt, (byte) 1);
	}

	public final Result sendRequest(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, ItemListener a_handler, Object a_callerToken) {
		return sendRequest(a_instance, a_remoteAddress, a_contentId, a_commandId, a_data, a_handler, a_callerToken, false, (byte) 1);
	}

	/**
	 * Send a response to a received request.
	 * @param a_instance the instance to send on
	 * @param a_remoteAddress the remote endpoint address
	 * @param a_contentId the content ID
	 * @param a_commandId the command ID
	 * @param a_data the data to send
	 * @param a_handle the handle of the received request
	 * @param a_disableEncrypt should encryption be disabled
	 * @param a_priority the priority of this packet
	 * @param a_flag40 sets the flag 0x40
	 * @param a_profile the endpoint profile, or null to look it up
	 * @return mail result indicating failure or success
	 */
	public final Result sendResponse(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, Object a_handle, boolean a_disableEncrypt, byte a_priority, boolean a_flag40, ProfileRecord a_profile) {
		int e_flags = 32;
		if (a_flag40) {
			e_flags = 96;
		}
		// The handle must be a still-pending entry from readContent. It is removed before sending,
		// so a second response for the same handle gets INVALID_ARGUMENT.
		if (a_handle != null && a_handle instanceof ActionEntry) {
			synchronized (pendingRequests) {
				if (pendingRequests.remove(a_handle) == null) {
					return Result.INVALID_ARGUMENT;
				}
			}
			ActionEntry request = (ActionEntry) a_handle;
			// The response reuses the request's packet id so the peer can match it to its outbound
			// entry.
			short requestId = request.code;
			if (Log.isDebugEnabled()) {
				Log.debug("Sending response [contentId: " + (a_contentId & 0xffff) + ", commandId: " + (a_commandId & 0xffff) + "] to " + a_remoteAddress);
				Log.debug("  response to packetId " + (requestId & 0xffff));
			}
			return sendEncoded(a_instance, a_remoteAddress, a_contentId, a_commandId, requestId, a_data, null, null, a_disableEncrypt, a_priority, (short) e_flags, a_profile);
		}
		return Result.INVALID_ARGUMENT;
	}

	public final Result sendResponse(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, Object a_handle, boolean a_disableEncrypt, byte a_priority, boolean a_flag40) {
		return sendResponse(a_instance, a_remoteAddress, a_contentId, a_commandId, a_data, a_handle, a_disableEncrypt, a_priority, false, null);
	}

	/** Send a response with priority 1; the given priority is ignored. */
	public final Result sendResponse(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, Object a_handle, boolean a_disableEncrypt, byte a_priority) {
		return sendResponse(a_instance, a_remoteAddress, a_contentId, a_commandId, a_data, a_handle, a_disableEncrypt, (byte) 1, false);
	}

	/** Send an unencrypted response with content id 3; the given content id is ignored. */
	public final Result sendResponse(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, Object a_handle, boolean a_disableEncrypt) {
		return sendResponse(a_instance, a_remoteAddress, (short) 3, a_commandId, a_data, a_handle, true, (byte) 1);
	}

	public final Result sendResponse(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, Object a_handle) {
		return sendResponse(a_instance, a_remoteAddress, a_contentId, a_commandId, a_data, a_handle, false, (byte) 1);
	}

	/** @see #sendRequest(byte, NodeId, short, short, Object, ItemListener, Object, boolean, byte, boolean) */
	public final Result sendRequest2(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, ItemListener a_handler, Object a_callerToken, boolean a_disableEncrypt, byte a_priority, boolean a_flag40) {
		return sendRequest(a_instance, a_remoteAddress, a_contentId, a_commandId, a_data, a_handler, a_callerToken, a_disableEncrypt, a_priority, a_flag40);
	}

	/** @see #sendResponse(byte, NodeId, short, short, Object, Object, boolean, byte) */
	public final Result sendResponseDefault(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, Object a_handle, boolean a_disableEncrypt, byte a_priority) {
		return sendResponse(a_instance, a_remoteAddress, a_contentId, a_commandId, a_data, a_handle, a_disableEncrypt, a_priority);
	}

	/** @see #sendResponse(byte, NodeId, short, short, Object, Object, boolean, byte, boolean) */
	public final Result sendResponseNoKey(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, Object a_data, Object a_handle, boolean a_disableEncrypt, byte a_priority, boolean a_flag40) {
		return sendResponse(a_instance, a_remoteAddress, a_contentId, a_commandId, a_data, a_handle, a_disableEncrypt, a_priority, a_flag40);
	}

	/**
	 * Handles that are not pending ActionEntry objects are ignored with OK. An ack goes out only
	 * for entries flagged queued. An urgent entry stays pending after an ack so a response can
	 * follow, while a nack always removes the entry.
	 */
	public final Result sendAckFor(byte a_instance, Object a_handle, boolean a_ack, byte a_reason) {
		if (a_handle == null || !(a_handle instanceof ActionEntry)) {
			return Result.OK;
		}
		ActionEntry packetId = (ActionEntry) a_handle;
		synchronized (pendingRequests) {
			if (!(pendingRequests.contains(a_handle))) {
				return Result.OK;
			}
			if (a_ack && !packetId.queued) {
				return Result.OK;
			}
			if (!(packetId.urgent) || !a_ack) {
				pendingRequests.remove(a_handle);
			}
		}
		if (a_ack) {
			byte instance = context.getInstanceId(packetId.target);
			NodeId localDest = new NodeId(context.getRelayInfo(), a_instance);
			// 27 = 25-byte header + 2-byte packet id.
			Source header = new Source((byte) 1, (byte) 1, 27, localDest, packetId.target, instance);
			synchronized (writeLock) {
				try {
					header.writeTo(m_output);
					m_output.writeShort(packetId.code);
					m_output.flush();
				}
				catch (IOException ioe) {
					Log.error("failed to send ack");
					return Result.WRITE_FAILED;
				}
			}
			return Result.OK;
		}
		return sendNack(a_instance, packetId.target, packetId.code, a_reason);
	}

	public final Result sendAckTo(byte a_instance, NodeId a_remoteAddress, Object a_handle) {
		return sendAckFor(a_instance, a_handle, true, (byte) 0);
	}

	/**
	 * Reads the packet id and the flags word. The word's low two bits are the priority; the rest,
	 * shifted down by 2, are the flags passed on to readContent.
	 */
	private boolean readHeaderAndPayload(Result[] result, Source header, DataInputStream payloadStream) {
		boolean isDebug = Log.isDebugEnabled();
		try {
			short id = payloadStream.readShort();
			if (isDebug) {
				Log.debug("Received packet id " + (id & 0xffff));
			}
			short flags = payloadStream.readShort();
			if (isDebug) {
				Log.debug("Received flags " + (flags >> 2) + " and priority " + (flags & 3));
			}
			short priority = (short) (flags >> 2);
			// Flag 2 is not accepted on data packets: it is answered with nack 32 and processing
			// stops.
			if ((priority & 2) != 0) {
				sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), id, (byte) 32);
				result[0] = Result.UNSUPPORTED_FLAGS;
				return false;
			}
			result[0] = readContent(header, id, priority, payloadStream);
			if (Result.isFailure(result[0])) {
				Log.error("Failed to process payload: " + result[0]);
				return false;
			}
		}
		catch (IOException e) {
			Log.error("failed to read packet identifer or packet flags/priority");
			result[0] = Result.READ_FAILED;
			return false;
		}
		return true;
	}

	/**
	 * process an incoming ack packet
	 * @param result the incoming packet result
	 * @param header the packet header
	 * @param payloadStream the packet data
	 * @return true to continue processing packets, false to stop and return
	 */
	private boolean processAcks(Result[] result, Source header, DataInputStream payloadStream) {
		// The payload is a list of 2-byte packet ids; an odd trailing byte is not read.
		int packetCount = header.getPayloadSize() / 2;
		for (int i = 0; i < packetCount; ++i) {
			short packetId = 0;
			try {
				packetId = payloadStream.readShort();
			}
			catch (IOException ioe) {
				Log.error("Failed to read packet id from ack packet");
				result[0] = Result.READ_FAILED;
				return false;
			}
			// The observer is told once per ack packet, not once per id.
			if (observer != null && i == 0) {
				observer.handleNack(header, (byte) 0);
			}
			OutboundPacket op = null;
			synchronized (outboundPackets) {
				op = (OutboundPacket) outboundPackets.get2(packetId);
				if (op == null) {
					Log.error("Received ack for unknown packet id " + (packetId & 0xffff) + " from " + header.getSourceAddress());
					continue;
				}
				// The address check ignores the low byte; a mismatch leaves the entry waiting.
				if (header.getSourceAddress() != null && op.address != null && !header.getSourceAddress().equalsIgnoreLowByte(op.address)) {
					Log.error("Received ack with matching packet (" + (packetId & 0xffff) + "), but different transport address.");
					continue;
				}
			}
			// Fast-timeout entries stay in the map marked acked. All other entries are removed on
			// ack.
			if (op.fastTimeout) {
				op.acked = true;
			}
			else {
				synchronized (outboundPackets) {
					outboundPackets.remove(packetId);
				}
			}
			if (op.callback != null) {
				op.callback.onAction(header.getSourceAddress(), op.token);
				// Cleared so that a repeated ack for a fast-timeout entry does not call the
				// callback again.
				op.callback = null;
			}
			if (!Log.isDebugEnabled()) {
				continue;
			}
			Log.debug("Processed ACK for packet id [" + (packetId & 0xffff) + "], token [" + op.token + "]");
		}
		return true;
	}

	/**
	 * process an incoming nack packet
	 * @param result the incoming packet result
	 * @param header the packet header
	 * @param payloadStream the packet data
	 * @return true to continue processing packets, false to stop and return
	 */
	private boolean processNacks(Result[] result, Source header, DataInputStream payloadStream) {
		// Each entry is 11 bytes: packet id (2), address (8) and reason (1). Example: a 22-byte
		// payload holds two entries.
		int packetCount = header.getPayloadSize() / 11;
		for (int i = 0; i < packetCount; ++i) {
			short packetId = 0;
			try {
				packetId = payloadStream.readShort();
			}
			catch (IOException ioe) {
				Log.error("Failed to read packet id from nack packet");
				result[0] = Result.READ_FAILED;
				return false;
			}
			byte[] nackedAddress = new byte[8];
			try {
				payloadStream.readFully(nackedAddress);
			}
			catch (IOException ioe) {
				Log.error("Failed to read failure address from nack packet");
				result[0] = Result.READ_FAILED;
				return false;
			}
			byte reason = 0;
			try {
				reason = payloadStream.readByte();
			}
			catch (IOException ioe) {
				Log.error("Failed to read reason code from nack packet");
				result[0] = Result.READ_FAILED;
				return false;
			}
			OutboundPacket op = null;
			synchronized (outboundPackets) {
				op = (OutboundPacket) outboundPackets.get2(packetId);
				if (op == null) {
					Log.error("Received nack for unknown packet id " + (packetId & 0xffff));
					continue;
				}
				if (header.getSourceAddress() != null && op.address != null && !header.getSourceAddress().equalsIgnoreLowByte(op.address)) {
					Log.error("Received nack with matching packet (" + (packetId & 0xffff) + "), but different transport address.");
					continue;
				}
				// A nack always ends the entry, whether or not it has a fast timeout.
				outboundPackets.remove(packetId);
			}

			if (reason == 64) {
				System.currentTimeMillis();
			}
			if (observer != null) {
				observer.handleNack(header, reason);
			}
			if (op.callback != null) {
				op.callback.onActionCode(header.getSourceAddress(), op.token, reason);
			}
			if (!Log.isDebugEnabled()) {
				continue;
			}
			Log.debug("Processes NACK for packet id [" + (packetId & 0xffff) + "], token [" + op.token + "], reason " + (reason & 0xff));
		}
		return true;
	}

	/**
	 * process an incoming ping packet
	 * @param result the incoming packet result
	 * @param header the packet header
	 * @param payloadStream the packet data
	 * @return true to continue processing packets, false to stop and return
	 */
	private boolean processPing(Result[] result, Source header, DataInputStream payloadStream) {
		// The body is a packet id and flags, followed by a list of 8-byte addresses when flag 2 is
		// set. Flag 1 marks a reply.
		NodeId[] transportAddrs = null;
		short id = 0;
		try {
			id = payloadStream.readShort();
		}
		catch (IOException ioe) {
			Log.error("Failed to read packet id from ping packet");
			result[0] = Result.READ_FAILED;
			return false;
		}
		short flags = 0;
		try {
			flags = payloadStream.readShort();
		}
		catch (IOException ioe) {
			Log.error("Failed to read flags from ping packet");
			result[0] = Result.READ_FAILED;
			return false;
		}
		boolean isDebug = Log.isDebugEnabled();
		if (isDebug) {
			Log.debug("Received ping packet id " + (id & 0xffff));
		}
		if (observer != null) {
			observer.handleNack(header, (byte) 0);
		}
		int transportCount = 0;
		if ((flags & 2) != 0) {

			// The addresses fill what follows the two shorts. Example: a 20-byte payload carries
			// (20 - 4) / 8 = 2.
			transportCount = (header.getPayloadSize() - 2 - 2) / 8;
			transportAddrs = new NodeId[transportCount];
			byte[] transportAddressBytes = new byte[8];
			for (int i = 0; i < transportCount; ++i) {
				try {
					payloadStream.readFully(transportAddressBytes, 0, 8);
				}
				catch (IOException ioe) {
					Log.error("Failed to read ping link address");
					result[0] = Result.READ_FAILED;
					return false;
				}
				NodeId addr = new NodeId();
				transportAddrs[i] = addr;
				addr.readFrom(transportAddressBytes);
			}
		}
		// A ping request is echoed with the same id and the same addresses, with flag 1 added.
		if ((flags & 1) == 0) {
			byte instance = context.getInstanceId(header.getSourceAddress());
			Source replyHeader = new Source((byte) 1, (byte) 3, header.getPacketId(), header.getDestinationAddress(), header.getSourceAddress(), instance);
			if (isDebug) {
				Log.debug("Sending ping reply to packet id " + (id & 0xffff));
			}
			flags = (short) (flags | 1);
			synchronized (writeLock) {
				if (isDebug) {
					Log.debug("ping header: " + replyHeader);
				}
				try {
					replyHeader.writeTo(m_output);
					m_output.writeShort(id);
					m_output.writeShort(flags);
					if ((flags & 2) != 0) {
						for (int i = 0; i < transportCount; ++i) {
							transportAddrs[i].writeTo(m_output);
						}
					}
					m_output.flush();
				}
				catch (IOException ioe) {
					Log.error("Failed to send ping reply");
					result[0] = Result.WRITE_FAILED;
					return false;
				}
			}
		}
		else {
			// A ping reply completes the outbound entry registered under its id.
			OutboundPacket op = null;
			synchronized (outboundPackets) {
				op = (OutboundPacket) outboundPackets.remove(id);
			}
			if (op == null) {
				Log.error("Received ping response for unknown packet id " + (id & 0xffff));
			}
			else {
				op.callback.onAction(header.getSourceAddress(), op.token);
			}
		}
		return true;
	}

	/**
	 * process an incoming partial ack packet
	 * @param result the incoming packet result
	 * @param header the packet header
	 * @param payloadStream the packet data
	 * @return true to continue processing packets, false to stop and return
	 */
	private boolean processPartialAcks(Result[] result, Source header, DataInputStream payloadStream) {
		int packetCount = header.getPayloadSize() / 2;
		for (int i = 0; i < packetCount; ++i) {
			short packetId = 0;
			try {
				packetId = payloadStream.readShort();
			}
			catch (IOException ioe) {
				Log.error("Failed to read packet id from partial ack packet");
				result[0] = Result.READ_FAILED;
				return false;
			}
			if (observer != null) {
				observer.handleNack(header, (byte) 0);
			}
			OutboundPacket op = null;
			synchronized (outboundPackets) {
				op = (OutboundPacket) outboundPackets.get2(packetId);
				if (op == null) {
					Log.error("Received pack for unknown packet id " + (packetId & 0xffff) + " from " + header.getSourceAddress());
					continue;
				}
				if (header.getSourceAddress() != null && op.address != null && !header.getSourceAddress().equalsIgnoreLowByte(op.address)) {
					Log.error("Received pack with matching packet (" + packetId + "), but different transport address.");
					continue;
				}
			}
			// Restarts the entry's wait. The entry itself stays until an ack, nack or response
			// arrives.
			op.lastSentTime = System.currentTimeMillis();
			if (!Log.isDebugEnabled()) {
				continue;
			}
			Log.debug("Processed PACK for packet id [" + (packetId & 0xffff) + "], token [" + op.token + "]");
		}
		return true;
	}

	/**
	 * process an incoming status packet
	 * @param result the incoming packet result
	 * @param header the packet header
	 * @param payloadStream the packet data
	 * @return true to continue processing packets, false to stop and return
	 */
	private boolean processStatus(Result[] result, Source header, DataInputStream payloadStream) {
		// Status flags: 8 marks a reply to our status request, 2 a list of our packet ids the peer
		// still holds, 4 asks for a status reply, and 1 asks for an ack.
		short packetId = 0;
		short flags = 0;
		try {
			packetId = payloadStream.readShort();
			flags = payloadStream.readShort();
		}
		catch (IOException ioe) {
			Log.fatal("Failed to read packet id and flags from 'status' packet", ioe);
			result[0] = Result.READ_FAILED;
			return false;
		}
		if (observer != null) {
			observer.handleNack(header, (byte) 0);
		}
		// An unknown reply id is ignored, but the method returns true so reading continues.
		if ((flags & 8) != 0) {
			synchronized (outboundPackets) {
				if (!outboundPackets.containsKey(packetId)) {
					Log.error("Ignoring an unexpected status response with packet id " + packetId);
					result[0] = Result.UNEXPECTED_RESPONSE;
					return true;
				}
			}
		}
		if ((flags & 2) != 0) {
			IntObjectMap m = new IntObjectMap();
			int listPayloadSize = (header.getPayloadSize() - 2 - 1) / 2;
			for (int i = 0; i < listPayloadSize; ++i) {
				short pId = 0;
				try {
					pId = payloadStream.readShort();
				}
				catch (IOException ioe) {
					Log.error("Failed to read packet id from status packet");
					result[0] = Result.READ_FAILED;
					return false;
				}
				m.put(pId, this);
			}
			// The reply's own id joins the list, so it is not timed out below before the flag-8
			// branch completes it.
			if ((flags & 8) != 0) {
				m.put(packetId, this);
			}
			TrackedSet oldItems = new ObjectList();
			synchronized (outboundPackets) {
				int size = outboundPackets.size();
				for (int j = 0; j < size; ++j) {
					OutboundPacket op = (OutboundPacket) outboundPackets.valueAt(j);
					// Only entries sent to this peer on this instance are compared.
					if (!op.address.equals(header.getSourceAddress()) || op.instance != header.getDestinationAddress().getLowByte()) {
						continue;
					}
					short pId = (short) outboundPackets.keyAt(j);
					if (m.containsKey(pId)) {
						op.lastSentTime = System.currentTimeMillis();
						if (packetId != pId) {
							if (!Log.isDebugEnabled()) {
								continue;
							}
							Log.debug("received partial ack for packet id " + (pId & 0xffff) + ", token " + op.token + " (via STATUS packet)");
						}
					}
					else if (System.currentTimeMillis() - op.lastSentTime < 500L) {
						if (!Log.isDebugEnabled()) {
							continue;
						}
						Log.debug("Packet " + (pId & 0xffff) + " was not listed in received STATUS packet but it was sent recently. Not resending it yet, " + "token " + op.token);
					}
					else if (op.statusRequest) {
						if (Log.isDebugEnabled()) {
							Log.debug("Timing out pending STATUS packet " + (pId & 0xffff) + " sooner (not immediately) as its packet id is not in STATUS list, " + "token " + op.token);
						}
						long ackedWait = 0L;
						long pendingWait = 0L;
						long maxWait = op.fastTimeout && op.acked ? ackedWait : pendingWait;
						if (maxWait != 0L) {
							long timeoutMs = System.currentTimeMillis() - op.lastSentTime;
							if (timeoutMs < maxWait) {
								OutboundPacket outboundPacket = op;
								outboundPacket.lastSentTime -= (maxWait - timeoutMs) / 2L;
							}
						}
					}
					else {
						if (Log.isDebugEnabled()) {
							Log.debug("Time-out pending packet " + (pId & 0xffff) + " immediately as its packet id is not in STATUS list, " + "token " + op.token);
						}
						oldItems.add(op);
						outboundPackets.removeAt(j--);
						--size;
					}
				}
			}
			CacheIterator iter = oldItems.iterator();
			while (iter.hasNext()) {
				OutboundPacket op = (OutboundPacket) iter.next();
				if (op.callback != null) {
					op.callback.onCancel(op.address, op.token);
				}
			}
		}
		if (observer != null) {
			observer.handleStatus(header);
		}
		if ((flags & 8) != 0) {
			OutboundPacket op = null;
			synchronized (outboundPackets) {
				op = (OutboundPacket) outboundPackets.remove(packetId);
			}
			if (op == null) {
				Log.error("Received status response for unknown packet id " + (packetId & 0xffff));
			}
			else {
				op.callback.onAction(header.getSourceAddress(), op.token);
			}
		}
		else if ((flags & 4) != 0) {
			sendStatus(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), null, null, (flags & 2) != 0, false, false, true, packetId);
		}
		else if ((flags & 1) != 0) {
			byte instance = context.getInstanceId(header.getSourceAddress());
			Source ackpacketheader = new Source((byte) 1, (byte) 1, 27, header.getDestinationAddress(), header.getSourceAddress(), instance);
			synchronized (writeLock) {
				try {
					ackpacketheader.writeTo(m_output);
					m_output.writeShort(packetId);
					m_output.flush();
				}
				catch (IOException ioe) {
					Log.error("failed to send ack");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Read the content (decode if needed) for a single packet.
	 * @param header the packet's header
	 * @param packetId the packet ID
	 * @param flags flags associated with this packet
	 * @param a_inputStream the data stream for this packet's content
	 * @return mail result indicating the read status
	 */
	private Result readContent(Source header, short packetId, short flags, DataInputStream a_inputStream) {
		// Wire layout after the packet id and flags: a sequence short when flag 8 is set, then a
		// one-byte codec count, then the codec descriptors. After those, and through the codecs,
		// come the content id, the command id and the data.
		short packetRequestNumber = 0;

		if ((flags & 8) != 0) {
			try {
				packetRequestNumber = a_inputStream.readShort();
			}
			catch (IOException e) {
				Log.error("Failed to read packet sequence number");
				return Result.READ_FAILED;
			}
		}

		byte codecDescriptorLength = 0;
		try {
			codecDescriptorLength = a_inputStream.readByte();
		}
		catch (IOException e) {
			Log.error("Failed to read codec chain length");
			return Result.READ_FAILED;
		}

		// Extract the list of codecs used in encoding this packet.
		TrackedSet hl_codecList = new ObjectList();
		boolean b_responseOk = true;
		while (codecDescriptorLength > 0) {
			byte e_codecByte = 0;
			try {
				e_codecByte = a_inputStream.readByte();
			}
			catch (IOException I_ioe) {
				Log.error("Failed to read codec chain descriptor");
				if (((flags & 1) != 0) || (flags & 16) != 0) {
					sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), packetId, (byte) 50);
				}
				b_responseOk = false;
				break;
			}
			--codecDescriptorLength;
			short e_codecId = e_codecByte;
			// A descriptor whose top three bits are all set takes a second byte. For example, 0xE1
			// followed by 0x05 gives id 0xE105.
			if ((e_codecByte & 0xe0) == 224) {
				if (codecDescriptorLength == 0) {
					Log.error("Codec chain descriptor ended unexpectedly");
					if (((flags & 1) != 0) || (flags & 16) != 0) {
						sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), packetId, (byte) 50);
					}
					b_responseOk = false;
					break;
				}
				try {
					e_codecId = (short) (e_codecId << 8 | a_inputStream.readByte());
				}
				catch (IOException I_ioe) {
					Log.error("Failed to read codec chain descriptor");
					if (((flags & 1) != 0) || (flags & 16) != 0) {
						sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), packetId, (byte) 50);
					}
					b_responseOk = false;
					break;
				}
			}
			hl_codecList.add(new Short(e_codecId));
		}

		boolean isDebug = log.isDebugEnabled();
		Result[] tempResult = new Result[1];
		tempResult[0] = Result.OK;

		// Build codec chain.
		ProfileRecord o_profile = null;
		o_profile = context.getEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress());
		byte[] hx_sendBuffer = (o_profile == null) ? null : o_profile.getPayload();
		InputStream hs_dataStream = a_inputStream;
		CacheIterator hl_iterator = hl_codecList.iterator();
		boolean wasEncrypted = false;
		// Decoders wrap in the order the descriptors arrive. The sender writes descriptors from
		// the last codec of its list to the first, so the first one read is the layer applied last
		// on sending.
		while (b_responseOk && hl_iterator.hasNext()) {
			boolean b_needsKey = false;
			InputStream hs_codecStream = null;
			short e_codecId = (Short) hl_iterator.next();
			switch (e_codecId) {
				case 32: {
					hs_codecStream = createDecoder(e_codecId, hx_sendBuffer, hs_dataStream);
					break;
				}
				case 64: {
					b_needsKey = true;
					// Only codec 64 marks the packet as encrypted through setFlagged. Codecs 96
					// and 97 also need the key but leave that mark unset.
					wasEncrypted = true;
					if (hx_sendBuffer != null) {
						hs_codecStream = createDecoder(e_codecId, hx_sendBuffer, hs_dataStream);
					}
					break;
				}
				case 96: {
					b_needsKey = true;
					if (hx_sendBuffer != null) {
						hs_codecStream = createDecoder(e_codecId, hx_sendBuffer, hs_dataStream);
					}
					break;
				}
				case 97: {
					b_needsKey = true;
					if (hx_sendBuffer != null) {
						hs_codecStream = createDecoder(e_codecId, hx_sendBuffer, hs_dataStream);
					}
					break;
				}
				default: {
					Log.error("Unknown codec id " + (e_codecId & 0xffff));
					if (((flags & 1) != 0) || (flags & 16) != 0) {
						sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), packetId, (byte) 48);
					}
					b_responseOk = false;
				}
			}
			if (!b_responseOk) {
				break;
			}
			if (b_needsKey && hx_sendBuffer == null) {
				Log.error("received message from unknown endpoint " + header.getSourceAddress());
				byte nackCode = 49;
				if (tempResult[0].equals(Result.BAD_ENDPOINT_ID)) {
					nackCode = 26;
				}
				if (((flags & 1) != 0) || (flags & 16) != 0) {
					sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), packetId, nackCode);
				}
				b_responseOk = false;
				break;
			}
			if (hs_codecStream != null) {
				hs_dataStream = hs_codecStream;
				continue;
			}
			// Reached when the subclass produced no decoder for a codec whose key requirement was
			// met.
			if (((flags & 1) != 0) || (flags & 16) != 0) {
				sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), packetId, (byte) 49);
			}
			b_responseOk = false;
			break;
		}
		header.setFlagged(wasEncrypted);
		Result readResult = Result.OK;
		// Chain-building failures end with OK after any requested nack, so readHeaderAndPayload
		// does not count them as failures.
		if (!b_responseOk) {
			closeCodecStream(hs_dataStream);
			return readResult;
		}
		if (isDebug) {
			Log.debug("codec chain built with " + hl_codecList.size() + " codecs " + hl_codecList);
		}

		// Get the content identifier and command identifier for the specific message.
		short e_contentId = 0;
		short e_commandId = 0;
		try {
			DataInputStream hs_headerStream = null;
			hs_headerStream = hs_dataStream instanceof DataInputStream ? (DataInputStream) hs_dataStream : new DataInputStream(hs_dataStream);
			e_contentId = hs_headerStream.readShort();
			e_commandId = hs_headerStream.readShort();
		}
		catch (IOException I_ioe) {
			closeCodecStream(hs_dataStream);
			// Matched by exact class name. DECOMPRESSION_FAILED lets dispatchPacket retry the
			// packet with the other key.
			if (I_ioe.getClass().getName().equals("java.util.zip.ZipException")) {
				Log.error("Failed to uncompress packet content identifier with error = " + I_ioe);
				return Result.DECOMPRESSION_FAILED;
			}
			Log.error("Failed to read packet content identifier with error = " + I_ioe);
			return Result.READ_FAILED;
		}
		if (isDebug) {
			Log.debug("Received content id " + (e_contentId & 0xffff) + ", command id " + (e_commandId & 0xffff));
		}
		// A packet without codec 64 from an endpoint that has a key is accepted only in two cases.
		// Either its content and command ids were allowed through allowCodec, or the source
		// address has zero low and low byte.
		if (!(wasEncrypted) && hx_sendBuffer != null) {
			synchronized (expectedCodecs) {
				TrackedSet commandIds = (ObjectList2) expectedCodecs.get2(e_contentId);
				if ((commandIds == null || !commandIds.contains(new Integer(e_commandId)) && !commandIds.contains(new Integer(0xffffffff))) && (header.getSourceAddress().getLow() != 0 || header.getSourceAddress().getLowByte() != 0)) {
					log.error("ATM 2022");
					if (((flags & 1) != 0) || (flags & 16) != 0) {
						sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), packetId, (byte) 49);
					}
					closeCodecStream(hs_dataStream);
					return Result.OK;
				}
			}
		}
		if (observer != null) {
			observer.handleNack(header, (byte) 0);
		}
		// Handler lookup, first match wins. Under the source address: exact content and instance
		// key, then content only, then any content for this instance (0xFFFF0000 | instance), then
		// any content at all. Next come the same four under the source address with low byte 0,
		// then the default handlers by the first two keys. Example: content 5 on instance 2 tries
		// 0x00050002, 0x00050000, 0xFFFF0002, 0xFFFF0000.
		StreamHandler hx_streamHandler = null;
		int hndlOldKey = e_contentId << 16 | header.getDestinationAddress().getLowByte();
		int hndlNewKey = e_contentId << 16;
		synchronized (inboundHandlers) {
			IntObjectMap handlers = null;
			handlers = (IntObjectMap) inboundHandlers.get(header.getSourceAddress());
			if (handlers != null) {
				hx_streamHandler = (StreamHandler) handlers.get2(hndlOldKey);
				if (hx_streamHandler == null) {
					hx_streamHandler = (StreamHandler) handlers.get2(hndlNewKey);
				}
				if (hx_streamHandler == null) {
					hx_streamHandler = (StreamHandler) handlers.get2(-0x10000 | header.getDestinationAddress().getLowByte());
				}
				if (hx_streamHandler == null) {
					hx_streamHandler = (StreamHandler) handlers.get2(0xffff0000);
				}
			}
			if (hx_streamHandler == null && header.getSourceAddress().getLowByte() != 0) {
				NodeId wc = new NodeId(header.getSourceAddress().getHigh(), header.getSourceAddress().getLow(), (byte) 0);
				handlers = (IntObjectMap) inboundHandlers.get(wc);
				if (handlers != null) {
					hx_streamHandler = (StreamHandler) handlers.get2(hndlOldKey);
					if (hx_streamHandler == null) {
						hx_streamHandler = (StreamHandler) handlers.get2(hndlNewKey);
					}
					if (hx_streamHandler == null) {
						hx_streamHandler = (StreamHandler) handlers.get2(-0x10000 | header.getDestinationAddress().getLowByte());
					}
					if (hx_streamHandler == null) {
						hx_streamHandler = (StreamHandler) handlers.get2(0xffff0000);
					}
				}
			}
		}
		if (hx_streamHandler == null) {
			synchronized (defaultHandlers) {
				hx_streamHandler = (StreamHandler) defaultHandlers.get2(hndlOldKey);
				if (hx_streamHandler == null) {
					hx_streamHandler = (StreamHandler) defaultHandlers.get2(hndlNewKey);
				}
			}
		}
		if (hx_streamHandler == null) {
			log.error("No content handler available => ignoring data");
			closeCodecStream(hs_dataStream);
			if (((flags & 1) != 0) || (flags & 16) != 0) {
				sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), packetId, (byte) 24);
			}
			return Result.OK;
		}
		if ((flags & 8) != 0) {
			if (isDebug) {
				Log.debug("Received sequence number" + (packetRequestNumber & 0xffff));
			}
			// Sequenced packets pass only when the sequence number is zero or has bit 0x8000 set.
			// sendEncoded always writes 0.
			if ((packetRequestNumber & 0x8000) == 0 && packetRequestNumber != 0) {
				log.error("Received packet out of order");
				sendNack(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), packetId, (byte) 64);
				closeCodecStream(hs_dataStream);
				return Result.OK;
			}
		}
		ActionEntry contentRequestor = null;
		if ((flags & 32) != 0) {
			OutboundPacket packet = null;
			// With flag 128 clear, the response is matched to the outbound entry by packet id. A
			// match from a different address, ignoring the low byte, leaves the entry in place and
			// drops the packet. Otherwise the entry is removed.
			if ((flags & 128) == 0) {
				synchronized (outboundPackets) {
					boolean remove = true;
					packet = (OutboundPacket) outboundPackets.get2(packetId);
					if (packet != null) {
						NodeId source = header.getSourceAddress();
						NodeId packetAddress = packet.getAddress();
						if (source != null && packetAddress != null && !source.equalsIgnoreLowByte(packetAddress)) {
							Log.error("Received response with matching packet (" + packetId + "), but different transport address.");
							packet = null;
							remove = false;
						}
					}
					if (remove) {
						outboundPackets.remove(packetId);
					}
				}
			}
			if (packet == null) {
				log.error("ATM 2173 - ignoring packet");
			}
			else if (packet.getPacketId() != e_contentId) {
				Log.fatal("ATM 2180 - ignoring packet");
			}
			else {
				Object t = packet.getToken();
				if (packet.getCallback() != null) {
					packet.getCallback().onAction(header.getSourceAddress(), t);
				}
				if (Log.isDebugEnabled()) {
					Log.warn(describePacket(false, header, e_contentId, e_commandId, flags, packetId));
					if (isDebug) {
						log.debug("passing response to content handler, original token: " + t);
					}
				}
				readResult = hx_streamHandler.handleSync(t, header, e_contentId, e_commandId, hs_dataStream);
			}
		}
		else if ((flags & 16) != 0) {
			// This entry is the handle the handler must pass to sendResponse, and sendStatus lists
			// its id until then.
			contentRequestor = new ActionEntry(header.getSourceAddress(), packetId, true, (flags & 1) != 0, header.getDestinationAddress().getLowByte());
			synchronized (pendingRequests) {
				pendingRequests.put(contentRequestor, contentRequestor);
			}
			if (isDebug) {
				log.debug("passing request to content handler");
			}
			if (Log.isDebugEnabled()) {
				Log.warn(describePacket(false, header, e_contentId, e_commandId, flags, packetId));
			}
			readResult = hx_streamHandler.handleWrite(contentRequestor, header, e_contentId, e_commandId, hs_dataStream);
		}
		else {
			// Data asking for an ack gets an entry for sendAckFor. Plain data reaches the handler
			// with a null handle.
			if ((flags & 1) != 0) {
				contentRequestor = new ActionEntry(header.getSourceAddress(), packetId, false, true, header.getDestinationAddress().getLowByte());
				synchronized (pendingRequests) {
					pendingRequests.put(contentRequestor, contentRequestor);
				}
			}
			if (isDebug) {
				log.debug("passing data to content handler");
			}
			if (Log.isDebugEnabled()) {
				Log.warn(describePacket(false, header, e_contentId, e_commandId, flags, packetId));
			}
			readResult = hx_streamHandler.handleRead(contentRequestor, header, e_contentId, e_commandId, hs_dataStream);
		}
		if (isDebug) {
			Log.debug("...content handler returned result code: " + readResult);
		}
		return readResult;
	}


	/**
	 * Send a Not-Acknowledgement packet.
	 * @param a_instance the instance ID on which to send the Nack
	 * @param a_remoteAddress the remote endpoint address to send the Nack to
	 * @param a_packetId ID of the erroring packet that caused this Nack
	 * @param a_errorCode the specific error code of this Nack
	 * @return mail result indicating failure or success
	 */
	private Result sendNack(byte a_instance, NodeId a_remoteAddress, short a_packetId, byte a_errorCode) {
		// The body is the packet id, our local address and the reason: 25 + 2 + 8 + 1 = 36 bytes,
		// the 11-byte entry that processNacks reads.
		NodeId a_localAddress = new NodeId(context.getRelayInfo(), a_instance);
		byte instance = context.getInstanceId(a_remoteAddress);
		Source header = new Source((byte) 1, (byte) 2, 36, a_localAddress, a_remoteAddress, instance);
		if (Log.isDebugEnabled()) {
			Log.warn(describePacket(true, header, (short) 0, (short) 0, (short) 0, a_packetId));
		}
		synchronized (writeLock) {
			try {
				header.writeTo(m_output);
				m_output.writeShort(a_packetId);
				a_localAddress.writeTo(m_output);
				m_output.write(a_errorCode);
				m_output.flush();
			}
			catch (IOException e) {
				Log.error("Failed to send nack");
				return Result.WRITE_FAILED;
			}
		}
		return Result.OK;
	}

	/**
	 * Send a status request that lists the pending acknowledgements.
	 * @param a_instance the instance to send on
	 * @param a_remoteAddress the remote endpoint address to send this packet to
	 * @param a_handler the observer notified about delivery, or null
	 * @param a_callerToken the token passed to the observer
	 * @param a_setSequence ignored
	 * @param a_sequence ignored
	 * @param a_syncForStatus ignored
	 * @return mail result indicating failure or success
	 */
	public final Result sendStatusRequest(byte a_instance, NodeId a_remoteAddress, ItemListener a_handler, Object a_callerToken, boolean a_setSequence, boolean a_sequence, boolean a_syncForStatus) {
		return sendStatus(a_instance, a_remoteAddress, a_handler, a_callerToken, true, false, false, false, context.nextId());
	}

	/**
	 * Send a status packet.
	 * @param a_instance the instance to send on
	 * @param a_remoteAddress the remote endpoint address to send this packet to
	 * @param a_handler the observer notified about delivery, or null
	 * @param a_callerToken the token passed to the observer
	 * @param a_setStatus  sets flag 2 and lists the pending acknowledgements
	 * @param a_setSequence sets flag 0x10
	 * @param a_sequence sets flag 0x20
	 * @param a_syncForStatus sets flag 8
	 * @param a_packetId the packet ID of this packet request
	 * @return mail result indicating failure or success
	 */
	private Result sendStatus(byte a_instance, NodeId a_remoteAddress, ItemListener a_handler, Object a_callerToken, boolean a_setStatus, boolean a_setSequence, boolean a_sequence, boolean a_syncForStatus, short a_packetId) {
		// A handler adds flags 1 and 4, asking the peer to ack and to reply with its status.
		short e_flags = 0;
		if (a_setStatus) {
			e_flags = (short) (e_flags | 2);
		}
		if (a_handler != null) {
			e_flags = (short) (e_flags | 5);
		}
		if (a_setSequence) {
			e_flags = (short) (e_flags | 16);
		}
		if (a_sequence) {
			e_flags = (short) (e_flags | 32);
		}
		if (a_syncForStatus) {
			e_flags = (short) (e_flags | 8);
		}
		ObjectList ackIds = new ObjectList();
		if (a_setStatus) {
			synchronized (pendingRequests) {
				for (int i = 0; i < pendingRequests.size(); ++i) {
					ActionEntry idToAckPair = (ActionEntry) pendingRequests.getAt(i);
					// Lists only requests from this peer that arrived on this instance; here the
					// entry's priority field holds that instance.
					if (!idToAckPair.target.equals(a_remoteAddress) || idToAckPair.priority != a_instance) {
						continue;
					}
					ackIds.add(new Short(idToAckPair.code));
				}
			}
		}
		// The size is the 25-byte header plus packet id and flags, then 2 bytes per listed id.
		// Example: three pending ids give 29 + 6 = 35.
		int payloadSize = 29 + 2 * ackIds.size();
		byte instance = context.getInstanceId(a_remoteAddress);
		NodeId a_localAddress = new NodeId(context.getRelayInfo(), a_instance);
		Source statusheader = new Source((byte) 1, (byte) 5, payloadSize, a_localAddress, a_remoteAddress, instance);
		if (a_handler != null) {
			synchronized (outboundPackets) {
				// Registered as a status request; the entry is removed again if the write fails.
				outboundPackets.put(a_packetId, new OutboundPacket(a_handler, a_callerToken, a_remoteAddress, (short) 0xffffffff, false, a_instance, true));
			}
		}
		if (Log.isDebugEnabled()) {
			Log.warn(describePacket(true, statusheader, (short) 0, (short) 0, (short) 0, a_packetId));
		}
		synchronized (writeLock) {
			try {
				statusheader.writeTo(m_output);
				m_output.writeShort(a_packetId);
				m_output.writeShort(e_flags);
				for (CacheIterator st = ackIds.iterator(); st.hasNext(); ) {
					Short packetId = (Short) st.next();
					m_output.writeShort(packetId);
				}
				m_output.flush();
			}
			catch (IOException ioe) {
				Log.error("failed to send status");
				synchronized (outboundPackets) {
					outboundPackets.remove(a_packetId);
				}
				return Result.WRITE_FAILED;
			}
		}
		return Result.OK;
	}

	/**
	 * Fail any pending packets with reason 19 and clear the pending packets list.
	 * @param a_busyMode ignored
	 */
	public final void failPendingPackets(byte a_busyMode) {
		OutboundPacket nextPacket;
		// Entries are taken one at a time under the lock, and the callback runs outside it, so a
		// callback can send without blocking on outboundPackets.
		while ((nextPacket = takeFirstOutbound()) != null) {
			if (nextPacket.callback == null) {
				continue;
			}
			// The callback gets our own relay address with the entry's instance, not the remote
			// address.
			NodeId destAddress = new NodeId(context.getRelayInfo(), nextPacket.instance);
			nextPacket.callback.onActionCode(destAddress, nextPacket.token, (byte) 19);
		}
	}

	private OutboundPacket takeFirstOutbound() {
		OutboundPacket oldest = null;
		synchronized (outboundPackets) {
			if (outboundPackets.size() > 0) {
				oldest = (OutboundPacket) outboundPackets.removeAt(0);
			}
		}
		return oldest;
	}


	/**
	 * Create and send an encoded content packet via a specific instance.
	 *
	 * @param a_instance       the instance to send on
	 * @param a_remoteAddress  the remote endpoint address to send this packet to
	 * @param a_contentId      the content ID for encoding the packet's content
	 * @param a_commandId      the command ID for encoding this packet's content
	 * @param a_packetId       the ID of this packet
	 * @param a_data           the data of this packet
	 * @param a_handler        the observer notified about delivery, or null
	 * @param a_callerToken    the caller token for this packet
	 * @param a_disableEncrypt should encryption be disabled
	 * @param a_priority       the priority of this packet
	 * @param a_flags          the transport flags of this packet
	 * @param a_profile        the endpoint profile, or null to look it up
	 * @return mail result indicating failure or success
	 */
	private Result sendEncoded(byte a_instance, NodeId a_remoteAddress, short a_contentId, short a_commandId, short a_packetId, Object a_data, ItemListener a_handler, Object a_callerToken, boolean a_disableEncrypt, byte a_priority, short a_flags, ProfileRecord a_profile) {
		Result exitCode = Result.OK;

		byte instance = context.getInstanceId(a_remoteAddress);
		NodeId a_localAddress = new NodeId(context.getRelayInfo(), a_instance);
		Source header = new Source((byte) 1, (byte) 0, 0, a_localAddress, a_remoteAddress, instance);

		// Setup internal encoder stream.
		ByteArrayStream tev_dataStream = new ByteArrayStream();
		DataOutputStream tev_encoderStream = new DataOutputStream(tev_dataStream);
		OutputStream hs_dataStream = tev_encoderStream;

		// Setup output stream for codec header.
		ByteArrayStream codecDataStream = new ByteArrayStream();
		DataOutputStream codecDataOutputStream = new DataOutputStream(codecDataStream);

		if (a_profile == null) {
			a_profile = context.getEndpointInfo(a_instance, a_remoteAddress);
		}

		byte[] hx_sendBuffer = a_disableEncrypt ? null : (a_profile == null) ? null : a_profile.payload;
		boolean b_returnStatus = true;
		boolean verbose = Log.isDebugEnabled();
		if (verbose && a_disableEncrypt) {
			Log.debug("disabling encryption for this message");
		}

		// Setup codec list.
		ObjectList2 hl_codecList = (a_profile == null) ? new ObjectList() : a_profile.records;
		int codecSize = hl_codecList.size();

		// Between two addresses whose low part is 4, codec 32 is always used. When a profile
		// exists, the codec is added to the profile's own record list, not to a copy made here.
		if (a_localAddress.getLow() == 4 && a_remoteAddress != null && a_remoteAddress.getLow() == 4) {
			Short codec = new Short((short) 32);
			if (!hl_codecList.contains(codec)) {
				hl_codecList.add(codec);
				codecSize = hl_codecList.size();
			}
		}
		// Encoders wrap from the last codec to the first, so written data passes through the first
		// codec of the list first. Descriptors go out in the same last-to-first order, which the
		// receiver relies on to wrap its decoders.
		try {
			int i = codecSize - 1;
			while (i >= 0) {
				boolean b_needsKey = false;
				OutputStream hs_codecStream = null;
				short e_codecId = (Short) hl_codecList.get(i);
				switch (e_codecId) {
					case 32: {
						hs_codecStream = createEncoder(e_codecId, hx_sendBuffer, hs_dataStream);
						break;
					}
					case 64: {
						b_needsKey = true;
						if (hx_sendBuffer != null) {
							hs_codecStream = createEncoder(e_codecId, hx_sendBuffer, hs_dataStream);
						}
						break;
					}
					case 96: {
						b_needsKey = true;
						if (hx_sendBuffer != null) {
							hs_codecStream = createEncoder(e_codecId, hx_sendBuffer, hs_dataStream);
						}
						break;
					}
					case 97: {
						b_needsKey = true;
						if (hx_sendBuffer != null) {
							hs_codecStream = createEncoder(e_codecId, hx_sendBuffer, hs_dataStream);
						}
						break;
					}
					default: {
						Log.fatal("unsupported codecId " + e_codecId);
						exitCode = Result.UNSUPPORTED_CODEC;
						b_returnStatus = false;
						break;
					}
				}
				if (!b_returnStatus) {
					break;
				}
				// With encryption disabled, key-needing codecs are left out entirely, including
				// their descriptor.
				if (a_disableEncrypt && b_needsKey) {
					--i;
					continue;
				}
				if (b_needsKey && hx_sendBuffer == null) {
					Log.fatal("trying to encrypt packet, but don't have a key for the endpoint");
					exitCode = Result.NO_ENCRYPTION_KEY;
					b_returnStatus = false;
					break;
				}
				if (hs_codecStream == null) {
					exitCode = Result.CODEC_UNAVAILABLE;
					b_returnStatus = false;
					break;
				}
				hs_dataStream = hs_codecStream;
				short e_codecValue = e_codecId;
				DataOutputStream tev = codecDataOutputStream;
				// Ids with any of the top three bits set take two bytes and others take one,
				// matching the receiver's two-byte rule.
				if ((e_codecValue & 0xe000) != 0) {
					tev.writeShort(e_codecValue);
				}
				else {
					tev.write((byte) e_codecValue);
				}
				--i;
			}
		}
		catch (IOException I_ioe) {
			Log.error("Error writing codec chain descriptor");
			if (hs_dataStream instanceof IoAction) {
				try {
					((IoAction) hs_dataStream).execute();
				}
				catch (IOException e) {
					Log.error("Unable to close Z7CodecEncoder", e);
				}
			}
			exitCode = Result.WRITE_FAILED;
			b_returnStatus = false;
		}
		if (!b_returnStatus) {
			return exitCode;
		}
		if (verbose) {
			Log.debug("Codec chain built with " + codecSize + " codecs " + hl_codecList);
		}

		// Process content data.
		try {
			if (verbose)
				Log.debug("Sending packet id " + (a_packetId & 0xFFFF));
			// The packet id, flags, sequence number and codec descriptors go into the buffer
			// unencoded, because the receiver needs them before it can build its decoders. Only
			// the content id, command id and data pass through the codecs.
			tev_encoderStream.writeShort(a_packetId);
			if (verbose)
				Log.debug("Sending flags " + (a_flags & 0xFFFF) + " and priority " + (a_priority & 3));
			// Flags sit above the two priority bits. Example: a request with the 0x40 flag has
			// flags 80, and at priority 1 it is sent as 80 << 2 | 1 = 321 (0x141).
			tev_encoderStream.writeShort((short) ((int) a_flags << 2 | (int) a_priority & 3));

			if ((a_flags & 8) != 0) {
				int tmpSeqId = 0;
				if (verbose)
					Log.debug("Sending sequence number " + tmpSeqId);
				tev_encoderStream.writeShort((short) tmpSeqId);
			}
			tev_encoderStream.write((byte) codecDataStream.size());
			tev_encoderStream.write(codecDataStream.toByteArray(), 0, codecDataStream.size());
			DataOutputStream temp = hs_dataStream instanceof DataOutputStream ? (DataOutputStream) hs_dataStream : new DataOutputStream(hs_dataStream);
			temp.writeShort(a_contentId);
			temp.writeShort(a_commandId);
			temp.flush();
			if (a_data instanceof byte[]) {
				hs_dataStream.write((byte[]) a_data);
			}
			else {
				ObjectWriter hs_objectWriter = new ObjectWriter(hs_dataStream);
				hs_objectWriter.writeObject(a_data);
			}
			hs_dataStream.flush();
			b_returnStatus = true;
		}
		catch (IOException I_ioe) {
			Log.error("Failed to serialize data: " + I_ioe.getMessage());
			exitCode = Result.WRITE_FAILED;
			b_returnStatus = false;
		}
		finally {
			// Finish the codec stream before the buffer is measured, so its final bytes are part
			// of the packet.
			if (hs_dataStream instanceof IoAction) {
				try {
					((IoAction) hs_dataStream).execute();
				}
				catch (IOException e) {
					Log.error("Unable to close Z7CodecEncoder", e);
				}
			}
		}
		if (!(b_returnStatus)) {
			return exitCode;
		}
		if (verbose) {
			Log.debug("Payload size after codec processing: " + tev_dataStream.size());
		}
		// The size counts the 25-byte header plus the encoded body.
		header.setPacketSize(25 + tev_dataStream.size());
		if (Log.isDebugEnabled()) {
			Log.warn(describePacket(true, header, a_contentId, a_commandId, a_flags, a_packetId));
		}
		// Registered before the write, so an ack read right after the flush finds the entry. A
		// write failure reports reason 19 to the handler and removes the entry again.
		if (a_handler != null) {
			boolean b_waitNow = (a_flags & 16) != 0;
			synchronized (outboundPackets) {
				outboundPackets.put(a_packetId, new OutboundPacket(a_handler, a_callerToken, a_remoteAddress, a_contentId, b_waitNow, a_instance, false));
			}
		}
		synchronized (writeLock) {
			if (verbose) {
				Log.debug("send data header: " + header);
			}
			try {
				header.writeTo(m_output);
				m_output.write(tev_dataStream.toByteArray(), 0, tev_dataStream.size());
				m_output.flush();
				b_returnStatus = true;
			}
			catch (IOException ioe) {
				Log.trace("Failed to send data ", ioe);
				Log.error("Failed to send data, m_outputStream = " + m_output);
				sendFailures += 1L;
				b_returnStatus = false;
				exitCode = Result.WRITE_FAILED;
				if (a_handler != null) {
					a_handler.onActionCode(a_localAddress, a_callerToken, (byte) 19);
				}
				synchronized (outboundPackets) {
					outboundPackets.remove(a_packetId);
				}
			}
		}
		return exitCode;
	}


	/**
	 * Close and clean up the codec chain after receiving a packet.
	 * @param a_stream the stream to close
	 */
	private static void closeCodecStream(InputStream a_stream) {
		// Only IoAction streams need finishing; anything else is left as is.
		if (a_stream == null || !(a_stream instanceof IoAction)) {
			return;
		}
		try {
			((IoAction) a_stream).execute();
		}
		catch (IOException ioe) {
			Log.fatal("Unable to clean up the inputstream", ioe);
		}
	}

	public abstract OutputStream createEncoder(short codecId, byte[] key, OutputStream stream);

	public abstract InputStream createDecoder(short codecId, byte[] key, InputStream stream);

	/**
	 * Convert a content identifier to a string.
	 * @param a_contentId the content identifier to convert
	 * @return the content id value as a string
	 */
	public static String contentIdToString(short a_contentId) {
		return "ContentId:" + a_contentId;
	}

	/**
	 * Build a description string for a specific packet
	 *
	 * @param a_sending  should this be vieed as sent by local
	 * @param a_header   the header of the packet
	 * @param a_type     the cotent type of the packet
	 * @param a_command  the command ID in the packet
	 * @param a_priority the flags of the packet
	 * @param a_packetId the packet ID of the packet
	 * @return a string describing the packet
	 */
	private static String describePacket(boolean a_sending, Source a_header, short a_type, short a_command, short a_priority, short a_packetId) {
		StringBuffer hl_buffer = new StringBuffer();

		byte opcode = a_header.getOpcode();
		if (a_sending) {
			hl_buffer.append("---> Sending ");
		}
		else {
			hl_buffer.append("<--- Received ");
		}
		hl_buffer.append(describeFlags(a_priority) + " OpCode:" + opcode + " ");

		if (opcode == 0) {
			if (a_type != 0) {
				hl_buffer.append("ContentId:" + a_type);
				hl_buffer.append(" ");

				hl_buffer.append("Com:" + a_command + " Cont:" + a_type);
				hl_buffer.append(" ");
			}
			else {
				hl_buffer.append("a data message ");
			}
			// "response" is left out when "request" is already in the text.
			if (((a_priority & 16) != 0) && hl_buffer.toString().indexOf("request") == -1) {
				hl_buffer.append("request ");
			}
			if (((a_priority & 32) != 0) && hl_buffer.toString().indexOf("request") == -1) {
				hl_buffer.append("response ");
			}
		}

		// The names are swapped on purpose. For opcodes other than 1, 2 and 4 the line reads from
		// header source to destination; for acks, nacks and partial acks it reads from destination
		// to source.
		NodeId srcAddress = a_header.getDestinationAddress();
		NodeId destAddress = a_header.getSourceAddress();

		if (opcode != 1 && opcode != 2 && opcode != 4) {
			hl_buffer.append("[");
			hl_buffer.append(Integer.toHexString(destAddress.getHigh()));
			hl_buffer.append("-");
			hl_buffer.append(Integer.toHexString(destAddress.getLow()));
			hl_buffer.append("-");
			hl_buffer.append(Integer.toHexString(destAddress.getLowByte()));

			hl_buffer.append("->");

			hl_buffer.append(Integer.toHexString(srcAddress.getHigh()));
			hl_buffer.append("-");
			hl_buffer.append(Integer.toHexString(srcAddress.getLow()));
			hl_buffer.append("-");
			hl_buffer.append(Integer.toHexString(srcAddress.getLowByte()));
			hl_buffer.append(":");
			hl_buffer.append(a_packetId);
			hl_buffer.append("] ");
		}
		else {
			hl_buffer.append("[");
			hl_buffer.append(Integer.toHexString(srcAddress.getHigh()));
			hl_buffer.append("-");
			hl_buffer.append(Integer.toHexString(srcAddress.getLow()));
			hl_buffer.append("-");
			hl_buffer.append(Integer.toHexString(srcAddress.getLowByte()));

			hl_buffer.append("->");

			hl_buffer.append(Integer.toHexString(destAddress.getHigh()));
			hl_buffer.append("-");
			hl_buffer.append(Integer.toHexString(destAddress.getLow()));
			hl_buffer.append("-");
			hl_buffer.append(Integer.toHexString(destAddress.getLowByte()));
			hl_buffer.append(":");
			hl_buffer.append(a_packetId);
			hl_buffer.append("] ");
		}
		return hl_buffer.toString();
	}

	private static String describeFlags(short a_flags) {
		StringBuffer hs_buffer;
		hs_buffer = new StringBuffer();
		hs_buffer.append(" Flags 0x");
		// Two hex digits of the low byte, high nibble first; for example 0x2A gives "2A". Higher
		// bits are not shown.
		for (int i = 1; i >= 0; --i) {
			int ch = (a_flags & 15 << (i << 2)) >> (i << 2);
			hs_buffer.append((char) (ch < 10 ? ch + 48 : ch + 65 - 10));
		}
		return hs_buffer.toString();
	}

	public abstract void onPacket(Source tpheader, DataInputStream istream);
}
