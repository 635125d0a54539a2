/*
 * Stands in for the relay server that the client signs in to and syncs with, which can't be had.
 * A small working replacement (shared/notes/relay.md §2, §3): it listens on a loopback port, keeps
 * every client's key, the accounts' mailboxes and calendars and their settings itself, and computes
 * every answer from what the client sends. It also serves the MSISDN validation URL over HTTP.
 *
 *   java -cp target/classes relay.RelayServer <port> [httpPort] [stateFile] [seedFile]
 *
 * port 0 (or httpPort 0) takes a free port; the ports in use are printed. The client keys, the
 * server's own key pair and which user is signed in on which client account are kept in stateFile
 * (default relay-state.properties in the working directory), so a registered client never
 * registers again; its property trigger.port is the UDP port of the wake-up triggers (see push). The
 * mailboxes are seeded from seedFile (default: relay-seed.txt beside this class).
 * The state file's upgrade.build and upgrade.mandatory (README) make the update check offer a build.
 */
package relay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.AccountServiceMessage;
import unnamed.EncryptOutputStream;
import unnamed.IntObjectMap;
import unnamed.KeyProvider;
import unnamed.NodeId;
import unnamed.ObjectWriter;

public final class RelayServer {

	/** Group (high part) of the addresses the relay gives its clients */
	static final int CLIENT_GROUP = 1;

	private final ServerSocket socket;
	private final HttpServer http;
	private final File stateFile;
	private final Properties state = new Properties();
	final Seed seed;
	final byte[] privateKey;
	final byte[] publicKey;
	private final Map<String, User> users = new HashMap<String, User>();
	private final List<RelayLink> links = new ArrayList<RelayLink>();

	/** One account on the relay: its mailbox, calendar and settings */
	static final class User {
		final String name;
		final Mailbox mail;
		final Mailbox calendar;
		final AccountServiceMessage settings = new AccountServiceMessage();

		User(String name, Seed seed) {
			this.name = name;
			mail = new Mailbox((short) 256, name, settings);
			calendar = new Mailbox((short) 257, name, settings);
			seed.fill(this);
		}

		Mailbox box(int content) {
			return content == 256 ? mail : content == 257 ? calendar : null;
		}
	}

