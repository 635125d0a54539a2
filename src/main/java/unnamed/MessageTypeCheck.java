/*
 * Rejects a non-null node id whose low value is 4, 9, or 14 or more.
 */
package unnamed;

public final class MessageTypeCheck {
	
	public static boolean isAcceptable(NodeId nodeId){
		if(nodeId!=null&&(nodeId.getLow()>=14 || nodeId.getLow() ==4 || nodeId.getLow() ==9 || nodeId.getLow() ==14)){
			return false;
		}
		return true;	
	}
	
	
	
	
}
