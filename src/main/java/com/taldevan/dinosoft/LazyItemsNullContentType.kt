package com.taldevan.dinosoft

/** Returns null for any item. */
object LazyItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same, default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
