package com.taldevan.dinosoft

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource

/**
 * Gives each test a fresh WorkManager, as the startup provider gives each process one (the
 * provider's WorkManager refuses a second initialisation within one JVM).
 */
object TestWorkManager : ExternalResource() {
    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
    }
}
