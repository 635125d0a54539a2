package unnamed;

public final class SendResultCallback implements ItemListener
{
	private short messageType;
    private ProvisioningContentHandler callback;

    SendResultCallback(ProvisioningContentHandler callback, short messageType)
    {
        this.callback = callback;
        this.messageType = messageType;
    }

	public final void onAction(NodeId source, Object context)
    {
	    // only message type 14 is dispatched to the provisioning handler
	    if (messageType == 14)
	    {
		    callback.dispatchCallback(context, source, null, messageType);
	    }
    }

	public final void onActionCode(NodeId source, Object context, byte failureCode)
    {
	    // ack failed: inform callback
	    callback.dispatchCallback(
	    	context, 
	    	source, 
	    	new ServiceException(ResultCode.CODE_104, Result.NACKED, "nack reason code: " + failureCode),
			messageType);
    }

	public final void onCancel(NodeId source, Object context)
    {
	    // cancel: inform callback
	    callback.dispatchCallback(
	    	context, 
            source, 
            new ServiceException(ResultCode.CODE_105, "send timed out" ),
			messageType);
    }
}
