/*
 * Holds the MIDP Command objects that the program passes to command listeners and matches there.
 * Every field is an implicitly public static final constant, built once and in textual order when
 * the interface is first initialized; the helper methods run during that pass to supply some of
 * the values. The last block only adds names for objects already built, so it must stay below
 * them, because an initializer may not refer by simple name to a field declared later. Each label
 * comes from Strings, the type guides where the device places the command, and the priority ranks
 * commands of one type.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Fields of an interface carry no instance state, so any class reads them as Commands.name;
 * MessageScreen, for instance, passes kNextMessageCmd and kPreviousMessageCmd to its owner's
 * commandAction on RIGHT and LEFT keys.
 */
public interface Commands {
    /**
     * These objects are told apart by reference, not by label: kCloseCmd and kCloseScreenCmd share
     * Strings.close but differ in type (BACK against SCREEN), so a listener comparing with == can
     * route them separately. A lower priority number marks a more important command within one
     * type, so on a screen holding both kCancelMessageCmd (CANCEL, 1) and kMessageCmd (CANCEL,
     * 10), the device favours kCancelMessageCmd. The four-argument form gives a short and a long
     * label, and the long one is shown where room allows.
     */
    Command
        kObservePriceCmd            = new Command(Strings.observePrice,            Command.SCREEN, 9),
        kRemoveWatchesCmd           = new Command(Strings.removeWatches,           Command.OK,     1),
        kResolveListingCmd          = new Command(Strings.resolveListing,          Command.SCREEN, 6),
        kOpenListingCmd             = new Command(Strings.openListing,             Command.SCREEN, 1),
        kOpenCompanyCmd             = new Command(Strings.openCompany,             Command.OK,     1),
        kDeleteVaultUserCmd         = new Command(Strings.deleteVaultUser,         Command.BACK,   1),
        kLogoutAndExitCmd           = createLogoutAndExitCmd(),
        kOpenMessageCmd             = new Command(Strings.openMessage,             Command.SCREEN, 5),
        kMessageCmd                 = new Command(Strings.noLabel,                 Command.CANCEL, 10),
        kOpenUserCmd                = new Command(Strings.openUser,                Command.SCREEN, 5),
        kEndSessionCmd              = new Command(Strings.endSession,              Command.SCREEN, 5),
        kEndUserSessionCmd          = new Command(Strings.endUserSession,          Command.BACK,   1),
        kEndMySessionsCmd           = new Command(Strings.endUserSession,          Command.SCREEN, 1),
        kOpenInstrumentCmd          = new Command(Strings.openInstrument,          Command.SCREEN, 4),
        kTradeCmd                   = new Command(Strings.trade,                   Command.CANCEL, 2),
        kAcceptQuoteRequestCmd      = new Command(Strings.quoteRequest,            Command.SCREEN, 2),
        kRejectQuoteRequestCmd      = new Command(Strings.quoteRequest,            Command.SCREEN, 1),
        kOpenBrokerCmd              = new Command(Strings.openBroker,              Command.SCREEN, 2),
        kCancelRequestCmd           = new Command(Strings.cancelRequest,           Command.OK,     2),
        kLogoutCmd                  = new Command(Strings.logout,                  Command.SCREEN, 3),
        kStartRecordCmd             = new Command(Strings.startRecord,             Command.SCREEN, 98),
        kStopRecordCmd              = new Command(Strings.stopRecord,              Command.EXIT,   99),
        kTopUpCmd                   = createTopUpCmd(),
        kOpenChatWithSelectedUserCmd= new Command(Strings.openChatWithSelectedUser,Command.SCREEN, 4),
        kGetVaultDetailCmd          = new Command(Strings.getVaultDetail,          Command.SCREEN, 14),
        kAddVaultUserCmd            = new Command(Strings.addVaultUser,            Command.SCREEN, 1),
        kEditVaultUserCmd           = new Command(Strings.editVaultUser,           Command.SCREEN, 3),
        kEditPaymentMethodCmd       = createEditPaymentMethodCmd(),
        kTransferBalanceCmd         = new Command(Strings.transferBalance,         Command.SCREEN, 10),
        kOpenInstrumentMenuCmd      = new Command(Strings.openInstrumentMenu,      Command.SCREEN, 8),
        kManageClearingInsAcctsCmd  = createManageClearingInsAcctsCmd(),
        kOpenDetailsCmd             = new Command(Strings.openDetails,             Command.SCREEN, 1),
        kManageWireInstsCmd         = new Command(Strings.manageWireInsts,         Command.SCREEN, 3),
        kAddWireInstCmd             = new Command(Strings.addWireInst,             Command.SCREEN, 11),
        kEditWireInstCmd            = new Command(Strings.editWireInst,            Command.CANCEL, 2),
        kZeroBalanceCmd             = new Command(Strings.zeroBalance,             Command.SCREEN, 2),
        kDeleteWireInstCmd          = new Command(Strings.deleteWireInst,          Command.SCREEN, 1),
        kViewWireInstCmd            = new Command(Strings.viewWireInst,            Command.SCREEN, 1),
        kImportInstrumentCmd        = new Command(Strings.importInstrument,        Command.SCREEN, 12),
        kAddClearingInstrumentCmd   = new Command(Strings.addClearingInstrument,   Command.SCREEN, 3),
        kConfigureInstrumentCmd     = createConfigureInstrumentCmd(),
        kConfigureInstrumentMenuCmd = new Command(Strings.configureInstrument,     Command.SCREEN, 4),
        kDeleteCCAcctCmd            = new Command(Strings.deleteCCAcct,            Command.SCREEN, 9),
        kEditCCAcctCmd              = new Command(Strings.editCCAcct,              Command.SCREEN, 6),
        kManageVaultUsersCmd        = createManageVaultUsersCmd(),
        kDeleteInstrumentCmd        = new Command(Strings.deleteInstrument,        Command.SCREEN, 13),
        kBlockInstrumentCmd         = new Command(Strings.blockInstrument,         Command.SCREEN, 1),
        kContinueLoadingCmd         = new Command(Strings.continueLoading,         Command.SCREEN, 5),
        kAddVostroCmd               = new Command(Strings.addVostro,               Command.SCREEN, 11),
        kDeleteVaultCmd             = new Command(Strings.deleteVault,             Command.SCREEN, 2),
        kAddCreditCardCmd           = new Command(Strings.addCreditCard,           Command.OK,     12),
        kSortBrokersCmd             = createSortBrokersCmd(),
        kVerifyCreditCardCmd        = new Command(Strings.verifyCreditCard,        Command.OK,     1),
        kCloseAcctCmd               = new Command(Strings.closeAcct,               Command.SCREEN, 6),
        kClearHistoryCmd            = createClearHistoryCmd(),
        kContinueCCVerifyCmd        = new Command(Strings.continueCCVerify,        Command.SCREEN, 2),
        kSetShowEmailCmd            = new Command(Strings.setShowEmail,            Command.SCREEN, 1),
        kRefreshNewsCmd             = new Command(Strings.refreshNews,             Command.SCREEN, 2),
        kRejectNegotiationCmd       = new Command(Strings.rejectNegotiation,       Command.SCREEN, 1),
        kViewAllNewsCmd             = new Command(Strings.viewAllNews,             Command.SCREEN, 10),
        kSeeAllCmd                  = new Command(Strings.seeAll,                  Command.OK,     1),
        kSetBalanceAlertCmd         = new Command(Strings.setBalanceAlert,         Command.SCREEN, 1),
        kCloseCmd                   = new Command(Strings.close,                   Command.BACK,   1),
        kCloseScreenCmd             = new Command(Strings.close,                   Command.SCREEN, 1),
        kSelectCmd                  = new Command(Strings.select,                  Command.SCREEN, 1),
        kRefreshCmd                 = new Command(Strings.refresh,                 Command.SCREEN, 2),
        kQuoteRequestCmd            = new Command(Strings.quoteRequest,            Command.SCREEN, 3),
        kShowPendingSessionsCmd     = new Command(Strings.showPendingSessions,     Command.SCREEN, 2),
        kAddCreditCardScreenCmd     = new Command(Strings.addCreditCard,           Command.SCREEN, 6),
        kCancelDeleteVaultUserCmd   = createCancelDeleteVaultUserCmd(),
        kDetailsCmd                 = new Command(Strings.details,                 Command.SCREEN, 3),
        kCancelMessageCmd           = new Command(Strings.noLabel,                 Command.CANCEL, 1),
        kSelectEntryCmd             = new Command(Strings.select,                  Command.SCREEN, 4),
        kCancelSelectCmd            = new Command(Strings.select,                  Command.CANCEL, 0),
        kSelectOptionCmd            = new Command(Strings.select,                  Command.SCREEN, 2),
        kCancelPendingSessionsCmd   = new Command(Strings.showPendingSessions,     Command.CANCEL, 0),
        kSearchCmd                  = new Command(Strings.search,                  Command.SCREEN, 3),
        kDismissCmd                 = new Command(Strings.dismissShort, Strings.dismissLong, Command.CANCEL, 0),
        kCloseDialogCmd             = new Command(Strings.closeDialogShort, Strings.closeDialogLong, Command.CANCEL, 1),
        kViewMessageListCmd         = createViewMessageListCmd(),
        kViewMessageCmd             = new Command(Strings.viewMessage,             Command.SCREEN, 9),
        kOpenMessageDetailCmd       = new Command(Strings.openMessageDetail,       Command.SCREEN, 7),
        kCancelRefreshCmd           = new Command(Strings.refresh,                 Command.CANCEL, 0),
        kCancelQuoteRequestCmd      = new Command(Strings.quoteRequest,            Command.CANCEL, 1),
        kDismissDeleteVaultUserCmd  = new Command(Strings.deleteVaultUser,         Command.CANCEL, 0),
        kCancelEndSessionCmd        = new Command(Strings.endUserSession,          Command.CANCEL, 0),
        kReplyCmd                   = new Command(Strings.reply,                   Command.SCREEN, 2),
        kNextMessageCmd             = new Command(Strings.nextMessage,             Command.SCREEN, 3),
        kPreviousMessageCmd         = new Command(Strings.previousMessage,         Command.SCREEN, 4),
        kSkipCmd                    = new Command(Strings.skipShort, Strings.skipLong, Command.CANCEL, 0),
        kLaterCmd                   = new Command(Strings.laterShort, Strings.laterLong, Command.CANCEL, 1),
        kDoneCmd                    = createDoneCmd(),
        kOkCmd                      = new Command(Strings.ok,                      Command.OK,     1),
        kCancelCmd                  = new Command(Strings.cancel,                  Command.CANCEL, 2),
        kSendCmd                    = new Command(Strings.send,                    Command.SCREEN, 2),
		kOpenTransactionDetailCmd	= new Command(Strings.openTransactionDetail,   Command.SCREEN, 2);

