/*
 * A settings screen whose field state3 picks what it shows. State 0 shows a connection-status
 * line, the stored accounts and an add entry. State 1 shows the connector records of the current
 * level, with a "more" entry at level 1. State 2 shows one connector's sub-connectors in a
 * ChoiceList. initState builds states 0 and 1, and showSubConnectors builds state 2. Commands
 * arrive in commandAction and element clicks in handle; both move between states and levels or
 * open account forms. Removing an account is a two-step flow: commandAction sets pendingKeys to 3
 * and pushes a confirmation, and onDialogCommand finishes it.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SettingsDisplay extends ElementScreen implements Attachable, CommandListener, ActionHandler {
  /**
   * Connector records, each an IntObjectMap. Key 39 is the level, 11 the name, 10 the type, 49 the
   * icon label and 63 the sub-connector table.
   */
  private ObjectList2 connectors;
  /**
   * The connector whose sub-connectors state 2 shows; commandAction reads it again on nextStep.
   */
  private IntObjectMap selectedConnector;
  /**
   * The connector depth shown in state 1. It starts at 1, rises through the "more" entry and falls
   * on back.
   */
  private int level = 1;
  /**
   * 0 means accounts, 1 means connectors and 2 means sub-connectors. It is package-visible, and
   * initState logs any other value as a bad state.
   */
  int state3 = 0;
  /**
   * The number of records at the current level. populateLevel compares it with connectors.size()
   * to decide whether to add the "more" entry.
   */
  private int levelCount;
  /**
   * Holds getTitleBarHeight() from state 0. initState passes it to selectById when state 0 is
   * rebuilt.
   */
  private int savedIndex = 0;
  /**
   * True only when exactly one account exists and it reports isExclusive; it hides the add entry.
   */
  private boolean exclusive = false;
  private final Command backCommand = new Command(Strings.backLabel, Command.BACK, 1);

  public SettingsDisplay() {
    // Opens state 0 with no connector records.
    this(0, null);
  }

  public SettingsDisplay(ObjectList2 connectors) {
    // Opens state 1 over the given connector records.
    this(1, connectors);
  }

  private SettingsDisplay(int state, ObjectList2 connectors) {
    super(Z7Socrates.getCurrentDisplayable());
    this.state3 = state;
    this.connectors = connectors;
    setCommandListener(this);
    // This call must come after the fields are set, because initState branches on state3 and
    // populateLevel iterates connectors.
    initState();
  }

  private void populateLevel() {
    handleSelect();
    clearCommands();
    int index = 0;
    // At level 1, element 0 is a header, so connector rows start at 1. findSelectedConnector
    // counts from 1 at level 1 for the same reason.
    if (level == 1) {
      replaceElement(0, new MessageItem(
          getElementWidth(true),
          null,
          Strings.settingsLabel,
          -1));
      index++;
    }
    levelCount = 0;
    CacheIterator iterator = connectors.iterator();
    while (iterator.hasNext()) {
      IntObjectMap record = (IntObjectMap) iterator.next();
      // Only records whose key 39 equals level are listed. A record without that key reads -1 and
      // never matches, since level is at least 1.
      if (level == record.getInt(39, -1)) {
        levelCount += 1;
        String label;
        String name = record.getString(11, null);
        // Types 0 and 3 without an icon label get "work" and trigger a handleContent call. Every
        // other type uses key 49 as is.
        if ((record.getInt(10, 1) == 0) || (record.getInt(10, 1) == 3)) {
          if (record.getString(49, null) == null) {
            CoreClient.getContentHandler().handleContent("charge.notification", "text/plain");
            label = "work";
          } else {
            label = record.getString(49, null);
          }
        } else {
          label = record.getString(49, null);
        }
        int icon = ResourceTable.getIconId(label);
        if (icon == -1 || icon == ResourceTable.getIconId("generic_isp.png")) {
          // Fall back to the generic icon, marked with slot 15
          icon = ResourceTable.getIconId("generic_isp.png");
          icon |= 15 << 16;
        }
        MessageItem e = new MessageItem(
            getElementWidth(true),
            null,
            name,
            icon);
        e.data = record;
        e.addCommand2(Commands.nextStep);
        e.setListener(this);
        replaceElement(index, e);
        index++;
      }
    }
    // The "more" entry appears only at level 1, and only if some records belong to other levels.
    // It goes at index+1, one slot past the last row. With a header and three rows at 1–3, it
    // lands at 5.
    if (connectors.size() > levelCount) {
      if (level == 1) {
        int icon = ResourceTable.getIconId("boxes.png");
        MessageItem e = new MessageItem(
            getElementWidth(true),
            null,
            Strings.moreLabel,
            icon);
        e.setListener(this);
        replaceElement(index + 1, e);
      }
    }
    // Back is offered when accounts exist or the level is deeper than 1. Otherwise cancel is
    // offered, and commandAction answers it with a dialog.
    addCommand(CoreClient.getDatabase().getAccountCount() > 0 || level > 1 ? Commands.back : Commands.cancelCommand);
  }

  private void showSubConnectors(IntObjectMap connector) {
    clearCommands();
    selectedConnector = connector;
    // State 2 is entered here, not through initState, which has no case for 2.
    state3 = 2;
    Log.info(new StringBuffer().append("Subconnector selection ").append(connector).toString());
    handleSelect();
    if (connector.getString(49, null) != null) {
      setTitleImage(UiUtils.loadImage(connector.getString(49, null)));
    } else {
      setTitleImage(UiUtils.loadImage("work"));
    }
    setTitle(connector.getString(11, null));
    TrackedSet subs = connector.getTable(63);
    CacheIterator iterator = subs.iterator();
    // One extra slot holds the trailing "other" entry. With 2 sub-connectors, slots 0–1 are subs
    // and slot 2 is other.
    String[] labels = new String[(subs.size() + 1)];
    boolean[] selected = new boolean[(subs.size() + 1)];
    int i = 0;
    while (iterator.hasNext()) {
      IntObjectMap sub = (IntObjectMap) iterator.next();
      // A sub-connector of type 3 is shown with the unknown label instead of its name.
      if (sub.getInt(10, 1) == 3) {
        labels[i] = Strings.unknownLabel;
      } else {
        labels[i] = sub.getString(11, null);
      }
      // The first sub-connector starts selected, and the "other" entry never does.
      selected[i] = i == 0;
      i += 1;
    }
    labels[labels.length - 1] = Strings.otherLabel;
    selected[selected.length - 1] = false;
    ChoiceList select = new ChoiceList(
        labels,
        selected,
        getElementWidth(true),
        3);
    select.setListener(this);
    replaceElement(0, select);
    clearCommands();
    addCommand(Commands.nextStep);
    addCommand(Commands.back);
    setProgress(3, 2);
  }

  /**
   * Session state 2 gives the plain status text; otherwise the schedule mode picks the message.
   * Mode 3 shows the date and time of the next allowed connect, and mode 4 shows only the time.
   * Unlisted modes show the last disconnect time, with its date only when it was not today.
   */
  private static String getTimeStatusText() {
    String statusText = null;
    String[] args;
    if (CoreClient.getSessionManager().getState() == 2) {
      statusText = Strings.statusText;
    } else {
      switch (CoreClient.getSessionManager().getScheduleMode()) {
        case 0:
          statusText = Strings.inactivityLowBattery;
          break;
        case 1:
          statusText = Strings.inactivityRoaming;
          break;
        case 2:
          statusText = Strings.idleLabel;
          break;
        case 3:
          Date date = ConnectionManager.getNextAllowedConnectTime();
          String dateText = DateFormatter.getInstance().formatDate(date);
          String timeText = DateFormatter.getInstance().formatTime(date, false);
          args = new String[1];
          args[0] = new StringBuffer().append(dateText).append(" ").append(timeText).toString();
          statusText = StringUtils.format(Strings.statusAtTime, args);
          break;
        case 4:
          Date date2 = ConnectionManager.getNextAllowedConnectTime();
          String time = DateFormatter.getInstance().formatTime(date2, false);
          args = new String[1];
          args[0] = time;
          statusText = StringUtils.format(Strings.statusAtTime, args);
          break;
        case 5:
          statusText = Strings.statusManual;
          break;
        default:
          Date lastDisconnectTime = new Date(ConnectionManager.getLastDisconnectTime());
          String text;
          if (DateUtil.isSameDay(new Date(System.currentTimeMillis()), lastDisconnectTime, DateUtil.getTimeZone())) {
            text = DateFormatter.getInstance().formatTime(lastDisconnectTime, false);
          } else {
            text = new StringBuffer()
                .append(DateFormatter.getInstance().formatDate(lastDisconnectTime))
                .append(" ")
                .append(DateFormatter.getInstance().formatTime(lastDisconnectTime, false))
                .toString();
          }
          args = new String[1];
          args[0] = text;
          statusText = StringUtils.format(Strings.statusOther, args);
          break;
      }
    }
    return statusText;
  }

  /**
   * Redraws state 0 only. It rewrites the status line and the right icon of each account row at
   * index i+2, so the rows initState created must already exist.
   */
  public synchronized void refreshScreen() {
    if (state3 != 0) {
      return;
    }
    byte status = CoreClient.getSessionManager().getState();
    String text = getTimeStatusText();
    replaceElement(0, new MessageItem(
        getElementWidth(true),
        null,
        text,
        -1,
        CommandCanvas.boldFont));
    ObjectList2 accounts = CoreClient.getDatabase().getAccounts();
    for (int i = 0; i < accounts.size(); i++) {
      Account account = (Account) accounts.get(i);
      MessageItem e = (MessageItem) dispatchKey(i + 2);
      e.setRightIcon(ImageLoader.getIcon(account.maxRetries,
          (status == 3 || status == 0 ? 2 : account.connectionState),
          account.getIconState()));
    }
    UiBridge.refresh();
  }

  public synchronized void initState() {
    setTitleImage(UiUtils.getBrandImage());
    switch (state3) {
      case 0:
        setSubTitle(null);
        handleSelect();
        clearCommands();
        String text = getTimeStatusText();
        byte status = CoreClient.getSessionManager().getState();
        replaceElement(0, new MessageItem(
            getElementWidth(true),
            null,
            text,
            -1,
            CommandCanvas.boldFont));
        // A spacer at index 1 places accounts from index 2. openSelectedAccount and the
        // removeAccount branch rely on this and map rows back with selectedIndex - 2.
        replaceElement(1, new FormItem(getElementWidth(true)));
        int i = 0;
        ObjectList2 accounts = CoreClient.getDatabase().getAccounts();
        int size = accounts.size();
        for (; i < size; i++) {
          Account account = (Account) accounts.get(i);
          if (account != null) {
            int icon = ResourceTable.getIconId(account.localeTag);
            // An account whose localeTag resolves to the generic icon may get a free slot when
            // lastError is 0. lastError is then packed above bit 16 of the icon id, as
            // populateLevel does with 15.
            if (icon == ResourceTable.getIconId("generic_isp.png")) {
              if (account.lastError == 0) {
                UiUtils.assignFreeSlot(accounts, account);
              }
              icon |= account.lastError << 16;
            }
            MessageItem e = new MessageItem(getElementWidth(true), null,
                account.displayName, icon);
            byte s = status;
            if (s == 3 || s == 0) {
              s = 2;
            } else {
              s = account.connectionState;
            }
            e.setRightIcon(ImageLoader.getIcon(account.maxRetries, s, account.getIconState()));
            e.setListener(this);
            e.addCommand2(Commands.manageAccount);
            e.addCommand2(Commands.removeAccount);
            replaceElement(i + 2, e);
          }
        }
        // After the loop, i equals size, and the extra step leaves a gap row. With 2 accounts at
        // rows 2–3, the add entry lands at row 5.
        i += 1;
        // The && short-circuits, so get(0) runs only when exactly one account exists.
        exclusive = (size == 1) && (((Account) accounts.get(0)).isExclusive());
        Log.info(new StringBuffer().append("Count: ").append(size).append(" excl: ").append(exclusive).toString());
        // The add entry is hidden for an exclusive account or once three accounts exist.
        if (!exclusive && size < 3) {
          MessageItem add = new MessageItem(
              getElementWidth(true),
              null,
              Strings.addLabel,
              Strings.addHint);
          add.setListener(this);
          replaceElement(i + 2, add);
        }
        addCommand(Commands.checkUpdates);
        addCommand(Commands.about);
        addCommand(Commands.generalSettings);
        if (size > 0) {
          addCommand(backCommand);
        } else {
          addCommand(Commands.cancelCommand);
        }
        selectById(savedIndex);
        UiBridge.refresh();
        break;
      case 1:
        setSubTitle(null);
        populateLevel();
        setProgress(3, 2);
        break;
      default:
        Log.error(new StringBuffer().append("SettingsDisplay.initState: Bad state ").append(state3).toString());
        break;
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (state3 == 0) {
      // Captured before any command is handled, so a later rebuild of state 0 can restore this
      // position.
      savedIndex = getTitleBarHeight();
    }
    // Back unwinds a deeper level first, even in state 2. Then it steps state 1 to 0 and state 2
    // to 1. In state 0 at level 1 it exits the application.
    if (c == Commands.back || c == backCommand) {
      if (level > 1) {
        level -= 1;
        initState();
      } else if (state3 == 1) {
        state3 = 0;
        initState();
      } else if (state3 == 2) {
        state3 = 1;
        initState();
      } else {
        SdccApplication.getInstance2().exitApp(null, false);
      }
    } else if (c == Commands.cancelCommand) {
      // pendingKeys 4 marks the cancel dialog. onDialogCommand resets it to 0 on any command that
      // is not a removal.
      pendingKeys = 4;
      CommandCanvas.showDialog(AddressFormatter.format(true), 1, null);
    } else if (c == Commands.nextStep) {
      if (state3 == 2) {
        // State 2 builds the connector from a copy without the sub table, merged with the chosen
        // sub-connector's fields. Choosing the trailing "other" entry makes i equal subs.size(),
        // so the copy keeps only the parent's fields.
        ObjectList2 subs = selectedConnector.getTable(63);
        ChoiceList select = (ChoiceList) dispatchKey(0);
        int i = select.getSelectedIndex();
        IntObjectMap actualConnector = (IntObjectMap) selectedConnector.copy();
        actualConnector.remove(63);
        if (subs.size() > i) {
          actualConnector.putAll((IntObjectMap) subs.get(i));
        }
        Log.info(new StringBuffer().append("selected connector = ").append(actualConnector).toString());
        Z7Socrates.showScreen(new AccountSetupForm(actualConnector, false));
      } else {
        // Outside state 2, the selected row is mapped back to a record of the current level.
        // Records with a sub table go to state 2; the rest go straight to account setup.
        IntObjectMap selected = findSelectedConnector();

        if (selected.get2(63) != null) {
          Log.info("Has subConnectors");
          showSubConnectors(selected);
        } else {
          Z7Socrates.showScreen(new AccountSetupForm(selected, false));
        }
      }
    } else if (c == Commands.help) {
      UiUtils.openPlatformUrl("help");
    } else if (c == Commands.selectItem) {
      // Nothing to do for this command.
    } else if (c == Commands.generalSettings) {
      TabCanvas tabCanvas = new TabCanvas();
      // One SettingsScreen serves all five tabs and also listens for the tab canvas's commands.
      // Tab 1 is opened first.
      SettingsScreen settingsTab = new SettingsScreen(tabCanvas);
      tabCanvas.addTab(1, settingsTab);
      tabCanvas.addTab(2, settingsTab);
      tabCanvas.addTab(3, settingsTab);
      tabCanvas.addTab(5, settingsTab);
      tabCanvas.addTab(4, settingsTab);
      settingsTab.onTabChanged(1, true);
      tabCanvas.setCommandListener(settingsTab);
      Z7Socrates.showScreen(tabCanvas);
    } else if (c == Commands.about) {

      TextViewer aboutScreen = new TextViewer(true);
      aboutScreen.setTitle(Strings.aboutTitle);
			StringBuffer aboutText = new StringBuffer();
			aboutText.append(Strings.aboutName).append('\n');
			aboutText.append(Strings.aboutVersion).append('\n');
			aboutText.append(Strings.aboutBuild).append('\n');
			aboutText.append(Strings.aboutCopyright).append('\n');
			aboutText.append(Strings.aboutLegal).append('\n');
			aboutText.append(Strings.aboutContact).append('\n');
			aboutText.append(Strings.aboutVersionLabel).append(' ').append(CoreClient.getSettings().getVersion()).append('\n').append('\n');
			aboutText.append(Strings.aboutFooter);
			aboutText.append('\n');
			aboutScreen.setText(aboutText.toString(), false);
      aboutScreen.addCommand(Commands.aboutBack);
      // This screen listens for the about screen's commands, so aboutBack comes back here and
      // redisplays this screen.
      aboutScreen.setCommandListener(this);
      Z7Socrates.showScreen(aboutScreen);
    } else if (c == Commands.manageAccount) {
      openSelectedAccount();
    } else if (c == Commands.checkUpdates) {
      int transactionId = TaskScheduler.submitUpgradeCheck(true, true, UiBridge.changeListener);
      InfoDialog info = new InfoDialog(Strings.checkingUpdatesStatus, 256, transactionId);
      CommandCanvas.pushDialog(info);
    } else if (c == Commands.aboutBack) {
      Z7Socrates.showScreen(this);
    } else if (c == Commands.removeAccount) {
      ObjectList2 accounts = CoreClient.getDatabase().getAccounts();
      // Rows 0 and 1 are the status line and the spacer, so row n holds account n-2.
      Account account = (Account) accounts.get(selectedIndex - 2);
      String[] args = new String[1];
      args[0] = account.displayName;
      String text = StringUtils.format(Strings.removeConfirm, args);
      // pendingKeys 3 tells onDialogCommand that the primary command confirms this removal. The
      // dialog carries the account as its data.
      pendingKeys = 3;
      InfoDialog info = new InfoDialog(text, 64);
      info.setListener(this);
      info.setData(account);
      CommandCanvas.pushDialog(info);
    }
    UiBridge.refresh();
  }

  private void openSelectedAccount() {
    ObjectList2 accounts = CoreClient.getDatabase().getAccounts();
    Account account = (Account) accounts.get(selectedIndex - 2);
    // maxRetries 4 opens the setup form with the account's address; any other value opens the edit
    // form.
    if (account.maxRetries == 4) {
      Z7Socrates.showScreen(new AccountSetupForm(account.address, account));
    } else {
      Z7Socrates.showScreen(new AccountEditForm(account));
    }
  }

  /**
   * Never consumes a key. In state 1 it drops nextStep while the last element, the level-1 "more"
   * entry, is selected, and restores it otherwise.
   */
  public boolean consumesKey(int keyCode) {
    if (CommandCanvas.hasDialogs()) {
      return false;
    }
    if (state3 == 1) {
      if (selectedIndex == elements.getCount() - 1 && level == 1) {
        removeCommand(Commands.nextStep);
      } else {
        addCommand(Commands.nextStep);
      }
    }
    return false;
  }

  public void handle(ElementScreen source, FormItem e, int reason) {
    Log.info("Element Clicked");
    // Action 8 in state 0 is told apart by label: the add entry or an account row. That is also
    // when the selection position is saved.
    if (state3 == 0 && reason == 8) {
      savedIndex = getTitleBarHeight();
      if (e.label.equals(Strings.addLabel)) {
        // With accounts present, connectors are requested behind a progress dialog. Otherwise a
        // message dialog is shown.
        if (AccountRegistry.hasAccounts()) {
          int transactionId = TaskScheduler.submitGetConnectors();
          CommandCanvas.pushDialog(
              new InfoDialog(Strings.connectingTitle, 256, transactionId));
        } else {
          CommandCanvas.showDialog(Strings.noAccountMessage, 8192, null);
        }
      } else {
        openSelectedAccount();
      }
    } else if (state3 == 1 && reason == 8) {
      // In state 1, the "more" entry goes one level deeper and rebuilds; any other row acts as
      // nextStep.
      if (e.label.equals(Strings.moreLabel)) {
        level += 1;
        initState();
      } else {
        commandAction(Commands.nextStep, this);
      }
    } else if (state3 == 2) {
      String s = "";
      int type = selectedConnector.getInt(10, 1);
      // In state 2, actions 1 and 6 replace element 1 with a back or forward hint for connector
      // type 2, and with empty text for other types.
      if (reason == 1) {
        if (type == 2) {
          s = Strings.hintBack;
        }
        replaceElement(1, new MessageItem(
            getElementWidth(true),
            null,
            s,
            -1));
      } else if (reason == 6) {
        if (type == 2) {
          s = Strings.hintForward;
        }
        replaceElement(1, new MessageItem(
            getElementWidth(true),
            null,
            s,
            -1));
      } else if (reason == 8) {
        commandAction(Commands.nextStep, this);
      }
    }
  }

  /**
   * Counts rows of the current level from 1 at level 1, to skip the header, or from 0 otherwise,
   * and stops when the count equals selectedIndex. At level 1 with selectedIndex 2, it returns the
   * second matching record. If nothing matches, it returns the last record visited, or null when
   * connectors is empty.
   */
  private IntObjectMap findSelectedConnector() {
    CacheIterator iterator = connectors.iterator();
    int i = level == 1 ? 1 : 0;
    IntObjectMap selected = null;
    while (iterator.hasNext()) {
      selected = (IntObjectMap) iterator.next();
      if (selected.getInt(39, -1) != level) {
        continue;
      }
      if (i == selectedIndex) {
        break;
      }
      i += 1;
    }
    return selected;
  }

  protected void showNotify() {
    super.showNotify();
    // Called each time the screen is shown. refreshScreen ignores every state except 0.
    refreshScreen();
  }

  public void onDialogCommand(Command c, InfoDialog info) {
    if (c == info.primaryCommand) {
      // A confirmed removal attaches the dialog, shows the removed message and submits logout. It
      // then returns before removeDialog runs. Every other command resets pendingKeys and removes
      // the dialog.
      if (pendingKeys == 3) {
        if (info.getData() instanceof Account) {
          Account account = (Account) info.getData();
          info.attach();
          String[] args = new String[1];
          args[0] = account.displayName;
          String text = StringUtils.format(Strings.removedMessage, args);
          CommandCanvas.showDialog(text, 128, null);
          pendingKeys = 0;
          TaskScheduler.submitLogout(account);
          return;
        } else {
          Log.error(new StringBuffer().append("No account passed for removing:").append(info.getData()).toString());
        }
      }
    }
    pendingKeys = 0;
    CommandCanvas.removeDialog(info);
  }
}
