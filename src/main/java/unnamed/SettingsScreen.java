/*
 * Runs a tabbed settings editor with five pages: quiet time, flags, phone, PIN fields and
 * advanced. Each page is built into fixed element slots from values read through the first
 * account's settings mediator. Edits are not written at once; refreshScreen copies the current
 * page's widgets into pendingSettings on every page switch, on every incoming setting change and
 * before saving. For most fields it keeps an entry only while the value differs from the stored
 * one. Saving checks the PIN when one is enabled, queues each pending entry on every account that
 * has that setting, and commits on the last entry. Incoming setting changes reach onPair and
 * rebuild the visible page, while a changed phone number goes through a confirmation dialog and a
 * task whose result returns through onChange.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Listens to several sources at once: its own commands, widget events through handle, setting
 * changes through onPair, and task results through onChange. The AppSettings registration made in
 * the constructor is removed only when commandAction finishes a save, or when a dialog's primary
 * command is chosen in onDialogCommand.
 */
public final class SettingsScreen extends ElementScreen implements Attachable, ChangeListener, PairCallback, CommandListener, ActionHandler {

    /**
     * Edits waiting to be saved, keyed by Z7Setting and holding the new value. loadValue reads
     * this table first, so a page rebuilt after a tab switch shows unsaved edits rather than
     * stored values. A fresh key object is built for every put, get and remove, so matching
     * depends on how Z7Setting compares keys.
     */
    private Hashtable pendingSettings;
    /**
     * Phone number being edited; while it is empty, buildPhonePage fills it from generic info slot
     * 5. After an edit it holds the normalized entry, and onChange puts that back into the field
     * when validation succeeds.
     */
    private String msisdn = "";
    /**
     * Kept apart from pendingSettings. It is read from generic info slot 12 at construction,
     * updated from slot 4 while the advanced page is current, and written back to slot 12 on save.
     */
    private boolean alertsEnabled;
    /**
     * Tab container that receives page titles; when it is null, setTitle falls back to the
     * screen's own title.
     */
    private TabCanvas parent2;
    /**
     * True only while the SAVE branch of commandAction runs, so onPair ignores setting callbacks
     * arriving during the commit instead of rebuilding the page.
     */
    private boolean saving = false;

    /**
     * Registers for setting changes before any page exists, then opens on the phone page by
     * calling its builder directly with force true rather than going through setPage.
     */
    public SettingsScreen(TabCanvas parent) {
        super(Z7Socrates.getCurrentDisplayable());
        parent2 = parent;
        AppSettings.getInstance().addListener(this);
        pendingSettings = new Hashtable();
        Boolean v = (Boolean) CoreClient.getInstance().getGenericInfo(12);
        // An absent value counts as enabled.
        alertsEnabled = v == null ? true : v.booleanValue();
        setCommandListener(this);
        addCommand(Commands.CANCEL);
        addCommand(Commands.SAVE);
        buildPhonePage(true);
    }

    /**
     * Maps a page state to the tab id shown as selected, using setPage's numbering: 1 quiet time,
     * 2 flags, 3 phone, 4 a zero id, 5 advanced. Any other state is left to the superclass.
     */
    public final int[] getSelectedTabs(int state) {
        switch (state) {
            case 1:
                return (new int[] {
                    Strings.TAB_QUIET_TIME
                });

            case 2:
                return (new int[] {
                    Strings.TAB_FLAGS
                });

            case 3:
                return (new int[] {
                    Strings.TAB_PHONE
                });

            case 4:
                return (new int[] {
                    0
                });

            case 5:
                return (new int[] {
                    Strings.TAB_ADVANCED
                });
        }
        return super.getSelectedTabs(state);
    }

    /**
     * Every page builder calls this first, so the hosting tab canvas's header follows the current
     * page.
     */
    public final void setTitle(String title) {
        if (parent2 != null) {
            parent2.setTitle(title);
            return;
        } else {
            super.setTitle(title);
            return;
        }
    }

    /**
     * Builds two groups of three checkboxes from two bitmask settings. Content 256 property -1
     * fills slots 29, 30 and 31 from bits 4, 2 and 1. Content 257 property -3 fills slots 41, 42
     * and 43 from bits 8, 0x10 and 0x20. refreshScreen rebuilds both masks from the same slots.
     * For example, a stored mask of 6 checks slots 29 and 30 and leaves 31 clear.
     */
    private void buildFlagsPage(boolean force) {
        setTitle(Strings.FLAGS_TITLE);
        Account account = (Account) CoreClient.getAccountManager().getAccounts().get(0);
        // Adds this screen to the first account's mediator listeners, so its setting changes also
        // reach onPair.
        account.serviceHandler.addListener(this);
        reset(force);
        Object o[] = new Object[1];
        boolean b[] = new boolean[1];
        Z7Setting key = new Z7Setting((short) 256, 0, 1);
        loadValue(key, o, ((boolean []) (b)));
        replaceElement(27, new MessageItem(getElementWidth(true), null, Strings.FLAGS_HEADER, -1));
        // Reuses the key and switches only the property, so content 256 is kept.
        key.property = -1;
        loadValue(key, o, ((boolean []) (null)));
        // Needs the mask to be present, either pending or stored, as an Integer.
        int flags = ((Integer) o[0]).intValue();
        CheckBoxItem elem = new CheckBoxItem(getElementWidth(true), Strings.TOP_FLAG_LABEL, (flags & 4) != 0);
        elem.setListener(this);
        replaceElement(29, elem);
        CheckBoxItem elem2 = new CheckBoxItem(getElementWidth(true), Strings.MIDDLE_FLAG_LABEL, (flags & 2) != 0);
        elem2.setListener(this);
        replaceElement(30, elem2);
        CheckBoxItem elem3 = new CheckBoxItem(getElementWidth(true), Strings.BOTTOM_FLAG_LABEL, (flags & 1) != 0);
        elem3.setListener(this);
        replaceElement(31, elem3);
        replaceElement(28, new MessageItem(getElementWidth(true), null, Strings.SECOND_FLAGS_HEADER, -1));
        key = new Z7Setting((short) 257, 0, -3);
        // A new key is built here because this mask lives under a different content, 257.
        loadValue(key, o, ((boolean []) (null)));
        flags = ((Integer) o[0]).intValue();
        CheckBoxItem extra = new CheckBoxItem(getElementWidth(true), Strings.EXTRA_FLAG_LABEL, (flags & 8) != 0);
        elem.setListener(this);
        replaceElement(41, extra);
        extra = new CheckBoxItem(getElementWidth(true), Strings.TOP_FLAG_LABEL, (flags & 0x10) != 0);
        elem2.setListener(this);
        replaceElement(42, extra);
        extra = new CheckBoxItem(getElementWidth(true), Strings.BOTTOM_FLAG_LABEL, (flags & 0x20) != 0);
        elem3.setListener(this);
        replaceElement(43, extra);
    }