    // The commands the screens use; names that two screens use for one command share the object.
    Command
        back                = new Command(Strings.backLabel,                Command.BACK,   1),
        exit                = new Command(Strings.exitLabel,                Command.EXIT,   99),
        cancelCommand       = new Command(Strings.cancel,                   Command.CANCEL, 99),
        exitAfterSync       = new Command(Strings.exitLabel,                Command.OK,     1),
        yes                 = new Command(Strings.yesLabel,                 Command.OK,     1),
        no                  = new Command(Strings.noLabel,                  Command.CANCEL, 2),
        unlock              = new Command(Strings.unlockLabel,              Command.OK,     1),
        accept              = new Command(Strings.acceptOption,             Command.OK,     1),
        decline             = new Command(Strings.declineOption,            Command.SCREEN, 1),
        tentative           = new Command(Strings.provisionalLabelShort,    Command.SCREEN, 1),
        removeFromCalendar  = new Command(Strings.removeFromCalendarLabel,  Command.SCREEN, 1),
        CONFIRM             = new Command(Strings.acceptOption,             Command.OK,     1),
        DECLINE             = new Command(Strings.declineOption,            Command.CANCEL, 2),
        save                = new Command(Strings.saveLabel,                Command.SCREEN, 1),
        next                = new Command(Strings.nextMessage,              Command.SCREEN, 1),
        previous            = new Command(Strings.previousMessage,          Command.SCREEN, 1),
        open                = new Command(Strings.openLabel,                Command.SCREEN, 1),
        edit                = new Command(Strings.editLabel,                Command.SCREEN, 1),
        add                 = new Command(Strings.newLabel,                 Command.SCREEN, 2),
        delete              = new Command(Strings.deleteLabel,              Command.SCREEN, 6),
        deleteAlt           = new Command(Strings.deleteLabel,              Command.ITEM,   6),
        deleteSelected      = new Command(Strings.deleteMarkedLabel,        Command.SCREEN, 1),
        moveToFolder        = new Command(Strings.moveToLabel,              Command.SCREEN, 7),
        moveToFolderAlt     = new Command(Strings.moveToLabel,              Command.ITEM,   7),
        markRead            = new Command(Strings.markReadLabel,            Command.SCREEN, 8),
        markMultiple        = new Command(Strings.selectMoreLabel,          Command.SCREEN, 8),
        blockSender         = new Command(Strings.doNotDeliverLabel,        Command.SCREEN, 8),
        replyAll            = new Command(Strings.replyAllLabel,            Command.SCREEN, 3),
        forward             = new Command(Strings.forwardLabel,             Command.SCREEN, 4),
        addToContacts       = new Command(Strings.addToContactsLabel,       Command.SCREEN, 9),
        saveAttachment      = new Command(Strings.saveToPhoneLabel,         Command.SCREEN, 2),
        camera              = new Command(Strings.attachImageLabel,         Command.SCREEN, 9),
        sync                = new Command(Strings.checkEmailLabel,          Command.SCREEN, 5),
        cancelSync          = new Command(Strings.syncNowOption,            Command.SCREEN, 5),
        settings            = new Command(Strings.MENU_OPTIONS,             Command.SCREEN, 9),
        info                = new Command(Strings.infoLabel,                Command.SCREEN, 9),
        about               = new Command(Strings.aboutTitle,               Command.SCREEN, 9),
        help                = new Command(Strings.helpLabel,                Command.HELP,   14),
        newEvent            = new Command(Strings.newLabel,                 Command.SCREEN, 3),
        nextDay             = new Command(Strings.goToNext,                 Command.SCREEN, 1),
        previousDay         = new Command(Strings.goToPrevious,             Command.SCREEN, 1),
        today               = new Command(Strings.todayLabel,               Command.SCREEN, 2),
        goToDate            = new Command(Strings.goToDate,                 Command.SCREEN, 2),
        goTo                = new Command(Strings.goToTitle,                Command.SCREEN, 2),
        selectDay           = new Command(Strings.select,                   Command.OK,     1),
        agenda              = new Command(Strings.CALENDAR_TITLE,           Command.SCREEN, 4),
        attendees           = new Command(Strings.attendeesLabel,           Command.SCREEN, 1),
        play                = new Command(Strings.playCommandLabel,         Command.SCREEN, 1),
        stop                = new Command(Strings.stopLabel,                Command.SCREEN, 1),
        clear               = new Command(Strings.deleteLabel,              Command.SCREEN, 2),
        compose             = new Command(Strings.menuCompose,              Command.SCREEN, 1),
        textMessage         = new Command(Strings.sendSmsLabel,             Command.SCREEN, 2),
        callCommand         = new Command(Strings.callLabel,                Command.SCREEN, 5),
        goCommand           = new Command(Strings.goToUrlLabel,             Command.SCREEN, 1),
        addRecipients       = new Command(Strings.addRecipientsLabel,       Command.SCREEN, 1),
        verify              = new Command(Strings.registerLabel,            Command.SCREEN, 1),
        busyScreenCommand   = new Command(Strings.pleaseWait,               Command.SCREEN, 1),
        SHOW_ITEMS          = new Command(Strings.viewLogLabel,             Command.SCREEN, 1),
        REFRESH_STATUS      = new Command(Strings.sendLogLabel,             Command.SCREEN, 1),
        RESYNC              = new Command(Strings.refresh,                  Command.SCREEN, 1),
        commandSaveDraft    = new Command(Strings.saveLabel,                Command.SCREEN, 7),
        addBcc              = new Command(Strings.addBccLabel,              Command.SCREEN, 6),
        checkUpdates        = new Command(Strings.checkUpdatesLabel,        Command.SCREEN, 5),
        deleteAttachments   = new Command(Strings.deleteAttachmentsLabel,   Command.SCREEN, 5),
        addContacts         = new Command(Strings.addContactsLabel,         Command.SCREEN, 4),
        generalSettings     = new Command(Strings.generalSettingsLabel,     Command.SCREEN, 4),
        selectItem          = new Command(Strings.select,                   Command.SCREEN, 3),
        manageAccount       = new Command(Strings.manageAccountLabel,       Command.SCREEN, 1),
        nextStep            = new Command(Strings.nextMessage,              Command.SCREEN, 3),
        aboutBack           = new Command(Strings.backLabel,                Command.BACK,   2),
        sendMail            = new Command(Strings.send,                     Command.SCREEN, 5),
        quickReplies        = new Command(Strings.quickRepliesLabel,        Command.SCREEN, 10),
        removeAccount       = new Command(Strings.MENU_REMOVE_ACCOUNT,      Command.SCREEN, 2);

