/*
 * Prepares a log-report email and shows it. It builds a compose screen for the host account's
 * default folder and writes a body of the log summary, one line per account and a version line. It
 * then puts the same text into the screen's element at index 6, adds one fixed recipient, clears
 * any dialogs and makes the compose screen current.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

final class LogEmailTask implements Runnable {

   private final AccountEditForm host;

   LogEmailTask(AccountEditForm host) {
      this.host = host;
   }

   public final void run() {
      MailHeader header;
      (header = new MailHeader((short) -1)).subject = (new StringBuffer()).append(Strings.appName).append(" Log").toString();
      String[] recipients;
      (recipients = new String[1])[0] = Strings.logRecipient;
      ComposeScreen screen = new ComposeScreen(header, this.host.account.getDataStore().getDefaultFolder());
      StringBuffer buffer = new StringBuffer();
      CacheIterator iterator = CoreClient.getStore().accounts.getAccounts().iterator();
      while (iterator.hasNext()) {
         Account account = (Account) iterator.next();
         // Each account line pairs the client's node address with the account id narrowed to a
         // byte, so ids outside -128..127 wrap around.
         NodeId nodeId = new NodeId(CoreClient.getSettings().getNodeAddress(),
               (byte) account.accountId);
         buffer.append(new StringBuffer().append("7TP:").append(nodeId).append(" email:").append(account.userName).append("\n").toString());
      }
      buffer.append(new StringBuffer().append("Product version:").append(Strings.productVersion).append(" Build version").append(Strings.buildVersion).append("\n").toString());
      // The log summary comes first, followed by the account lines and the version line gathered
      // above.
      screen.body = Log.getInstance().getSummary() + "\n" + buffer.toString();
      ((EditableElement) screen.getElementAt(6)).setUseVirtualKeypad(true);
      ((EditableElement) screen.getElementAt(6)).setText(screen.body);
      screen.appendRecipientsTo(recipients, 1);
      CommandCanvas.clearDialogs();
      Z7Socrates.setCurrentDisplayable(screen);
   }
}
