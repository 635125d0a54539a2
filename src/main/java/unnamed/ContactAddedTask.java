package unnamed;

final class ContactAddedTask implements Runnable {
    private final Account account;
    private final CoreClient manager;

    ContactAddedTask(CoreClient manager, Account account) {
        this.manager = manager;
        this.account = account;
    }

    public final void run() {
        manager.contactManager.addContact(account);
    }

}
