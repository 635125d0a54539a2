/*
 * Drives account login and service setup on the provisioning channel, reacting to relay callbacks,
 * finished tasks and dialog answers. Most relay callbacks pass their result to TaskScheduler by
 * token, while handleAssignment stores the assigned address and granted services on the login task
 * before finishing it. onChange(Task, Result) then chains follow-up tasks for a parameter-map
 * login (22 leads to 10, 24 leads to 22, 23 leads to 24 or 22). After a successful type-10 login
 * it fills the account set by doLogin, renames it if needed and walks the granted services, asking
 * the user through dialogs. The answers come back through onChange(int, boolean) until
 * activateServices persists and activates the account. The fields account, pendingServices,
 * serviceIterator and awaitingConfirmation carry this state between callbacks; remote wipe, MSISDN
 * results and full data recovery are handled here too.
 */
package unnamed;

import java.util.Vector;

public final class AccountLoginHandler extends ProvisioningHandler
                                       implements ChangeListener, ValueListener {
  /**
   * Account being provisioned, looked up by name in doLogin; the type-10 success path,
   * initAccount, the service prompts and activateServices all read it.
   */
  public Account account;
  /**
   * List of accounts read during a wipe, before the database is cleared, so each account can still
   * be notified afterwards.
   */
  private ObjectList2 accounts;
  /**
   * Receives progress events as onChange(code, ok), with codes 2 to 7 raised from task results and
   * handleRemove; activateServices sets it to null at the end of a login.
   */
  private ValueListener callback;
  /**
   * Receives relay registration errors; a verified-flag miss on a type-13 task only updates the UI
   * and deletes the account when this is non-null.
   */
  private ConnectionManager dialogHandler;
  /**
   * True while the prompt to link service 257 with the default account is shown; the next positive
   * onChange for 257 is then taken as the link confirmation.
   */
  private boolean awaitingConfirmation = false;
  /**
   * Service ids to activate at the end of login, filled by queueServices and by positive dialog
   * answers.
   */
  private ObjectList2 pendingServices;
  /**
   * Cursor over granted services that still need a decision; queueServices, activateNextService
   * and onChange(int, boolean) advance it in turn.
   */
  private CacheIterator serviceIterator;

  public AccountLoginHandler(SecureSession secureSession, TransportSettings connection,
                             int packetSize, ConnectionManager connectionManager) {
    super(secureSession, connection, packetSize);
    this.dialogHandler = connectionManager;
  }

  public final void setCallback(ValueListener callback) {
    this.callback = callback;
  }

  @Override
  public final void onError(ServiceException code) {
    // Registration failures are reported to the connection manager, not to TaskScheduler.
    dialogHandler.onRelayRegistered(code);
  }

  @Override
  public final void onRegistrationError(ServiceException code) {
    dialogHandler.onRelayRegistered(code);
  }

  @Override
  public final void handleRequest(Object token, ServiceException code, IntObjectMap params) {
    // The token is an Integer task id; a reply goes on only when there is no token or the task
    // still exists and its status is not 3, so replies for finished or dropped tasks are ignored.
    Task ranked;
    if (token == null
     || (ranked = TaskScheduler.getTaskById(((Integer) token).intValue())) != null
                    && ranked.getStatus() != 3) {
      // Store and device-service tables (keys 36 and 27) are published only on success, but the
      // task callback below is delivered in both cases.
      if (code == null) {
        ObjectList2 stores = params.getTable(36);
        ObjectList2 deviceServices = params.getTable(27);
        CoreClient.getMailHandler().registerItems(stores);
        UiBridge.showAccountList(deviceServices, stores);
      }
      TaskScheduler.deliverCallback(token, code, (IntObjectMap) null);
    }
  }

  @Override
  public final void handleUpdate(Object context, ServiceException code, IntObjectMap params) {
    TaskScheduler.deliverCallback(context, code, params);
  }

  @Override
  public final void onContextError(Object token, ServiceException code) {
    TaskScheduler.deliverCallback(token, code, (IntObjectMap) null);
  }

  @Override
  public final void handleAssignment(Object token, NodeId sourceAddress, ServiceException code,
                                     ObjectList2 guids, IntObjectMap serviceSettings, boolean fullSync) {
    // The array stored under 10007 is [address, fullSync flag, service guids, service settings];
    // onChange reads it for both success and a 308 redirect, so it is set before the task is
    // finished.
    Task ranked = TaskScheduler.getInstance().findTaskByToken(token);
    ranked.setArg(10007, new Object[]{sourceAddress, DateUtil.toBoolean(fullSync), guids, serviceSettings});
    if (code != null) {
      TaskScheduler.finishTaskWithError(ranked, code);
    } else {
      TaskScheduler.finishTaskWithResult(ranked, Result.SUCCESS);
    }
  }

  public final void handleRemove(ServiceException code) {
    Log.warn("TODO marketing mail callback");
    // Reports code 3 to the callback, with success meaning no error was given.
    callback.onChange(3, code == null);
  }

  @Override
  public final void handleReloginRequired(NodeId oldNode, NodeId newNode,
                                          boolean silent, ServiceException code) {
    Log.info(new StringBuffer().append("Relogin ").append(oldNode).append("->").append(newNode).append(" silent:").append(silent).append(" error:").append(code).toString());
    // The low byte of the new node is the local account id.
    Account entry = CoreClient.getDatabase().getAccountById(newNode.getLowByte());
    if (entry == null) {
      Log.error(new StringBuffer().append("Relogin received for unknown local id:").append(newNode.getLowByte()).toString());
      return;
    }
    // When the old node passes this check, the address stored on the account is used instead.
    if (MessageTypeCheck.isAcceptable(oldNode)) {
      Log.info("Ignoring sourceAddress");
      oldNode = entry.address;
    }
    AccountRegistry.refreshAccount(entry);
    // A silent relogin for an account already busy is skipped so a second login is not started.
    if (entry.isBusy() && silent) {
      Log.info("Already processing relogin");
    } else {
      // Checks run in order: error 316 sets status 7 whether silent or not; a non-silent relogin
      // sets status 4 and stops; a silent one with error 510 opens the account dialog; anything
      // else, such as silent with no error, starts activateAccount.
      if (code != null) {
        ResultCode codeId = code.code;
        if (codeId.equals(ResultCode.CODE_316)) {
          entry.setAccountStatus((byte) 7);
          return;
        }
      }
      if (!silent) {
        entry.setAccountStatus((byte) 4);
        return;
      }
      if (silent && code != null) {
        ResultCode errorId = code.code;
        if (errorId.equals(ResultCode.CODE_510)) {
          UiBridge.showAccountDialog(entry);
          return;
        }
      }
      activateAccount(entry, oldNode);
    }
  }

  /**
   * Sets the address, status 8 and busy flag and saves before submitting the login command; status
   * 8 survives the type-10 success path, which would otherwise set status 2.
   */
  public static void activateAccount(Account loginData, NodeId addressHeader) {
    loginData.address = addressHeader;
    loginData.setAccountStatus((byte) 8);
    loginData.setBusy(true);
    AccountRegistry store = CoreClient.getDatabase();
    store.saveAccount(loginData);
    TaskScheduler.submitLoginCommand(loginData);
  }

  /**
   * Stores the given string in serverUrl, saves, then returns whatever submitLogin returns, with
   * this handler as the task listener.
   */
  public final int submitAccountName(Account entry, String email) {
    entry.serverUrl = email;
    CoreClient.getDatabase().saveAccount(entry);
    return TaskScheduler.submitLogin(entry, this);
  }

  @Override
  public final void onChallengeError(ServiceException code) {
    Log.warn(new StringBuffer().append("relayChallengeInvalidCallback ").append(code).toString());
    CoreClient.getSessionManager().disconnect();
  }

  @Override
  public final void handleQuery(Object context, ServiceException code, IntObjectMap params) {
    TaskScheduler.deliverCallback(context, code, params);
  }

  @Override
  public final void handleStatus(Object context, ServiceException code, String handle) {
    TaskScheduler.deliverCallback(context, code, handle);
  }

  @Override
  protected final void onUnregister(Source protocolHeader) {
    // Wipes only when the unregister source matches the address of a local account; otherwise
    // nothing happens.
    Log.debug("Wiping device");
    AccountRegistry store = CoreClient.getDatabase();
    accounts = store.getAccountList();
    boolean active = false;
    for (int index = 0; index < accounts.size(); index++) {
      Account entry = (Account) accounts.get(index);
      if ((entry.address).equals(protocolHeader.getSourceAddress())) {
        active = true;
        break;
      }
    }
    if (active) {
      // Order matters: dialogs cleared, wipe message shown, database cleared, connection manager
      // shut down, each account in the list read above sent a raw message, then disconnect and
      // client shutdown.
      CommandCanvas.clearDialogs();
      UiBridge.showMessage(128, Strings.WIPE_MESSAGE);
      CoreClient.getDatabase().clearAccounts();
      CacheIterator iterator = accounts.iterator();
      ConnectionManager connectionManager = CoreClient.getSessionManager();
      connectionManager.shutdown();
      while (iterator.hasNext()) {
        Account entry = (Account) iterator.next();
        AccountLoginHandler relayWriter = CoreClient.getRequestQueue();
        relayWriter.sendRaw((byte) entry.accountId, null, null, entry.address);
      }
      connectionManager.disconnect();
      CoreClient.shutDown(true, false);
    }
  }

  @Override
  protected final void onUpdateAck(Source packetHeader, IntObjectMap arguments) {
    Log.info(new StringBuffer().append("MSISDN set command received: ").append(packetHeader)
                                .append(" ARGS: ").append(arguments).toString());
    String msisdn = null;
    // An error under key 1 means validation failed; the MSISDN is then set to null rather than
    // left unchanged.
    ServiceException error = arguments.getError(1);
    if (error == null) {
      msisdn = arguments.getString(26, null);
    } else {
      Log.debug(new StringBuffer().append("MSISDN Validation failed with error: ").append(error).toString());
    }
    CoreClient.getInstance().setMsisdn(msisdn);
  }

  @Override
  protected final void onDataWithContext(Source responseHeader,
		  							 Object context, IntObjectMap iDStoreMap) {
    // The destination low byte names the local account; content id 0 (the default for key 76)
    // means recover everything.
    byte accountId = responseHeader.getDestinationAddress().getLowByte();
    short contentId = iDStoreMap.getShort(76, (short) 0);
    Account loginData = CoreClient.getDatabase().getAccountById(accountId);
    if (loginData != null) {
      Log.debug(new StringBuffer().append("Full data recovery for account ").append(accountId).append(contentId != 0 ? new StringBuffer().append(" content ").append(contentId).toString() : "").toString());
      // Mail (256) is reset when recovery is for all content or for mail, and only if that
      // service's state is 1; calendar (257) follows the same rule below.
      if ((contentId == 0 || contentId == 256)
       && loginData.getServiceState((short) 256) == 1) {
        Log.info("Doing reset for mail");
        ContentSyncHandler entry = loginData.getEntry(256);
        entry.flushChangeLog();
        entry.getSyncMap().sync();
        entry.getSyncMap().getItemState(0);
        entry.getDataStore().resetData();
      }
      if ((contentId == 0 || contentId == 257)
       && loginData.getServiceState((short) 257) == 1) {
        Log.info("Doing reset for calendar");
        ContentSyncHandler entry = loginData.getEntry(257);
        entry.flushChangeLog();
        entry.getSyncMap().sync();
        entry.getSyncMap().getItemState(0);
        entry.getDataStore().resetData();
      }
      // All settings are resent and flushed only for a full recovery, not for a single content id.
      if (contentId == 0) {
    	Log.info(new StringBuffer().append("Sending all settings for account ").append(loginData.accountName).append(" (id=").append(accountId).append(")").toString());
        loginData.serviceHandler.sendAll(true, false, true);
        loginData.serviceHandler.flush();
      }
      // The reply is sent only for a known account; an unknown id is just logged.
      TaskScheduler.send(context, responseHeader);
    } else {
      Log.error(new StringBuffer().append("Full data recovery received for unknown local id:").append(accountId).toString());
    }
  }

  public final int doLogin(IntObjectMap serviceParams) {
    IntObjectMap userContext = new IntObjectMap();
    userContext.putAll(serviceParams);
    // The value under 38, which initAccount later reads as the password, is also put under 22, and
    // 22 picks the route at the end.
    userContext.put(22, userContext.get2(38));
    short defaultFolderId = userContext.getShort(10, (short) 1);
    // Without key 1052675 the brand under 49 becomes "work" unless the folder id is other than 0,
    // 1 or 3 and a brand is present; for example folder 2 with brand "x" keeps "x", while folder 1
    // gets "work".
    if (userContext.get2(1052675) == null) {
      if(defaultFolderId != 0 && defaultFolderId != 3 && defaultFolderId != 1 &&
      		(userContext.getString(49, null)) != null) {}
      else {
        Log.info(new StringBuffer().append("WORK BRAND:").append(userContext.getString(49, null)).toString());
        userContext.put(49, "work");
      }
    }
    AccountRegistry store = CoreClient.getDatabase();
    // The account found by the name under key 11 becomes the handler's current account; the
    // type-10 success path later reads it.
    account = store.getAccountByName(userContext.getString(11, null));
    userContext.put(54, new Integer(account.accountId));
    userContext.put(82, DateUtil.toBoolean(true));
    if (!userContext.containsKey(50)) {
      userContext.put(50, new Integer(1));
    }
    // With key 1052675 present, its related values are copied to 15, 12 and 20 and the brand is
    // emptied; if key 50 is 6, ISP type 0 turns it into 2 and type 1 into 3, while any other type
    // leaves 6.
    if (userContext.get2(1052675) != null) {
      userContext.put(15, userContext.get2(1052679));
      userContext.put(12, userContext.get2(1052676));
      userContext.put(20, userContext.get2(1052685));
      userContext.put(49, "");
      
      if (userContext.getInt(50, 1)== 6) {
        int ispType = userContext.getInt(1052675, -1);
        Log.debug(new StringBuffer().append("doLogin when ISP TYPE is Other with isptype:").append(ispType).toString());
        if (ispType == 0) {
          userContext.put(50, new Integer(2));
        } else if (ispType == 1) {
          userContext.put(50, new Integer(3));
        }
      }
    }
    // A key-22 value of "default.voicemail" registers an endpoint; any other value starts a
    // service lookup.
    if (userContext.getString(22, "").equals("default.voicemail")) {
      return TaskScheduler.submitRegisterEndpoint(userContext);
    } else {
      return TaskScheduler.submitLookupService(userContext);
    }
  }

  public final void onChange(Task info, Result result) {
    Log.info(new StringBuffer().append("ClientCoreProvisioningContentHandler notified with task ")
                               .append(info).append(" result:").append(result).toString());
    // A non-null parameter map marks a new-account flow started from a settings map; when it is
    // null the task carries an existing Account as argument 1.
    IntObjectMap accountArgs = info.getParams(1);
    if (result.equals(Result.SUCCESS)) {
      switch (info.getType()) {
        case 10: {
          Account entry;
          if (accountArgs != null) {
            entry = this.account;
          } else {
            entry = (Account) info.getArg(1);
          }
          // Status 5 is logged as a user cancel and leads to logout instead of finishing the
          // login.
          if (entry.accountStatus == 5) {
            Log.info(new StringBuffer().append("User cancel the login process for ").append(entry.accountName).toString());
            TaskScheduler.submitLogout(entry);
            return;
          }
          // Statuses 4 and 8 are kept; any other status becomes 2.
          if (entry.accountStatus != 4
              && entry.accountStatus != 8) {
            entry.setAccountStatus((byte) 2);
          }
          Object[] args = (Object[]) info.getArg(10007);
          NodeId accountAddress = (NodeId) args[0];
          entry.setAddress(accountAddress);
          Log.info(new StringBuffer().append("Account login address: ").append(accountAddress).toString());
          // Address parts go into keys 30, 16 and 17 and the full-sync flag into 66, because
          // initAccount rebuilds the account from this map.
          if (accountArgs != null) {
            accountArgs.put(30, new Short((short) accountAddress.getLowByte()));
            accountArgs.put(16, new Integer(accountAddress.getHigh()));
            accountArgs.put(17, new Integer(accountAddress.getLow()));
            Log.info(new StringBuffer().append("Account login successfull ").append(accountAddress).toString());
            accountArgs.put(66, args[1]);
            ObjectList2 guids = (ObjectList2) args[2];
            initAccount(accountArgs);
            IntObjectMap serviceSettings = (IntObjectMap) args[3];
            // Service states are cleared and the name made unique before services are queued,
            // since queueServices may finish by storing the account.
            account.clearServiceStates(guids);
            ensureUniqueName(account);
            queueServices(guids, serviceSettings, account);
          } else {
            // An existing account completing relogin is marked not busy, status 3 and connection
            // state 1, and the callback gets code 5.
            entry.setBusy(false);
            entry.setAccountStatus((byte) 3);
            entry.setConnectionState((byte) 1);
            if (callback != null) {
              callback.onChange(5, true);
            }
          }
          entry.autoSync = true;
          break;
        }
        case 13: {
          Account entry = (Account) info.getArg(1);
          // A verified account is removed from the registry; otherwise, when a connection manager
          // is set, it is marked status 5, shown an error and deleted.
          if (entry.verified) {
            AccountRegistry store = CoreClient.getDatabase();
            store.removeAccount(entry);
          } else if (dialogHandler != null) {
              entry.setAccountStatus((byte) 5);
              UiBridge.showAccountError(entry, (byte) 5, (byte) -1);
              CoreClient.getDatabase().deleteAccount(entry);
              CoreClient.getInstance().onUserActivity();
            }
          break;
        }
        case 23: {
          // The result map's type and address parts are copied into the flow's parameters only
          // when a type is present.
          IntObjectMap endpointArgs = info.getParams(10007);
          if (endpointArgs != null) {
            int high = endpointArgs.getInt(16, -1);
            int low = endpointArgs.getInt(17, -1);
            NodeId address = new NodeId(high, low, (byte) 0);
            Log.info(new StringBuffer().append("address:").append(address).toString());
            Log.info(new StringBuffer().append("ARGS:").append(endpointArgs).toString());
            short type = endpointArgs.getShort(10, (short) -1);
            if (type != -1) {
              accountArgs.put(10, new Short(type));
              accountArgs.put(17, endpointArgs.get2(17));
              accountArgs.put(16, endpointArgs.get2(16));
              if (type == 1 || type == 0) {
                AccountRegistry store = CoreClient.getDatabase();
                CacheIterator accountIterator = store.getAccountList().iterator();
                while (accountIterator.hasNext()) {
                  accountIterator.next();
                }
              }
            }
          }
          break;
        }
        case 24: {
          // The result map is merged into the flow's parameters.
          accountArgs.putAll((IntObjectMap) info.getArg(10007));
          break;
        }
        case 25: {
          callback.onChange(3, true);
          break;
        }
        case 26: {
          Object arg = info.getArg(10007);
          Log.info(new StringBuffer().append("Got URL:").append(arg).toString());
          accountArgs.put(24, arg);
          callback.onChange(2, true);
          break;
        }
        case 36: {
          // The login command is resubmitted unless the task ended with status 3.
          if (info.getStatus() != 3) {
            TaskScheduler.submitLoginCommand((Account) info.getArg(1));
          }
          break;
        }
        default:
          break;
      }
      // Only flows with a parameter map chain further; hasLookupConfig needs key 50 to be 2, 3 or
      // 6 and a non-empty 1052677. For example, type 23 with key 50 of 2 and 1052677 of "x" leads
      // to 24, then 22, then 10, after which nothing more is queued.
      if (accountArgs != null) {
        int requestType;
        int maxRetries = accountArgs.getInt(50, 1);
        boolean hasLookupConfig = (maxRetries == 2 ||
       maxRetries == 3 ||
       maxRetries == 6)
       && !DateUtil.isEmpty(
        (String) accountArgs.get2(1052677));
        int taskType = info.getType();
        switch (taskType) {
          case 22: {
            requestType = 10;
            break;
          }
          case 23: {
            if (hasLookupConfig) {
              requestType = 24;
            } else {
              requestType = 22;
            }
            break;
          }
          case 24: {
            requestType = 22;
            break;
          }
          default:
            requestType = -1;
            break;
        }
        int capturedRequestType = requestType;
        if (requestType != -1) {
          // The follow-up task keeps argument 1, uses this handler as listener and starts at
          // checkpoint 2.
          Task newTask = new Task(capturedRequestType);
          newTask.setArg(1, info.getArg(1));
          newTask.setListener(this);
          newTask.setCheckpoint(2);
          Log.info(new StringBuffer().append("Re-Scheduling task ").append(info).append(" with new type ").append(newTask).toString());
          TaskScheduler.getInstance().enqueue(newTask);
        }
        return;
      }
    } else if (result.equals(Result.CANCELED)) {
      Log.info(new StringBuffer().append("Task has been canceled: ").append(info).toString());
      // Canceling a login that carries a parameter map logs out the current account.
      if (info.getType() == 10
          && accountArgs != null) {
        TaskScheduler.submitLogout(this.account);
        return;
      }
    } else if (result.equals(Result.NO_CONNECTION)) {
      Log.error(new StringBuffer().append("Task could not get required connection, and was effectively canceled: ").append(info).toString());
      // Removes dialogs of type 128, the type used here for progress messages.
      CommandCanvas.removeDialogsOfTypes(new int[]{128});
    } else {
      // Error path: a null message falls back to a generic description, an empty string suppresses
      // the dialog, and any other text is shown.
      ServiceException error = info.getTarget();
      int idx = info.getType();
      Log.info(new StringBuffer().append("Task type ").append(idx).append(" received error:").append(error).toString());
      ResultCode message_id = error.code;
      String message = null;

      switch (idx) {
        case 10: {
          String locale;
          if (accountArgs != null){
            locale = accountArgs.getString(49, "work");
          } else {
            locale = ((Account) info.getArg(1)).localeTag;
          }
          // Uses the brand under 49 for a new flow, or the account's locale tag otherwise; codes
          // 3100/304 and 510 report callback codes 4 and 6 and return without a dialog.
          message = StringUtils.describeError(error, locale);
          if (message_id.equals(ResultCode.CODE_3100) ||
              message_id.equals(ResultCode.CODE_304)) {
            callback.onChange(4, false);
            return;
          } else if (message_id.equals(ResultCode.CODE_510)) {
            callback.onChange(6, false);
            return;
          } else if (message_id.equals(ResultCode.CODE_308)){
                // A redirect takes the new address from the 10007 array, stores it in the
                // parameters or on the account, requeues the same task type and suppresses the
                // dialog.
                Log.info("REDIRECT");
                Object[] args ;
                args =(Object[]) info.getArg(10007);
                NodeId accountAddress = (NodeId) args[0];
                if(accountArgs!=null){
                    accountArgs.put(30, new Integer(accountAddress.getLowByte()));
                    accountArgs.put(16, new Integer(accountAddress.getHigh()));
                    accountArgs.put(17, new Integer(accountAddress.getLow()));
                }
                else{
                	((Account) info.getArg(1)).address = accountAddress;
                }
                Task newTask = new Task(idx);
                newTask.setArg(1, info.getArg(1));
                newTask.setListener(this);
                TaskScheduler.getInstance().enqueue(newTask);
                message = "";
            }else if(message_id.equals(ResultCode.CODE_104)){
                
                // No logout here; the localized message computed above is still shown.
                Log.info("SEND FAILED, and we should not submit logout task");
            }else{

          	  // The failed account is argument 1 when it is an Account, else the current account.
          	  Account failedAccount = this.account; 
              if ((info.getArg(1) instanceof Account)) {
            	  failedAccount = (Account) info.getArg(1);
              }
              if (failedAccount != null) {
            	  // Statuses 1 and 5 log out and drop the account from the list, and status 5
            	  // hides the dialog; otherwise busy is cleared, and codes 300/301 set status 4,
            	  // showing the message only if the status was already 4 (for example status 2
            	  // with code 300 becomes 4 with no dialog).
            	  if (failedAccount.accountStatus == 1 || failedAccount.accountStatus == 5) {
                  TaskScheduler.submitLogout(failedAccount);
                  AccountRegistry store = CoreClient.getDatabase();
                  ObjectList2 acctList = store.getAccountList();
                  AccountRegistry.removeFromList(acctList, failedAccount.accountId);
                  if (failedAccount.accountStatus == 5) {
                      message = "";
                  }
                } 
                else {
                  failedAccount.setBusy(false);
                  if(ResultCode.CODE_300.equals(message_id) || ResultCode.CODE_301.equals(message_id)){
                	  if(failedAccount.accountStatus != 4){
                		  message = "";
                	  }
                	  failedAccount.setAccountStatus((byte) 4);
                  }
                }
              }
            }
          break;
          }
          case 24: {
              // For type 24, code 300 reports callback code 7, and 3100 or 304 report code 4.
              if (message_id.equals(ResultCode.CODE_300) ) {
                callback.onChange(7, false);
              }else if(message_id.equals(ResultCode.CODE_3100)||
            		  message_id.equals(ResultCode.CODE_304)){
            	  callback.onChange(4, false);
              }
              break;
          }
          case 25: {
            callback.onChange(3, false);
            break;
          }
          case 26: {
            callback.onChange(2, false);
            break;
          }
          default:
            break;
        }
        if (message == null) {
          message = StringUtils.describeError(error, null);
        }
        if (message.length() > 0) {
          Log.info(new StringBuffer().append("Message:").append(message).toString());
          // All dialogs are cleared before the error dialog of type 4096 is shown.
          CommandCanvas.removeDialogsOfTypes(null);
          UiBridge.showMessage(4096, message);
        }
    }
  }
  
  /**
   * Only unverified accounts other than the target are compared; on a clash the suffix " 2", " 3"
   * and so on is appended to the original name and the scan restarts. For example, with "Work" and
   * "Work 2" already present, "Work" becomes "Work 3".
   */
  private static void ensureUniqueName(Account target) {
	    String name = target.accountName;
	    int count = 2;
	    IntObjectMap listOfAccounts = CoreClient.getDatabase().listAccounts(false);
	    int prefixLength = 0;
	    StringBuffer nBuffer = null;
	    for (int i = listOfAccounts.size() - 1; i >= 0; i--) {
	      Account other = (Account) listOfAccounts.valueAt(i);
	      if (!other.verified && other != target) {
	        if (other.accountName.equals(name)) {
	          if (nBuffer == null) {
	            // The buffer keeps the original name plus a space, and the length is reset after
	            // each try so suffixes replace each other rather than pile up.
	            nBuffer = new StringBuffer(target.accountName).append(' ');
	            prefixLength = nBuffer.length();
	          }
	          nBuffer.append(count++);
	          name = nBuffer.toString();
	          nBuffer.setLength(prefixLength);
	          // restart the scan from the last entry with the new name
	          i = listOfAccounts.size();
	          continue;
	        }
	      }
	    }
	    target.accountName = name;
	  }

  private void initAccount(IntObjectMap userSettings) {
    // Copies flow parameters into the account: locale 49 (default "work"), retries 50 (default 1),
    // folder 10 (default 1), address from 16, 17 and 30, password 38, delivery 34, email 24, names
    // 1052676 and 20, server 15.
    userSettings.put(54, new Integer(this.account.accountId));
    account.localeTag = userSettings.getString(49, "work");
    account.maxRetries = userSettings.getInt(50, 1);
    account.defaultFolderId = userSettings.getShort(10, (short) 1);
    int high = userSettings.getInt(16, -1);
    int low = userSettings.getInt(17, -1);
    byte accountId = (byte) userSettings.getShort(30, (short) 0);
    account.address = new NodeId(high, low, accountId);
    account.password = userSettings.getString(38, "");
    account.deliveryIndex = userSettings.getInt(34, -1);
    // Without a delivery index under 34, the first entry of table 46 supplies one.
    if (account.deliveryIndex == -1) {
      ObjectList2 deliveryList = userSettings.getTable(46);
      if (deliveryList != null) {
        if (deliveryList.size() != 0) {
          IntObjectMap delivery = (IntObjectMap) deliveryList.iterator().next();
          account.deliveryIndex = delivery.getInt(34, -1);
        }
      }
    }
    account.emailAddress = userSettings.getString(24, null);
    account.userName = userSettings.getString(1052676, "");
    account.displayName = userSettings.getString(20, "");
    account.serverUrl = userSettings.getString(15, "");
    // The signature comes from the localized resource for the account's locale, with a default
    // text.
    account.tag = ResourceTable.getLocalizedOr("settings.mail.signature", account.localeTag, Strings.DEFAULT_SIGNATURE);
    Log.info(new StringBuffer().append("Initialized temp account with id : ").append(account.accountId).toString());
  }

  private void queueServices(ObjectList2 activationSet, IntObjectMap tokens, Account loginData) {
    pendingServices = new ObjectList();
    Log.info(new StringBuffer().append("services:").append(activationSet).append(" parameters:").append(tokens).toString());
    // Services 261 and 256 are queued without asking, 281 and 258 are dropped, and any others are
    // left for a per-service decision.
    if (activationSet.contains(new Short((short) 261))) {
      pendingServices.add(new Short((short) 261));
      activationSet.remove(new Short((short) 261));
    }
    if (activationSet.contains(new Short((short) 256))) {
      pendingServices.add(new Short((short) 256)); //mail
      activationSet.remove(new Short((short) 256));
    }
    if (activationSet.contains(new Short((short) 281))) {
      Log.info("HAS VOICEMAIL");
      activationSet.remove(new Short((short) 281));
    }
    if (activationSet.contains(new Short((short) 258))) {
      activationSet.remove(new Short((short) 258));
    }
    serviceIterator = activationSet.iterator();
    // Reads the flag 1053697 from each remaining service's settings, skipping those without it and
    // stopping at the first true one, so dirty ends true if any service sets it.
    while (serviceIterator.hasNext() && tokens != null) {
      Short packetId = (Short) serviceIterator.next();
      short serviceId = packetId.shortValue();
      IntObjectMap params;
      if (!tokens.containsKey(serviceId) || !(params = tokens.getMap(serviceId)).containsKey(1053697)) {
        continue;
      }
      loginData.dirty = params.getBoolean(1053697, false);
      if (loginData.dirty) {
        break;
      }
    }
    // The iterator is recreated because the flag scan may have used it up.
    serviceIterator = activationSet.iterator();
    Log.info("Moving to service queries");
    // When services remain, activation waits for the dialog chain; otherwise the account is
    // activated now.
    if (serviceIterator.hasNext()) {
    	activateNextService();
    	return;
    }
    activateServices(account, pendingServices);
  }
  
  private void activateNextService() {
	  Short packetId = (Short) serviceIterator.next();
      short serviceId = packetId.shortValue();
      // Service 257 needs a user answer, which comes back through onChange(int, boolean); any
      // other id is decided at once, activated unless it is 258.
      if (serviceId == 257) {
          StringBuffer text = new StringBuffer();
          if (serviceId == 257) {
            text.append(Strings.MESSAGE_LINE1).append('\n').append(Strings.MESSAGE_LINE2);
          } else {
            text.append(account.defaultFolderId == 2 ?
                        Strings.TEXT_A : Strings.TEXT_B).append('\n').append(Strings.TEXT_SUFFIX);
          }
          UiBridge.showDialog(serviceId, text.toString(), this);
          return;
      }
      onChange(serviceId, serviceId != 258 && serviceId != 257);
  }

  @Override
  public final void onChange(int serviceId, boolean activateImmediately) {
	  short service = (short)serviceId;
      Log.info(new StringBuffer().append("service ").append(serviceId).append(" set to be activated ").append(activateImmediately
    		  								).toString());
      if (activateImmediately) {
        Account otherAccount;
       // For service 257, when a default account exists, the first positive answer shows a link
       // prompt and returns; a second positive answer links the service to that account without
       // adding 257 to the pending list. A negative answer at either step clears the flag and
       // drops 257.
       if (service == 257 && (otherAccount = CoreClient.getStore().getDefault()) != null) {
          if (!awaitingConfirmation) {
            awaitingConfirmation = true;
            String[] messageArgs = new String[]{account.accountName, otherAccount.accountName};
            String message = StringUtils.format(Strings.ACTIVATION_PROMPT_FORMAT, messageArgs);
            UiBridge.showDialog(service, message, this);
            return;
          } else {
            TaskScheduler.submitServiceLink(otherAccount, account, (short) 257);
          }
        }

        if (awaitingConfirmation) {
          awaitingConfirmation = false;
        } else {
          pendingServices.add(new Short(service));
        }
    } else {
      awaitingConfirmation = false;
    }
    // Moves to the next service, or shows the activating message and activates once all are
    // decided.
    if (serviceIterator.hasNext()) {
      activateNextService();
      return;
    }
    UiBridge.showMessage(128, Strings.ACTIVATING_SERVICES);
    activateServices(account, pendingServices);
  }
  
  private void activateServices(Account loginData, ObjectList2 activationList) {
	  // The account is stored and its service handler set up before each pending service is
	  // activated.
	  CoreClient.getDatabase().storeAccount(loginData);
      loginData.initServiceHandler();
      loginData.initialize();
      ObjectList2 handleList = activationList;
      Account loginData2 = loginData;
      loginData.serviceHandler.beginUpdate();
      loginData2.serviceHandler.endUpdate();
      CacheIterator handleIterator = handleList.iterator();
      while (handleIterator.hasNext()) {
        short serviceId = ((Short) handleIterator.next()).shortValue();
        Log.info(new StringBuffer().append("ACTIVATING SERVICE:").append(
            MessageConnection2.contentIdToString(serviceId)).toString());
        loginData2.activateService(serviceId, false);
      }
      Log.info("Committing service activations");
      // Settings are synced for this account's handler only, then the settings display is
      // requested for its id and address.
      Vector handlers = new Vector();
      handlers.addElement(loginData2.serviceHandler);
      TaskScheduler.submitSettingSync(handlers, true, 100);
      loginData.getDataStore();
      
      System.gc();

      TaskScheduler.submitSettingDisplay(((byte)loginData.accountId), loginData.address);
      Log.trace("Login done");

      // The callback is cleared once login finishes, so later callback events need another
      // setCallback.
      callback = null;
      CommandCanvas.removeDialogsOfTypes(null); 

      CoreClient.getInstance().onContactAdded(loginData);
  }
}
