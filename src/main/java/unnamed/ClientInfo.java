package unnamed;

/**
 * What the client knows of the service it belongs to.
 */
final class ClientInfo {

	/**
	 * Name of the service; the text table holds the account information of a
	 * service account under it.
	 */
	static String serviceName = Strings.productName;

	private ClientInfo() {
	}
}