    /**
     * Puts the number editor in slot 0, the preset-message entry in slot 5 and a focusable
     * blacklist entry in slot 6. Slot 8 holds a checkbox that is checked when content 0 property
     * -1 equals 0; refreshScreen writes 0 back when it is checked and 1 when it is not.
     */
    private void buildPhonePage(boolean force)
    {
        setTitle(Strings.PHONE_TITLE);
        reset(force);
        // Fetched only while msisdn is empty, so an edited number survives later rebuilds of this
        // page.
        if(msisdn.length() == 0)
            msisdn = (String)CoreClient.getInstance().getGenericInfo(5);
        EditableElement number = new EditableElement(getElementWidth(true), Strings.PHONE_NUMBER_LABEL, msisdn, 2, 3, -5, true);
        number.setListener(this);
        replaceElement(0, number);
        MessageItem item = new MessageItem(getElementWidth(true), null, Strings.PRESET_MESSAGES_LABEL, -1);
        item.setListener(this);
        replaceElement(5, item);
        item = new MessageItem(getElementWidth(true), Strings.BLACKLIST_LABEL, "", -1);
        item.setFocusable(true);
        item.setListener(this);
        replaceElement(6, item);
        Object o[] = new Object[1];
        boolean b[] = new boolean[1];
        loadValue(new Z7Setting((short)0, 0, -1), o, ((boolean []) (b)));
        CheckBoxItem elem = new CheckBoxItem(getElementWidth(true), Strings.PHONE_OPTION_LABEL, ((Integer)o[0]).intValue() == 0);
        elem.setListener(this);
        replaceElement(8, elem);
    }

