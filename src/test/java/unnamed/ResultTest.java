package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ResultTest {

	@Test
	public void everyResultSurvivesBeingSentAndStored() throws Exception {
		Map<Integer, Result> byCode = new HashMap<Integer, Result>();
		for (Field field : Result.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) || field.getType() != Result.class) {
				continue;
			}
			Result result = (Result) field.get(null);
			int code = result.getCode();
			Result other = byCode.put(code, result);
			assertTrue(field.getName() + " shares its code with another result", other == null || other == result);
			assertSame(field.getName(), result, Result.fromByte((byte) code));
			assertEquals(field.getName(), result, new Result(code));
		}
		assertSame(Result.OK, Result.SUCCESS);
		assertSame(Result.FAILED, Result.FAILURE);
		assertSame(Result.CANCELLED, Result.CANCELED);
	}

	@Test
	public void predicatesSortResultsAsTheCallersExpect() {
		Result[] successes = {Result.OK, Result.NONE, Result.ADDED, Result.UNCHANGED, Result.REMOVED_LOCALLY, Result.PENDING};
		for (int i = 0; i < successes.length; i++) {
			Result r = successes[i];
			assertTrue(r.toString(), Result.isSuccess(r) && Result.isOk(r) && Result.succeeded(r));
			assertFalse(r.toString(), Result.isError(r) || Result.isFailure(r));
		}
		Result[] errors = {Result.FAILED, Result.NOT_FOUND, Result.CANCELLED, Result.READ_FAILED, Result.CONFLICT_RESOLVED, Result.OLD_UPDATE, Result.UNKNOWN};
		for (int i = 0; i < errors.length; i++) {
			Result r = errors[i];
			assertTrue(r.toString(), Result.isError(r) && Result.isFailure(r));
			assertFalse(r.toString(), Result.isSuccess(r) || Result.isOk(r) || Result.succeeded(r));
			assertFalse(r.toString(), Result.isTransportError(r));
		}

		// a nack reason from the transport: connection lost
		Result lost = Result.fromByte((byte) 19);
		assertTrue(Result.isError(lost) && Result.isNack(lost) && Result.isTransportError(lost));
		assertEquals(19, Result.getCode(lost));
		assertEquals(19, Result.getReasonCode(lost));
		assertTrue(Result.isRetryable(lost) && Result.shouldResend(lost));
		assertFalse(Result.isPermanent(lost));

		assertTrue(Result.isPermanent(Result.NOT_ALLOWED));
		assertFalse(Result.isRetryable(Result.FAILED));
		assertTrue(Result.shouldResend(Result.DELIVERY_FAILED));
		assertEquals(5, Result.getErrorCode(Result.DELIVERY_FAILED));
	}
}
