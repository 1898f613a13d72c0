package de.qualadex.airvox

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import org.robolectric.shadows.ShadowLooper

/** The detail text of a status row: the text right below its label. */
fun ComposeTestRule.detail(label: String): String {
    val labelBottom = onNodeWithText(label).fetchSemanticsNode().boundsInRoot.bottom
    return onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .single { it.boundsInRoot.top == labelBottom }
        .config[SemanticsProperties.Text].joinToString()
}

/** The slider whose range ends at [end]. */
fun ComposeTestRule.slider(end: Float) = onNode(SemanticsMatcher("slider to $end") {
    it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == end
})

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
