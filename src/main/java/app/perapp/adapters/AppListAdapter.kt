/*
 * RecyclerView adapter that shows NavItems as rows with icon, title and tag. setApps swaps in a
 * whole new list and redraws every row. On each bind, the row's click handler is set to a
 * ServerClickListener built from the holder and that row's item. The holder exposes the adapter's
 * listener.
 */
package app.perapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.NavItem
import garuda.android.vpn.R

class AppListAdapter(
    context: Context,
    val listener: AppClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Exposed as a plain field so Java callers can read or replace the list directly.
     */
    @JvmField
    var apps = ArrayList<NavItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.view_item_image_text, parent, false)
        // Full width and content height are set because the view is inflated without attaching to
        // the parent.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? AppViewHolder)?.run {
            val app = apps[position]
            iconView.setImageDrawable(app.icon)
            titleView.text = app.title
            descriptionView.text = app.tag

            // A new listener is set on every bind, so a recycled row never keeps the previous
            // item's handler.
            itemView.setOnClickListener(ServerClickListener(this, app))
        }
    }

    override fun getItemCount(): Int {
        return apps.size
    }

    fun setApps(apps: ArrayList<NavItem>) {
        // The list is kept by reference, not copied; the caller should not change it afterwards
        // without notifying.
        this.apps = apps
        notifyDataSetChanged()
    }

    inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = itemView.findViewById(R.id.image_view)
        val titleView: TextView = itemView.findViewById(R.id.display_name)
        val descriptionView: TextView = itemView.findViewById(R.id.description)
        val listener: AppClickListener get() = this@AppListAdapter.listener
    }

    interface AppClickListener {
        fun onAppSelected(app: NavItem)
    }
}
