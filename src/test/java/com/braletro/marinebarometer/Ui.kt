package com.braletro.marinebarometer

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: reads and drives every Compose root on screen (the activity and its dialog windows)
 * through their semantics trees.
 */
object Ui {
    private val roots = mutableListOf<ViewRootForTest>()

    init {
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
    }

    /** Composes the content in a fresh activity, as a test host behind the beta gate. */
    fun show(content: @Composable () -> Unit): ComponentActivity =
        start { Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(content = content) } }

    fun <T> start(launch: () -> T): T {
        roots.clear()
        return launch().also { idle() }
    }

    fun idle() {
        repeat(6) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    private fun nodes(): List<SemanticsNode> = roots.toList()
        .filter { it.view.isAttachedToWindow }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ") { it.text }

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    fun text(prefix: String): String = texts().first { it.startsWith(prefix) }

    fun has(part: String): Boolean = texts().any { part in it }

    /** Clicks the index-th clickable node whose text is the label. */
    fun click(label: String, index: Int = 0) {
        nodes().filter { it.text() == label && SemanticsActions.OnClick in it.config }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Replaces the text of the editable field whose label starts with labelPrefix. */
    fun type(labelPrefix: String, value: String) {
        nodes().first { node ->
            SemanticsActions.SetText in node.config &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(labelPrefix) }
        }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
