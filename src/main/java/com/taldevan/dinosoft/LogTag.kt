/*
 * Log tag shared by the package's logging calls, so their events can be filtered under one name.
 */
package com.taldevan.dinosoft

const val TAG = "DinoSoft"