    // other names of the same commands
    Command
        BACK            = back,
        backCommand     = back,
        previousScreen  = back,
        quit            = exit,
        ok              = kOkCmd,
        OK              = kOkCmd,
        okCommand       = kOkCmd,
        cancel          = kCancelCmd,
        CANCEL          = kCancelCmd,
        select          = kSelectCmd,
        SELECT          = kSelectCmd,
        done            = kDoneCmd,
        doneCommand     = kDoneCmd,
        dismiss         = kDismissCmd,
        close           = kCloseCmd,
        reply           = kReplyCmd,
        search          = kSearchCmd,
        nextMessage     = kNextMessageCmd,
        nextEvent       = kNextMessageCmd,
        previousMessage = kPreviousMessageCmd,
        previousEvent   = kPreviousMessageCmd,
        SAVE            = save,
        nextCommand     = nextDay,
        previousCommand = previousDay,
        addEvent        = newEvent,
        createEvent     = newEvent,
        optionsCommand  = delete,
        extraInfo       = help,
        refreshCommand  = play,
        call            = callCommand;

    // Each helper below builds the commands listed first without keeping them
    // and returns the last one.

    static Command createLogoutAndExitCmd() {
        // Runs when kLogoutAndExitCmd is initialized. The Command constructor checks its label
        // even for an object that is not kept, so a null Strings value here, as in any field,
        // throws NullPointerException, fails initialization of the whole interface, and makes
        // every later access to Commands throw NoClassDefFoundError.
        new Command(Strings.deleteVaultUser, Command.SCREEN, 1);
        // Only this object becomes kLogoutAndExitCmd; at SCREEN priority 9 it ranks after
        // kLogoutCmd (SCREEN, 3) if a screen carries both, since lower numbers rank first.
        return new Command(Strings.logoutAndExit, Command.SCREEN, 9);
    }

