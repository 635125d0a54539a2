/*
 * Validates the phone's MSISDN for a scheduled task. It either sends an SMS that carries a masked,
 * Base64-encoded local node id, or makes an HTTP request and reads the number from the response.
 * Subclasses supply both transports through the two abstract methods. The outcome is stored as the
 * task's result. When SMS validation must wait for the server, the task is marked waiting, this
 * object registers itself as a listener and a timeout task built on it is scheduled, and onResult
 * later finishes the task found through requestId.
 */
package unnamed;

import java.util.Random;
import java.util.TimerTask;

public abstract class MsisdnValidator implements BooleanListener {

    /**
     * The generalized Task ID for this validation request
     */
    private int requestId;

    /**
     * A timertask to timeout the validation
     */
    private TimerTask timeoutTask;

    /**
     * Builds a 9-byte request id, a random mask byte followed by the 8 node id bytes each XORed
     * with that mask, then Base64-encodes it; with mask 0x5A a node byte 0x01 becomes 0x5B, and
     * XORing again with the first byte restores it.
     */
    private static String encodeWithMask(NodeId node) {
        Random r = new Random();
        // Only the low 8 bits of the random int are kept as the mask.
        byte mask = (byte) r.nextInt();
        byte data[] = new byte[9];
        byte[] nodeBuf = new byte[8];
        node.writeTo(nodeBuf, 0);
        data[0] = mask;

        for (int i = 0; i < nodeBuf.length; i++) {
            nodeBuf[i] ^= mask;
            data[1 + i] = nodeBuf[i];
        }
        return new String(Base64.encode(data));
    }

