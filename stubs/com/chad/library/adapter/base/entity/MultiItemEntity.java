// Stand-in for the BaseRecyclerViewAdapterHelper list library: no registry the build uses serves it; written from the app's callers.
package com.chad.library.adapter.base.entity;

/** A list item that tells which of the adapter's row layouts it uses. */
public interface MultiItemEntity {
    int getItemType();
}