    /**
     * Rebuilds the quiet-time page from content 0 settings. Property 1 feeds the master off
     * checkbox in slot 33, and properties 21 and 22 feed the two window checkboxes in slots 16 and
     * 17. Properties 4 and 3 supply the from and to times in slots 20 and 21, property 2 the
     * optional override in slot 18, and property 7 the day list in slot 24. Several widgets take a
     * final boolean built from the master switch and each setting's flag bit from loadValue.
     */
    private void buildQuietTimePage(boolean force) {
        Log.debug("INIT quiet time settings");
        setTitle(Strings.QUIET_TIME_TITLE);
        int width = getElementWidth(true);
        boolean set[] = new boolean[1];
        Z7Setting key = new Z7Setting((short) 0, 0, 3);
        Object o[] = new Object[1];
        reset(force);
        replaceElement(15, new MessageItem(width, null, Strings.QUIET_TIME_HEADER, -1));
        key.property = 1;
        loadValue(key, o, ((boolean []) (set)));
        // Property 1 is shown inverted: a stored true leaves the off box unchecked, and storeValue
        // flips slot 33 back before comparing.
        boolean quietTimeDisabled = !((Boolean) o[0]).booleanValue();
        CheckBoxItem chkItem = new CheckBoxItem(getElementWidth(true), Strings.QUIET_TIME_OFF_LABEL, quietTimeDisabled, !set[0]);
        chkItem.setListener(this);
        replaceElement(33, chkItem);
        int quietTimes[] = new int[2];
        boolean disableTimeFlag[] = new boolean[3];
        boolean dayTime[] = {
            true, false, false
        };
        boolean set2[] = new boolean[1];
        Object disableTimeVal[] = new Object[1];
        key.property = 21;
        loadValue(key, disableTimeVal, ((boolean []) (null)));
        // A missing value reads as false rather than failing the cast.
        dayTime[0] = disableTimeVal[0] == null ? false : ((Boolean) disableTimeVal[0]).booleanValue();
        key.property = 22;
        loadValue(key, disableTimeVal, ((boolean []) (null)));
        dayTime[1] = disableTimeVal[0] == null ? false : ((Boolean) disableTimeVal[0]).booleanValue();
        key.property = 4;
        loadValue(key, disableTimeVal, set2);
        // Times are compared below as minutes within the day, from 0 to 1439.
        int quietTimeStart = DateUtil.minutesOfDay((Date) disableTimeVal[0]);
        quietTimes[0] = quietTimeStart;
        disableTimeFlag[0] = set2[0];
        key.property = 3;
        loadValue(key, disableTimeVal, set2);
        int quietTimeEnd = DateUtil.minutesOfDay((Date) disableTimeVal[0]);
        quietTimes[1] = quietTimeEnd;
        disableTimeFlag[1] = set2[0];
        // Equal from and to times mean the first window is not in use, whatever property 21 holds.
        // When that window is enabled, storeValue never saves an equal pair; it moves the end one
        // minute later.
        if(quietTimeEnd == quietTimeStart)
            dayTime[0] = false;
        // Properties 6 and 5 hold the second window; storeValue fills them from the first window's
        // from and to times. For example, a stored start of 1320 and end of 1321 differ by exactly
        // 1, so slot 17 starts checked.
        key.property = 6;
        loadValue(key, disableTimeVal, set2);
        quietTimeStart = DateUtil.minutesOfDay((Date) disableTimeVal[0]);
        key.property = 5;
        loadValue(key, disableTimeVal, set2);
        quietTimeEnd = DateUtil.minutesOfDay((Date) disableTimeVal[0]);
        // a window one minute long (also across midnight) counts as enabled
        if(quietTimeEnd - quietTimeStart == 1 || quietTimeEnd == 0 && quietTimeStart == 1439)
            dayTime[1] = true;
        key.property = 2;
        loadValue(key, disableTimeVal, set2);
        // Property 2 is also shown inverted; disableTimeFlag[2] keeps its flag bit for the
        // override checkbox.
        dayTime[2] = !((Boolean) disableTimeVal[0]).booleanValue();
        disableTimeFlag[2] = set2[0];
        chkItem = new CheckBoxItem(width, Strings.QUIET_TIME_ENABLED_LABEL, dayTime[0], !quietTimeDisabled);
        CheckBoxItem chkItem2 = new CheckBoxItem(width, Strings.DAY_THROTTLE_LABEL, dayTime[1], !quietTimeDisabled);
        chkItem.setListener(this);
        chkItem2.setListener(this);
        replaceElement(16, chkItem);
        replaceElement(17, chkItem2);
        // The override checkbox exists only with extendedQuietTime; refreshScreen checks the same
        // flag before reading slot 18, and handle null-checks the slot.
        if(Config.extendedQuietTime)
        {
            CheckBoxItem chkItem3 = new CheckBoxItem(width, Strings.QUIET_TIME_OVERRIDE_LABEL, dayTime[2], !quietTimeDisabled && !disableTimeFlag[2]);
            replaceElement(18, chkItem3);
        }
        // The same spacer object is placed in both slot 19 and slot 22.
        FormItem timeItem = new FormItem(width);
        replaceElement(19, timeItem);
        EditableElement te = new EditableElement(width, Strings.QUIET_TIME_FROM_LABEL, quietTimes[0], dayTime[0] && !quietTimeDisabled && !disableTimeFlag[0]);
        // Each time field carries its flag bit as data, so handle keeps a flagged field
        // unfocusable when slot 16 is toggled.
        te.data = DateUtil.toBoolean(disableTimeFlag[0]);
        replaceElement(20, te);
        te = new EditableElement(width, Strings.QUIET_TIME_TO_LABEL, quietTimes[1], dayTime[0] && !quietTimeDisabled && !disableTimeFlag[1]);
        te.data = DateUtil.toBoolean(disableTimeFlag[1]);
        replaceElement(21, te);
        replaceElement(22, timeItem);
        replaceElement(23, new MessageItem(width, null, Strings.DAYS_HEADER, -1));
        key.property = 7;
        loadValue(key, o, ((boolean []) (set)));
        String days[] = {
            Strings.WEEKDAY_0, Strings.WEEKDAY_1, Strings.WEEKDAY_2, Strings.WEEKDAY_3, Strings.WEEKDAY_4, Strings.WEEKDAY_5, Strings.WEEKDAY_6
        };
        // a set bit marks a day that is excluded
        byte dayBits = ((Short)o[0]).byteValue();
        // Day 0 uses bit 0x40 and days 1 to 6 use bits 0x01 to 0x20, the same layout storeValue
        // writes. For example, a mask of 0x41 leaves days 0 and 1 unchecked and checks the other
        // five.
        boolean daySet[] = new boolean[7];
        daySet[0] = (dayBits & 0x40) == 0;
        daySet[1] = (dayBits & 1) == 0;
        daySet[2] = (dayBits & 2) == 0;
        daySet[3] = (dayBits & 4) == 0;
        daySet[4] = (dayBits & 8) == 0;
        daySet[5] = (dayBits & 0x10) == 0;
        daySet[6] = (dayBits & 0x20) == 0;
        ChoiceList cl = new ChoiceList(days, daySet, width, 2);
        // Stores the list's flag bit in data for handle, the same way as the time fields.
        cl.data = DateUtil.toBoolean(set[0]);
        // The day list takes focus only while slot 17 is checked, quiet time is not switched off
        // and the day setting's flag bit is clear.
        if(!chkItem2.checked || quietTimeDisabled || set[0])
            cl.setFocusable(false);
        cl.setSelectedIndex(-1);
        replaceElement(24, cl);
    }

    /**
     * Shows the locally held alerts flag in slot 4, a seven-choice selector for property 14 in
     * slot 9, and a checkbox for property 8 in slot 10.
     */
    private void buildAdvancedPage(boolean force)
    {
        setTitle(Strings.ADVANCED_TITLE);
        reset(force);
        CheckBoxItem chkItem = new CheckBoxItem(getElementWidth(true), Strings.ALERTS_LABEL, alertsEnabled);
        replaceElement(4, chkItem);
        
        Object values[] = new Object[1];
        boolean set[] = new boolean[1];
        Z7Setting key = new Z7Setting((short) 0, 0, 14);
        
        String choices[] = {
            Strings.THROTTLE_OPTION_0, Strings.THROTTLE_OPTION_1, Strings.THROTTLE_OPTION_2, Strings.THROTTLE_OPTION_3, Strings.THROTTLE_OPTION_4, Strings.THROTTLE_OPTION_5, Strings.THROTTLE_OPTION_6
        };

        loadValue(key, values, set);
        
        // stored value is one-based
        int code = ((Short)values[0]).shortValue();
        // Codes above the number of choices are clamped to the last one; for example, a stored 9
        // becomes 7 and selects index 6.
        if(code > choices.length)
            code = (byte)choices.length;

        // storeValue reverses this shift, adding one to the chosen index before saving.
        ChoiceItem choiceItem = new ChoiceItem(Strings.THROTTLE_LABEL, choices, getElementWidth(true), (short) 5, code - 1, !set[0]);
        replaceElement(9, choiceItem);
        
        key.property = 8;
        loadValue(key, values, set);
        
        CheckBoxItem chkItem2 = new CheckBoxItem(getElementWidth(true), Strings.ADVANCED_OPTION_LABEL, ((Boolean)values[0]).booleanValue(), !set[0]);
        replaceElement(10, chkItem2);
    }

