/*
 * Keeps the client's transport settings in one IntObjectMap that is saved to and loaded from
 * persistent storage. Slot 1 holds the public key and slot 2 the certificate, both from
 * KeyProvider; slot 3 holds the relay address, slot 4 the relay's ProfileRecord and slot 5 a map
 * of known endpoints. The constructor fills the slots, then merges over them any saved copy whose
 * record id is kept as generic info 10001. saveSettings writes the whole map back and stores the
 * returned id there. The class also builds the device Profile and hands out sequence numbers.
 */
package unnamed;

public final class TransportSettings {

	/**
	 * Maps a NodeId to a local instance id for getInstanceId; access is synchronized on the map
	 * itself.
	 */
	public ObjectMap2 instanceIdMap;

	public IntObjectMap store;

    /**
     * Next value of nextId; it starts at 1 and, being a short, wraps after 32767 to -32768.
     */
    private short counter = 1;


    static TransportSettings instance;

    TransportSettings() {
        instanceIdMap = new ObjectMap2();
        store = new IntObjectMap();
		
		// Prepare a record for storing endpoint information.
		store.put(5, new ObjectMap2());

        // Load keys
        Object pair[] = KeyProvider.loadKeys();
        store.put(1, (byte[]) pair[1]);
        store.put(2, (byte[]) pair[0]);
		
		Integer i = (Integer) CoreClient.getInstance().getGenericInfo(10001);
		// Only a positive record id is loaded; with none stored, the defaults above are kept and
		// nothing is saved until the next saveSettings.
		if (i != null && i.intValue() > 0) {
			// Attempt to load SDTransportSettings from persistent memory.
			try {
				IntObjectMap decoded = (IntObjectMap) Persistence.load(8, 0, i.intValue());
				if (decoded != null) {
					// Saved entries are merged over the defaults just set.
					store.putAll(decoded);
				} else {
					// A record id that loads as null is rewritten from the current defaults.
					saveSettings();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * With no relay address set, returns a new NodeId built from CoreClient.DEFAULT_ADDRESS; that
	 * value is not stored.
	 */
	public final NodeId getRelayInfo() {
		NodeId info = (NodeId) store.get(3);
		if (info == null) {
			return new NodeId(CoreClient.DEFAULT_ADDRESS, 0, (byte) 0);
		}
		
		return info;
	}

	/** The client's own 7TP address, as the relay gave it (setRelayInfo). */
	public final NodeId getLocalNodeId() {
		return getRelayInfo();
	}

	public final NodeId getNodeAddress() {
		return getRelayInfo();
	}

    /**
     * Stores the address and profile in slots 3 and 4 and saves at once, so they persist.
     */
    public final void setRelayInfo(NodeId address, ProfileRecord dataInfo) {
		Log.debug("setRelayInfo():" + address + "," + dataInfo);
        
        this.store.put(3, address);
        this.store.put(4, dataInfo);
        this.saveSettings();
        Log.info("SDTransportSettings.setRelayInfo. Saved relayinfo and client address");
    }
	
	/**
	 * Records the endpoint profile under a key made of the node id's high and low parts and the
	 * instance id; e.g. high 1, low 2 and instance 5 give "1 2X5". The matching account, if any,
	 * also gets the address and profile, and it is saved only while it is not verified. Always
	 * returns SUCCESS.
	 */
	public final Result setEndpointInfo(byte instanceId, NodeId endpoint, boolean newUser, ProfileRecord endpointInfo) {
		String key = "" + endpoint.getHigh() + " " + endpoint.getLow() + "X" + instanceId;
		ObjectMap2 knownEndpoints = this.store.getRecord(5);
		knownEndpoints.put(key, endpointInfo);
		
		saveSettings();
		
		Log.debug("SDTransportSettings.setEndpointInfo new_user " + newUser + " local instance ID " + instanceId + " address " + endpoint
				+ " endpointInfo " + endpointInfo);
		
		Account account = CoreClient.getDatabase().findAccount(instanceId);
		if (account != null) {
			Log.info("Account address set");
			account.address = endpoint;
			account.storage = endpointInfo;
			
			if (!account.verified) {
				CoreClient.getDatabase().saveAccount(account);
			}
		} else {
			Log.debug("setEndpointInfo not related to any account id:" + instanceId);
		}
		
		return Result.SUCCESS;
	}

	/**
	 * Looks the profile up in order. A node that MessageTypeCheck accepts gets the relay's profile
	 * from slot 4. Otherwise the account's stored profile is used, then the known-endpoints entry
	 * under the same key form as setEndpointInfo. Returns null when none of these has one.
	 */
	public final ProfileRecord getEndpointInfo(byte instanceId, NodeId nodeId) {
        Log.info("SDTransportSettings.getEndpointInfo() for " + nodeId + " localInstance:" + instanceId);
        
        if (MessageTypeCheck.isAcceptable(nodeId)) {
            // This is a virtual relay endpoint.
            Log.info("Using relayInfo");
            return (ProfileRecord) this.store.get(4);
        } else {
			// Attempt to find the account.
            Account account = CoreClient.getDatabase().findAccount(instanceId);

            if (account != null && account.storage != null) {
                Log.info("Endpoint found from Account:" + account.accountName + " ID:" + account.accountId + " info:" + account.storage);
                return account.storage;
            } else {
				// Check the knownEndpoints record
                String key = "" + nodeId.getHigh() + " " + nodeId.getLow() + "X" + instanceId;
				ObjectMap2 knownEndpoints = this.store.getRecord(5);
                ProfileRecord endpointInfo = (ProfileRecord) knownEndpoints.get(key);
				
				if (endpointInfo != null) {
                    Log.info("Endpoint found from KnowndEndpoints:");
                    return endpointInfo;
                }
				
                Log.info("Endpoint not found, knownEndpoints:" + knownEndpoints);
				return null;
            }
        }
    }
	
	public final byte[] getPublicKey() {
		return (byte[]) this.store.get(1);
	}
	
	public final byte[] getCertificate() {
		return (byte[]) this.store.get(2);
	}

    /**
     * Builds the Profile for this device. Feature 64 is always listed, the other values come from
     * CoreClient and Strings, and attributes 109 and 108 are set after creation. The session
     * manager, if present, is refreshed before the values are read.
     */
    public final Profile createProfile() {

        // Check if we are on a low-memory phone
        ObjectList featureList = new ObjectList(2);
        long memSize = Runtime.getRuntime().totalMemory();

        Log.trace("Updating profile. Total memory of " + memSize + " ... ");

        // Feature 32 is only advertised when the device has more than 1.8 MB of memory
        if (memSize > 1800000L) {
            featureList.add(new Short((short) 32));
        }

        featureList.add(new Short((short) 64));

        if (CoreClient.getSessionManager() != null) {
            CoreClient.getSessionManager().refresh();
        }
        
        String deviceId = CoreClient.getInstance().getDeviceId();
        String appName = Strings.APP_NAME + " (" + Strings.APP_VERSION + ")";
        String appVendorId = (String) CoreClient.getInstance().getGenericInfo(5);
        String osName = CoreClient.getInstance().getImsi();
        String osVersion = CoreClient.getInstance().getMsisdn();
        String buildInfo = CoreClient.getInstance().getCarrierId();
        String phoneType = CoreClient.getInstance().getUsername();
        String locale = CoreClient.getInstance().getLocaleName();
        String platformInfo = Strings.PLATFORM;
        String configuration = Locales.getNativeLocale();
        String screenProfile = CoreClient.getInstance().getVersion();
        String screenSize = CoreClient.getInstance().getBuild();
        String personalInfo = "//WMA";

        CoreClient.getInstance();
        Profile profile = Profile.create(
                deviceId,
                appName,
                featureList,
                appVendorId,
                osName,
                osVersion,
                buildInfo,
                phoneType,
                locale,
                platformInfo,
                configuration,
                screenProfile,
                screenSize,
                null,
                CoreClient.getInstance().getRegion(),
                personalInfo);

        profile.setAttribute(109,
                new Integer(CoreClient.getInstance().getRevision()));
        profile.setAttribute(108,
                new Integer(CoreClient.getInstance().getRegion()));

        Log.info("Profile: " + profile);

        return profile;
    }

    /**
     * Returns 0 for an address with no recorded instance id.
     */
    public final byte getInstanceId(NodeId address) {
		synchronized (instanceIdMap) {
			Byte b = (Byte) instanceIdMap.get(address);
			if (b == null) {
				return 0;
			}
			return b.byteValue();
		}
    }

    public final short nextId() {
        return counter++;
    }

    /** The client's version, as the about text shows it. */
    public final String getVersion() {
        return CoreClient.getInstance().getVersion();
    }
	
	/**
	 * Writes the whole store. A missing record id is passed as -1, and the id Persistence returns
	 * is kept as generic info 10001 so the constructor can load it later. Failures are only
	 * printed.
	 */
	public final void saveSettings() {
		Integer i = (Integer) CoreClient.getInstance().getGenericInfo(10001);
		if (i == null) {
			i = new Integer(-1);
		}
		try {
			i = new Integer(Persistence.save(8, 0, i.intValue(), this.store));
			CoreClient.getInstance().setGenericInfo(10001, i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
