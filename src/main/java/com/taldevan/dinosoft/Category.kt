/*
 * parseCatalog maps lowercased "home" and "art" to these; any other value becomes Other.
 */
package com.taldevan.dinosoft

enum class Category(val title: String) {
    Home("Home"),
    Art("Art"),
    Other("Other"),
}