    /**
     * Called once, from the kTopUpCmd initializer. A second call would build a separate object,
     * and a listener that tests with == against kTopUpCmd would not match it.
     */
    static Command createTopUpCmd() {
        new Command(Strings.addUser, Command.SCREEN, 6);
        // Priority 10 ties with kTransferBalanceCmd and kViewAllNewsCmd (both SCREEN, 10); for
        // equal priorities the device alone decides their order.
        return new Command(Strings.topUp, Command.SCREEN, 10);
    }

    /**
     * Supplies kEditPaymentMethodCmd during interface initialization, in the same way as the
     * helpers above.
     */
    static Command createEditPaymentMethodCmd() {
        new Command(Strings.viewTransactions, Command.SCREEN, 5);
        // At SCREEN priority 1 it ranks ahead of, for example, kTransferBalanceCmd (SCREEN, 10)
        // when both are offered on one screen.
        return new Command(Strings.editPaymentMethod, Command.SCREEN, 1);
    }

    /**
     * Supplies kManageClearingInsAcctsCmd.
     */
    static Command createManageClearingInsAcctsCmd() {
        new Command(Strings.manageCreditCards, Command.SCREEN, 8);
        // At SCREEN priority 9 it ranks after kManageWireInstsCmd (SCREEN, 3) on a screen showing
        // both.
        return new Command(Strings.manageClearingInsAccts, Command.SCREEN, 9);
    }

