/*
 * Runs the send action for a ComposeScreen: it checks fields 1 to 3, saves them, and adds the
 * account signature when that setting is on. For replies and forwards it marks the original header
 * and quotes the original message into the body. It then moves the header to folder 2, builds and
 * cleans the record, and saves it through the store. Invalid fields show a dialog, while a
 * successful save refreshes the screen and clears dialogs.
 */
package unnamed;

import java.util.Vector;

final class SendTask implements Runnable
{
    private final ComposeScreen session;
    
    SendTask(ComposeScreen session)
    {
        this.session = session;
    }
    
    public final void run()
    {
        ComposeScreen cs = session;
        boolean success = true;
        if (cs.isFieldValid(1) &&
            cs.isFieldValid(2) &&
            cs.isFieldValid(3)) {
            cs.saveFields();
            
            Account account = cs.store.getAccount();
            Log.debug("ACCOUNT_STATUS:" + account.accountStatus);
            boolean appendSignature = ((Boolean) account.serviceHandler.lookupSettingAt((short) 256, 0, 7)).booleanValue();
            String signature =  (String) account.serviceHandler.lookupSettingAt((short) 256, 0, 6);
            // An empty signature is never appended, even when appending is enabled.
            if (appendSignature && signature.length() != 0) {
                // only append signature if it's not included already:
                if (!cs.body.endsWith(signature)) {
                    cs.body = cs.body + "\n\n" + signature;
                }
            }
            MailHeader h = null;
            
            // A replyId of -1 means there is no original message, so no header is updated and
            // nothing is quoted.
            if (cs.header.replyId != -1) {
                h = cs.store.getHeaderById(cs.header.replyId);
                // Modes 2 and 5 mark the original as replied and mode 3 as forwarded; any other
                // mode leaves the header unchanged but still quotes the message below.
                switch (cs.mode) {
                    case 2:
                    case 5:
                        h.replied = true;
                        cs.store.updateHeader(h);
                        break;
                    case 3:
                        h.forwarded = true;
                        cs.store.updateHeader(h);
                        // For forwarded mails, include the extra recipients
                        if (cs.recipients != null) {
                            if (cs.headers == null) {
                                cs.headers = new ObjectList();
                            }
                            ChoiceList list = (ChoiceList) cs.dispatchKey(9);
                            boolean[] selected = list.getSelected();
                            // Each position in the selection array matches the same index in the
                            // recipients vector, so every checked entry adds that recipient to the
                            // headers list.
                            for (int i = 0; i < selected.length; i++) {
                                if (selected[i]) {
                                    cs.headers.add(cs.recipients.elementAt(i));
                                    Log.debug("Adding " + cs.recipients.elementAt(i));
                                }
                            }
                            if (cs.headers.size() != 0) {
                                // Store the resulting headers in the draft.
                                cs.header.hasAttachments = true;
                            }
                        }
                        
                        break;
                }
                
                MailMessage m = cs.store.getMessage(h.mailId, h.folderId);
                String[] msg = new String[3];
                msg[0] = (m.getSubject() != null) ? m.getSubject() : "";
                msg[1] = (m.getSender().getDisplayName() != null) ? m.getSender().getDisplayName() : "";
                msg[2] = (m.getDeliveryTime() != null) ? m.getDeliveryTime().toString() : "";
                cs.body += "\n" + StringUtils.format(Strings.ORIGINAL_MESSAGE_HEADER_FORMAT, msg) + "\n";
                String body = m.getBody();
                if (body == null) {
                    body = "";
                }
                // When a subject is set, it is appended in place of the original message body.
                cs.body += (cs.subject == null) ? body : cs.subject;
            }
            // The current folder is kept so that an existing draft can be put back in its folder
            // once the send copy is saved.
            short initialStatus = cs.header.folderId;
            cs.header.folderId = 2;
            // make sure our draft-form is ready for local record keeping
            cs.buildRecord();
            
            // scrub invalid addresses from message
            ComposeScreen.cleanupMessage(cs.message);
            
            Log.debug("Sending with original id:" + cs.message.getOriginalMsgId() + " orig action:" + cs.message.getOriginalMsgAction());
            if (!cs.store.saveNewMail(cs.header, cs.message)) {
                // local record keeping failed
                success = false;
            } else {
                // New drafts stay in folder 2; only an existing draft gets its old folder back and
                // is updated in the store.
                if (!cs.newDraft) {
                    cs.header.folderId = initialStatus;
                    cs.store.updateDraft(cs.header);
                }
            }
        } else {
            // Show a complaint about the form values
            success = false;
            CommandCanvas.clearDialogs();
            CommandCanvas.showDialog(Strings.INVALID_FIELDS_MESSAGE, 4096, null);
        }
        // Success stays true only when validation passed and saveNewMail succeeded; a failed save
        // shows no dialog and does not refresh the screen.
        if (success) {
            cs.refreshScreen();
            CommandCanvas.clearDialogs();
        }
    }
    
}
