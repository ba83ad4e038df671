package com.taldevan.dinosoft

/** Returns null for any item. */
object LazyItemsNullKey : (Any?) -> Nothing? {
    /**
     * Returning null makes the list use no explicit key for these items.
     */
    override fun invoke(item: Any?): Nothing? = null
}
