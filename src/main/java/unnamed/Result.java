package unnamed;

/**
 * Outcome of an operation. Every result has a numeric code of one unsigned byte, so a
 * result can be sent to the relay and stored (getCode) and read back (fromByte):
 * <ul>
 * <li>0..15: success results (not errors);</li>
 * <li>16..127: transport errors; the code is the reason byte of a transport nack
 * (19: connection lost) and a nack reason received from the transport becomes the
 * result with that code;</li>
 * <li>128..255: errors of the client and of the sync layer.</li>
 * </ul>
 * A name that several files use for the same result (SUCCESS and OK, FAILURE and FAILED,
 * ...) refers to the same object.
 */
public final class Result {
	private static final Result[] byCode = new Result[256];

	// success
	public static final Result OK = define(0);
	public static final Result NONE = define(1);
	public static final Result PENDING = define(2);
	public static final Result IN_PROGRESS = define(3);
	public static final Result HANDLED = define(4);
	public static final Result ADDED = define(5);
	public static final Result UNCHANGED = define(6);
	public static final Result EMPTY = define(7);
	public static final Result PARTIAL = define(8);
	public static final Result REMOVED_LOCALLY = define(9);

	// transport errors: the code is the nack reason
	public static final Result NACKED = define(16);
	public static final Result NO_CONNECTION = define(19);
	public static final Result BAD_ENDPOINT_ID = define(26);
	public static final Result UNSUPPORTED_FLAGS = define(32);
	public static final Result UNSUPPORTED_CODEC = define(48);
	public static final Result NO_ENCRYPTION_KEY = define(49);
	public static final Result DECOMPRESSION_FAILED = define(50);
	public static final Result DECRYPTION_FAILED = define(51);
	public static final Result CODEC_UNAVAILABLE = define(52);
	public static final Result UNEXPECTED_RESPONSE = define(53);

	// errors
	public static final Result FAILED = define(128);
	public static final Result ERROR = define(129);
	public static final Result CANCELLED = define(130);
	public static final Result NOT_FOUND = define(131);
	public static final Result INVALID = define(132);
	public static final Result DELIVERY_FAILED = define(133);
	public static final Result READ_FAILED = define(134);
	public static final Result WRITE_FAILED = define(135);
	public static final Result INVALID_STATE = define(136);
	public static final Result INVALID_ARGUMENT = define(137);
	public static final Result UNSUPPORTED = define(138);
	public static final Result DELETE_UNSUPPORTED = define(139);
	public static final Result NOT_ALLOWED = define(140);
	public static final Result ALREADY_EXISTS = define(141);
	public static final Result LIMIT_REACHED = define(142);
	public static final Result FOLDER_FULL = define(143);
	public static final Result FOLDER_NOT_MAPPED = define(144);
	public static final Result NOT_MAPPED = define(145);
	public static final Result NOT_PRESENT = define(146);
	public static final Result ADD_FOLDER_ERROR = define(147);
	public static final Result ITEM_TOO_LARGE = define(148);
	public static final Result TOO_LARGE = define(149);
	public static final Result TOO_SMALL = define(150);
	public static final Result ABOVE_MAX = TOO_LARGE;
	public static final Result BELOW_MIN = TOO_SMALL;
	public static final Result UNKNOWN = define(153);
	public static final Result UNKNOWN_TYPE = define(154);
	public static final Result UNHANDLED = define(155);
	public static final Result OUT_OF_MEMORY = define(156);
	public static final Result RECEIVER_FAILURE = define(157);
	public static final Result REJECTED = define(158);
	public static final Result CONFLICT = define(159);
	public static final Result CONFLICT_RESOLVED = define(160);
	public static final Result OBSOLETE_UPDATE = define(161);
	public static final Result INVALID_UPDATE = define(162);
	public static final Result INVALID_OPERATION = define(163);
	public static final Result ROAMING_BLOCKED = define(164);

	// the same results under the other names the code reads
	public static final Result SUCCESS = OK;
	public static final Result success = OK;
	public static final Result FAILURE = FAILED;
	public static final Result FAIL = FAILED;
	public static final Result failed = FAILED;
	public static final Result CANCELED = CANCELLED;
	public static final Result cancelled = CANCELLED;
	public static final Result READ_ERROR = READ_FAILED;
	public static final Result DESERIALIZE_ERROR = READ_FAILED;
	public static final Result WRITE_ERROR = WRITE_FAILED;
	public static final Result SERIALIZE_ERROR = WRITE_FAILED;
	public static final Result NOT_HANDLED = UNHANDLED;
	public static final Result OLD_UPDATE = OBSOLETE_UPDATE;
	public static final Result invalidOp = INVALID_OPERATION;
	public static final Result roamingBlocked = ROAMING_BLOCKED;

	private final int code;

	public Result(int code) {
		this.code = code & 0xff;
	}

	private static Result define(int code) {
		Result result = new Result(code);
		byCode[code] = result;
		return result;
	}

	/** The result with this code (as sent or stored, or a nack reason of the transport). */
	public static Result fromByte(byte code) {
		Result result = byCode[code & 0xff];
		return result != null ? result : new Result(code);
	}

	public final int getCode() {
		return code;
	}

	public static int getCode(Result result) {
		return result.code;
	}

	public static boolean isError(Result result) {
		return result.code >= 16;
	}

	public static boolean isFailure(Result result) {
		return isError(result);
	}

	public static boolean isSuccess(Result result) {
		return !isError(result);
	}

	public static boolean isOk(Result result) {
		return !isError(result);
	}

	public static boolean succeeded(Result result) {
		return !isError(result);
	}

	public static boolean isTransportError(Result result) {
		return result.code >= 16 && result.code < 128;
	}

	/** A result made from a nack of the transport. */
	public static boolean isNack(Result result) {
		return isTransportError(result);
	}

	public static int getTransportErrorCode(Result result) {
		return result.code;
	}

	/** The nack reason byte of a transport error. */
	public static byte getReasonCode(Result result) {
		return (byte) result.code;
	}

	/** The number of an error within its range (transport or client). */
	public static int getErrorCode(Result result) {
		return result.code & 0x7f;
	}

	/** Transport errors: the operation may succeed when tried again on a working link. */
	public static boolean isRetryable(Result result) {
		return isTransportError(result);
	}

	public static boolean isPermanent(Result result) {
		return isError(result) && !isRetryable(result);
	}

	/** A delivered item whose delivery failed on the way is sent again. */
	public static boolean shouldResend(Result result) {
		return isRetryable(result) || result.code == DELIVERY_FAILED.code;
	}

	public final boolean equals(Object obj) {
		return obj instanceof Result && ((Result) obj).code == code;
	}

	public final int hashCode() {
		return code;
	}

	public final String toString() {
		return Integer.toHexString(code);
	}
}