    /**
     * CANCEL only opens a discard prompt, whose answer arrives in onDialogCommand. SAVE copies the
     * visible page into pendingSettings, checks the PIN when property 9 is on, queues and commits
     * every pending setting, and persists the alerts flag. Any command other than CANCEL that gets
     * past the save block leaves the screen.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == Commands.CANCEL) {
            CommandCanvas.showDialog(Strings.DISCARD_CHANGES_PROMPT, 8, this);
            return;
        }
        if (c == Commands.SAVE) {
            saving = true;
            try {
                Z7Setting key;
                // Must run first so that edits on the current page, including the PIN fields, are
                // in pendingSettings before loadValue reads them back.
                refreshScreen();
                Object o[] = new Object[1];
                // loadValue prefers pending values, so these checks see what was just entered, not
                // the stored PIN.
                loadValue(new Z7Setting((short) 0, 0, 9), o, new boolean[1]);
                boolean pinAccepted = false;
                if (((Boolean) o[0]).booleanValue()) {
                    Object o2[] = new Object[1];
                    key = new Z7Setting((short) 0, 0, -2);
                    loadValue(key, o2, new boolean[1]);
                    String newPin = (String) o2[0];
                    key.property = 13;
                    loadValue(key, o2, new boolean[1]);
                    Short requiredLength = (Short) o2[0];
                    key.property = 11;
                    loadValue(key, o2, new boolean[1]);
                    short maxAttempts = ((Short) o2[0]).shortValue();
                    // Checks run in this order: empty PIN, shorter than the required length,
                    // attempt count outside 1 to 999, then the pattern test. Only the first
                    // failure is reported.
                    if (newPin.length() == 0) {
                        CommandCanvas.showDialog(Strings.PIN_EMPTY_ERROR, 4096, null);
                    } else if (newPin.length() < requiredLength.shortValue()) {
                        String replacements[] = new String[1];
                        replacements[0] = requiredLength.toString();
                        CommandCanvas.showDialog(StringUtils.format(Strings.PIN_TOO_SHORT_ERROR, replacements), 4096, null);
                    } else if (maxAttempts < 1 || maxAttempts > 999) {
                        CommandCanvas.showDialog(Strings.PIN_ATTEMPTS_RANGE_ERROR, 4096, null);
                    } else {
                        pinAccepted = true;
                        String pin = newPin;
                        boolean increasing = true;
                        boolean decreasing = true;
                        boolean same = true;
                        // reject a repeated character or a straight ascending/descending run
                        label0:
                        {
                            // A PIN shorter than two characters skips the pattern test and stays
                            // accepted.
                            if (pin.length() < 2) {
                                break label0;
                            }
                            char c1 = pin.charAt(0);
                            int i = 0;
                            // Compares each character with the first one shifted by its position.
                            // '1234' keeps increasing true, since '2', '3' and '4' equal '1'+1,
                            // '1'+2 and '1'+3. '9876' keeps decreasing true and '7777' keeps same
                            // true; any of the three rejects the PIN. '1357' clears all three and
                            // passes.
                            do {
                                if (i >= pin.length() - 1) {
                                    break;
                                }
                                i++;
                                char c2 = pin.charAt(i);
                                if (c2 != c1 && same) {
                                    same = false;
                                }
                                if (c2 != c1 + i && increasing) {
                                    increasing = false;
                                }
                                if (c2 != c1 - i && decreasing) {
                                    decreasing = false;
                                }
                            } while (true);
                            pinAccepted = !increasing && !decreasing && !same;
                        }
                        if (!pinAccepted) {
                            CommandCanvas.showDialog(Strings.PIN_TOO_SIMPLE_ERROR, 4096, null);
                        }
                    }
                    // A rejected PIN switches to page 4 and returns before anything is queued, so
                    // pendingSettings stays as it was; the finally block still clears saving.
                    if (!pinAccepted) {
                        setPage(4, true);
                        UiBridge.refresh();
                        return;
                    }
                }
                // Each pending key gets a fresh account iterator, and its value is queued on every
                // account whose mediator has a record for that key. lastInBatch is true only for
                // the final key, and on that final pass any account with queued changes is
                // committed. The loop header removes each key once it has been handled.
                Enumeration keys = pendingSettings.keys();
                Object toCommit;
                for (; keys.hasMoreElements(); pendingSettings.remove(key)) {
                    
                    CacheIterator accounts = CoreClient.getAccountManager().getAccounts().iterator();
                    key = (Z7Setting) keys.nextElement();
                    toCommit = pendingSettings.get(key);
                    boolean lastInBatch = !keys.hasMoreElements();
                    while (accounts.hasNext()) {
                        Account account = (Account) accounts.next();
                        if (account.serviceHandler.getSettingRecord(key) == null)
                            continue;
                        account.serviceHandler.setPending(new SettingValue(key.content, key.context, key.property, toCommit), lastInBatch);
                        if (!keys.hasMoreElements() && account.serviceHandler.hasPending())
                            account.serviceHandler.commit(false);
                    }
                }

                if (!pendingSettings.isEmpty())
                    Log.error((new StringBuffer("Pending settings not empty after processing! ")).append(pendingSettings.size()).append(" items left. Dropping them.").toString());
                // alertsEnabled was refreshed from slot 4 only if the advanced page was current at
                // some refresh; otherwise the constructor's value is saved.
                CoreClient.getInstance().setGenericInfo(12, alertsEnabled ? BoolValues.TRUE_VALUE : BoolValues.FALSE_VALUE);
                CoreClient.persist();
                SdccApplication.pinEnforced = false;
            } finally {
                saving = false;
            }
        }
        // Reached after a successful save or for any command other than CANCEL and SAVE. It
        // detaches from AppSettings and makes getDisplayable() the current displayable.
        AppSettings.getInstance().removeListener(this);
        Z7Socrates.setCurrentDisplayable(getDisplayable());
    }

    /**
     * When pendingKeys is 1, the answer belongs to the phone-number confirmation raised in handle.
     * Confirm starts validation with this screen as listener, while decline puts the stored number
     * back into slot 0; either way the marker is reset. For any other dialog, such as the discard
     * prompt, the primary command leaves the screen without saving, and every path ends by
     * clearing dialogs.
     */
    public final void onDialogCommand(Command cmd, InfoDialog d) {
        if (pendingKeys == 1) {
            if (cmd == Commands.CONFIRM) {
                ProvisioningWizard.requestValidation(msisdn, this);
            } else {
                EditableElement nav;
                (nav = ((EditableElement) getElementAt(0))).setText((String) CoreClient.getInstance().getGenericInfo(5));
            }

            d.attach();
            pendingKeys = 0;
            return;
        }
        if (cmd == d.primaryCommand) {
            if (d.isChecked())
                d.markSeen();
            AppSettings.getInstance().removeListener(this);
            Z7Socrates.setCurrentDisplayable(getDisplayable());
        }
        clearDialogs();
    }

