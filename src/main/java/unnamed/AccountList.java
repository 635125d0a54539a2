package unnamed;

/**
 * The accounts in memory: the account database and the account the user works with now (the mail
 * tab shown last).
 */
public final class AccountList {

	/** the account database */
	public AccountRegistry accounts;

	/** the current account, null for the first one */
	private Account current;

	public AccountList() {
		accounts = new AccountRegistry();
	}

	/** @return the current account; the first account when none was chosen or it is gone */
	public final Account getCurrentAccount() {
		Account account = current;
		if (account != null && accounts.getAccountById(account.accountId) == account) {
			return account;
		}
		ObjectList list = accounts.getAccounts();
		return list.isEmpty() ? null : (Account) list.get(0);
	}

	public final Account getAccount() {
		return getCurrentAccount();
	}

	public final Account getSelectedAccount() {
		return getCurrentAccount();
	}

	public final Account getPrimary() {
		return getCurrentAccount();
	}

	/** The data store of the current account */
	public final SyncDataStore getSession() {
		return getCurrentAccount().getDataStore();
	}

	/** @return the account that holds the calendar, or null */
	public final Account getActiveAccount() {
		return accounts.getCalendarAccount();
	}

	public final Account getDefault() {
		return accounts.getCalendarAccount();
	}

	public final Account getPushAccount() {
		return accounts.getCalendarAccount();
	}

	public final void setCurrentAccount(Account account) {
		current = account;
	}

	/** Makes the account at that position of the account list the current one */
	public final void setSelectedIndex(int index) {
		ObjectList list = accounts.getAccounts();
		if (index >= 0 && index < list.size()) {
			current = (Account) list.get(index);
		}
	}

	/** The verified accounts */
	public final ObjectList getAccounts() {
		return accounts.getAccounts();
	}
}
