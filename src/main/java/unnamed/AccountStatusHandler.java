/*
 * Reacts to negative acknowledgements and status messages for accounts found by the low byte of
 * the message's destination address; handleNack ignores messages for unknown accounts. handleNack
 * first acts on a few codes, some of which return at once, then checks the account's status: at
 * status 3 some codes take the connection offline, and at status 6 most opcodes restore status 3
 * and online. handleStatus brings each of the account's data-store entries online and sets its
 * connection state to 1.
 */
package unnamed;

public final class AccountStatusHandler {
	
	public final void handleNack(Source nack, byte data) {
		Account account = CoreClient.getDatabase().getAccount(nack.getDestinationAddress().getLowByte());
		if(account == null) return;
		switch (data) {
		case 49:
			Log.warn("TODO - reauthenticate code missing.");
			break;
		// Code 16 with opcode 5 only marks the account down; otherwise it reports the lost
		// connection and falls through to the status checks, so at status 3 it also goes offline.
		case 16:
			if(nack.getOpcode() == 5) {
				account.markDown((byte) 2);
				return;
			}
			Log.warn("Connection to " + nack.getSourceAddress() + " lost endpointStatus:" + account.connectionState);
			UiBridge.showMessage(4096, StringUtils.format(Strings.connectionLostFormat, new String[]{account.accountName}));
			break;
		case 69:
			Log.info("Received nack " + data + ", key renewal required.");
			break;
		case 25:
			// Relogin is flagged only when the account has an address and is not busy; both
			// branches return, skipping the status checks.
			if(account.address != null && !account.isBusy()) {
				Log.error("Client account " + account.accountName + " relogin required, unable to route data");
                Log.debug("From:" + nack.getSourceAddress() + " current:" + account.address);
				account.setAccountStatus((byte) 4);
				NodeId n = new NodeId(account.address);
				n.clearLowByte((byte) 0x00);
				if(account.getNotifier() != null)
					account.getNotifier().notifyAddress(n);
			} else {
				Log.error("Error, account " + account.accountName + " with null address received Z7_TRANSPORT_NACK_RELOGIN_REQUIRED");
			}
			return;
		case 67:
			Log.error("Client account " + account.accountName + " subscription has expired, unable to route data");
			UiBridge.showAlert(new int[]{128});
			account.setAccountStatus((byte) 6);
			account.setOnline(false);
			return;
		}
		// Codes 16, 49 and 69 that did not return above also arrive here. Example: status 6, data
		// 18, opcode 1 resets status to 3 and online; opcodes 2, 3 and 7 fall through to the final
		// check.
		byte status;
		if((status = account.accountStatus) == 3) {
			switch (data) {
			case 16:
			case 48:
			case 49:
			case 50:
				Log.info("Received nack: " + data + " for packet, flagging account " + account.accountName + " connection as down, leaving pending data as is");
				account.setOnline(false);
				return;
			case 18:
			case 19:
			case 23:
			case 26:
			case 66:
			case 68:
				Log.info("Received nack: " + data + " for packet, flagging account " + account.accountName + " connection as down and timing out all pending data");
				account.setOnline(false);
				return;
			}
		} else if(status == 6) {
			switch (nack.getOpcode()) {
			case 2:
			case 3:
			case 7:
				break;
			default:
				account.setAccountStatus((byte) 3);
				account.setOnline(true);
				return;
			}	
		}
		if (nack.getOpcode() == 2) {
			Log.info("Received nack: " + data + " for packet for account " + account.accountName + ", ignoring for now");
		}
	}
	
	public final void handleStatus(Source status) {
		Account account = CoreClient.getDatabase().getAccount(status.getDestinationAddress().getLowByte());
		Log.debug("Status message received from "+status.getSourceAddress()+" for account #"+status.getDestinationAddress().getLowByte()+" ("+account+")");
		if(null != account ) {
			int [] keys;
			int key;
            if(null != account.dataStores && null != (keys=account.dataStores.getIds())) {            	
				for( int k=0 ; k < keys.length ; k++ ){
					key = keys[k];
					ContentSyncHandler endpoint = account.getEntry(key);
					endpoint.setOnline(true);
				}
			}
			account.setConnectionState( (byte) 1 );
		}
	}
}
