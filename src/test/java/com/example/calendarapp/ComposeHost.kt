package com.example.calendarapp

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** The app's manifest does not list createComposeRule's host activity: it is added before [compose] starts it. */
fun withComposeHost(compose: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    // As the outer rule this runs first, so the activity is registered before the compose rule
    // launches it.
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // An entry the package manager already has is left untouched.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(compose)
