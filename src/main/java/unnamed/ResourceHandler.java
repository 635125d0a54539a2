/*
 * Fetches provisioning resources such as icons, images and text over a SecureSession and handles
 * the replies. processConnectors walks the connectors and enqueues a task of kind 18 for each icon
 * or resource that is missing locally or older than its provisioning date. sendProvisionRequest
 * and requestResourceInfo send command 6, sub-command 1. handleSync reads and acknowledges each
 * reply, then either stores image resources in AccountRegistry, decodes text into textResource,
 * or, for command 7, completes the waiting upgrade task.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class ResourceHandler implements StreamHandler {
	private SecureSession		connection			= null;
	public NodeId	header;
	/** The last text resource that was downloaded. */
	public String				textResource		= null;

	/**
	 * Creates a new ResourceHandler object.
	 *
	 * @param secureSession
	 *            connection
	 * @param transportSettings
	 *            not used
	 */
	public ResourceHandler(SecureSession secureSession, TransportSettings transportSettings) {
		super();
		connection = secureSession;
		// Every request sent by sendProvisionRequest carries this header.
		header = new NodeId(CoreClient.highId, 7, (byte) 0);
	}

	public final synchronized void processConnectors(ObjectList2 connectors) {
		Log.info("Retrieving resources for provisioning connectors");

		CacheIterator it = connectors.iterator();
		while (it.hasNext()) {
			// Each connector gets its own try, so an entry with unexpected types is logged and the
			// loop moves on to the next.
			try {
				IntObjectMap connector = (IntObjectMap) it.next();
				TrackedSet resources = connector.getTable(42);
				if (resources != null) {
					Log.info("Connector <" + connector.get2(11) + "> resources: " + resources);
					// check the resource-id first, if it's there and not
					// cached, we need that icon now
					String id = connector.getString(49, null);
					// The icon is requested only when key 49 is set, the database lacks it and no
					// PNG of that name is bundled on the classpath; for example id "mail" is
					// skipped if /mail.png exists.
					if (connector.get2(49) != null && CoreClient.getDatabase().getResource(id) == null) {
						if (getClass().getResourceAsStream("/" + id + ".png") == null) {
							requestResource(id, "image/png");
						}
					} else {
						// Also reached when key 49 is absent.
						Log.info("We already got resource " + id + " or it's not available");
					}
					CacheIterator rit = resources.iterator();
					while (rit.hasNext()) {
						IntObjectMap resource = (IntObjectMap) rit.next();
						String rid = (String) resource.get2(43);
						Date lastModInProv = (Date) resource.get2(44);
						Date lastModInDB = CoreClient.getDatabase().getLastModified(rid);
						// A resource is refetched when the database has no date for it or an
						// earlier date than the provisioning data; equal dates keep the local
						// copy.
						if (lastModInDB == null || lastModInDB.getTime() < lastModInProv.getTime()) {
							Log.debug("Local copy for '" + rid + "' is out of date or does not exist - requesting new");
							requestResource(rid, "image");
						}
					}
				}
			} catch (ClassCastException cce) {
				Log.error("classes not what expected", cce);
			}
		}
	}

	/** The connectors a sign-in answer lists: fetch the resources they need. */
	public final void registerItems(ObjectList2 connectors) {
		processConnectors(connectors);
	}

	public final synchronized void requestResource(String id, String type) {
		// The id, the MIME type and this handler go into slots 1 to 3 of the task before it is
		// queued.
		Task task = new Task(18);
		task.put(1, id);
		task.put(2, type);
		task.put(3, this);
		task.setCheckpoint(2);
		TaskScheduler.getInstance().enqueue(task);
	}

	public final Result sendProvisionRequest(Object owner, String hostname, String username,
			String password, ObjectList2 connectors) {

		IntObjectMap query = new IntObjectMap();
		query.put(1, new Integer(1)); // operation
		query.put(2, new Integer(-1)); // flags
		TrackedSet iceList = new ObjectList();
		// A single entry carries the four arguments under keys 102 to 105.
		IntObjectMap ice = new IntObjectMap();
		ice.put(102, hostname);
		ice.put(103, username);
		ice.put(104, password);
		ice.put(105, connectors);
		iceList.add(ice);
		query.put(3, iceList);
		return connection.sendRequest((byte) 0, header,
				(short) 6, // original request command
				(short) 1, // sub-command
				query,
				TaskScheduler.getInstance(), owner);
	}

	public final Result handleRead(Object protocolSession, Source ph, short command,
			short subcommand, InputStream in) {
		return Result.SUCCESS;
	}

	public final Result handleWrite(Object protocolSession, Source ph, short command,
			short subcommand, InputStream in) {
		return Result.SUCCESS;
	}

	public final Result handleSync(Object protocolSession, Source ph, short command,
			short subcommand, InputStream in) {
		Task task = null;
		IntObjectMap response = null;
		// Looked up before reading, so the task can be ended with READ_ERROR if the stream fails;
		// it is null when no task matches the token.
		task = TaskScheduler.getInstance().findTaskByToken(protocolSession);
		try {
			response = (IntObjectMap) ObjectWriter.read(in);
			// The reply is acknowledged as soon as it is read, before any of it is handled.
			TaskScheduler.send(protocolSession, ph);
		} catch (IOException ioe) {
			TaskScheduler.sendWithFlags(protocolSession, ph, false, (byte) -1);
			TaskScheduler.finishTask(task, Result.READ_ERROR);
			return Result.READ_ERROR;
		}

		switch (command) {
			case 6:
				switch (subcommand) {
					case 2:
						// An error under key 0 is only logged; the entry list is still processed,
						// since each entry carries its own error.
						if (response.get2(0) != null) {
							Log.error("SDResourceContentHandler got error: " + response.get2(0));
						}
						handleResourceInfo(response);
						UiBridge.refresh();
						return Result.SUCCESS;
					default:
						UiBridge.refresh();
						return Result.SUCCESS;
				}
			case 7:
				Log.debug("Received Upgrade response command:" + subcommand);
				switch (subcommand) {
					case 2:
						try {
							if (task == null) {
								Log.debug("Task NULL for token:" + protocolSession);
								return Result.SUCCESS;
							}
							Log.debug("Got task " + task);
							// every path below must finish the task exactly once
							if (response == null) {
								Log.error("Upgrade response is null - calling done with Z7_E_FAIL");
								TaskScheduler.finishTask(task, Result.FAILURE);
								return Result.SUCCESS;
							}
							ServiceException ex = (ServiceException) response.get2(0);
							if (!ex.code.equals(ResultCode.NONE)) {
								Log.error("Upgrade response has error - calling done with Z7_E_FAIL");
								TaskScheduler.finishTask(task, Result.FAILURE);
								return Result.SUCCESS;
							}
							ObjectList2 upgrade = response.getTable(4);
							// An authId of -1 means none was sent, and in that case no upgrade
							// entry is read below.
							int authId = response.getInt(3, -1);

							CoreClient core = CoreClient.getInstance();
							// Generic info 4 becomes TRUE when authId is 0 and FALSE for any other
							// value, including -1; the TRUE write is skipped when it already holds
							// TRUE.
							if (authId == 0) {
								Boolean pin;
								if ((pin = (Boolean) core.getGenericInfo(4)) == null
										|| !pin.booleanValue()) {
									core.setGenericInfo(4, BoolValues.TRUE);
								}
							} else {
								core.setGenericInfo(4, BoolValues.FALSE);
							}
							// The waiting task gets an array under key 10007: for authId 2 it is
							// {2, first upgrade entry}, for authId -1 it is {-1, null}.
							task.put(10007, new Object[] { new Integer(authId),
									authId != -1 ? upgrade.get(0) : null });
							TaskScheduler.finishTask(task, Result.SUCCESS);
							return Result.SUCCESS;
						} catch (Exception e) {
							Log.debug("Exception in upgrade task handling ", e);
							// make sure the task does not keep hanging around
							// here.
							if (task != null) {
								TaskScheduler.finishTask(task, Result.SUCCESS);
							}
							Log.warn("FAILED");
							return Result.SUCCESS;
						}
					default:
						UiBridge.refresh();
						return Result.SUCCESS;
				}
			default:
				UiBridge.refresh();
				// Only commands 6 and 7 are recognized; any other returns UNHANDLED, while unknown
				// sub-commands of those two return SUCCESS.
				return Result.UNHANDLED;
		}
	}

	private void handleResourceInfo(IntObjectMap response) {
		// Table 3 holds one map per resource, with the MIME type under key 105 and the content
		// bytes under key 108.
		ObjectList info = (ObjectList) response.getTable(3);
		CacheIterator it = info.iterator();
		IntObjectMap resource;
		String type;
		while (it.hasNext()) {
			resource = (IntObjectMap) it.next();
			if (resource.get2(0) != null) {
					Log.error("GetResourceInfo : " + resource.get2(0));
				// envelope got an error
				continue;
			}
			Log.debug(resource.get2(108).getClass().getName());
			// The branch is picked by substring of the MIME type: "image/png" registers a
			// Resource, "text/plain" fills textResource, and anything else is only logged.
			if ((type = resource.getString(105, null)).indexOf("image") != -1) {
				Resource res;
				AccountRegistry.register(res = new Resource((String) resource.get2(102),
						(String) resource.get2(105), // mime type
						(String) resource.get2(103),
						(String) resource.get2(104),
						(Date) resource.get2(106), (byte[]) resource.get2(108)));
			} else if (type.indexOf("text") != -1) {
				try {
					// Each text entry overwrites textResource, so after a reply with several only
					// the last remains.
					textResource = new String((byte[]) resource.get2(108), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.error("New string encounter exception:", e);
					// Fallback decodes with the platform default charset.
					textResource = new String((byte[]) resource.get2(108));
				}
				Log.debug("Resource string fetched. " + textResource);
			} else {
				Log.error("Resource " + type + " not handled??!");
			}
		}
	}

	public final Result requestResourceInfo(Object owner, String resourceName, String brand, String locale, ObjectList contentTypes) {
		// The name, brand and locale travel in the host, user and password slots of the
		// provisioning request.
		return sendProvisionRequest(owner, resourceName, brand, locale, contentTypes);
	}
}