    /**
     * Starts a validation session using the configured protocol (SMS or HTTP)
     * and stores the outcome as the task's result.
     * <p/>
     * When the SMS validation waits for the server, the task is put into
     * waiting state and completed later by onResult or the timeout task.
     */
    public final void validate(Task t) {
        // Saved first so that onResult can later find the same task through TaskScheduler.
        requestId = t.getTaskIdInt();

        Log.debug("Starting MSISDN Validation, ");
        Result taskResult = Result.SUCCESS;

        // A task with status 3 returns at once and gets no result set.
        if (t.getStatus() == 3) {
            return;
        }
        // the validation URL may be set for this phone (MIDlet property Validation-URL)
        final String validationUrl = CoreClient.getInstance().getStringSetting("Validation-URL");
        // This overwrites the static URL, so the setting also applies to every later validation.
        if (validationUrl != null) {
            Strings.VALIDATION_URL = validationUrl;
        }
        String protocol = Strings.VALIDATION_PROTOCOL;

        NodeId localNode = CoreClient.getSettings().getLocalNodeId();
        Log.debug("Local 7tp address:" + localNode);

        String requestMuid = encodeWithMask(localNode);

        // A null or empty protocol counts as success, and nothing is sent.
        if (protocol == null || protocol.length() == 0) {
            Log.info("No validation in use");
            t.setResult(Result.SUCCESS);
            return;
        }
        if ("sms".equals(protocol.toLowerCase())) {
            if (sendValidationSms("" + Strings.VALIDATION_SMS_NUMBER, Strings.VALIDATION_SMS_PREFIX + " " + requestMuid)) {
                // When VALIDATION_WAIT_FOR_SERVER is 0, a successfully sent SMS alone counts as
                // success.
                if (Strings.VALIDATION_WAIT_FOR_SERVER == 0) {
                    taskResult = Result.SUCCESS;
                } else {
                    // Waiting for async completion from the server.
                    taskResult = Result.PENDING;
                    // The task is set to status 2 and its final outcome comes later through
                    // onResult; PENDING is still stored as its result at the end of this method.
                    TaskScheduler.setTaskStatus(t, 2);
                    // Minutes converted to milliseconds, so 5 gives 300000.
                    int timeout = Strings.VALIDATION_TIMEOUT_MINUTES * 60 * 1000;
                    Log.warn("Waiting for MSISDN validation to arrive from server");
                    // Registered before the timeout is scheduled; onResult removes this listener
                    // and cancels the timeout.
                    CoreClient.getInstance().addListener(this);
                    timeoutTask = new DialogTimeoutTask(this);
                    CoreClient.scheduleTask(timeoutTask, timeout);
                }
            } else {
                taskResult = Result.FAILED;
            }
        } else if ("http".equals(protocol.toLowerCase())) {
            String validationMsisdn = null;
            Log.debug("HTTP validation, egg?" + Config.sendMsisdn);
            // The MSISDN is sent only when the setting is exactly the string "true"; otherwise
            // null is passed.
            if ("true".equals(Config.sendMsisdn)) {
                validationMsisdn = t.getValue(1, null);
            }
            Log.debug("Validation URL: " + Strings.VALIDATION_URL + "" + requestMuid);
            Log.debug("Validation MSISDN: " + validationMsisdn);

            String response = requestValidation(Strings.VALIDATION_URL, requestMuid,
                    validationMsisdn);

            Log.debug("response:" + response);
            if (response != null) {

                // Check for an error code, and bail.
                int errorCode = 0;
                // The key is matched case-insensitively, and its value runs to the next newline or
                // the end of the text. "ErrorCode: 12\n" gives 12; a value that does not parse
                // gives -1; any code other than 0 fails the task.
                int errorCodePos = response.toLowerCase().indexOf("errorcode:");
                if (errorCodePos != -1) {
                    errorCodePos += "errorcode:".length();
                    int errorCodeEnd = response.indexOf("\n", errorCodePos);
                    if (errorCodeEnd == -1) {
                        errorCodeEnd = response.length();
                    }
                    try {
                        String errorCodeStr = response.substring(errorCodePos, errorCodeEnd).trim();
                        errorCode = Integer.parseInt(errorCodeStr);
                        Log.debug("Parsed error code: " + errorCode);
                    } catch (Exception e) {
                        errorCode = -1;
                        Log.info("error code reading error", e);
                    }
                }

                if (errorCode == 0) {
                    int spaceEnd = 0;
                    int spaceStart = 0;
                    // Try and parse MSISDN from the response
                    int msisdnStart = DateUtil.indexOfDigitStrict(response, 0, true);
                    int msisdnEnd = DateUtil.indexOfNonDigit(response, msisdnStart);
                    // A start index that is not positive falls back to 0, and an end index that is
                    // not positive falls back to the end of the response.
                    String msisdn = response.substring(
                            (msisdnStart > 0) ? msisdnStart : 0,
                            (msisdnEnd > 0) ? msisdnEnd : response.length());

                    String oldMsisdn = (String) CoreClient.getInstance().getGenericInfo(5);

                    Log.warn("Validated MSISDN over HTTP: '"
                            + msisdn
                            + "' old was: '"
                            + oldMsisdn
                            + "' IMSI was:" + Config.getImsi());
                    // An empty number fails. Otherwise the number goes to info slot 5, a true flag
                    // goes to slot 22, and the IMSI goes to slot 21 when it is supported.
                    if (msisdn.length() > 0) {
                        CoreClient.getInstance().setGenericInfo(5, msisdn);
                        CoreClient.getInstance().setGenericInfo(22, DateUtil.toBoolean(true));
                        if (Config.imsiSupported) {
                            // Save the IMSI.
                            CoreClient.getInstance().setGenericInfo(21, Config.getImsi());
                        }
                        taskResult = Result.SUCCESS;
                    } else {
                        taskResult = Result.FAILED;
                    }
                } else {
                    taskResult = Result.FAILED;
                }
            } else {
                taskResult = Result.FAILED;
            }
        } else {
            taskResult = Result.FAILED;
            Log.error("Unknown validation protocol: " + protocol);
        }

        t.setResult(taskResult);
    }

    /**
     * Called when the server has delivered the MSISDN validation confirmation
     */
    public final void onResult(boolean success) {
        // Listener removal, timeout cancellation and finishing the task all happen under this
        // object's lock.
        synchronized (this) {
            CoreClient.getInstance().removeListener(this);
            Result status = success ? Result.SUCCESS : Result.FAILED;
            Task t = TaskScheduler.getTaskById(requestId);

            if (this.timeoutTask != null) {
                this.timeoutTask.cancel();
            }
            // If the task id is no longer known, nothing is finished, but the listener and the
            // timeout are still cleared.
            if (t != null) {
                TaskScheduler.finishTask(t, status);
            }
        }
    }

    /**
     * A null response makes the validation fail.
     */
    public abstract String requestValidation(String url, String requestId, String msisdn);

    /**
     * Returning false marks the task as failed.
     */
    public abstract boolean sendValidationSms(String smsAddress, String message);

}