    /**
     * Routes widget events by current page and slot. On the phone page it handles the number
     * editor (event -1), the preset-message entry (event 8) and the blacklist entry (any event).
     * On the quiet-time page, event 8 on slot 16, 17 or 33 updates which dependent widgets can
     * take focus. On the PIN page, event 8 on slot 12 does the same for slots 13 and 14.
     */
    public final void handle(ElementScreen sender, FormItem item, int event) {
        if (state == 3) {
            if (getElementAt(0) == item && event == -1) {
                EditableElement uid;
                String storedMsisdn;
                uid = (EditableElement) getElementAt(0);

                storedMsisdn = (String) CoreClient.getInstance().getGenericInfo(5);
                // The raw text is normalized before the empty check, so input that normalizes to
                // nothing is rejected.
                this.msisdn = ProvisioningWizard.normalizePhone(uid.label);
                if (msisdn.length() == 0) {
                    CommandCanvas.showInfoDialog(Strings.PHONE_NUMBER_EMPTY_ERROR);
                    return;
                }
                // A confirmation appears only for a number that differs from the stored one, and
                // only when the notice string is non-empty. Setting pendingKeys to 1 sends the
                // answer in onDialogCommand down the validation branch.
                if (!msisdn.equals(storedMsisdn) && Strings.MSISDN_VALIDATION_NOTICE.length() > 0) {
                    InfoDialog d;
                    (d = new InfoDialog(Strings.MSISDN_VALIDATION_PROMPT, 512)).setListener(this);
                    pendingKeys = 1;
                    d.setCommands(Commands.CONFIRM, Commands.DECLINE);
                    CommandCanvas.pushDialog(d);
                }
            } else if (getElementAt(5) == item) {
                if (event == 8) {
                    PresetMessageManager screen;
                    (screen = new PresetMessageManager(Z7Socrates.getCurrentDisplayable())).showPresetList();
                }
            } else if (getElementAt(6) == item) {
                EmailBlackListScreen screen2 = new EmailBlackListScreen(Z7Socrates.getCurrentDisplayable());
                screen2.showList();
            }
        } else if (state == 1) {
            if (event == 8)
                if (getElementAt(16) == item) {
                    // Slot 16 gates the from and to fields; each stays unfocusable while its data
                    // is true, the flag bit stored by buildQuietTimePage.
                    CheckBoxItem chkItem = (CheckBoxItem) item;
                    boolean enabled = chkItem.checked;
                    EditableElement field;
                    (field = (EditableElement) getElementAt(20)).setFocusable(enabled && !((Boolean) ((FormItem) (field)).data).booleanValue());
                    (field = (EditableElement) getElementAt(21)).setFocusable(enabled && !((Boolean) ((FormItem) (field)).data).booleanValue());
                } else if (getElementAt(17) == item) {
                    boolean selected = ((CheckBoxItem) item).checked;
                    ((ChoiceList) getElementAt(24)).setFocusable(selected && !((Boolean) ((FormItem) getElementAt(24)).data).booleanValue());
                } else if (getElementAt(33) == item) {
                    // The master off switch controls the whole page: slots 16 to 18 follow it
                    // alone, the time fields also need slot 16 checked, and the day list needs
                    // slot 17.
                    boolean quietTimeOff = ((CheckBoxItem) item).checked;
                    boolean throttlingOn = ((CheckBoxItem) getElementAt(16)).checked;
                    boolean dayOn = ((CheckBoxItem) getElementAt(17)).checked;
                    FormItem element = getElementAt(16);
                    if (element != null)
                        element.setFocusable(!quietTimeOff);
                    element = getElementAt(17);
                    if (element != null)
                        element.setFocusable(!quietTimeOff);
                    // Slot 18 exists only with extendedQuietTime, hence the null checks.
                    element = getElementAt(18);
                    if (element != null)
                        element.setFocusable(!quietTimeOff);
                    element = getElementAt(20);
                    if (element != null)
                        element.setFocusable(!quietTimeOff && throttlingOn);
                    element = getElementAt(21);
                    if (element != null)
                        element.setFocusable(!quietTimeOff && throttlingOn);
                    element = getElementAt(24);
                    if (element != null)
                        element.setFocusable(!quietTimeOff && dayOn);
                }
        } else if (state == 4) {
            // Slot 12 gates both PIN fields; slot 14 additionally stays unfocusable while its
            // stored flag bit in data is true.
            if (event == 8 && getElementAt(12) == item) {
                boolean on = ((CheckBoxItem) item).checked;
                FormItem field;
                if ((field = getElementAt(13)) != null)
                    field.setFocusable(on);
                if ((field = getElementAt(14)) != null)
                    field.setFocusable(on && !((Boolean) field.data).booleanValue());
            }
        }

    }

