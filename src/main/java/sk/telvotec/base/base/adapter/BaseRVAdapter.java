/*
 * Generic RecyclerView adapter contract exposing its item list and an item-typed click callback.
 */
package sk.telvotec.base.base.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BaseRVAdapter<ITEM, VIEW_HOLDER extends RecyclerView.ViewHolder> {

    /**
     * May return null, so callers must handle it.
     */
    @Nullable List<ITEM> getData();

    void setData(@NotNull List<? extends ITEM> list);

    void setOnClickCallback(@NotNull BaseAdapter.OnItemClick<ITEM> onItemClick);
}
