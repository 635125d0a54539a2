/*
 * Stands in for the relay server's side of one client connection (the relay server can't be had):
 * the link (keep-alive, packet header, acks, NACKs, pings, status), the codecs (AES with the key agreed
 * with the client, zlib: the project's StreamCodec), and the contents the client speaks
 * (shared/notes/relay.md §1-§2):
 *   1 registration, 2/3/4 provisioning and sign-in, 6 resources, 7 upgrade check,
 *   255 settings: 255/1 = AccountServiceMessage bytes, both ways; the relay stores what it gets and
 *       sends it back (the response to a request, else a 255/1 of its own), which confirms them,
 *   256 mail, 257 calendar: sync packages, command = package type,
 *   254 data transfer (TransferChunkHandler): {1: Short content, 2: token map (1051649 item id,
 *       [1051665 file name]), 3: Integer offset, 4: Integer length, 5: byte[] data, 6: Boolean last,
 *       0: error}; commands 1 download chunk -> 2, 3 cancel download -> 4, 5 upload chunk -> 6,
 *       7 cancel upload -> 8. A message body is sent as UTF-16LE. A sent mail that names files of the phone
 *       is taken in part (PARTIAL) and gets its final result (256/5) when the last of them is uploaded.
 */
package relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AccountServiceMessage;
import unnamed.IntObjectMap;
import unnamed.IoAction;
import unnamed.KeyProvider;
import unnamed.NodeId;
import unnamed.ObjectList;
import unnamed.ObjectWriter;
import unnamed.Profile;
import unnamed.ProvisioningContentHandler;
import unnamed.ResultCode;
import unnamed.ServiceException;
import unnamed.ServiceState;
import unnamed.SettingValue;
import unnamed.Source;
import unnamed.StreamCodec;
import unnamed.Z7Setting;

final class RelayLink implements Runnable {

	private static final int KEEP_ALIVE = 0xDADA;
	private static final int MAGIC = 0x7A37;
	/** data packet flags */
	private static final int ACK_WANTED = 1, SEQUENCED = 8, REQUEST = 16, RESPONSE = 32;

	private final RelayServer server;
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final StreamCodec codec = new StreamCodec();
	private final byte[] challenge = new byte[16];
	private int nextPacketId = 1;
	/** the relay key of the client and the codecs it uses (in the order of its codec list) */
	private byte[] key;
	private List<Short> codecs = new ArrayList<Short>(Arrays.asList(new Short((short) 64)));
	/** the accounts signed in on this link, by the client's instance: user and the account's relay address */
	private final Map<Integer, String> users = new HashMap<Integer, String>();
	private final Map<Integer, NodeId> accountAddresses = new HashMap<Integer, NodeId>();
	/** "instance/content" of the accounts signed in afresh whose first sync is still to come: their whole mailbox or calendar */
	private final Set<String> firstSync = new HashSet<String>();
	private NodeId client;

