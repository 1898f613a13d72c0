package de.qualadex.airvox

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText

/** The detail text of a status row: the text right below its label. */
fun ComposeTestRule.detail(label: String): String {
    val labelBottom = onNodeWithText(label).fetchSemanticsNode().boundsInRoot.bottom
    return onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .single { it.boundsInRoot.top == labelBottom }
        .config[SemanticsProperties.Text].joinToString()
}