    /**
     * Builds the PIN page. Slot 12 holds the property 9 checkbox, slot 13 the PIN text from
     * property -2, and slot 14 the attempt count from property 11. Both fields take focus only
     * while slot 12 is checked, and slot 14 also only while its flag bit is clear.
     */
    private void buildFieldsPage(boolean force) {
        setTitle(Strings.PIN_TITLE);
        reset(force);
        Z7Setting key = new Z7Setting((short) 0, 0, 9);
        Object o[] = new Object[1];
        boolean b[] = new boolean[1];
        loadValue(key, o, ((boolean []) (b)));
        CheckBoxItem chkItem = new CheckBoxItem(getElementWidth(true), Strings.PIN_ENABLED_LABEL, ((Boolean)o[0]).booleanValue(), !b[0]);
        chkItem.setListener(this);
        replaceElement(12, chkItem);
        key.property = -2;
        loadValue(key, o, ((boolean []) (b)));
        // A missing PIN is shown as empty text rather than failing the cast.
        if (o[0] == null)
            o[0] = "";
        EditableElement te = new EditableElement(getElementWidth(true), Strings.PIN_LABEL, (String) o[0], 2, 0xD0000, -5, true);
        te.setFocusable(chkItem.checked);
        replaceElement(13, te);
        key.property = 11;
        loadValue(key, o, ((boolean []) (b)));
        te = new EditableElement(getElementWidth(true), Strings.PIN_ATTEMPTS_LABEL, o[0].toString(), 2, 2, -5, !b[0]);
        // Keeps the flag bit as data for handle's slot 12 logic.
        te.data = DateUtil.toBoolean(b[0]);
        te.setFocusable(chkItem.checked && !b[0]);
        replaceElement(14, te);
    }

    /** The tab canvas shows page tab (shown true) or leaves it (shown false) */
    protected final void onTabChanged(int tab, boolean shown) {
        setPage(tab, shown);
    }

    /**
     * Does nothing unless force is true. Otherwise it copies the page being left into
     * pendingSettings before changing state, then rebuilds the new page, passing pageChanged as
     * the builder's force. For example, setPage(1, true) from the phone page saves slot 0 and slot
     * 8, then calls buildQuietTimePage(true).
     */
    public final void setPage(int page, boolean force) {
        if (!force)
            return;
        refreshScreen();
        boolean pageChanged = state != page;
        state = page;
        switch (state) {
            case 1:
                buildQuietTimePage(pageChanged);
                break;

            case 2:
                buildFlagsPage(pageChanged);
                break;

            case 3:
                buildPhonePage(pageChanged);
                break;

            case 4:
                buildFieldsPage(pageChanged);
                break;

            case 5:
                buildAdvancedPage(pageChanged);
                break;
        }

        UiBridge.refresh();
    }

    /**
     * Copies the current page's widgets into pendingSettings under the settings that page was
     * built from. It reads state, so it must run before state changes.
     */
    private void refreshScreen() {
        switch (state) {
            case 1: {
                // The slot 16 call also writes the time fields and both window flags (properties 3
                // to 6, 21 and 22) inside storeValue.
                storeValue((short) 0, 0, 3, 16);
                storeValue((short) 0, 0, 1, 33);
                if (Config.extendedQuietTime)
                    storeValue((short) 0, 0, 2, 18);
                storeValue((short) 0, 0, 7, 24);
                break;
            }
            case 2: {
                CheckBoxItem chkItem = (CheckBoxItem) getElementAt(29);

                // Rebuilds the first mask from slots 29 to 31; for example, top and bottom checked
                // give 4|1 = 5. Unlike storeValue, both masks are put even when they match the
                // stored values.
                byte flags = 0;
                if (chkItem.checked)
                    flags = 4;
                if (((CheckBoxItem) getElementAt(30)).checked)
                    flags |= 2;
                if (((CheckBoxItem) getElementAt(31)).checked)
                    flags |= 1;
                pendingSettings.put(new Z7Setting((short) 256, 0, -1), new Integer(flags));

                flags = 0;
                if ((chkItem = (CheckBoxItem) getElementAt(41)).checked)
                    flags = 8;
                if (((CheckBoxItem) getElementAt(42)).checked)
                    flags |= 0x10;
                if (((CheckBoxItem) getElementAt(43)).checked)
                    flags |= 0x20;
                pendingSettings.put(new Z7Setting((short) 257, 0, -3), new Integer(flags));
                break;
            }
            case 3: {
                EditableElement uid = (EditableElement) getElementAt(0);
                // The field text becomes msisdn, so a declined number that was reset in slot 0
                // also resets msisdn here.
                if (uid != null)
                    msisdn = uid.label;
                CheckBoxItem nav;
                if (getElementAt(8) != null)
                    pendingSettings.put(new Z7Setting((short) 0, 0, -1), new Integer((nav = (CheckBoxItem) getElementAt(8)).checked ? 0 : 1));
                break;
            }
            case 4: {
                storeValue((short) 0, 0, 9, 12);
                // getElementOffset returns slot 14 as a Short, matching the Short cast
                // commandAction applies to property 11.
                storeValue((short) 0, 0, 11, 14);
                storeValue((short) 0, 0, -2, 13);
                break;
            }
            case 5: {
                storeValue((short) 0, 0, 8, 10);
                // storeValue turns slot 9's zero-based index back into the one-based code.
                storeValue((short) 0, 0, 14, 9);
                alertsEnabled = ((CheckBoxItem) getElementAt(4)).checked;
                break;
            }
        }
    }

