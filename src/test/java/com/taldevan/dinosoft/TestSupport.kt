package com.taldevan.dinosoft

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Gives each test what a new process has: a fresh WorkManager (the startup provider's refuses a
 * second initialisation within one JVM) and no ViewModel factory kept from an earlier
 * Application (it would create StoreViewModel on that one's files).
 */
object FreshProcess : ExternalResource() {
    override fun before() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        // _instance is a private static field of the lifecycle library, so the receiver is null;
        // if the library renames it, getDeclaredField throws and every test using AppRule fails.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

val context: Context get() = ApplicationProvider.getApplicationContext()

/** Installs a package on the device at the given version, with an icon of its own. */
fun installed(id: String, versionCode: Long) = shadowOf(context.packageManager).run {
    installPackage(
        PackageInfo().apply {
            packageName = id
            longVersionCode = versionCode
            // For example, versionCode 7 gives versionName "7.0".
            versionName = "$versionCode.0"
            applicationInfo = ApplicationInfo().apply { packageName = id }
        }
    )
    setApplicationIcon(id, ColorDrawable(Color.MAGENTA))
}

/**
 * WorkManager's test instance and a compose rule; MainActivity starts at launch() and is closed
 * after the test, so no screen of one test stays for the next.
 */
class AppRule : TestRule {
    val compose = createEmptyComposeRule()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** Starts the app and waits for its first refresh to finish with the catalog shown. */
    fun launchStore() = launch().also { waitForText("Last checked", substring = true) }

    fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    /**
     * Polls for up to 10 seconds and throws if no node matches by then, so a slower first refresh
     * fails launchStore.
     */
    fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * FreshProcess is the outer rule, so WorkManager and the factory are reset before the compose
     * rule starts and before any activity is launched.
     */
    override fun apply(base: Statement, description: Description): Statement = RuleChain
        .outerRule(FreshProcess)
        .around(compose)
        .apply(object : Statement() {
            override fun evaluate() = try {
                base.evaluate()
            } finally {
                // This runs even when the test throws, so a failed test still closes every
                // activity it launched.
                scenarios.forEach { it.close() }
            }
        }, description)
}

/** Clicks the button [label] on the row of the app named [row]. */
fun AppRule.click(label: String, row: String) = compose.onNode(hasButton(label, row)).performClick()

/** The button [label] on the row of the app named [row]. */
fun hasButton(label: String, row: String) = hasText(label) and hasParent(hasAnyChild(hasText(row)))
