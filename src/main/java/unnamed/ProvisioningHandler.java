/*
 * Sends provisioning requests and handles their replies. Each send method packs fields into an
 * IntObjectMap under numeric keys, sends it through rpcClient with a content and command id, and
 * tags a SendResultCallback whose code dispatchCallback maps to an abstract hook. Responses reach
 * handleUnknownResponse under the request's command id plus one and end in the same hook;
 * sendToken's content 2, command 23 returns as command 24 to handleStatus. Incoming data covers
 * logout and relogin, and incoming requests run a two-step key renewal: command 9 fills
 * pendingEndpoint and pendingToken, and command 11 must follow to commit them.
 */
package unnamed;

public abstract class ProvisioningHandler
  extends ProvisioningContentHandler
{
  private static final Log logger = Log.getInstance();
  /**
   * Endpoint record built by key renewal command 9 and committed by command 11; it stays null
   * outside that window.
   */
  private ProfileRecord pendingEndpoint;
  /**
   * Random 256-byte token sent to the peer with command 9, which the peer must return in a form
   * that decrypts back to it in command 11.
   */
  private byte[] pendingToken;

  public ProvisioningHandler(SecureSession param, TransportSettings paramConnectorStore, int paramInt)
  {
    super(param, paramConnectorStore, paramInt);
  }

  /**
   * The hooks receive either data read from a response or, through dispatchCallback, nulls in
   * place of the map, table or status string; implementations must accept both.
   */
  public abstract void handleRequest(Object paramObject, ServiceException paramDataElement, IntObjectMap paramIdMap);

  public abstract void handleUpdate(Object paramObject, ServiceException paramDataElement, IntObjectMap paramIdMap);

  public abstract void handleAssignment(Object paramObject, NodeId paramAddress, ServiceException paramDataElement, ObjectList2 paramObjectList, IntObjectMap paramIdMap, boolean paramBoolean);

  public abstract void handleReloginRequired(NodeId paramAddress1, NodeId paramAddress2, boolean paramBoolean, ServiceException paramDataElement);

  public abstract void handleRemove(ServiceException paramDataElement);

  public abstract void handleQuery(Object paramObject, ServiceException paramDataElement, IntObjectMap paramIdMap);

  public abstract void handleStatus(Object paramObject, ServiceException paramDataElement, String paramString);

  public final Result sendInitialRequest(byte paramByte, Object paramObject, ObjectList paramObjectList1, ObjectList paramObjectList2, boolean paramBoolean)
  {
    IntObjectMap localIdMap = new IntObjectMap();
    // Only key 81, set to true, goes into this request; the content 2, command 2 response reaches
    // the same handleRequest hook.
    localIdMap.put(81, DateUtil.toBoolean(true));
    return this.rpcClient.sendRequest((byte) 0, this.defaultAddress, (short) 2, (short) 1, localIdMap, new SendResultCallback(this, (short) 17), paramObject);
  }

  public final Result sendIdentity(byte paramByte, Object paramObject, short paramShort, String paramString)
  {
    IntObjectMap localIdMap = new IntObjectMap();
    // The scope is boxed because the map holds objects; key 10 carries it here and in
    // sendFullRegistration.
    localIdMap.put(10, new Short(paramShort));
    localIdMap.put(11, paramString);
    return this.rpcClient.sendRequest(paramByte, this.defaultAddress, (short) 2, (short) 3, localIdMap, new SendResultCallback(this, (short) 15), paramObject);
  }

  public final Result sendRecord(byte paramByte, Object paramObject, String paramString)
  {
    IntObjectMap localIdMap = new IntObjectMap();
    // The string travels under key 12, the key sendFullRegistration uses for its optional fourth
    // string.
    localIdMap.put(12, paramString);
    return this.rpcClient.sendRequest((byte) 0, this.defaultAddress, (short) 2, (short) 15, localIdMap, new SendResultCallback(this, (short) 18), paramObject);
  }

  public final Result sendFullRegistration(byte paramByte, Object paramObject, NodeId paramAddress, String paramString1, short paramShort, String paramString2, String paramString3, String paramString4, int paramInt1, String paramString5, String paramString6, String paramString7, int paramInt2, boolean paramBoolean)
  {
    IntObjectMap localIdMap = new IntObjectMap();
    // Optional fields are left out of the map when null, or -1 for paramInt1, so the receiver sees
    // them as absent rather than empty.
    if (paramString1 != null)
      localIdMap.put(22, paramString1);
    localIdMap.put(20, paramString2);
    localIdMap.put(15, paramString3);
    localIdMap.put(10, new Short(paramShort));
    if (paramString4 != null)
      localIdMap.put(12, paramString4);
    if (paramInt1 != -1)
      localIdMap.put(34, new Integer(paramInt1));
    if (paramString5 != null)
      localIdMap.put(24, paramString5);
    // when supplied, these values are sent under keys 1052681 and 1052680
    Object firstExtra = paramString6;
    Object secondExtra = paramString7;
    // If only one extra is set, the other is still stored as null, so the pair always travels
    // together.
    if ((firstExtra != null) || (secondExtra != null))
    {
      localIdMap.put(1052681, firstExtra);
      localIdMap.put(1052680, secondExtra);
    }
    localIdMap.put(50, new Integer(paramInt2));
    // Key 82 is always true here while key 59 carries the caller's flag; this request goes to the
    // given address, not defaultAddress.
    localIdMap.put(82, DateUtil.toBoolean(true));
    localIdMap.put(59, DateUtil.toBoolean(paramBoolean));
    return this.rpcClient.sendRequest(paramByte, paramAddress, (short) 4, (short) 1, localIdMap, new SendResultCallback(this, (short) 16), paramObject);
  }

  public final Result sendLogin(byte paramByte, Object paramObject, NodeId paramAddress, IntObjectMap paramIdMap)
  {
    // Key 10 must be present and non-null, since its class name is read for this log line; the map
    // itself is sent as given.
    logger.info("Sending login w scope:" + paramIdMap.get2(10) + " class:" + paramIdMap.get2(10).getClass().getName());
    return this.rpcClient.sendRequest(paramByte, paramAddress, (short) 4, (short) 1, paramIdMap, new SendResultCallback(this, (short) 16), paramObject);
  }

  public final Result sendRequestParams(byte paramByte, Object paramObject, IntObjectMap paramIdMap)
  {
    IntObjectMap localIdMap = new IntObjectMap();
    // A null map sends an empty request; otherwise a fixed set of keys is copied, each absent
    // value arriving as null except key 1052688, which becomes an explicit false.
    if (paramIdMap != null)
    {
      localIdMap.put(1052675, paramIdMap.get2(1052675));
      localIdMap.put(1052677, paramIdMap.getString(1052677, null));
      localIdMap.put(1052686, paramIdMap.get2(1052686));
      localIdMap.put(1052688, DateUtil.toBoolean(paramIdMap.getBoolean(1052688, false)));
      localIdMap.put(1052678, paramIdMap.getString(1052678, null));
      localIdMap.put(1052687, paramIdMap.get2(1052687));
      localIdMap.put(1052682, paramIdMap.get2(1052682));
      localIdMap.put(1052683, paramIdMap.get2(1052683));
      localIdMap.put(1052684, paramIdMap.get2(1052684));
      localIdMap.put(1052676, paramIdMap.getString(1052676, null));
      localIdMap.put(1052685, paramIdMap.getString(1052685, null));
      localIdMap.put(1052679, paramIdMap.getString(1052679, null));
      localIdMap.put(1052681, paramIdMap.getString(1052681, null));
      localIdMap.put(1052680, paramIdMap.getString(1052680, null));
    }
    return this.rpcClient.sendRequest(paramByte, this.defaultAddress, (short) 2, (short) 17, localIdMap, new SendResultCallback(this, (short) 19), paramObject);
  }

  public final Result sendToken(byte paramByte, Object paramObject, String paramString)
  {
    IntObjectMap localIdMap = new IntObjectMap();
    // Key 24 is also where handleUnknownResponse reads the status string for this request's reply.
    localIdMap.put(24, paramString);
    return this.rpcClient.sendRequest((byte) 0, this.defaultAddress, (short) 2, (short) 23, localIdMap, new SendResultCallback(this, (short) 20), paramObject);
  }

  public final Result sendRaw(byte paramByte, ItemListener paramCodec, Object paramObject, NodeId paramAddress)
  {
    IntObjectMap localIdMap = new IntObjectMap();
    // Sent as data rather than a request, with an empty map and no callback, under content 4,
    // command 3, the pair handleUnknownData treats as logout when it arrives.
    return this.rpcClient.sendData(paramByte, paramAddress, (short) 4, (short) 3, localIdMap, null, paramObject);
  }

  protected final Result handleUnknownData(Object paramObject, Source paramSource, short paramShort1, short paramShort2, IntObjectMap paramIdMap)
  {
    logger.info("Z7ClientProvisioningContentHandler received data [contentId: " + paramShort1 + ", commandId: " + paramShort2 + "] from " + paramSource.getSourceAddress());
    Result localMailResult = Result.SUCCESS;
    // Anything not handled below, including known content ids with unknown commands, is logged and
    // then passed to the superclass.
    boolean handled = false;
    switch (paramShort1)
    {
    case 3:
      switch (paramShort2)
      {
      case 13:
        onDataWithContext(paramSource, paramObject, paramIdMap);
        handled = true;
        break;
      default:
        logger.warn("Z7ClientProvisioningContentHandler does not handle data commandId " + paramShort2 + " for contentId " + paramShort1);
      }
      break;
    case 4:
      switch (paramShort2)
      {
      case 3:
        logger.info("LOGOUT");
        // The account is looked up by the low byte of the destination address; if none matches
        // nothing is removed, but the data still counts as handled.
        NodeId localAddress = paramSource.getDestinationAddress();
        AccountRegistry localAccountRegistry = CoreClient.getAccountRegistry();
        Account localAccount = localAccountRegistry.findAccount(localAddress.getLowByte());
        if (localAccount != null)
        {
          logger.debug("account:" + localAccount.userName + " is removing from connector");
          // The logout is queued on the scheduler, then the user is told which account was
          // removed.
          TaskScheduler.submitLogout(localAccount);
          String[] messageArgs = new String[]
          { localAccount.accountName };
          String msg = StringUtils.format(Strings.ACCOUNT_REMOVED_TEXT, messageArgs);
          UiBridge.notify(256, msg);
        }
        handled = true;
        break;
      case 4:
        // Key 51 defaults to false when absent; the error element at key 1 goes to the hook with
        // both addresses.
        boolean reloginFlag = paramIdMap.getBoolean(51, false);
        logger.info("RELOGIN_REQUIRED_RECEIVED");
        handleReloginRequired(paramSource.getSourceAddress(), paramSource.getDestinationAddress(), reloginFlag, paramIdMap.getHandle(1));
        handled = true;
        break;
      default:
        logger.warn("Z7ClientProvisioningContentHandler does not handle data commandId " + paramShort2 + " for contentId " + paramShort1);
      }
      break;
    default:
      logger.warn("Z7ClientProvisioningContentHandler does not handle contentId " + paramShort1);
    }
    if (!handled)
      localMailResult = super.handleUnknownData(paramObject, paramSource, paramShort1, paramShort2, paramIdMap);
    return localMailResult;
  }

  protected final Result handleUnknownRequest(Object paramObject, Source paramSource, short paramShort1, short paramShort2, IntObjectMap paramIdMap)
  {
    // Only content 3 commands 9 and 11 are answered here; every other request goes to the
    // superclass.
    boolean handled = false;
    switch (paramShort1)
    {
    case 3:
      switch (paramShort2)
      {
      case 9:
        IntObjectMap localIdMap1 = new IntObjectMap();
        byte[] arrayOfByte1 = null;
        byte[] arrayOfByte2 = null;
        Profile localCertificate1 = null;

        // Key 6 is the peer key used with the certificate and key 7 the one used with the fresh
        // key pair; without key 7 the same key serves both.
        arrayOfByte1 = paramIdMap.getBytes(6);

        arrayOfByte2 = paramIdMap.getBytes(7);
        if (arrayOfByte2 == null)
          arrayOfByte2 = arrayOfByte1;

        byte[] tempCert = paramIdMap.getBytes(19);

        localCertificate1 = ProvisioningContentHandler.decodeProfile(tempCert);
        // A missing key 6 or a profile that does not decode ends the exchange with CODE_101, and
        // no pending state is set.
        if ((arrayOfByte1 == null) || (localCertificate1 == null))
        {
          localIdMap1.put(1, new ServiceException(ResultCode.CODE_101));
        }
        else
        {
          boolean untrusted = false;
          ProfileRecord localEndpointInfo1 = this.credentials.getEndpointInfo(paramSource.getDestinationAddress().getLowByte(), paramSource.getSourceAddress());
          // Trust needs a stored record for this endpoint; when that record holds a header it must
          // equal the new key 6, while a record without a header is accepted.
          if (localEndpointInfo1 == null)
          {
            logger.warn("No old endpoing information found. Cannot trust this endpoint.");
            untrusted = true;
          }
          else if (localEndpointInfo1.header != null)
          {
            if (!KeyUtil.equalBytes(localEndpointInfo1.header, arrayOfByte1))
            {
              logger.warn("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
              untrusted = true;
            }
          }

          if (untrusted)
          {
            localIdMap1.put(1, new ServiceException(ResultCode.CODE_315));
          }
          else
          {
            tempCert = this.credentials.getCertificate();
            // Element 0 of the fresh pair enters the second secret and element 1 is sent to the
            // peer under key 7.
            Object[] keyPair = KeyProvider.generateKeyPair();

            byte[] sharedSecret1 = KeyProvider.computeSharedSecret(tempCert, arrayOfByte1);

            byte[] sharedSecret2 = KeyProvider.computeSharedSecret((byte[]) keyPair[0], arrayOfByte2);

            // Both secrets and the two addresses feed the derived key, so the key depends on which
            // endpoints take part.
            byte[] secretKey = KeyProvider.deriveKey(sharedSecret2, sharedSecret1, paramSource.getSourceAddress(), paramSource.getDestinationAddress());

            tempCert = this.credentials.getPublicKey();
            localIdMap1.put(6, tempCert);
            localIdMap1.put(7, keyPair[1]);
            tempCert = ProvisioningContentHandler.encodeProfile(this.credentials.createProfile());
            localIdMap1.put(19, tempCert);
            // Key 73 is echoed back unchanged when the request carries it.
            Object requestEcho = paramIdMap.get2(73);
            if (requestEcho != null)
            {
              localIdMap1.put(73, requestEcho);
            }

            // The record keeps the peer profile, the intersectCapabilities result of both
            // profiles, the derived key and the peer's key 6, and stays pending until command 11
            // confirms it.
            ProfileRecord localEndpointInfo2 = new ProfileRecord(localCertificate1, ProvisioningContentHandler.intersectCapabilities(localCertificate1, this.credentials.createProfile()), secretKey, arrayOfByte1);

            this.pendingEndpoint = null;
            this.pendingEndpoint = localEndpointInfo2;

            // arrayOfByte1 is reused for the 256 random token bytes, sent under key 72 and kept
            // for the check in command 11; a second command 9 replaces any earlier pending record
            // and token.
            arrayOfByte1 = KeyProvider.randomBytes(256);
            localIdMap1.put(72, arrayOfByte1);
            this.pendingToken = arrayOfByte1;
          }
        }
        // A reply under command 10 is sent in every case, carrying either the new keys or an error
        // at key 1.
        this.rpcClient.sendResponse(paramSource.getDestinationAddress().getLowByte(), paramSource.getSourceAddress(), (short) 3, (short) 10, localIdMap1, paramObject, true);
        handled = true;
        break;
      case 11:
        IntObjectMap localIdMap2 = new IntObjectMap();
        boolean failed = false;
        // The checks run in order and stop at the first failure: no pending record or token gives
        // CODE_400, a missing or wrong token gives CODE_101, so a command 11 without a prior
        // command 9 fails with CODE_400.
        if (this.pendingEndpoint == null)
        {
          logger.warn("Temporary endpoint info not found.");
          localIdMap2.put(1, new ServiceException(ResultCode.CODE_400));
          failed = true;
        }

        if ((!failed) && (this.pendingToken == null))
        {
          logger.warn("Stored provisioning token not found.");
          localIdMap2.put(1, new ServiceException(ResultCode.CODE_400));
          failed = true;
        }

        if ((!failed) && (paramIdMap.getBytes(72) == null))
        {
          logger.warn("No token sent by connector.");
          localIdMap2.put(1, new ServiceException(ResultCode.CODE_101));
          failed = true;
        }

        byte[] arrayOfByte4 = null;
        if (!failed)
        {
          ProfileRecord pendingInfo = this.pendingEndpoint;
          // The peer's key 72 is decrypted with the pending record's payload and must match the
          // stored token byte for byte.
          if ((arrayOfByte4 = KeyProvider.decrypt(pendingInfo.payload, paramIdMap.getBytes(72))) == null)
          {
            logger.warn("Decrypting connector encrypted token failed.");
            localIdMap2.put(1, new ServiceException(ResultCode.CODE_101));
            failed = true;
          }
          else if (!KeyUtil.equalBytes(arrayOfByte4, this.pendingToken))
          {
            logger.warn("Decrypted connector token does not match clients token. Ecryption key exchange failed.");
            localIdMap2.put(1, new ServiceException(ResultCode.CODE_101));
            failed = true;
          }

        }

        if (!failed)
        {
          localIdMap2.put(72, arrayOfByte4);
          Object confirmEcho = paramIdMap.get2(73);
          if (confirmEcho != null)
          {
            localIdMap2.put(73, confirmEcho);
          }
          // Only now is the pending record stored as the endpoint's info and the pending state
          // cleared; on any failure it is left in place.
          this.credentials.setEndpointInfo(paramSource.getDestinationAddress().getLowByte(), paramSource.getSourceAddress(), false, this.pendingEndpoint);
          this.pendingEndpoint = null;
          this.pendingToken = null;
          logger.debug("Successfully changed connector encryption key.");
        }
        // The command 12 reply goes out whether or not the check passed.
        this.rpcClient.sendResponse(paramSource.getDestinationAddress().getLowByte(), paramSource.getSourceAddress(), (short) 3, (short) 12, localIdMap2, paramObject, true);
        handled = true;
      }

      break;
    }
    Result localMailResult;
    if (!handled)
      localMailResult = super.handleUnknownRequest(paramObject, paramSource, paramShort1, paramShort2, paramIdMap);
    else
      localMailResult = Result.SUCCESS;
    return localMailResult;
  }

  protected final Result handleUnknownResponse(Object paramObject, Source paramSource, short paramShort1, short paramShort2, IntObjectMap paramIdMap)
  {
    // Responses never go to the superclass; unknown ones are only logged, and the result is always
    // SUCCESS.
    Result localMailResult = Result.SUCCESS;
    switch (paramShort1)
    {
    case 3:
      logger.warn("Z7ClientProvisioningContentHandler does not handle commandId " + paramShort2 + " for contentId " + paramShort1);
      break;
    case 2:
      switch (paramShort2)
      {
      case 2:
        // Key 1 holds the error element handed to each hook.
        handleRequest(paramObject, paramIdMap.getHandle(1), paramIdMap);
        break;
      case 16:
        handleRemove(paramIdMap.getHandle(1));
        break;
      case 4:
        handleUpdate(paramObject, paramIdMap.getHandle(1), paramIdMap);
        break;
      case 18:
        handleQuery(paramObject, paramIdMap.getHandle(1), paramIdMap);
        break;
      case 24:
        handleStatus(paramObject, paramIdMap.getHandle(1), paramIdMap.getString(24, null));
        break;
      default:
        logger.warn("Z7ClientProvisioningContentHandler does not handle response commandId " + paramShort2 + " for contentId " + paramShort1);
      }
      break;
    case 4:
      switch (paramShort2)
      {
      case 2:
        // Key 30 is read as a short, cut to a byte with default 0, and replaces the last part of
        // the source address; key 30 set to 3 gives NodeId(high, low, 3).
        byte b = (byte)paramIdMap.getShort(30, (short) 0);
        NodeId localAddress = new NodeId(paramSource.getSourceAddress().getHigh(), paramSource.getSourceAddress().getLow(), b);
        boolean assignmentFlag = paramIdMap.getBoolean(66, false);
        // Flag key 66 defaults to false; table 53 and map 67 pass through as read.
        handleAssignment(paramObject, localAddress, paramIdMap.getHandle(1), paramIdMap.getTable(53), paramIdMap.getMap(67), assignmentFlag);
        break;
      default:
        logger.warn("Z7ClientProvisioningContentHandler does not handle commandId " + paramShort2 + " for contentId " + paramShort1);
      }
      break;
    default:
      logger.warn("Z7ClientProvisioningContentHandler does not handle contentId " + paramShort1);
    }
    return localMailResult;
  }

  public final void dispatchCallback(Object paramObject, NodeId paramAddress, ServiceException paramDataElement, short paramShort)
  {
    // Codes match the SendResultCallback tags of the send methods: 15 sendIdentity, 16
    // sendFullRegistration and sendLogin, 17 sendInitialRequest, 18 sendRecord, 19
    // sendRequestParams, 20 sendToken; other codes go to the superclass.
    switch (paramShort)
    {
    case 15:
      handleUpdate(paramObject, paramDataElement, null);
      break;
    case 16:
      handleAssignment(paramObject, paramAddress, paramDataElement, null, null, false);
      break;
    case 17:
      handleRequest(paramObject, paramDataElement, (IntObjectMap) null);
      break;
    case 18:
      handleRemove(paramDataElement);
      break;
    case 19:
      handleQuery(paramObject, paramDataElement, null);
      break;
    case 20:
      // Without a response map the status string is null.
      handleStatus(paramObject, paramDataElement, null);
      break;
    default:
      super.dispatchCallback(paramObject, paramAddress, paramDataElement, paramShort);
    }
  }

  // The requests as the scheduler's tasks name them (MessageSender)
  public final Result requestConnectors(byte instance, Object token, ObjectList connectors, ObjectList services, boolean all) { return sendInitialRequest(instance, token, connectors, services, all); }
  public final Result lookupService(byte instance, Object token, short scope, String id) { return sendIdentity(instance, token, scope, id); }
  public final Result addIspServer(byte instance, Object token, IntObjectMap params) { return sendRequestParams(instance, token, params); }
  /**
   * Arguments pass to sendFullRegistration in the same order.
   */
  public final Result login(byte instance, Object token, NodeId address, String host, short port, String displayName, String serverUrl, String userName, int deliveryIndex, String domain, String extra1, String extra2, int maxRetries, boolean autoSync) { return sendFullRegistration(instance, token, address, host, port, displayName, serverUrl, userName, deliveryIndex, domain, extra1, extra2, maxRetries, autoSync); }
  public final Result loginWithParams(byte instance, Object token, NodeId address, IntObjectMap params) { return sendLogin(instance, token, address, params); }
  public final Result logout(byte instance, ItemListener listener, Object token, NodeId address) { return sendRaw(instance, listener, token, address); }
  public final Result sendMarketingMail(byte instance, Object token, String recipient) { return sendRecord(instance, token, recipient); }
  public final Result validateUrl(byte instance, Object token, String url) { return sendToken(instance, token, url); }
  public final Result registerEndpoint(byte instance, Object token, NodeId address) { return registerDiffieHellman(instance, token, address); }
  public final Result renewEncryptionKeys(byte instance, Object token, NodeId address) { return registerDiffieHellman(instance, token, address); }
}
