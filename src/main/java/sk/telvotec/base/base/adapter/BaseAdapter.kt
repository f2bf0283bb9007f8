/*
 * Adapts a replaceable list of items to a RecyclerView. Subclasses supply the row layout for each
 * view type, the holder for an inflated row and the binding of one item. The base handles
 * inflation, counting and an optional click callback on each row.
 */
package sk.telvotec.base.base.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter over a list of items. Subclasses give the row layout, make the view holder
 * from the inflated row and bind one item to it.
 */
abstract class BaseAdapter<ITEM, VH : RecyclerView.ViewHolder>(protected val context: Context) :
    RecyclerView.Adapter<VH>(), BaseRVAdapter<ITEM, VH> {

    /**
     * Null until setData is called, and the count is zero meanwhile.
     */
    protected var items: List<ITEM>? = null
    private var onItemClick: OnItemClick<ITEM>? = null

    abstract fun createViewHolder(view: View, viewType: Int): VH

    @LayoutRes
    abstract fun getLayoutXml(viewType: Int): Int

    abstract fun onBindViewHolder(holder: VH, item: ITEM)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        createViewHolder(LayoutInflater.from(context).inflate(getLayoutXml(viewType), parent, false), viewType)

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items!![position]
        // The listener captures the item at bind time and is attached only if a callback is set at
        // that moment. Rows bound earlier gain it only when they are bound again.
        onItemClick?.let { callback -> holder.itemView.setOnClickListener { callback.onItemClick(item) } }
        onBindViewHolder(holder, item)
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun getData(): List<ITEM>? = items

    override fun setData(list: List<ITEM>) {
        // The given list itself is kept, and every row is redrawn.
        items = list
        notifyDataSetChanged()
    }

    override fun setOnClickCallback(onItemClick: OnItemClick<ITEM>) {
        this.onItemClick = onItemClick
    }

    interface OnItemClick<ITEM> {
        fun onItemClick(item: ITEM)
    }
}