	RelayLink(RelayServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	void start() {
		Thread reader = new Thread(this, "relay-link-" + socket.getPort());
		reader.setDaemon(true);
		reader.start();
	}

	void close() {
		try {
			socket.close();
		} catch (IOException ignored) {
			// closing anyway
		}
	}

	public void run() {
		try {
			// the relay speaks first: the challenge, from the directory service
			new SecureRandom().nextBytes(challenge);
			IntObjectMap data = new IntObjectMap();
			data.put(2, challenge);
			send(new NodeId(15, 1, (byte) 0), new NodeId(), nextId(), 0, 1, 1, data);
			while (true) {
				readPacket();
			}
		} catch (IOException e) {
			RelayServer.log("link closed: " + e);
		} finally {
			close();
			server.closed(this);
		}
	}

	// ---- the link ----

	private void readPacket() throws IOException {
		int marker = in.readUnsignedShort();
		if (marker == KEEP_ALIVE) {
			synchronized (out) {
				out.writeShort(KEEP_ALIVE);
				out.flush();
			}
			return;
		}
		if (marker != MAGIC) {
			throw new IOException("not a packet: " + Integer.toHexString(marker));
		}
		byte[] buf = new byte[25];
		buf[0] = (byte) (MAGIC >> 8);
		buf[1] = (byte) MAGIC;
		in.readFully(buf, 2, 23);
		Source header = new Source(buf, 2);
		if (!header.isValid()) {
			sendNack(header, 0, header.getValidationError());
			throw new IOException("invalid header: " + header);
		}
		byte[] payload = new byte[header.getPayloadSize()];
		in.readFully(payload);
		DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
		switch (header.getOpcode()) {
		case 0:
			readData(header, p);
			break;
		case 1: // ack of what the relay sent
		case 4: // partial ack
			break;
		case 2:
			RelayServer.log("NACK from " + header.getSourceAddress() + ": reason " + (payload.length >= 11 ? payload[10] : -1));
			break;
		case 3: { // ping: answer with the reply flag, echoing the list
			p.readUnsignedShort(); // the ping id, echoed as it is
			int flags = p.readUnsignedShort();
			if ((flags & 1) == 0) {
				payload[2] = (byte) ((flags | 1) >> 8);
				payload[3] = (byte) (flags | 1);
				writePacket(3, header.getDestinationAddress(), header.getSourceAddress(), payload);
			}
			break;
		}
		case 5: { // status: answered with the reply flag only; an account that is back gets what it has not been sent yet
			int id = p.readUnsignedShort();
			int flags = p.readUnsignedShort();
			if ((flags & 4) != 0) {
				writePacket(5, header.getDestinationAddress(), header.getSourceAddress(), new byte[] { (byte) (id >> 8), (byte) id, 0, 8 });
				RelayServer.User user = user(header);
				if (user != null && server.toWipe(header.getSourceAddress())) {
					wipe(user);
				} else if (user != null) {
					pushActive(header, user, user.settings);
				}
			}
			break;
		}
		default:
			sendNack(header, 0, 1);
		}
	}

	private void readData(Source header, DataInputStream p) throws IOException {
		int id = p.readUnsignedShort();
		int flags = p.readUnsignedShort() >> 2;
		if ((flags & SEQUENCED) != 0) {
			p.readShort();
		}
		List<Short> chain = new ArrayList<Short>();
		for (int n = p.readUnsignedByte(); n > 0; n--) {
			int c = p.readUnsignedByte();
			if ((c & 0xE0) == 0xE0) {
				c = c << 8 | p.readUnsignedByte();
				n--;
			}
			chain.add(new Short((short) c));
		}
		InputStream s = p;
		for (Short c : chain) {
			if (c.shortValue() != 32 && key == null) {
				sendNack(header, id, 49);
				return;
			}
			s = codec.createDecoder(c.shortValue(), key, s);
			if (s == null) {
				sendNack(header, id, 48);
				return;
			}
		}
		int content;
		int command;
		byte[] body;
		try {
			DataInputStream d = new DataInputStream(s);
			content = d.readUnsignedShort();
			command = d.readUnsignedShort();
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = d.read(b)) > 0;) {
				rest.write(b, 0, n);
			}
			body = rest.toByteArray();
			if (s instanceof IoAction) {
				((IoAction) s).execute();
			}
		} catch (IOException e) {
			RelayServer.log("cannot decode packet " + id + ": " + e);
			sendNack(header, id, 49);
			return;
		}
		if (chain.contains(new Short((short) 64))) {
			// answer in the codecs the client uses: its codec list is the descriptor reversed
			List<Short> used = new ArrayList<Short>(chain);
			java.util.Collections.reverse(used);
			codecs = used;
		}
		if ((flags & ACK_WANTED) != 0) {
			byte[] ack = { (byte) (id >> 8), (byte) id };
			writePacket(1, header.getDestinationAddress(), header.getSourceAddress(), ack);
		}
		RelayServer.log("<- " + content + "/" + command + " id " + id + " flags " + flags + " from " + header.getSourceAddress());
		handle(header, id, (flags & REQUEST) != 0, content, command, body);
	}

	private synchronized int nextId() {
		int id = nextPacketId;
		nextPacketId = nextPacketId == 0xFFFF ? 1 : nextPacketId + 1;
		return id;
	}

	private void sendNack(Source header, int id, int reason) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		d.writeShort(id);
		header.getDestinationAddress().writeTo(d);
		d.writeByte(reason);
		writePacket(2, header.getDestinationAddress(), header.getSourceAddress(), buf.toByteArray());
	}

	private void writePacket(int opcode, NodeId from, NodeId to, byte[] payload) throws IOException {
		synchronized (out) {
			new Source((byte) 1, (byte) opcode, 25 + payload.length, from, to, (byte) 0).writeTo(out);
			out.write(payload);
			out.flush();
		}
	}

	/**
	 * Sends a data packet; content 1 goes unencoded, everything else through the client's codecs with
	 * its key, built as the client builds them (MessageConnection2.sendEncoded).
	 */
	private void send(NodeId from, NodeId to, int id, int flags, int content, int command, Object data) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(buf);
		OutputStream chain = head;
		ByteArrayOutputStream descriptor = new ByteArrayOutputStream();
		if (content != 1 && key != null) {
			for (int i = codecs.size() - 1; i >= 0; i--) {
				short c = codecs.get(i).shortValue();
				chain = codec.createEncoder(c, key, chain);
				if ((c & 0xE000) != 0) {
					descriptor.write(c >> 8);
				}
				descriptor.write(c);
			}
		}
		head.writeShort(id);
		head.writeShort(flags << 2 | 1);
		head.writeByte(descriptor.size());
		head.write(descriptor.toByteArray());
		DataOutputStream d = new DataOutputStream(chain);
		d.writeShort(content);
		d.writeShort(command);
		d.write(data instanceof byte[] ? (byte[]) data : ObjectWriter.write(data));
		d.flush();
		if (chain instanceof IoAction) {
			((IoAction) chain).execute();
		}
		RelayServer.log("-> " + content + "/" + command + " id " + id + " flags " + flags + " to " + to);
		writePacket(0, from, to, buf.toByteArray());
	}

	private void respond(Source request, int id, int content, int command, Object data) throws IOException {
		send(request.getDestinationAddress(), request.getSourceAddress(), id, RESPONSE, content, command, data);
	}

	private static IntObjectMap error(ResultCode code) {
		IntObjectMap data = new IntObjectMap();
		data.put(1, new ServiceException(code));
		return data;
	}

	private static ObjectList services() {
		ObjectList list = new ObjectList();
		list.add(new Short((short) 256));
		list.add(new Short((short) 257));
		return list;
	}

	// ---- the contents ----

	private void handle(Source h, int id, boolean request, int content, int command, byte[] body) throws IOException {
		Object parsed;
		try {
			parsed = content == 255 || body.length == 0 ? null : ObjectWriter.read(body);
		} catch (IOException e) {
			RelayServer.log("cannot read " + content + "/" + command + ": " + e);
			sendNack(h, id, 0xFF);
			return;
		}
		IntObjectMap data = parsed instanceof IntObjectMap ? (IntObjectMap) parsed : new IntObjectMap();
		switch (content) {
		case 1:
			register(h, id, command, data);
			return;
		case 2:
			provision(h, id, command, data);
			return;
		case 3:
			if (command == 1) { // key exchange with the connector; the connector uses the relay key
				Object[] ephemeral = KeyProvider.generateKeyPair();
				IntObjectMap answer = new IntObjectMap();
				answer.put(6, server.publicKey);
				answer.put(7, ephemeral[1]);
				answer.put(19, ProvisioningContentHandler.encodeProfile(profile()));
				if (data.get(73) != null) {
					answer.put(73, data.get(73));
				}
				respond(h, id, 3, 2, answer);
			}
			return; // 3/3 profile update: nothing to answer
		case 4:
			if (command == 1) {
				login(h, id, data);
			} else if (command == 3) {
				server.bind(h.getSourceAddress(), null);
				users.remove(h.getSourceAddress().getLowByte() & 0xff);
			}
			return;
		case 6: { // resources: none
			IntObjectMap answer = new IntObjectMap();
			answer.put(3, new ObjectList());
			respond(h, id, 6, 2, answer);
			return;
		}
		case 7: { // upgrade check: the build of upgrade.build if it is newer than the client's (1: {3: build}), else none
			IntObjectMap answer = new IntObjectMap();
			answer.put(0, new ServiceException(ResultCode.NONE));
			long build = Long.parseLong(server.setting("upgrade.build", "0"));
			IntObjectMap version = data.getMap(1);
			if (build > (version == null ? 0 : version.getInt(3, 0))) {
				answer.put(3, new Integer(Boolean.parseBoolean(server.setting("upgrade.mandatory", "false")) ? 0 : 1));
				ObjectList builds = new ObjectList();
				builds.add(new Long(build));
				answer.put(4, builds);
			} else {
				answer.put(3, new Integer(-1));
			}
			respond(h, id, 7, 2, answer);
			return;
		}
		default:
		}
		RelayServer.User user = user(h);
		if (user == null) {
			sendNack(h, id, 25); // relogin required
			return;
		}
		if (content == 255) {
			AccountServiceMessage settings = new AccountServiceMessage();
			settings.readFrom(new ByteArrayInputStream(body));
			synchronized (user.settings) {
				user.settings.merge(settings);
			}
			// the stored settings go back as the answer, or as a package of their own to a sender that waits for none
			if (request) {
				respond(h, id, 255, 1, body);
			} else {
				send(h.getDestinationAddress(), h.getSourceAddress(), nextId(), 0, 255, 1, body);
			}
			pushActive(h, user, settings);
		} else if (content == 256 || content == 257) {
			sync(h, id, request, user, user.box(content), command, data);
		} else if (content == 254) {
			transfer(h, id, user, command, data);
		} else {
			sendNack(h, id, 24);
		}
	}

	private void register(Source h, int id, int command, IntObjectMap data) throws IOException {
		switch (command) {
		case 4: { // RegisterDiffieHellman
			byte[] clientPublic = data.getBytes(6);
			byte[] clientEphemeral = data.getBytes(7) != null ? data.getBytes(7) : clientPublic;
			byte[] proof = data.getBytes(3) == null ? null : KeyProvider.decrypt(KeyProvider.key, data.getBytes(3));
			if (!Arrays.equals(proof, challenge)) {
				respond(h, id, 1, 5, error(ResultCode.CODE_101));
				return;
			}
			if (clientPublic == null || ProvisioningContentHandler.decodeProfile(data.getBytes(19)) == null) {
				respond(h, id, 1, 5, error(ResultCode.CODE_102));
				return;
			}
			Object[] ephemeral = KeyProvider.generateKeyPair();
			byte[] staticSecret = KeyProvider.computeSharedSecret(server.privateKey, clientPublic);
			byte[] ephemeralSecret = KeyProvider.computeSharedSecret((byte[]) ephemeral[0], clientEphemeral);
			byte[] newKey = KeyProvider.deriveKey(ephemeralSecret, staticSecret, null, null);
			NodeId address = server.newClientAddress(newKey);
			IntObjectMap answer = new IntObjectMap();
			answer.put(6, server.publicKey);
			answer.put(7, ephemeral[1]);
			answer.put(19, ProvisioningContentHandler.encodeProfile(profile()));
			// the destination of the answer is the client's new address
			send(h.getDestinationAddress(), address, id, RESPONSE, 1, 5, answer);
			key = newKey;
			client = address;
			RelayServer.log("registered client " + address);
			return;
		}
		case 2: { // ChallengeResponse of a registered client
			NodeId from = h.getSourceAddress();
			byte[] known = server.clientKey(from.getHigh(), from.getLow());
			if (known == null) {
				IntObjectMap answer = error(ResultCode.CODE_101);
				send(h.getDestinationAddress(), from, nextId(), 0, 1, 8, answer);
			} else if (!Arrays.equals(KeyProvider.computeResponse(known, challenge), data.getBytes(3))) {
				send(h.getDestinationAddress(), from, nextId(), 0, 1, 10, error(ResultCode.CODE_101));
			} else {
				key = known;
				client = new NodeId(from, (byte) 0);
				RelayServer.log("client " + client + " is back");
			}
			return;
		}
		case 6: // pre-defined services are not offered
			respond(h, id, 1, 7, error(ResultCode.CODE_101));
			return;
		default:
		}
	}

	/** The relay's own profile: the codecs it speaks */
	private static Profile profile() {
		Profile p = new Profile();
		ObjectList capabilities = new ObjectList();
		capabilities.add(new Short((short) 32));
		capabilities.add(new Short((short) 64));
		p.put(Profile.KEY_CAPABILITIES, capabilities);
		p.put(Profile.KEY_APP_NAME, "relay");
		return p;
	}

	private void provision(Source h, int id, int command, IntObjectMap data) throws IOException {
		IntObjectMap answer = new IntObjectMap();
		switch (command) {
		case 1: { // connector list: the one mail connector of this relay
			IntObjectMap connector = new IntObjectMap();
			connector.put(11, server.seed.domain);
			connector.put(49, "work");
			connector.put(39, new Integer(1)); // listed on the first level of the client's connector list
			connector.put(42, new ObjectList());
			ObjectList connectors = new ObjectList();
			connectors.add(connector);
			answer.put(36, connectors);
			answer.put(27, new ObjectList()); // no accounts set up in advance for this device
			break;
		}
		case 3: // service lookup: the connector's address, beside the directory service
			answer.put(16, new Integer(h.getDestinationAddress().getHigh()));
			answer.put(17, new Integer(2));
			answer.put(10, new Short(data.getShort(10, (short) 0)));
			break;
		case 17: // mail server settings: taken as given
			answer.putAll(data);
			break;
		case 23: // URL check
			answer.put(24, data.getString(24, ""));
			break;
		case 15: // marketing mail: nothing to send
			break;
		default:
			sendNack(h, id, 24);
			return;
		}
		respond(h, id, 2, command + 1, answer);
	}

	/** Any non-empty user and password sign in; the account's address is the connector's with the client's instance */
	private void login(Source h, int id, IntObjectMap data) throws IOException {
		NodeId from = h.getSourceAddress();
		String name = null;
		int[] userKeys = { 24, 12, 1052676, 11 }; // e-mail address, user name, mail server user, account name
		for (int i = 0; i < userKeys.length && (name == null || name.length() == 0); i++) {
			name = data.getString(userKeys[i], null);
		}
		if (name == null || name.length() == 0) {
			name = server.boundUser(from);
		}
		String password = data.getString(38, data.getString(22, ""));
		if (name == null || name.length() == 0 || password.length() == 0) {
			respond(h, id, 4, 2, error(ResultCode.CODE_301));
			return;
		}
		RelayServer.User user = server.user(name);
		int instance = from.getLowByte() & 0xff;
		boolean fresh = !user.name.equals(server.boundUser(from));
		server.bind(from, user.name);
		synchronized (users) {
			users.put(instance, user.name);
			accountAddresses.put(instance, new NodeId(h.getDestinationAddress(), (byte) instance));
			if (fresh) {
				firstSync.add(instance + "/256");
				firstSync.add(instance + "/257");
			}
		}
		IntObjectMap answer = new IntObjectMap();
		answer.put(30, new Short((short) instance));
		answer.put(66, Boolean.valueOf(fresh));
		answer.put(53, services());
		answer.put(67, new IntObjectMap());
		respond(h, id, 4, 2, answer);
		RelayServer.log(user.name + " signed in on " + from);
	}

	/** The account a packet is for: signed in on this link, or earlier (kept in the state file) */
	private RelayServer.User user(Source h) {
		NodeId from = h.getSourceAddress();
		int instance = from.getLowByte() & 0xff;
		String name;
		synchronized (users) {
			name = users.get(instance);
			if (name == null && key != null && (name = server.boundUser(from)) != null) {
				users.put(instance, name);
				accountAddresses.put(instance, h.getDestinationAddress());
			}
		}
		return name == null ? null : server.user(name);
	}

	private void sync(Source h, int id, boolean request, RelayServer.User user, Mailbox box, int type, IntObjectMap pkg) throws IOException {
		ObjectList items = pkg.getTable(Mailbox.PKG_ITEMS) instanceof ObjectList ? (ObjectList) pkg.getTable(Mailbox.PKG_ITEMS) : null;
		switch (type) {
		case 3: // start full refresh
			send(h.getDestinationAddress(), h.getSourceAddress(), nextId(), REQUEST, box.content, 4, box.fullRefresh());
			break;
		case 1: // get updates
		case 8: // check for updates
			send(h.getDestinationAddress(), h.getSourceAddress(), nextId(), REQUEST, box.content, 2, box.updates());
			break;
		case 2: { // the client's changes
			List<IntObjectMap> sent = new ArrayList<IntObjectMap>();
			IntObjectMap results = box.apply(items, sent);
			if (request) {
				respond(h, id, box.content, 5, results);
			}
			for (IntObjectMap mail : sent) {
				deliver(mail, new HashMap<String, byte[]>());
			}
			if (box.content == 257) {
				SettingValue zone = user.settings.findQuaternary(new Z7Setting((short) 0, 0, 17)); // the client's time zone
				if (box.repeat(items, zone == null ? null : zone.value)) {
					server.push(user, 257); // the recurrence of its events the relay has made
				}
			}
			break;
		}
		case 6: { // get item data
			IntObjectMap answer = box.itemData(items);
			if (request) {
				respond(h, id, box.content, 7, answer);
			} else {
				send(h.getDestinationAddress(), h.getSourceAddress(), nextId(), 0, box.content, 7, answer);
			}
			break;
		}
		default: // 5 results of the relay's packages, 11 purge response
		}
	}

	/** Sends a mail, with its files, to every local mailbox it is addressed to */
	private void deliver(IntObjectMap mail, Map<String, byte[]> files) {
		int[] lists = { Seed.TO, Seed.CC, Seed.BCC, 1054753 };
		List<RelayServer.User> done = new ArrayList<RelayServer.User>();
		for (int k : lists) {
			ObjectList list = mail.getTable(k) instanceof ObjectList ? (ObjectList) mail.getTable(k) : null;
			for (int i = 0; list != null && i < list.size(); i++) {
				Object entry = list.get(i);
				String address = entry instanceof IntObjectMap ? ((IntObjectMap) entry).getString(Seed.ADDRESS, null) : null;
				RelayServer.User to = server.localUser(address);
				if (to != null && !done.contains(to)) {
					done.add(to);
					IntObjectMap copy = new IntObjectMap(mail);
					copy.put(Seed.UNREAD, Boolean.TRUE);
					to.mail.add(Mailbox.INBOX, copy).files.putAll(files);
					RelayServer.log("delivered \"" + mail.getString(Seed.SUBJECT, "") + "\" to " + to.name);
					server.push(to, 256);
				}
			}
		}
	}

	/**
	 * Each mail or calendar service that the settings make active gets the items the client has not been sent
	 * yet; an account signed in afresh gets its whole mailbox or calendar
	 */
	private void pushActive(Source h, RelayServer.User user, AccountServiceMessage services) throws IOException {
		for (int i = 0; i < services.getSecondaryCount(); i++) {
			ServiceState service = services.getSecondary((short) i);
			if ((service.getServiceId() == 256 || service.getServiceId() == 257) && service.getStatus() == 1) {
				if (firstSync.remove((h.getSourceAddress().getLowByte() & 0xff) + "/" + service.getServiceId())) {
					send(h.getDestinationAddress(), h.getSourceAddress(), nextId(), REQUEST, service.getServiceId(), 4,
							user.box(service.getServiceId()).fullRefresh());
				} else {
					push(user, service.getServiceId());
				}
			}
		}
	}

	/** The instances of a user's accounts signed in on this link */
	private List<Integer> instances(RelayServer.User user) {
		List<Integer> instances = new ArrayList<Integer>();
		synchronized (users) {
			for (Map.Entry<Integer, String> e : users.entrySet()) {
				if (e.getValue().equals(user.name)) {
					instances.add(e.getKey());
				}
			}
		}
		return instances;
	}

	/** Sends the unregister (3/4: remote wipe) from each of the user's accounts signed in on this link: @return whether it has one here */
	boolean wipe(RelayServer.User user) {
		List<Integer> instances = instances(user);
		for (Integer instance : instances) {
			try {
				send(accountAddresses.get(instance), new NodeId(client, (byte) instance.intValue()), nextId(), 0, 3, 4, new IntObjectMap());
				RelayServer.log("wipe sent to " + new NodeId(client, (byte) instance.intValue()) + " for " + user.name);
			} catch (IOException e) {
				RelayServer.log("wipe failed: " + e);
			}
		}
		return !instances.isEmpty();
	}

	/** Sends a user's pending changes to each of its accounts signed in on this link: @return whether it has one here */
	boolean push(RelayServer.User user, int content) {
		List<Integer> instances = instances(user);
		for (Integer instance : instances) {
			IntObjectMap updates = user.box(content).updates();
			if (updates.getTable(Mailbox.PKG_ITEMS).size() == 0) {
				continue;
			}
			try {
				send(accountAddresses.get(instance), new NodeId(client, (byte) instance.intValue()), nextId(), REQUEST, content, 2,
						updates);
			} catch (IOException e) {
				RelayServer.log("push failed: " + e);
			}
		}
		return !instances.isEmpty();
	}

	private void transfer(Source h, int id, RelayServer.User user, int command, IntObjectMap data) throws IOException {
		short content = data.getShort(1, (short) 0);
		IntObjectMap token = data.getMap(2) != null ? data.getMap(2) : data;
		IntObjectMap answer = new IntObjectMap();
		answer.put(1, new Short(content));
		answer.put(2, token);
		Mailbox box = user.box(content);
		Mailbox.Item item = box == null ? null : box.get(token.getInt(1051649, -1));
		switch (command) {
		case 1: { // download chunk: an attachment by its name, else the message body
			String name = token.getString(1051665, null);
			byte[] file = item == null ? null
					: name != null ? item.files.get(name) : item.data.getString(Seed.BODY, "").getBytes("UTF-16LE");
			if (file == null) {
				answer.put(0, new ServiceException(ResultCode.CODE_100));
				break;
			}
			int offset = Math.min(data.getInt(3, 0), file.length);
			int length = Math.min(data.getInt(4, 32768), file.length - offset);
			answer.put(3, new Integer(offset));
			answer.put(4, new Integer(length));
			answer.put(5, Arrays.copyOfRange(file, offset, offset + length));
			answer.put(6, Boolean.valueOf(offset + length == file.length));
			break;
		}
		case 5: { // upload chunk: kept with the item under its file name (a sent mail that waits for its files)
			byte[] chunk = data.getBytes(5);
			String name = token.getString(1051665, "upload");
			Mailbox.Item waiting = box == null ? null : box.waiting(token.getInt(1051649, -1));
			if (waiting != null) {
				item = waiting;
			}
			if (item != null && chunk != null) {
				byte[] had = data.getInt(3, 0) == 0 ? new byte[0] : item.files.get(name);
				byte[] now = Arrays.copyOf(had == null ? new byte[0] : had, (had == null ? 0 : had.length) + chunk.length);
				System.arraycopy(chunk, 0, now, now.length - chunk.length, chunk.length);
				item.files.put(name, now);
			}
			answer.put(3, new Integer(data.getInt(3, 0)));
			break;
		}
		case 3: // cancel download
		case 7: // cancel upload
			break;
		default:
			sendNack(h, id, 24);
			return;
		}
		respond(h, id, 254, command + 1, answer);
		// the last file of a waiting mail is in: the mail is sent, and the client gets its final result
		List<Mailbox.Item> sent = new ArrayList<Mailbox.Item>();
		IntObjectMap results = command == 5 && box != null ? box.complete(token.getInt(1051649, -1), sent) : null;
		if (results != null) {
			send(h.getDestinationAddress(), h.getSourceAddress(), nextId(), 0, content, 5, results);
			for (Mailbox.Item mail : sent) {
				deliver(mail.data, mail.files);
			}
		}
	}
}
