package app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment

/**
 * The live home's channel grid ("Vue"): the channels of the group shown. A focused channel shows
 * its programme on now in the details; a click plays the channel live.
 */
class LiveChannelGridAdapter(private val fragment: EpgFragment) : RecyclerView.Adapter<ChannelViewHolder>() {

    override fun getItemCount(): Int = fragment.programManager.channels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_tv_navigator, parent, false)
        return ChannelViewHolder(view).apply {
            logoView = view.findViewById(R.id.channel_logo)
            nameView = view.findViewById(R.id.channel_name)
        }
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = fragment.programManager.channels[position]
        holder.nameView.text = channel.name
        Glide.with(holder.itemView).load(channel.logoUrl).placeholder(R.drawable.ic_channels).error(R.drawable.ic_channels).into(holder.logoView)
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) fragment.programManager.currentProgram(channel.id)?.let { fragment.onProgramSelected(it) }
        }
        // An entry with no programme opens the channel live.
        holder.itemView.setOnClickListener { fragment.openProgram(ProgramEntry(-1, channel, 0L, 0L, null, null, null), null) }
    }
}
