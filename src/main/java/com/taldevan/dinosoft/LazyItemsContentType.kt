package com.taldevan.dinosoft

/** Maps a list index to the content type of the item at that index. */
class LazyItemsContentType(
    private val contentType: (AppRowState) -> Any?,
    private val items: List<AppRowState>,
) : (Int) -> Any? {
    /**
     * Index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