	public RelayServer(int port, int httpPort, File stateFile, File seedFile) throws IOException {
		this.stateFile = stateFile;
		if (stateFile.exists()) {
			InputStream in = new FileInputStream(stateFile);
			try {
				state.load(in);
			} finally {
				in.close();
			}
		}
		if (state.getProperty("server.private") == null) {
			Object[] pair = KeyProvider.generateKeyPair();
			state.setProperty("server.private", hex((byte[]) pair[0]));
			state.setProperty("server.public", hex((byte[]) pair[1]));
			save();
		}
		privateKey = unhex(state.getProperty("server.private"));
		publicKey = unhex(state.getProperty("server.public"));
		InputStream seedIn = seedFile != null ? new FileInputStream(seedFile) : RelayServer.class.getResourceAsStream("relay-seed.txt");
		if (seedIn == null) {
			seedIn = new FileInputStream(new File(new File("stubs", "relay"), "relay-seed.txt"));
		}
		try {
			seed = new Seed(seedIn);
		} finally {
			seedIn.close();
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		socket = new ServerSocket(port, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::validateMsisdn);
		http.createContext("/wipe", this::wipe);
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public void start() {
		http.start();
		Thread acceptor = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					RelayLink link = new RelayLink(this, s);
					synchronized (links) {
						links.add(link);
					}
					link.start();
				} catch (IOException e) {
					if (!socket.isClosed()) {
						log("accept failed: " + e);
					}
				}
			}
		}, "relay-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void close() throws IOException {
		http.stop(0);
		socket.close();
		List<RelayLink> open;
		synchronized (links) {
			open = new ArrayList<RelayLink>(links);
		}
		for (RelayLink link : open) {
			link.close();
		}
	}

	void closed(RelayLink link) {
		synchronized (links) {
			links.remove(link);
		}
	}

	/** The account of a user name, made and seeded on first use */
	synchronized User user(String name) {
		String key = name.toLowerCase();
		User u = users.get(key);
		if (u == null) {
			u = new User(key, seed);
			users.put(key, u);
		}
		return u;
	}

	/** The account of an address if it is one of this relay's mailboxes */
	synchronized User localUser(String address) {
		if (address == null) {
			return null;
		}
		String key = address.toLowerCase();
		if (users.containsKey(key) || key.endsWith("@" + seed.domain)) {
			return user(key);
		}
		return null;
	}

	// ---- client registry, kept in the state file ----

	private static String clientKey(NodeId client) {
		return "client." + client.getHigh() + "." + client.getLow();
	}

	/** The state key of the account signed in on a client's instance */
	private static String signInKey(NodeId client) {
		return clientKey(client) + ".account." + (client.getLowByte() & 0xff);
	}

	synchronized NodeId newClientAddress(byte[] key) {
		int next = Integer.parseInt(state.getProperty("next", "100"));
		state.setProperty("next", Integer.toString(next + 1));
		NodeId address = new NodeId(CLIENT_GROUP, next, (byte) 0);
		state.setProperty(clientKey(address) + ".key", hex(key));
		save();
		return address;
	}

	synchronized byte[] clientKey(int high, int low) {
		String k = state.getProperty("client." + high + "." + low + ".key");
		return k == null ? null : unhex(k);
	}

	synchronized void bind(NodeId client, String user) {
		String k = signInKey(client);
		if (user == null) {
			state.remove(k);
			state.remove(k + ".wipe");
		} else {
			state.setProperty(k, user);
		}
		save();
	}

	/** A setting kept in the state file (upgrade.build, upgrade.mandatory, trigger.port) */
	synchronized String setting(String name, String otherwise) {
		return state.getProperty(name, otherwise);
	}

	/** Whether the operator asked to wipe the phone this account of a client is signed in on */
	synchronized boolean toWipe(NodeId client) {
		return state.getProperty(signInKey(client) + ".wipe") != null;
	}

	synchronized String boundUser(NodeId client) {
		return state.getProperty(signInKey(client));
	}

	/**
	 * Pushes the pending changes of a user's mailbox or calendar to every link it is signed in on; with
	 * none, wakes the clients it is signed in on (relay.md §2.11)
	 */
	void push(User user, int content) {
		reach(user, link -> link.push(user, content));
	}

	/** Hands something to the user on every link: where none has the user signed in, wakes its clients */
	private void reach(User user, Predicate<RelayLink> send) {
		List<RelayLink> open;
		synchronized (links) {
			open = new ArrayList<RelayLink>(links);
		}
		boolean reached = false;
		for (RelayLink link : open) {
			reached |= send.test(link);
		}
		if (!reached) {
			trigger(user);
		}
	}

	/** The state keys "client.<high>.<low>.account.<instance>" of the user's sign-ins */
	private synchronized List<String> signIns(String name) {
		List<String> keys = new ArrayList<String>();
		for (String k : state.stringPropertyNames()) {
			String[] part = k.split("\\.");
			if (part.length == 5 && part[3].equals("account") && name.equals(state.getProperty(k))) {
				keys.add(k);
			}
		}
		return keys;
	}

	/**
	 * Sends the sync trigger "//SV" Base64(AES with the client's key of {0: 0}) "//VS" by UDP to the
	 * trigger port on loopback (state property trigger.port, default 7072: the JAD's Trigger-Port) for
	 * each client the user is signed in on
	 */
	private synchronized void trigger(User user) {
		int port = Integer.parseInt(setting("trigger.port", "7072"));
		for (String k : signIns(user.name)) {
			String[] part = k.split("\\.");
			try {
				IntObjectMap command = new IntObjectMap();
				command.put(0, new Integer(0));
				ByteArrayOutputStream sealed = new ByteArrayOutputStream();
				EncryptOutputStream out = new EncryptOutputStream(clientKey(Integer.parseInt(part[1]), Integer.parseInt(part[2])), sealed);
				out.write(ObjectWriter.write(command));
				out.execute();
				byte[] text = ("//SV" + Base64.getEncoder().encodeToString(sealed.toByteArray()) + "//VS").getBytes("US-ASCII");
				DatagramSocket udp = new DatagramSocket();
				try {
					udp.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), port));
				} finally {
					udp.close();
				}
				log("trigger to client " + part[1] + "." + part[2] + " for " + user.name + " on udp port " + port);
			} catch (IOException e) {
				log("trigger failed: " + e);
			}
		}
	}

	private synchronized void save() {
		try {
			OutputStream out = new FileOutputStream(stateFile);
			try {
				state.store(out, "replacement relay: client keys and sign-ins");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log("cannot save " + stateFile + ": " + e);
		}
	}

	// ---- MSISDN validation (relay.md §4) ----

	/**
	 * GET ...?content=<muid>, muid = Base64(mask byte, the client's 8-byte address XOR mask), optional
	 * header "msisdn". Answers the client's number as text, or "errorcode: 1" for an unknown client.
	 */
	private void validateMsisdn(HttpExchange exchange) throws IOException {
		String answer;
		try {
			String query = exchange.getRequestURI().getRawQuery();
			String muid = null;
			for (String part : query == null ? new String[0] : query.split("&")) {
				if (part.startsWith("content=")) {
					muid = URLDecoder.decode(part.substring(8), "UTF-8");
				}
			}
			byte[] data = Base64.getDecoder().decode(muid.trim());
			byte[] node = new byte[8];
			for (int i = 0; i < 8; i++) {
				node[i] = (byte) (data[1 + i] ^ data[0]);
			}
			NodeId client = new NodeId(node, 0);
			synchronized (this) {
				if (clientKey(client.getHigh(), client.getLow()) == null) {
					answer = "errorcode: 1\n";
				} else {
					String number = exchange.getRequestHeaders().getFirst("msisdn");
					if (number == null) {
						number = state.getProperty(clientKey(client) + ".msisdn", String.format("346%08d", client.getLow()));
					}
					state.setProperty(clientKey(client) + ".msisdn", number);
					save();
					answer = number + "\n";
				}
			}
		} catch (RuntimeException e) {
			answer = "errorcode: 2\n";
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Remote wipe, asked by the operator: GET /wipe?user=<address> marks each of the user's sign-ins; a
	 * client that is connected gets the unregister at once, one that is not is woken and gets it when its
	 * account is back. The mark goes with the sign-in when the client lets the account go.
	 */
	private void wipe(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String name = query != null && query.startsWith("user=") ? query.substring(5).toLowerCase() : "";
		List<String> marked = signIns(name);
		synchronized (this) {
			for (String k : marked) {
				state.setProperty(k + ".wipe", "true");
			}
			save();
		}
		byte[] body = (marked.size() + " sign-ins of " + name + " to wipe\n").getBytes("UTF-8");
		exchange.sendResponseHeaders(marked.isEmpty() ? 404 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
		if (!marked.isEmpty()) {
			log("wipe asked for " + name);
			User user = user(name);
			reach(user, link -> link.wipe(user));
		}
	}

	// ---- helpers ----

	static String hex(byte[] b) {
		return b.length == 0 ? "" : String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static void log(String message) {
		System.out.println("[relay] " + message);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		File stateFile = new File(args.length > 2 ? args[2] : "relay-state.properties");
		File seedFile = args.length > 3 ? new File(args[3]) : null;
		RelayServer server = new RelayServer(port, httpPort, stateFile, seedFile);
		server.start();
		log("listening on 127.0.0.1:" + server.getPort() + ", MSISDN validation on http://127.0.0.1:"
				+ server.getHttpPort() + "/msisdnapi/msisdn_validation_api/setAndGetMsisdnInfo.do?content=");
	}
}
