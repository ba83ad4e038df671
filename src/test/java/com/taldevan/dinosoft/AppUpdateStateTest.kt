/*
 * Pins the four outcomes of appUpdateState for catalog version 3. The installed codes are none, 2,
 * 3 and 4.
 */
package com.taldevan.dinosoft

import org.junit.Assert.assertEquals
import org.junit.Test

class AppUpdateStateTest {
    @Test
    fun comparesInstalledWithCatalogVersion() {
        assertEquals(AppUpdateState.NotInstalled, appUpdateState(null, 3))
        assertEquals(AppUpdateState.UpdateAvailable, appUpdateState(2, 3))
        assertEquals(AppUpdateState.Current, appUpdateState(3, 3))
        assertEquals(AppUpdateState.NewerThanCatalog, appUpdateState(4, 3))
    }
}
