package l.a

import l.a.a.h_2
import l.a.a.j

class l1 : h_2(), x0 {
    override fun a(): Boolean = true
    override fun d(): l1? = this
    /**
     * Node details are printed only when d0.a is set.
     */
    override fun toString(): String = if (d0.a) n("Active") else super.toString()

    /**
     * Produces e.g. "List{Active}[a, b]"; only f1 nodes are listed.
     */
    fun n(state: String): String {
        val sb = StringBuilder()
        sb.append("List{$state}[")
        var first = true
        var node = h() as j
        // The list is circular with this as head, so the walk stops on returning here.
        while (node != this) {
            if (node is f1<*>) {
                if (first) first = false else sb.append(", ")
                sb.append(node)
            }
            node = node.i()
        }
        sb.append("]")
        return sb.toString()
    }
}
