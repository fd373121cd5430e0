/*
 * Keeps the two consent button labels as ready-made composable lambdas. Each button passes one in
 * as its row content instead of drawing text itself. Both lambdas are built once, when the object
 * is first used.
 */
package com.pelratix.yaya.yaya_flutter.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared contents of the consent screen's two buttons.
object ConsentButtonLabels {
    /**
     * One shared lambda per label. Both buttons use the same 15sp medium text, so a style change
     * must be made in both places.
     */
    internal val disagreeButtonContent: @Composable RowScope.() -> Unit = {
        Text("不同意", fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }

    internal val agreeButtonContent: @Composable RowScope.() -> Unit = {
        Text("同意", fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
