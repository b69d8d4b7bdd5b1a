/*
 * BaseAdapter for a list of VpnServers. Each row shows a flag drawable, found by resource name
 * from the server's country code, and the server's display name. Rows reuse convertView and keep a
 * ServerRowHolder in the view's tag, so findViewById runs only when a new row is inflated.
 */
package app.perapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.model.VpnServer
import com.android.freevpn.MyApplication
import garuda.android.vpn.R

class ServerListAdapter(
    context: Context,
    @JvmField var servers: Array<VpnServer>
) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount() = servers.size
    override fun getItem(position: Int) = servers[position]
    /**
     * Every item reports id 0, so item ids cannot tell rows apart.
     */
    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        val holder: ServerRowHolder

        if (view == null) {
            view = inflater.inflate(R.layout.view_server, parent, false)
            holder = ServerRowHolder(view)
            view.tag = holder
        } else {
            // A recycled view always carries the holder set when it was inflated.
            holder = view.tag as ServerRowHolder
        }

        // A null country code becomes an empty name. A name with no matching drawable yields
        // identifier 0.
        holder.flagView.setImageResource(
            MyApplication.getInstance().resources.getIdentifier(
                servers[position].countryCode ?: "", "drawable",
                MyApplication.getInstance().packageName
            )
        )
        holder.labelView.text = servers[position].displayName
        return view
    }

    class ServerRowHolder(view: View) {
        val flagView: ImageView = view.findViewById(R.id.imageFlag)
        val labelView: TextView = view.findViewById(R.id.labelServerName)
    }
}
