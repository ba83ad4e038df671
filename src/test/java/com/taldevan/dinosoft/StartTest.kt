/*
 * Launches MainActivity with fresh process state and checks the first screen. The title and the
 * empty-catalog hint show, and exactly one unique "update-check" work is enqueued.
 */
package com.taldevan.dinosoft

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * FreshProcess is the outer rule, so WorkManager is reset before the compose rule starts the
     * activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshProcess).around(compose)

    @Test
    fun startShowsTheScreenAndSchedulesTheUpdateCheck() {
        compose.onNodeWithText("DinoSoft").assertExists()
        compose.onNodeWithText("No apps yet. Pull down or tap Check now.").assertExists()
        val work = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("update-check").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