    /**
     * Handles a setting change from AppSettings or the account mediator, and is skipped while
     * saving. It first copies the visible page into pendingSettings. When both arguments are
     * SettingValue and either flag bit 1 changed or the incoming value equals the pending one, it
     * drops the pending entry for the old setting. It then rebuilds the page with force false, so
     * loadValue can show the stored value.
     */
    public final void onPair(Z7Setting old, Z7Setting setting) {
        if (saving) {
            return;
        }
        refreshScreen();
        if (setting instanceof SettingValue && old instanceof SettingValue && !((((SettingValue) old).flags & 1) == (((SettingValue) setting).flags & 1) && !((SettingValue) setting).value.equals(pendingSettings.get(setting)))) {
            pendingSettings.remove(old);
            switch (state) {
                case 1:
                    buildQuietTimePage(false);
                    break;

                case 2:
                    buildFlagsPage(false);
                    break;

                case 5:
                    buildAdvancedPage(false);
                    break;

                case 3:
                    buildPhonePage(false);
                    break;

                case 4:
                    buildFieldsPage(false);
                    break;
            }
            UiBridge.refresh();
        }
    }

    public final void showNotify() {
        super.showNotify();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Returns through value[0] the pending edit if one exists, otherwise the stored value from the
     * first account. Property -10001 is special: it reads whether that account's service state for
     * the key's content equals 1. When flag is given, it receives bit 1 of the setting record's
     * flags, which the builders feed into each widget's final boolean and data.
     */
    private void loadValue(Z7Setting key, Object value[], boolean flag[]) {
        ObjectList2 vector;
        Account phone = (Account) (vector = CoreClient.getAccountManager().getAccounts()).get(0);
        SettingsMediator mediator = phone.serviceHandler;
        value[0] = pendingSettings.get(key);
        if (value[0] == null) {
            if (key.property == -10001)
                value[0] = DateUtil.toBoolean(phone.getServiceState(key.content) == 1);
            else
                value[0] = mediator.lookupSetting(key);
        }
        if (flag != null) {
            // Whenever flag is passed, the key must have a setting record on the first account.
            SettingValue v = phone.serviceHandler.getSettingRecord(key);
            flag[0] = (v.flags & 1) != 0;
        }
    }

    /**
     * Reads widget itemId, converts its value to the stored form and compares it with the first
     * account's stored content 0 property propId. A differing value is put into pendingSettings;
     * an equal one removes any pending entry, so setting a widget back to its stored value cancels
     * the edit.
     */
    private void storeValue(short id, int i, int propId, int itemId) {
        ObjectList2 vector;
        Account phone = (Account) (vector = CoreClient.getAccountManager().getAccounts()).get(0);
        Object value = null;
        if (propId == -10001)
            value = DateUtil.toBoolean(phone.getServiceState((short) 0) == 1);
        else
            value = phone.serviceHandler.lookupSettingAt((short) 0, 0, propId);
        Object tmp = getElementOffset(itemId);
        // Inverse of buildQuietTimePage: day 0 sets 0x40, day 1 sets 0x01, and day n from 2 to 6
        // sets 1 << (n-1), so day 6 gives 0x20. A list with only day 3 unchecked yields 0x04.
        if (itemId == 24) {
            // days are stored as a mask of excluded days
            boolean days[] = (boolean[]) (boolean[]) tmp;
            byte val = 0;
            if (!days[0])
                val = 64;
            if (!days[1])
                val |= 1;
            for (int dayBit = 2; dayBit < days.length; dayBit++)
                if (!days[dayBit])
                    val = (byte) (val | (1 << dayBit - 1));

            tmp = new Short(val);
        } else if (itemId == 9) {
            // Turns the zero-based index back into the one-based code and passes it to
            // ThrottlingSettingsCache as well; for example, index 2 is saved as 3.
            int ix = ((Integer) tmp).intValue();
            tmp = new Short((short) ++ix);
            ThrottlingSettingsCache.instance.setSelection((byte) ix);
        } else if (itemId == 16) {
            // Slot 16 handles the whole time block and returns early. The from time is written to
            // properties 4 and 6, the end times to properties 3 and 5, and the two checkboxes to
            // properties 21 and 22. Each is compared with its own stored value.
            boolean quitaTimeThrottleEnabled = ((Boolean) tmp).booleanValue();
            boolean dayTimeThrottleEnabled = ((Boolean) getElementOffset(17)).booleanValue();
            Date qtFrom = (Date) getElementOffset(20);
            Date qtTo = (Date) getElementOffset(21);
            Object oldOfftime = phone.serviceHandler.lookupSettingAt((short) 0, 0, 4);
            if (qtFrom != null) {
                Z7Setting key;
                if (!qtFrom.equals(oldOfftime))
                    pendingSettings.put(key = new Z7Setting((short) 0, 0, 4), qtFrom);
                else
                    pendingSettings.remove(key = new Z7Setting((short) 0, 0, 4));
            }
            oldOfftime = phone.serviceHandler.lookupSettingAt((short) 0, 0, 6);
            if (qtFrom != null)
                if (!qtFrom.equals(oldOfftime))
                    pendingSettings.put(new Z7Setting((short) 0, 0, 6), qtFrom);
                else {
                    pendingSettings.remove(new Z7Setting((short) 0, 0, 6));
                }
            oldOfftime = phone.serviceHandler.lookupSettingAt((short) 0, 0, 3);
            Date actualOffTime = null;
            // an empty window is stretched to one minute
            if (quitaTimeThrottleEnabled) {
                // For example, from and to both at 22:00 save 22:01 as the end, so
                // buildQuietTimePage later sees unequal times.
                if (qtFrom.equals(qtTo))
                    actualOffTime = new Date(qtTo.getTime() + 0xea60L);
                else
                    actualOffTime = qtTo;
            } else
                actualOffTime = qtTo;
            if (actualOffTime != null) {
                Z7Setting key;
                if (!actualOffTime.equals(oldOfftime))
                    pendingSettings.put(key = new Z7Setting((short) 0, 0, 3), actualOffTime);
                else
                    pendingSettings.remove(key = new Z7Setting((short) 0, 0, 3));
            }
            oldOfftime = phone.serviceHandler.lookupSettingAt((short) 0, 0, 5);
            Date day2ThrottleEnd = null;
            // With slot 17 checked, the second window's end is the to time plus 60000 ms;
            // otherwise it is the to time itself.
            if (dayTimeThrottleEnabled)
                day2ThrottleEnd = new Date(qtTo.getTime() + 0xea60L);
            else
                day2ThrottleEnd = qtTo;
            if (day2ThrottleEnd != null) {
                Z7Setting key;
                if (!day2ThrottleEnd.equals(oldOfftime))
                    pendingSettings.put(key = new Z7Setting((short) 0, 0, 5), day2ThrottleEnd);
                else
                    pendingSettings.remove(key = new Z7Setting((short) 0, 0, 5));
            }
            // Both checkbox values are compared as the Boolean objects getElementOffset returns.
            Z7Setting key = new Z7Setting((short) 0, 0, 21);
            Object oldVal = phone.serviceHandler.lookupSetting(key);
            if (!(value = getElementOffset(16)).equals(oldVal))
                pendingSettings.put(key, value);
            else
                pendingSettings.remove(key);
            value = getElementOffset(17);
            key = new Z7Setting((short) 0, 0, 22);
            oldVal = phone.serviceHandler.lookupSetting(key);
            if (!value.equals(oldVal))
                pendingSettings.put(key, value);
            else
                pendingSettings.remove(key);
            return;
        }

        // Slots 18 and 33 are shown inverted, so their values are flipped back before comparison.
        if (itemId == 18 || itemId == 33)
            tmp = DateUtil.toBoolean(!((Boolean) tmp).booleanValue());
        // A null widget value, as from an empty slot, leaves pendingSettings untouched.
        if (tmp != null) {
            Z7Setting key = new Z7Setting((short) 0, 0, propId);
            if (!tmp.equals(value))
                pendingSettings.put(key, tmp);
            else
                pendingSettings.remove(key);
        }
    }

    /**
     * Reads a widget's current value in the form refreshScreen and storeValue expect. Checkboxes
     * give a Boolean, a ChoiceList its selection array and a ChoiceItem an Integer index. Editable
     * fields give a number, a duration or raw text depending on input mode, and any other element,
     * including an empty slot, gives null.
     */
    private Object getElementOffset(int itemId) {
        FormItem elem = null;
        if (!((elem = getElementAt(itemId)) instanceof EditableElement)) {
            if (elem instanceof CheckBoxItem) {
                CheckBoxItem chkItem = (CheckBoxItem) elem;
                return chkItem.checked ? BoolValues.TRUE_VALUE : BoolValues.FALSE_VALUE;
            }
            if (elem instanceof ChoiceList)
                return ((ChoiceList) elem).getSelected();
            if (elem instanceof ChoiceItem)
                return new Integer(((ChoiceItem) elem).getSelectedIndex());
        } else {
            EditableElement item = (EditableElement) elem;
            switch (item.getInputMode()) {
                case -5:
                    // Numeric text (flag bit 2) in input mode -5 becomes an Integer, except slot
                    // 14, which becomes a Short. Text that does not parse gives 0 of the matching
                    // type; for example, an empty slot 14 yields Short 0.
                    if ((item.getFlags() & 2) != 0) {
                        try {
                            if (itemId != 14)
                                return Integer.valueOf(((EditableElement) elem).label);
                            try {
                                return new Short(Short.parseShort(((EditableElement) elem).label));
                            } catch (NumberFormatException e) {
                                return new Short((short) 0);
                            }
                        } catch (NumberFormatException e) {
                            return new Integer(0);
                        }
                    }
                    return item.label;

                case -2:
                    // Mode -2 gives the field's duration; storeValue reads slots 20 and 21 as
                    // Date.
                    return ((EditableElement) item).getDuration();

                default:
                    return ((EditableElement) item).label;
            }
        }
        return null;
    }

    /**
     * Only tasks of type 32 are handled, and open dialogs are cleared first. On success the
     * normalized msisdn is put into slot 0; on failure the stored number is restored and an error
     * is shown.
     */
    public final void onChange(Task task, Result result) {
        Log.info((new StringBuffer("MSISDN validation taskFinished task=")).append(task).append(" res=").append(result).toString());
        if (task.getType() == 32) {
            clearDialogs();
            EditableElement uid;
            if (Result.isSuccess(result)) {
                (uid = (EditableElement) getElementAt(0)).setText(this.msisdn);
            } else {
                (uid = (EditableElement) getElementAt(0)).setText((String) CoreClient.getInstance().getGenericInfo(5));
                CommandCanvas.showInfoDialog(Strings.MSISDN_VALIDATION_FAILED);
            }
        }
    }
}
