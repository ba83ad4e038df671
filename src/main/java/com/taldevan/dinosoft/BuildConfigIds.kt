/*
 * Holds the constant SELF, which equals this code's package name.
 */
package com.taldevan.dinosoft

object BuildConfigIds {
    const val SELF = "com.taldevan.dinosoft"
}
