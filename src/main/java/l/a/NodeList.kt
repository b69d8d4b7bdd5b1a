/*
 * The list form of an incomplete job state: an always-active head of a lock-free linked list that
 * returns itself as its list. getString walks the ring and prints only its JobNode entries.
 */
package l.a

import l.a.a.LockFreeLinkedListHead
import l.a.a.LockFreeLinkedListNode

class NodeList : LockFreeLinkedListHead(), Incomplete {
    override fun isActive(): Boolean = true
    override fun getList(): NodeList? = this
    /**
     * Node details are printed only when DebugKt.DEBUG is set.
     */
    override fun toString(): String = if (DebugKt.DEBUG) getString("Active") else super.toString()

    /**
     * Produces e.g. "List{Active}[a, b]"; only JobNode nodes are listed.
     */
    fun getString(state: String): String {
        val sb = StringBuilder()
        sb.append("List{$state}[")
        var first = true
        // The walk starts after the head; an empty list yields "List{Active}[]".
        var node = getNext() as LockFreeLinkedListNode
        // The list is circular with this as head, so the walk stops on returning here.
        while (node != this) {
            if (node is JobNode<*>) {
                if (first) first = false else sb.append(", ")
                sb.append(node)
            }
            node = node.getNextNode()
        }
        sb.append("]")
        return sb.toString()
    }
}
