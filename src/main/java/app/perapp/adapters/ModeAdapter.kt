/*
 * RecyclerView adapter with one row per Protocol constant, in declaration order. Each row shows
 * only a title, looked up as a string resource named by the protocol's configName. The row
 * matching AppSettings.getProtocol() is shaded, and its click handler is a ProtocolClickListener
 * built from the holder and the protocol.
 */
package app.perapp.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Protocol
import app.settings.AppSettings
import garuda.android.vpn.R

class ModeAdapter(
    val context: Context,
    val listener: ModeClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.view_item_image_text, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ModeViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ModeViewHolder)?.run {
            // The row position is used as an index into Protocol.values(), which matches the count
            // returned by getItemCount.
            val mode = Protocol.values()[position]
            iconView.visibility = View.GONE
            descriptionView.visibility = View.GONE

            // getIdentifier looks up the resource by name at runtime and returns 0 when no string
            // with that name exists. The elvis operator covers a null resources object.
            titleView.setText(
                context.resources?.getIdentifier(
                    mode.configName,
                    "string",
                    context.packageName
                ) ?: 0
            )

            // Rebound on every bind, so a recycled row always carries its current protocol.
            itemView.setOnClickListener(ProtocolClickListener(this, mode))

            // Highlight the currently selected protocol
            itemView.setBackgroundColor(
                if (mode == AppSettings.getProtocol()) Color.parseColor("#F1F1F1")
                else Color.WHITE
            )
        }
    }

    override fun getItemCount(): Int {
        return Protocol.values().size
    }

    inner class ModeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = itemView.findViewById(R.id.image_view)
        val titleView: TextView = itemView.findViewById(R.id.display_name)
        val descriptionView: TextView = itemView.findViewById(R.id.description)
        val listener: ModeClickListener get() = this@ModeAdapter.listener
    }

    interface ModeClickListener {
        fun onModeSelected(protocol: Protocol)
    }
}
