/*
 * Feeds a GridView with thumbnails of MediaItem files, which Glide loads from each item's uri
 * path, and marks each cell with a check image driven by the item's isSelected flag. Cells are
 * recycled through a ViewHolder kept in the view tag. Each cell's click goes to the
 * GridOnClickListener with its position and holder. getItem always returns null and getItemId
 * always returns 0, so callers reach items through fetchItem or items.
 */
package com.solvitra.truemobilehealth.inbox

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.solvitra.truemobilehealth.GlideApp
import com.solvitra.truemobilehealth.MediaItem
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.toggleVisible
import java.io.File

/**
 * Grid adapter showing media thumbnails with a selection mark
 *
 * @param mContext the Context used for inflating and image loading
 * @param mediaObjects the media objects to be rendered as GridView items
 * @param listener the onclick listener for this adapter
 */
class ImageAdapter(private val mContext: Context,
                   private val mediaObjects: List<MediaItem>?,
                   private val listener: GridOnClickListener) : BaseAdapter() {

    val items: List<MediaItem>?
        get() = this.mediaObjects

    /**
     * fetchItem appends to this list on every call, including repeated items and null entries.
     */
    private val selectedMedia = ArrayList<MediaItem?>()

    /**
     * A null media list counts as an empty grid with zero cells.
     */
    override fun getCount(): Int {
        mediaObjects?.let {
            return it.size
        }
        return 0
    }

    /**
     * Returns the item at position, or null when mediaObjects is null, and records the result in
     * selectedMedia; a position outside the list throws.
     */
    fun fetchItem(position: Int): MediaItem? {
        var item: MediaItem? = null
        mediaObjects?.let {
            item = mediaObjects[position]
        }
        selectedMedia.add(item)
        return item
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * The grid asks only for positions below getCount, so when mediaObjects is null this method is
     * not reached and the !! below holds.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var view: View
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (convertView == null) {
            view = inflater.inflate(R.layout.grid_child, null)
            holder = ViewHolder()
            holder.imageView = view.findViewById(R.id.image01)
            holder.imageCheck = view.findViewById(R.id.imageCheck)
            // Storing the holder in the tag lets a recycled convertView skip the findViewById
            // lookups.
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        GlideApp.with(mContext)
                .load(File(mediaObjects!![position].uri.path))
                .into(holder.imageView!!)
        // The click listener is set again on every bind, so a recycled view reports its new
        // position rather than the old one.
        view.setOnClickListener { listener.onClick(position, holder) }
        // The selection state is passed on every bind, which keeps a recycled cell from showing
        // the previous item's check mark.
        holder.imageCheck?.toggleVisible(mediaObjects[position].isSelected == true)
        return view
    }

    /**
     * Holds the thumbnail and check views of one cell; as an inner class, it also keeps a
     * reference to its adapter.
     */
    inner class ViewHolder {

        internal var imageView: ImageView? = null
        internal var imageCheck: ImageView? = null
    }
}
