/*
 * Callbacks reporting action, cancel or coded action on an item.
 */
package unnamed;

// 아이템 리스너
public interface ItemListener {

    void onAction(NodeId nodeId, Object item);

    void onCancel(NodeId nodeId, Object item);
    void onActionCode(NodeId nodeId, Object item, byte actionCode);
}
