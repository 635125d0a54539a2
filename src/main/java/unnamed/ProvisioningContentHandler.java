/*
 * Handles provisioning traffic for one session. The constructor registers the instance with the
 * session and allows a set of codecs. After that, the session calls handleRead for data,
 * handleWrite for requests and handleSync for responses. Each of these entry points parses the
 * stream into an IntObjectMap, releases the stream, dispatches on service and command id, and
 * passes anything unmatched to an overridable unknown-message hook. Key negotiation spans several
 * calls: registerDiffieHellman and the challenge branch of handleRead store ephemeral private keys
 * in fields, and handleSync later reads them to derive shared secrets, which are persisted through
 * TransportSettings. Outcomes reach subclasses through the abstract callbacks.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class ProvisioningContentHandler implements StreamHandler {
    private static final Log log = Log.getInstance();
    
    /**
     * Session used for every send and ack; it also receives the handler registrations made in the
     * constructor.
     */
    protected SecureSession rpcClient = null;
    /**
     * Source of the local keys, profile and relay info, and the store for endpoint records read
     * and written during negotiation.
     */
    protected TransportSettings credentials = null;
    /**
     * Destination used by updateProfile when no address is given and by both challenge replies; it
     * is built from profileId, 1 and byte 0 in the constructor.
     */
    protected NodeId defaultAddress;
    
    /**
     * Incremented before each registerDiffieHellman send, so the first request carries id 0. The
     * id is sent as field 73 and compared again in handleSync.
     */
    private int requestCounter = -1;
    /**
     * Maps a relay NodeId (low byte 0) to the latest request id sent to it. A newer request
     * overwrites the entry, so a response echoing an older id is dropped.
     */
    private ObjectMap pendingRequests = new ObjectMap();
    /**
     * Set only in the challenge branch of handleRead and read by handleSync command 5, which
     * aborts with CODE_102 while it is still null.
     */
    private byte[] ephemeralPrivateKey = null; // ephemeral private key of the pending relay registration
    
    /**
     * Maps a relay NodeId to the ephemeral private key of its pending registerDiffieHellman. The
     * entry is removed once a response with a matching id is processed.
     */
    private ObjectMap sharedSecrets = new ObjectMap();
    /**
     * Counts registerDiffieHellman calls per relay NodeId. The parity of the count sets the last
     * sendRequest flag: the 1st call passes false, the 2nd true and the 3rd false again.
     */
    private ObjectMap requestCounts = new ObjectMap();
    
    /**
     * Wires this instance into rpcClient during construction, so a null rpcClient fails here with
     * a NullPointerException.
     */
    public ProvisioningContentHandler(final SecureSession rpcClient, final TransportSettings credentials, final int profileId) {
        this.rpcClient = rpcClient;
        this.credentials = credentials;
        
        this.defaultAddress = new NodeId(profileId, 1, (byte) 0);
        
        // register this handler for content ids 1 to 4
        rpcClient.defaultHandlerFor((byte) 0, (short) 1, this);
        rpcClient.defaultHandlerFor((byte) 0, (short) 2, this);
        rpcClient.defaultHandlerFor((byte) 0, (short) 3, this);
        rpcClient.defaultHandlerFor((byte) 0, (short) 4, this);
        
        // Codec allowances: content id 1 gets the argument -1, and content id 3 gets six explicit
        // values.
        rpcClient.allowCodec((short) 1, -1);
        rpcClient.allowCodec((short) 3, 1);
        rpcClient.allowCodec((short) 3, 2);
        rpcClient.allowCodec((short) 3, 9);
        rpcClient.allowCodec((short) 3, 10);
        rpcClient.allowCodec((short) 3, 11);
        rpcClient.allowCodec((short) 3, 12);
    }
    
    /**
     * Called with the error when the challenge or the relay registration fails,
     * and with null when it has completed.
     * 
     * @param e
     */
    public abstract void onError(ServiceException e);
    /**
     * Called when the relay reports an invalid registration.
     * 
     * @param e
     */
    public abstract void onRegistrationError(ServiceException e);
    /**
     * Called when the relay reports an invalid challenge.
     * 
     * @param e
     */
    public abstract void onChallengeError(ServiceException e);
    /**
     * Called with the outcome of a register diffie-hellman request; e is null on success.
     * 
     * @param ctx
     * @param e
     */
    public abstract void onContextError(Object ctx, ServiceException e);
    
    
    /**
     * Update the profile on the remote side
     * 
     * @param txNetworkMode
     * @param onUpdateAckCallback
     * @param ctx
     * @param address if not set, the default address will be used.
     * @param p
     * @return
     */
    public final Result updateProfile(final byte txNetworkMode, final ItemListener onUpdateAckCallback, final Object ctx, final NodeId address, final Profile p) {
        log.trace("-->Provision.UpdateProfile");
        
        // Field 19 receives the result of encodeProfile, which is null for a null profile or a
        // failed encoding.
        IntObjectMap data = new IntObjectMap();
        data.put(19, encodeProfile(p));
        
        // Sent as content id 3, command 3, the same pair that handleRead routes to
        // onUpdateProfile. The ack callback and ctx are passed through to the session unchanged.
        return this.rpcClient.sendData(txNetworkMode, (address==null ? this.defaultAddress : address), (short) 3, (short) 3, data, onUpdateAckCallback, ctx);
    }
    
    /**
     * Start Client-Relay negotiation.
     * 
     * @param txNetworkMode
     * @param ctx
     * @param relayGroupId
     * @return
     */
    public final Result registerDiffieHellman(final byte txNetworkMode, final Object ctx, final NodeId relayGroupId){
        // Builds a request carrying the sealed local profile (19), the permanent public key (6), a
        // fresh ephemeral public key (7) and the request id (73).
        byte[] publicKey = credentials.getPublicKey();
        
        IntObjectMap data = new IntObjectMap(); 
        data.put(19, encodeProfile(credentials.createProfile()));
        
        log.trace("-->Provision.RegisterDiffieHellman");
        data.put(6, publicKey);
        
        // Index 1 of the pair is sent to the relay, and index 0 is kept in sharedSecrets until the
        // response arrives.
        Object[] keyPair = KeyProvider.generateKeyPair();
        data.put(7, keyPair[1]);
        
        // The address is normalized to the relay group with low byte 0, the same form handleSync
        // builds from the response source, so both lookups use equal keys.
        NodeId dstAddress = new NodeId(relayGroupId, (byte) 0);
        
        // A second call for the same relay before its response replaces both the stored key and
        // the pending id, so only the newest exchange can complete.
        sharedSecrets.put(dstAddress, (byte[]) keyPair[0]);
        requestCounter++;
        pendingRequests.put(dstAddress, new Integer(requestCounter));
        
        Integer reqCount = (Integer) requestCounts.get(dstAddress);
        int rc = reqCount != null ? reqCount.intValue() : 0;
        rc++;
        requestCounts.put(dstAddress, new Integer(rc));
        
        // Example: the first call moves the counter from -1 to 0 and sends id 0. A response
        // echoing 0 matches pendingRequests, while one echoing an older id is dropped in
        // handleSync.
        data.put(73, new Integer(requestCounter));
        // The callback is tagged 2, which dispatchCallback maps to onContextError.
        return this.rpcClient.sendRequest(txNetworkMode, relayGroupId, (short) 3, (short) 1, data, new SendResultCallback(this, (short) 2), ctx, ((rc&1)==0));
    }
    
    /**
     * Receives data messages. After parsing and acking, it serves service 1 (challenge, invalid
     * registration, invalid challenge) and service 3 (profile update, unregister, update ack).
     */
    public final Result handleRead(Object context, final Source header, final short serviceId, final short commandId, final InputStream dataInputStream) {
        boolean dbg = log.isDebugEnabled();
        if(dbg) log.debug("ProvisioningContentHandler received data [contentId: "+serviceId+", commandId: "+commandId+"] from "+header.getSourceAddress());
        boolean handled = true;
        IntObjectMap data;
        try {
            // The body must decode as an IntObjectMap. Any exception, including a
            // ClassCastException from another type, returns early with a negative ack.
            data = (IntObjectMap)ObjectWriter.read(dataInputStream);
        } catch(Exception e) {
            log.error("error parsing provisioning rpc", e);
            return this.rpcClient.sendAckFor(header.getDestinationAddress().getLowByte(), context, false, (byte) -1);
        } finally {
            // Runs whether or not parsing succeeded, so a stream implementing IoAction gets its
            // cleanup call on both paths; a cleanup IOException is only logged.
            if(dataInputStream instanceof IoAction) {
                try {
                    ((IoAction)dataInputStream).execute();
                } catch (IOException e1) {
                    log.warn("Unable to clean up the inputstream", e1);
                }
            }
        }
        
        // The ack goes out before dispatch, so rejected and unhandled messages have already been
        // acknowledged.
        this.rpcClient.sendAckTo(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), context);
        Result result = Result.OK;
        switch(serviceId) {
            case 1: // unauthenticated messages, accepted only from the directory service
                // Example: a service 1 message whose source low is 2 returns REJECTED after the
                // ack.
                if(header.getSourceAddress().getLow()!=1) {
                    log.warn("Unauthenticated data received from source other than directory service - not processing.");
                    return Result.REJECTED;
                }
                switch(commandId) {
                case 1: { // challenge
                    // Field 2 carries the challenge. Without it, onError reports CODE_102 and the
                    // method still returns OK.
                    byte[] challenge = data.getBytes(2);
                    if(challenge==null) {
                        log.error("missing arguments for challenge");
                        onError(new ServiceException(ResultCode.CODE_102, "missing challenge"));
                        result = Result.OK;
                        break;
                    }
                    // Looked up with byte 0 and a null address; the record's payload serves as the
                    // relay key when one is stored.
                    ProfileRecord endpoint = credentials.getEndpointInfo((byte) 0, null);
                    byte[] relayKey = endpoint!=null ? endpoint.payload : null;
                    
                    // Three branches. A stored relay key with a service type other than 4 answers
                    // the challenge directly. Type 4 registers a pre-defined service. Anything
                    // else starts a fresh key registration.
                    if(relayKey!=null && credentials.createProfile().getServiceType()!=4) {
                        if (log.isDebugEnabled()) log.debug("already registered with relay, issuing challenge response");
                        byte[] challengeResponse = KeyProvider.computeResponse(relayKey, challenge);
                        
                        log.trace("-->Unauthenticated.ChallengeResponse");
                        data = new IntObjectMap();
                        data.put(3, challengeResponse);
                        result = this.rpcClient.sendData((byte)0, this.defaultAddress, 
                                                            (short) 1, 
                                                            (short) 2, 
                                                            data, 
                                                            null, 
                                                            null, 
                                                            false, 
                                                            true);
                        // Called right after the send without checking its result, because this
                        // branch has no callback to report later.
                        onError(null);
                    }
                    else if (credentials.createProfile().getServiceType() == 4) { // pre-defined service
                        byte[] certificate;
                        // In this branch the certificate is the key for the response. If it is
                        // null, CODE_102 is reported and nothing is sent.
                        if((certificate = credentials.getCertificate())==null) {
                            log.warn("relay key was null for pre-defined service");
                            onError(new ServiceException(ResultCode.CODE_102, "relay key was null for pre-defined service"));
                            result = Result.OK;
                            break;
                        }
                        byte[] challengeResponse = KeyProvider.computeResponse(certificate, challenge);

                        if (log.isDebugEnabled()) log.debug("registering predefined service with relay");
                        log.trace("-->Unauthenticated.RegisterPredefinedService");
                        
                        data = new IntObjectMap();
                        data.put(3, challengeResponse);
                        data.put(19, encodeProfile(credentials.createProfile()));
                        
                        // Transmit mode defaults to 0 and takes the low byte of the relay info
                        // when relay info is set.
                        byte mode = 0;
                        if(credentials.getRelayInfo()!=null) {
                            mode = credentials.getRelayInfo().getLowByte();
                        }
                        // Tagged 1, which dispatchCallback routes to onError; the context passed
                        // is the Integer 1.
                        result = this.rpcClient.sendRequest(mode, this.defaultAddress, 
                                                            (short) 1, 
                                                            (short) 6, 
                                                            data, 
                                                            new SendResultCallback(this, (short) 1), 
                                                            new Integer(1), 
                                                            true);
                    }
                    else {
                        // Reached when no relay key is stored and the type is not 4. The response
                        // is the challenge encrypted with KeyProvider.key.
                        byte[] challengeResponse = KeyProvider.encrypt(KeyProvider.key, challenge);
                        
                        if (log.isDebugEnabled()) log.debug("not yet registered with relay, initiating registration");
                        byte[] publicKey = credentials.getPublicKey();
                        
                        log.trace("-->Unauthenticated.RegisterDiffieHellman");
                        data = new IntObjectMap();
                        data.put(6, publicKey);
                        
                        Object[] keyPair = KeyProvider.generateKeyPair();
                        data.put(7, keyPair[1]);
                        // Held in a single field, so a second challenge before the response
                        // overwrites it, and only the later key pair can complete in handleSync
                        // command 5.
                        this.ephemeralPrivateKey = (byte[])keyPair[0];
                        
                        data.put(3, challengeResponse);
                        data.put(19, encodeProfile(credentials.createProfile()));
                        
                        result = this.rpcClient.sendRequest((byte)0, this.defaultAddress, 
                                                            (short) 1, 
                                                            (short) 4, 
                                                            data, 
                                                            new SendResultCallback(this, (short) 1), 
                                                            new Integer(1), 
                                                            true);
                    }
                    break;
                } // end challenge
                case 8: { // invalid registration
                    // Field 1 holds the relay's error handle, which is passed to the callback as
                    // read.
                    ServiceException e = data.getHandle(1);
                    log.error("got registration invalid message from relay: "+e);
                    onRegistrationError(e);
                    break;
                }
                case 10: { // invalid challenge
                    ServiceException e = data.getHandle(1);
                    log.error("got challenge invalid message from relay: "+e);
                    onChallengeError(e);
                    break;
                }
                default:
                    handled = false;
                    break;
                }
                break;
            case 3:
                switch(commandId) {
                    // onUnregister and onUpdateAck are empty overridable hooks; onUpdateProfile is
                    // private.
                    case 3: onUpdateProfile(header, data); break;
                    case 4: onUnregister(header); break;
                    case 8: onUpdateAck(header, data); break;
                    default:
                        handled = false;
                        break;
                }
                break;
            default:
                handled = false;
                break;
        }
        // Handled messages return the switch's result; others go to handleUnknownData, which
        // subclasses may override.
        if(handled) {
            return result;
        }
        return this.handleUnknownData(context, header, serviceId, commandId, data);
    }
    /**
     * Receives requests. It parses, cleans up and acks exactly like handleRead, then answers a
     * service 3 command 1 key exchange with a command 2 response.
     */
    public final Result handleWrite(Object context, final Source header, final short serviceId, final short commandId, final InputStream dataInputStream) {
        boolean dbg = log.isDebugEnabled();
        if(dbg) log.debug("ProvisioningContentHandler received request [contentId: "+serviceId+", commandId: "+commandId+"] from "+header.getSourceAddress());
        boolean handled = true;
        IntObjectMap data;
        try {
            data = (IntObjectMap)ObjectWriter.read(dataInputStream);
        } catch(Exception e) {
            log.error("error parsing provisioning rpc", e);
            return this.rpcClient.sendAckFor(header.getDestinationAddress().getLowByte(), context, false, (byte) -1);
        } finally {
            if(dataInputStream instanceof IoAction) {
                try {
                    ((IoAction)dataInputStream).execute();
                } catch (IOException e1) {
                    log.warn("Unable to clean up the inputstream", e1);
                }
            }
        }
        
        this.rpcClient.sendAckTo(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), context);
        // Starts as null and is assigned only by sendResponse; unhandled paths never return it.
        Result result = null;
        switch(serviceId) {
            case 3:
                switch(commandId) {
                    case 1: { // register diffie-hellman / key renewal
                        IntObjectMap response = new IntObjectMap();
                        byte[] sharedSecret = null;
                        // Field 6 is the peer's permanent public key and field 7 its ephemeral
                        // one.
                        byte[] clientPublicKey = data.getBytes(6);
                        byte[] clientEphemeralPublicKey = data.getBytes(7);
                        if(clientEphemeralPublicKey == null) clientEphemeralPublicKey = clientPublicKey; // if only one key is specified take it as both permanent and ephemeral key
                        
                        // decodeProfile yields null for a missing, undecryptable or non-map
                        // profile, which leads to a CODE_101 error in the response.
                        Profile p = decodeProfile(data.getBytes(19));
                        
                        if(clientPublicKey != null && p != null) {
                            // detect phishing if not flagged
                            boolean hacked = false;
                            // The key comparison runs only for an unflagged header. If the stored
                            // endpoint key differs from field 6, CODE_315 goes into the response
                            // and key derivation is skipped.
                            if(!header.isFlagged()) {
                                ProfileRecord endpointInfo;
                                if((endpointInfo = credentials.getEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress()))!=null) {
                                    if(endpointInfo.header!=null) {
                                        if(!KeyUtil.equalBytes(endpointInfo.header, clientPublicKey)) {
                                            log.warn("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                                            hacked = true;
                                            response.put(1, new ServiceException(ResultCode.CODE_315));
                                        }
                                    }
                                }
                            }
                            
                            if(!hacked) {
                                // Two agreements are combined: the certificate with the peer's
                                // permanent key, and a fresh ephemeral private key with the peer's
                                // ephemeral key. deriveKey then mixes both with the source address
                                // and relay info.
                                byte[] privateKey = credentials.getCertificate();
                                Object[] keyPair = KeyProvider.generateKeyPair();
                                byte[] secret2 = KeyProvider.computeSharedSecret(privateKey, clientPublicKey);
                                byte[] secret1 = KeyProvider.computeSharedSecret((byte[])keyPair[0], clientEphemeralPublicKey);
                                sharedSecret = KeyProvider.deriveKey(secret1, secret2, header.getSourceAddress(), credentials.getRelayInfo());
                                
                                response.put(6, credentials.getPublicKey());
                                response.put(7, keyPair[1]);
                                response.put(19, encodeProfile(credentials.createProfile()));
                                
                                // Field 73 is echoed unchanged so the requester can match this
                                // response to its pending request id.
                                Object requestCounterObj = data.get(73);
                                if(requestCounterObj!=null) {
                                    response.put(73, requestCounterObj);
                                }
                            }
                        }
                        else {
                            response.put(1, new ServiceException(ResultCode.CODE_101));
                        }
                        
                        // responseEndpointInfo is a copy of the record stored before this
                        // exchange, or a new record holding the peer's profile and public key; it
                        // is handed to sendResponse. previousSecret carries the old payload into
                        // the new record.
                        byte[] previousSecret = null;
                        ProfileRecord existingInfo;
                        ProfileRecord responseEndpointInfo;
                        if((existingInfo = credentials.getEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress()))!=null) {
                            previousSecret = existingInfo.payload;
                            responseEndpointInfo = new ProfileRecord(existingInfo.profile, existingInfo.records, existingInfo.payload, existingInfo.header, existingInfo.extra);
                        }
                        else {
                            responseEndpointInfo = new ProfileRecord(p, new ObjectList(), null, clientPublicKey, null);
                        }
                        
                        // cache new secret 
                        Result storeResult;
                        // Runs only when a secret was derived; the boolean argument is true when
                        // no earlier secret existed. If storing fails, the whole response, keys
                        // included, is replaced by a CODE_100 error.
                        if(sharedSecret != null && Result.isFailure((storeResult = credentials.setEndpointInfo(header.getDestinationAddress().getLowByte(), 
                                                                           header.getSourceAddress(), 
                                                                           previousSecret==null,
                                                                           new ProfileRecord(p, intersectCapabilities(p, credentials.createProfile()), 
                                                                                                sharedSecret,
                                                                                                clientPublicKey,
                                                                                                previousSecret))))) {
                            log.warn("Persisting endpoint info failed: "+storeResult);
                            response = new IntObjectMap();
                            response.put(1, new ServiceException(ResultCode.CODE_100, storeResult));
                        }

                        // The response goes out on error paths too, carrying field 1. This call
                        // requires getRelayInfo to be non-null.
                        result = this.rpcClient.sendResponse(credentials.getRelayInfo().getLowByte(), 
                                                                        header.getSourceAddress(), 
                                                                        (short) 3, 
                                                                        (short) 2, 
                                                                        response, 
                                                                        context, 
                                                                        !header.isFlagged(), 
                                                                        (byte)0x01, 
                                                                        false, 
                                                                        responseEndpointInfo);
                        break;
                    }
                    default:
                        handled = false;
                        break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if(handled) {
            return result;
        }
        return this.handleUnknownRequest(context, header, serviceId, commandId, data);
    }
    /**
     * Receives responses. No ack is sent here, and a parse failure only logs and returns OK.
     */
    public final Result handleSync(Object context, final Source header, final short serviceId, final short commandId, final InputStream dataInputStream) {
        boolean dbg = log.isDebugEnabled();
        if(dbg) log.debug("ProvisioningContentHandler received response [contentId: "+serviceId+", commandId: "+commandId+"] from "+header.getSourceAddress());
        
        boolean handled = true;
        IntObjectMap data;
        try {
            data = (IntObjectMap)ObjectWriter.read(dataInputStream);
        } catch(Exception e) {
            log.error("error parsing provisioning rpc", e);
            return Result.OK;
        } finally {
            if(dataInputStream instanceof IoAction) {
                try {
                    ((IoAction)dataInputStream).execute();
                } catch (IOException e1) {
                    log.warn("Unable to clean up the inputstream", e1);
                }
            }
        }
        
        Result result = Result.OK;
        switch(serviceId) {
            case 1:
                switch(commandId) {
                    // Completes the relay registration whose ephemeral private key handleRead
                    // stored. It checks for an error handle, then the keys and the profile, then
                    // derives and stores the relay secret.
                    case 5: {
                        ServiceException e = data.getHandle(1);
                        if(e != null) {
                            onError(e);
                            break;
                        }
                        byte[] publicKey = data.getBytes(6);
                        byte[] ephemeralPublicKey = data.getBytes(7);
                        if(ephemeralPublicKey == null) ephemeralPublicKey = publicKey;
                        final Profile p = decodeProfile(data.getBytes(19));
                        
                        // Each failing step reports CODE_102 through onError and stops. For
                        // example, a response without field 6 ends here before any key work.
                        if(publicKey == null || p==null) {
                            onError(new ServiceException(ResultCode.CODE_102, "missing parameters"));
                            break;
                        }

                        byte[] privateKey = credentials.getCertificate();

                        byte[] secret2 = KeyProvider.computeSharedSecret(privateKey, publicKey);
                        if(secret2 == null) {
                            onError(new ServiceException(ResultCode.CODE_102, "failed to generate shared secret"));
                            break;
                        }
                        
                        if(ephemeralPrivateKey == null) {
                            onError(new ServiceException(ResultCode.CODE_102, "ephemeral private key lost during negotiation"));
                            break;
                        }
                        
                        byte[] secret1 = KeyProvider.computeSharedSecret(ephemeralPrivateKey, ephemeralPublicKey);
                        if(secret1 == null) {
                            onError(new ServiceException(ResultCode.CODE_102, "failed to generate ephemeral shared secret"));
                            break;
                        }
                        // deriveKey gets null for both address arguments here, unlike the endpoint
                        // exchanges, which pass addresses.
                        byte[] sharedSecret = KeyProvider.deriveKey(secret1, secret2, null, null);
                        
                        // Stored as relay info under the destination address, with the capability
                        // intersection and the relay's permanent public key; onError(null) then
                        // signals completion.
                        credentials.setRelayInfo(header.getDestinationAddress(), new ProfileRecord(p, intersectCapabilities(p, credentials.createProfile()), sharedSecret, publicKey));
                        
                        onError(null);
                        break;
                    }
                    // Checks only the error handle and the profile, then stores relay info with
                    // KeyProvider.key as the secret and no public key.
                    case 7: {
                        ServiceException e = data.getHandle(1);
                        if(e != null) {
                            onError(e);
                            break;
                        }
                        final Profile p = decodeProfile(data.getBytes(19));
                        
                        if(p==null) {
                            onError(new ServiceException(ResultCode.CODE_102, "missing parameters"));
                            break;
                        }

                        credentials.setRelayInfo(header.getDestinationAddress(), new ProfileRecord(p, intersectCapabilities(p, credentials.createProfile()), KeyProvider.key, null));
                        
                        onError(null);
                        break;
                    }
                    default:
                        handled = false;
                        break;
                }
                break;
            case 3:
                switch(commandId) {
                    // register diffie-hellman response
                    case 2: {
                        ServiceException e = data.getHandle(1);
                        // Normalized with low byte 0 to match the keys registerDiffieHellman
                        // stored.
                        NodeId relayAddress = new NodeId(header.getSourceAddress(), (byte) 0);
                        
                        byte[] registrationKey = (byte[])sharedSecrets.get(relayAddress);
                        // A missing stored private key becomes CODE_101 unless the relay already
                        // sent an error.
                        if(e==null && registrationKey==null) {
                            log.warn("Private key not found for client.");
                            e = new ServiceException(ResultCode.CODE_101);
                        }
                        
                        if(e == null) {
                            // A response without field 73 reads as -1 and skips the id check.
                            // Otherwise the id must equal the one pending for this relay; for
                            // example, pending 3 and received 2 is dropped without calling
                            // onContextError.
                            int requestId = data.getInt(73, -1);
                            int beingProcessedId = -1;
                            if(pendingRequests.map.containsKey(relayAddress)) {                             
                                beingProcessedId = ((Integer)pendingRequests.get(relayAddress)).intValue();
                            }
                            
                            if(requestId!=-1 && requestId!=beingProcessedId) {
                                log.warn("Got register diffie-hellman response with mismatching request id - expected " +
                                        requestCounter + " but got " + requestId + ". Dropping packet.");
                                break;
                            }
                            // Removed only after the id check passes, so a dropped older response
                            // leaves the key in place for the current request.
                            sharedSecrets.remove(relayAddress);

                            byte[] publicKey = data.getBytes(6);
                            byte[] ephemeralPublicKey = data.getBytes(7);
                            if(ephemeralPublicKey == null) ephemeralPublicKey = publicKey;
                            
                            // The secrets are computed before publicKey and the profile are
                            // checked, but they are stored only when both are present.
                            byte[] secret2 = KeyProvider.computeSharedSecret(credentials.getCertificate(), publicKey);
                            byte[] secret1 = KeyProvider.computeSharedSecret(registrationKey, ephemeralPublicKey);
                            byte[] sharedSecret = KeyProvider.deriveKey(secret1, secret2, header.getDestinationAddress(), header.getSourceAddress());
                            Profile p = decodeProfile(data.getBytes(19));
                            if(publicKey!=null && p!=null) {
                                // detect phishing in case of re-registration if not flagged
                                boolean hacked = false;
                                ProfileRecord endpointInfo;
                                // The assignment happens even for a flagged header, so a stored
                                // record still sets the new-endpoint flag to false; only the key
                                // comparison is skipped.
                                if((endpointInfo = credentials.getEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress()))!=null && !header.isFlagged()) {
                                    if(endpointInfo.header!=null) {
                                        if(!KeyUtil.equalBytes(endpointInfo.header, publicKey)) {
                                            log.warn("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                                            hacked = true;
                                            e = new ServiceException(ResultCode.CODE_315);
                                        }
                                    }
                                }
                                
                                if(!hacked) {
                                    // cache new secret 
                                    credentials.setEndpointInfo(header.getDestinationAddress().getLowByte(), 
                                        header.getSourceAddress(), 
                                        endpointInfo==null,
                                        new ProfileRecord(p, intersectCapabilities(p, credentials.createProfile()), 
                                                             sharedSecret,
                                                             publicKey));
                                    requestCounts.remove(header.getSourceAddress());
                                }
                            }
                            else {
                                e = new ServiceException(ResultCode.CODE_101);
                            }
                        }
                        // Every path that is not dropped ends here: e is null on success,
                        // otherwise the relay's error, CODE_101 or CODE_315.
                        onContextError(context, e);
                        break;
                    }
                    default:
                        handled = false;
                        break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if(handled) {
            return result;
        }
        return this.handleUnknownResponse(context, header, serviceId, commandId, data);
    }
    
    /**
     * Default for unhandled data: sends an ack with false and code 28 and returns its result.
     */
    protected Result handleUnknownData(Object context, final Source header, final short serviceId, final short commandId, final IntObjectMap dataMap) {
        log.warn("dataReceived: Unknown response commandId "+commandId+" for contentId "+serviceId);
        return this.rpcClient.sendAckFor(header.getDestinationAddress().getLowByte(), context, false, (byte) 28);
    }
    /**
     * Defaults for unhandled requests and responses only log and return OK, so no response is
     * sent.
     */
    protected Result handleUnknownRequest(Object context, final Source header, final short serviceId, final short commandId, final IntObjectMap dataMap) {
        log.warn("requestReceived: Unknown response commandId "+commandId+" for contentId "+serviceId);
        return Result.OK;
    }
    protected Result handleUnknownResponse(Object context, final Source header, final short serviceId, final short commandId, final IntObjectMap dataMap) {
        log.warn("responseReceived: Unknown response commandId "+commandId+" for contentId "+serviceId);
        return Result.OK;
    }
    /**
     * For a known endpoint, replaces its profile and capability intersection with the sealed
     * profile in field 19. An invalid profile or an unknown endpoint is logged and ignored.
     */
    private void onUpdateProfile(final Source header, final IntObjectMap data) {
        final Profile profile = decodeProfile(data.getBytes(19));
        if(profile==null) {
            log.error("received invalid update profile request, ignoring");
            return;
        }
        ProfileRecord endpointInfo = credentials.getEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress());
        if(endpointInfo==null) {
            log.error("received update profile for an unknown endpoint, ignoring");
            return;
        }
        // Mutates the record returned by getEndpointInfo and writes it back with false as the
        // new-endpoint flag.
        endpointInfo.profile = profile;
        endpointInfo.records = intersectCapabilities(profile, credentials.createProfile());
        credentials.setEndpointInfo(header.getDestinationAddress().getLowByte(), header.getSourceAddress(), false, endpointInfo);
    }
    /**
     * Empty hooks for service 3 commands 4 and 8; subclasses override them to react.
     */
    protected void onUnregister(final Source header) {
        
    }
    protected void onUpdateAck(final Source header, final IntObjectMap data) {
        
    }
    /**
     * Hook for subclasses; empty by default.
     * 
     * @param header
     * @param context
     * @param data
     */
    protected void onDataWithContext(final Source header, final Object context, final IntObjectMap data) {
        
    }
    
    /**
     * Reverses encodeProfile. It decrypts with KeyProvider.key, reads one object and wraps it in a
     * Profile only if it is an IntObjectMap. Null input, failed decryption, a wrong type or any
     * exception yields null.
     */
    public static Profile decodeProfile(final byte[] sealedProfile) {
        if(sealedProfile == null) return null;
        
        byte[] opened = KeyProvider.decrypt(KeyProvider.key, sealedProfile);
        if(opened == null) return null;
        try {
            Object o;
            if((o=ObjectWriter.read(opened)) instanceof IntObjectMap == false) return null;
            return new Profile((IntObjectMap)o);
        } catch (Exception e) {
            log.error("failed to decrypt/decode profile", e);
            return null;
        }
    }
    /**
     * Serializes the profile and encrypts it with KeyProvider.key. Null input or an IOException
     * yields null, which callers store in field 19 as returned.
     */
    public static byte[] encodeProfile(final Profile profile) {
        if(profile == null) return null;
        try {
            byte[] p = ObjectWriter.write(profile);
            byte[] sealed = KeyProvider.encrypt(KeyProvider.key, p);
            return sealed;
        } catch (IOException e) {
            log.warn("failed to encode/encrypt profile", e);
            return null;
        }
    }
    
    /**
     * Returns the capabilities supported by both profiles.
     * Of the capability categories selected by the mask 0xe0 (32, 64 and 96) only the first capability found is added.
     * 
     * @param other
     * @param i
     * @return intersection of the capabilities of both profiles
     */
    public static ObjectList2 intersectCapabilities(Profile other, Profile i) 
    {
        // An empty list is returned when either profile or either capability set is null.
        ObjectList result = new ObjectList();
        if(other==null||i==null)
        {
            return result;
        }
        
        TrackedSet destCaps = other.getCapabilities();
        TrackedSet myCaps = i.getCapabilities();
        if(destCaps==null||myCaps==null)
        {
            return result;
        }
        
        boolean issetBasic= false;
        boolean issetVoip= false;
        boolean issetVideocall= false;
        
        // Keeps each remote capability for which the local set holds an equal Short, scanning the
        // whole local set each time, in the remote set's order.
        for(CacheIterator it = destCaps.iterator();it.hasNext();)
        {
            Short e = (Short)it.next();
            boolean ok=false;
            for(CacheIterator itme = myCaps.iterator();itme.hasNext();)
            {
                if(e.equals((Short)itme.next()))
                {
                    ok=true;
                    break;
                }
            }
            if(ok)
            {
                // Example: shared capabilities 33 then 34 both mask to 32, so 34 is skipped. A
                // value such as 130 masks to 128, which no flag limits, so every such value is
                // added.
                short c = (short) (e.shortValue()&0xe0);
                // check if basic capability
                if(c==32)
                {
                    if(issetBasic)
                    {
                        continue;
                    }
                    else
                    {
                        issetBasic=true;
                    }
                }
                // check if voip capability
                if(c==64)
                {
                    if(issetVoip)
                    {
                        continue;
                    }
                    else
                    {
                        issetVoip=true;
                    }
                }
                // check if videocall capability
                if(c==96)
                {
                    if(issetVideocall)
                    {
                        continue;
                    }
                    else
                    {
                        issetVideocall=true;
                    }
                }
                result.add(e);
            }
        }
        if (log.isDebugEnabled()) log.debug("they support: " +destCaps+ ", i support: " +myCaps+ ", intersection: " + result);
        return result;
    }

    /**
     * Maps callback type 1 to onError and type 2 to onContextError, the two tags given to the
     * SendResultCallback instances in this class; any other type is only logged.
     */
    public void dispatchCallback(Object context, NodeId from, ServiceException error, short type) {
        switch(type) {
            case 1: onError(error); return;
            case 2: onContextError(context, error); return;
            default:
                log.warn("Unsupported callback id : "+type);
                return;
        }
    }
}
