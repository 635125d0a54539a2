/*
 * Abstract base for a request object that holds, from construction on, its owning connection, a
 * node header, a type byte, a status holder, a codec and input and output specs, each exposed
 * through a getter. Subclasses must supply buildPayload. execute and onResult return SUCCESS
 * without doing anything unless a subclass overrides them.
 */
package unnamed;

public abstract class BaseRequest {
	private MessageConnection2	owner;
	protected NodeId				header;
	protected byte				type;
	private ShortHolder				state;
	private ItemListener			codec;
	private SyncMapStore inputSpec;
	private SyncMapStore outputSpec;
	
	public BaseRequest(MessageConnection2 conn, NodeId header, byte type, ShortHolder statusCode, ItemListener codec, SyncMapStore input, SyncMapStore output) {
		this.owner = conn;
		this.header = header;
		this.type = type;
		this.state = statusCode;
		this.codec = codec;
		this.inputSpec = input;
		this.outputSpec = output;
	}
	
	public final MessageConnection2 getOwner() {
		return owner;
	}
	
	public final NodeId getHeader() {
		return header;
	}
	
	public final byte getType() {
		return type;
	}
	
	public final ItemListener getCodec() {
		return codec;
	}
	
	public Result execute(boolean block) {
		return Result.SUCCESS;
	}

	public Result onResult(Result readSDPayload) {
		return Result.SUCCESS;
	}
	
	public final SyncMapStore getInputSpec() {
		return inputSpec;
	}
	
	public final SyncMapStore getOutputSpec() {
		return outputSpec;
	}
		
	public abstract SyncMapDataStore buildPayload();
	
	public final ShortHolder getState() {
		return state;
	}
}
