package de.qualadex.airvox

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.robolectric.shadows.ShadowLooper

/**
 * Launches MainActivity as the launcher does. AndroidViewModelFactory keeps the first Application
 * in a static field, but Robolectric makes a new one for each test: the factory forgets the old
 * one first, so the view model gets this test's preferences and connectivity.
 */
fun launchMain(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The detail text of a status row: the text right below its label. */
fun ComposeTestRule.detail(label: String): String {
    val labelBottom = onNodeWithText(label).fetchSemanticsNode().boundsInRoot.bottom
    return onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .single { it.boundsInRoot.top == labelBottom }
        .config[SemanticsProperties.Text].joinToString()
}

/** The slider whose range ends at [end]. */
private fun ComposeTestRule.slider(end: Float) = onNode(SemanticsMatcher("slider to $end") {
    it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == end
})

fun ComposeTestRule.setSlider(end: Float, value: Float) {
    slider(end).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
}

fun ComposeTestRule.sliderValue(end: Float) =
    slider(end).fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current

/**
 * Runs what is due on the main looper until [done] holds, waiting for UDP in between: a bounded
 * poll that leaves Robolectric's clock where it is.
 */
fun pumpUntil(done: () -> Boolean) {
    repeat(250) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("not reached within 5 s")
}