    /**
     * Supplies kConfigureInstrumentCmd, whose label, type and priority match
     * kConfigureInstrumentMenuCmd exactly (Strings.configureInstrument, SCREEN, 4). The two are
     * still distinct objects, so they look the same to the user while a listener using == can send
     * them down different paths.
     */
    static Command createConfigureInstrumentCmd() {
        new Command(Strings.transferOut, Command.SCREEN, 1);
        return new Command(Strings.configureInstrument, Command.SCREEN, 4);
    }

    /**
     * Supplies kManageVaultUsersCmd.
     */
    static Command createManageVaultUsersCmd() {
        new Command(Strings.openClearingInsOnWeb, Command.SCREEN, 3);
        // SCREEN priority 4 places it after kAddVaultUserCmd (1) and kEditVaultUserCmd (3) when
        // those share a screen; lower numbers come first, so the order is add, edit, manage.
        return new Command(Strings.manageVaultUsers, Command.SCREEN, 4);
    }

    /**
     * Supplies kSortBrokersCmd.
     */
    static Command createSortBrokersCmd() {
        new Command(Strings.editMyProfile, Command.SCREEN, 3);
        // Priority 1 ranks it ahead of kOpenBrokerCmd (SCREEN, 2) if both are offered together.
        return new Command(Strings.sortBrokers, Command.SCREEN, 1);
    }

