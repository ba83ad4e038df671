package com.taldevan.dinosoft

/** Maps a list index to the key of the item at that index. */
class LazyItemsKey(
    private val key: (AppRowState) -> Any,
    private val items: List<AppRowState>,
) : (Int) -> Any {
    /**
     * Index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
