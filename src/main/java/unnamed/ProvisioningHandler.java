package unnamed;

public abstract class ProvisioningHandler
  extends ContentHandler
{
  private static final Logger logger = Logger.getInstance();
  private EndpointInfo pendingEndpoint;
  private byte[] pendingToken;

  public ProvisioningHandler(Connection2 param, ConnectorStore paramConnectorStore, int paramInt)
  {
    super(param, paramConnectorStore, paramInt);
  }

  public abstract void handleRequest(Object paramObject, DataElement paramDataElement, IdMap paramIdMap);

  public abstract void handleUpdate(Object paramObject, DataElement paramDataElement, IdMap paramIdMap);

  public abstract void handleAssignment(Object paramObject, Address paramAddress, DataElement paramDataElement, ObjectList paramObjectList, IdMap paramIdMap, boolean paramBoolean);

  public abstract void handleReloginRequired(Address paramAddress1, Address paramAddress2, boolean paramBoolean, DataElement paramDataElement);

  public abstract void handleRemove(DataElement paramDataElement);

  public abstract void handleQuery(Object paramObject, DataElement paramDataElement, IdMap paramIdMap);

  public abstract void handleStatus(Object paramObject, DataElement paramDataElement, String paramString);

  public final MailResult sendInitialRequest(byte paramByte, Object paramObject, ObjectList paramObjectList1, ObjectList paramObjectList2, boolean paramBoolean)
  {
    IdMap localIdMap = new IdMap();
    localIdMap.put(81, StringUtil.toBoolean(true));
    return this.rpcClient.sendRequest((byte) 0, this.defaultAddress, (short) 2, (short) 1, localIdMap, new ResponseCallback2(this, (short) 17), paramObject);
  }

  public final MailResult sendIdentity(byte paramByte, Object paramObject, short paramShort, String paramString)
  {
    IdMap localIdMap = new IdMap();
    localIdMap.put(10, new Short(paramShort));
    localIdMap.put(11, paramString);
    return this.rpcClient.sendRequest(paramByte, this.defaultAddress, (short) 2, (short) 3, localIdMap, new ResponseCallback2(this, (short) 15), paramObject);
  }

  public final MailResult sendRecord(byte paramByte, Object paramObject, String paramString)
  {
    IdMap localIdMap = new IdMap();
    localIdMap.put(12, paramString);
    return this.rpcClient.sendRequest((byte) 0, this.defaultAddress, (short) 2, (short) 15, localIdMap, new ResponseCallback2(this, (short) 18), paramObject);
  }

  public final MailResult sendFullRegistration(byte paramByte, Object paramObject, Address paramAddress, String paramString1, short paramShort, String paramString2, String paramString3, String paramString4, int paramInt1, String paramString5, String paramString6, String paramString7, int paramInt2, boolean paramBoolean)
  {
    IdMap localIdMap = new IdMap();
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
    // these values are never supplied, so keys 1052681 and 1052680 are not sent
    Object firstExtra = null;
    Object secondExtra = null;
    if ((firstExtra != null) || (secondExtra != null))
    {
      localIdMap.put(1052681, firstExtra);
      localIdMap.put(1052680, secondExtra);
    }
    localIdMap.put(50, new Integer(paramInt2));
    localIdMap.put(82, StringUtil.toBoolean(true));
    localIdMap.put(59, StringUtil.toBoolean(paramBoolean));
    return this.rpcClient.sendRequest(paramByte, paramAddress, (short) 4, (short) 1, localIdMap, new ResponseCallback2(this, (short) 16), paramObject);
  }

  public final MailResult sendLogin(byte paramByte, Object paramObject, Address paramAddress, IdMap paramIdMap)
  {
    logger.info("Sending login w scope:" + paramIdMap.get2(10) + " class:" + paramIdMap.get2(10).getClass().getName());
    return this.rpcClient.sendRequest(paramByte, paramAddress, (short) 4, (short) 1, paramIdMap, new ResponseCallback2(this, (short) 16), paramObject);
  }

  public final MailResult sendRequestParams(byte paramByte, Object paramObject, IdMap paramIdMap)
  {
    IdMap localIdMap = new IdMap();
    if (paramIdMap != null)
    {
      localIdMap.put(1052675, paramIdMap.get2(1052675));
      localIdMap.put(1052677, paramIdMap.getString(1052677, null));
      localIdMap.put(1052686, paramIdMap.get2(1052686));
      localIdMap.put(1052688, StringUtil.toBoolean(paramIdMap.getBoolean(1052688, false)));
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
    return this.rpcClient.sendRequest(paramByte, this.defaultAddress, (short) 2, (short) 17, localIdMap, new ResponseCallback2(this, (short) 19), paramObject);
  }

  public final MailResult sendToken(byte paramByte, Object paramObject, String paramString)
  {
    IdMap localIdMap = new IdMap();
    localIdMap.put(24, paramString);
    return this.rpcClient.sendRequest((byte) 0, this.defaultAddress, (short) 2, (short) 23, localIdMap, new ResponseCallback2(this, (short) 20), paramObject);
  }

  public final MailResult sendRaw(byte paramByte, Codec paramCodec, Object paramObject, Address paramAddress)
  {
    IdMap localIdMap = new IdMap();
    return this.rpcClient.sendMessage(paramByte, paramAddress, (short) 4, (short) 3, localIdMap, null, paramObject);
  }

  protected final MailResult handleUnknownData(Object paramObject, Source paramSource, short paramShort1, short paramShort2, IdMap paramIdMap)
  {
    logger.info("Z7ClientProvisioningContentHandler received data [contentId: " + paramShort1 + ", commandId: " + paramShort2 + "] from " + paramSource.getSourceAddress());
    MailResult localMailResult = MailResult.SUCCESS;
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
        Address localAddress = paramSource.getDestinationAddress();
        AccountRegistry localAccountRegistry = ServiceLocator.getAccountRegistry();
        Account localAccount = localAccountRegistry.findAccount(localAddress.getLowByte());
        if (localAccount != null)
        {
          logger.debug("account:" + localAccount.userName + " is removing from connector");
          ConnectorManager.removeConnector(localAccount);
          String[] messageArgs = new String[]
          { localAccount.accountName };
          String msg = KeyHasher.format(Config.ACCOUNT_REMOVED_TEXT, messageArgs);
          Notifier.notify(256, msg);
        }
        handled = true;
        break;
      case 4:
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

  protected final MailResult handleUnknownRequest(Object paramObject, Source paramSource, short paramShort1, short paramShort2, IdMap paramIdMap)
  {
    boolean handled = false;
    switch (paramShort1)
    {
    case 3:
      switch (paramShort2)
      {
      case 9:
        IdMap localIdMap1 = new IdMap();
        byte[] arrayOfByte1 = null;
        byte[] arrayOfByte2 = null;
        Certificate localCertificate1 = null;

        arrayOfByte1 = paramIdMap.getBytes(6);

        arrayOfByte2 = paramIdMap.getBytes(7);
        if (arrayOfByte2 == null)
          arrayOfByte2 = arrayOfByte1;

        byte[] tempCert = paramIdMap.getBytes(19);

        localCertificate1 = ContentHandler.decodeProfile(tempCert);
        if ((arrayOfByte1 == null) || (localCertificate1 == null))
        {
          localIdMap1.put(1, new DataElement(ErrorCode.CODE_101));
        }
        else
        {
          boolean untrusted = false;
          EndpointInfo localEndpointInfo1 = this.credentials.getEndpointInfo(paramSource.getDestinationAddress().getLowByte(), paramSource.getSourceAddress());
          if (localEndpointInfo1 == null)
          {
            logger.warn("No old endpoing information found. Cannot trust this endpoint.");
            untrusted = true;
          }
          else if (localEndpointInfo1.publicKey != null)
          {
            if (ByteUtil.equalBytes(localEndpointInfo1.publicKey, arrayOfByte1))
            {
              logger.warn("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
              untrusted = true;
            }
          }

          if (untrusted)
          {
            localIdMap1.put(1, new DataElement(ErrorCode.CODE_315));
          }
          else
          {
            tempCert = this.credentials.getCertificate();
            Object[] keyPair = CryptoUtil.generateKeyPair();

            byte[] sharedSecret1 = CryptoUtil.computeSharedSecret(tempCert, arrayOfByte1);

            byte[] sharedSecret2 = CryptoUtil.computeSharedSecret((byte[]) keyPair[0], arrayOfByte2);

            byte[] secretKey = CryptoUtil.deriveKey(sharedSecret2, sharedSecret1, paramSource.getSourceAddress(), paramSource.getDestinationAddress());

            tempCert = this.credentials.getPublicKey();
            localIdMap1.put(6, tempCert);
            localIdMap1.put(7, keyPair[1]);
            tempCert = ContentHandler.encodeProfile(this.credentials.createProfile());
            localIdMap1.put(19, tempCert);
            Object requestEcho = paramIdMap.get2(73);
            if (requestEcho != null)
            {
              localIdMap1.put(73, requestEcho);
            }

            EndpointInfo localEndpointInfo2 = new EndpointInfo(localCertificate1, ContentHandler.intersectCapabilities(localCertificate1, this.credentials.createProfile()), secretKey, arrayOfByte1);

            this.pendingEndpoint = null;
            this.pendingEndpoint = localEndpointInfo2;

            arrayOfByte1 = CryptoUtil.randomBytes(256);
            localIdMap1.put(72, arrayOfByte1);
            this.pendingToken = arrayOfByte1;
          }
        }
        this.rpcClient.sendResponse(paramSource.getDestinationAddress().getLowByte(), paramSource.getSourceAddress(), (short) 3, (short) 10, localIdMap1, paramObject, true);
        handled = true;
        break;
      case 11:
        IdMap localIdMap2 = new IdMap();
        boolean failed = false;
        if (this.pendingEndpoint == null)
        {
          logger.warn("Temporary endpoint info not found.");
          localIdMap2.put(1, new DataElement(ErrorCode.CODE_400));
          failed = true;
        }

        if ((!failed) && (this.pendingToken == null))
        {
          logger.warn("Stored provisioning token not found.");
          localIdMap2.put(1, new DataElement(ErrorCode.CODE_400));
          failed = true;
        }

        if ((!failed) && (paramIdMap.getBytes(72) == null))
        {
          logger.warn("No token sent by connector.");
          localIdMap2.put(1, new DataElement(ErrorCode.CODE_101));
          failed = true;
        }

        byte[] arrayOfByte4 = null;
        if (!failed)
        {
          EndpointInfo pendingInfo = this.pendingEndpoint;
          if ((arrayOfByte4 = CryptoUtil.decrypt(pendingInfo.secretKey, paramIdMap.getBytes(72))) == null)
          {
            logger.warn("Decrypting connector encrypted token failed.");
            localIdMap2.put(1, new DataElement(ErrorCode.CODE_101));
            failed = true;
          }
          else if (!ByteUtil.equalBytes(arrayOfByte4, this.pendingToken))
          {
            logger.warn("Decrypted connector token does not match clients token. Ecryption key exchange failed.");
            localIdMap2.put(1, new DataElement(ErrorCode.CODE_101));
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
          this.credentials.saveSettings(paramSource.getDestinationAddress().getLowByte(), paramSource.getSourceAddress(), false, this.pendingEndpoint);
          this.pendingEndpoint = null;
          this.pendingToken = null;
          logger.debug("Successfully changed connector encryption key.");
        }
        this.rpcClient.sendResponse(paramSource.getDestinationAddress().getLowByte(), paramSource.getSourceAddress(), (short) 3, (short) 12, localIdMap2, paramObject, true);
        handled = true;
      }

      break;
    }
    MailResult localMailResult;
    if (!handled)
      localMailResult = super.handleUnknownRequest(paramObject, paramSource, paramShort1, paramShort2, paramIdMap);
    else
      localMailResult = MailResult.SUCCESS;
    return localMailResult;
  }

  protected final MailResult handleUnknownResponse(Object paramObject, Source paramSource, short paramShort1, short paramShort2, IdMap paramIdMap)
  {
    MailResult localMailResult = MailResult.SUCCESS;
    switch (paramShort1)
    {
    case 3:
      logger.warn("Z7ClientProvisioningContentHandler does not handle commandId " + paramShort2 + " for contentId " + paramShort1);
      break;
    case 2:
      switch (paramShort2)
      {
      case 2:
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
        byte b = (byte)paramIdMap.getShort(30, (short) 0);
        Address localAddress = new Address(paramSource.getSourceAddress().getHigh(), paramSource.getSourceAddress().getLow(), b);
        boolean assignmentFlag = paramIdMap.getBoolean(66, false);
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

  public final void dispatchCallback(Object paramObject, Address paramAddress, DataElement paramDataElement, short paramShort)
  {
    switch (paramShort)
    {
    case 15:
      handleUpdate(paramObject, paramDataElement, null);
      break;
    case 16:
      handleAssignment(paramObject, paramAddress, paramDataElement, null, null, false);
      break;
    case 17:
      handleRequest(paramObject, paramDataElement, (IdMap) null);
      break;
    case 18:
      handleRemove(paramDataElement);
      break;
    case 19:
      handleQuery(paramObject, paramDataElement, null);
      break;
    case 20:
      handleStatus(paramObject, paramDataElement, null);
      break;
    default:
      super.dispatchCallback(paramObject, paramAddress, paramDataElement, paramShort);
    }
  }
}