    /**
     * Supplies kClearHistoryCmd.
     */
    static Command createClearHistoryCmd() {
        new Command(Strings.showAddresses, Command.SCREEN, 2);
        // SCREEN priority 1 puts it before kRefreshCmd (SCREEN, 2) when both are present.
        return new Command(Strings.clearHistory, Command.SCREEN, 1);
    }

    /**
     * Supplies kCancelDeleteVaultUserCmd. Three kept commands carry Strings.deleteVaultUser:
     * kDeleteVaultUserCmd (BACK, 1), this one (CANCEL, 1) and kDismissDeleteVaultUserCmd (CANCEL,
     * 0). Because they share a label, only their identity tells a listener which one fired.
     */
    static Command createCancelDeleteVaultUserCmd() {
        new Command(Strings.openClearingInsIn7Alite, Command.SCREEN, 0);
        // Of the two CANCEL commands with this label, priority 0 outranks 1, so
        // kDismissDeleteVaultUserCmd comes first if both are on one screen.
        return new Command(Strings.deleteVaultUser, Command.CANCEL, 1);
    }

    /**
     * Supplies kViewMessageListCmd.
     */
    static Command createViewMessageListCmd() {
        new Command(Strings.dismissShort, Command.CANCEL, 0);
        // SCREEN priority 8 sits between kOpenMessageDetailCmd (7) and kViewMessageCmd (9), so a
        // screen with all three lists detail, then list, then view.
        return new Command(Strings.viewMessageList, Command.SCREEN, 8);
    }

    /**
     * Supplies kDoneCmd, which the aliases done and doneCommand also name, so all three refer to
     * the one object returned here; the five commands built first reach no field.
     */
    static Command createDoneCmd() {
        new Command(Strings.skipShort, Command.CANCEL, 0);
        new Command(Strings.deleteVaultUser, Command.BACK, 9);
        new Command(Strings.deleteVaultUser, Command.SCREEN, 9);
        new Command(Strings.confirmTx, Command.SCREEN, 3);
        new Command(Strings.manageCreditCards, Command.SCREEN, 8);
        // Type OK with priority 1 matches kOkCmd, yes, unlock, accept, CONFIRM and exitAfterSync,
        // which are all OK, 1. These are separate objects, so a listener must compare against the
        // exact field, not against type and priority.
        return new Command(Strings.done, Command.OK, 1);
    }
}
