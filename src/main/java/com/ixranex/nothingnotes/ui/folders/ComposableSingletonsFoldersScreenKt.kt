package com.ixranex.nothingnotes.ui.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The casts from composableLambdaInstance's result to plain function types are unchecked, and this
 * suppression keeps them from raising warnings.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$FoldersScreenKt` {

    /**
     * Each value is built once when the object is first used, then shared by every caller, so
     * these lambdas must not capture per-call state. Passing false creates the instance untracked,
     * which suits a block that never changes.
     */
    internal val `lambda-1`: (Composer, Int) -> Unit = composableLambdaInstance(
        -2014989737,
        false,
        `ComposableSingletons$FoldersScreenKt$1`
    ) as (Composer, Int) -> Unit

    /**
     * Entries typed with a RowScope receiver can only be used where a RowScope is supplied, and
     * cannot replace the (Composer, Int) entries.
     */
    internal val `lambda-2`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        874004407,
        false,
        `ComposableSingletons$FoldersScreenKt$5`
    ) as (RowScope, Composer, Int) -> Unit
    internal val `lambda-3`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -255818156,
        false,
        `ComposableSingletons$FoldersScreenKt$6`
    ) as (RowScope, Composer, Int) -> Unit
    internal val `lambda-4`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -1603951726,
        false,
        `ComposableSingletons$FoldersScreenKt$7`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda-5`: (Composer, Int) -> Unit = composableLambdaInstance(
        2147340333,
        false,
        `ComposableSingletons$FoldersScreenKt$8`
    ) as (Composer, Int) -> Unit

    // Rename icon — 18.dp size, Edit icon
    internal val `lambda-6`: (Composer, Int) -> Unit = composableLambdaInstance(
        -1349998505,
        false,
        @Composable {
            // The tint is read from MaterialTheme during composition, so the icon follows theme
            // changes; contentDescription gives screen readers the action name.
            Icon(
                imageVector = Icons.Outlined.Edit,
                contentDescription = "Rename",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    ) as (Composer, Int) -> Unit

    internal val `lambda-7`: (Composer, Int) -> Unit = composableLambdaInstance(
        1880001560,
        false,
        `ComposableSingletons$FoldersScreenKt$10`
    ) as (Composer, Int) -> Unit
    internal val `lambda-8`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        1818367101,
        false,
        `ComposableSingletons$FoldersScreenKt$11`
    ) as (RowScope, Composer, Int) -> Unit
    internal val `lambda-9`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        1233595451,
        false,
        `ComposableSingletons$FoldersScreenKt$12`
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda-10`: (Composer, Int) -> Unit = composableLambdaInstance(
        1249176342,
        false,
        `ComposableSingletons$FoldersScreenKt$2`
    ) as (Composer, Int) -> Unit
    internal val `lambda-11`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -1617300344,
        false,
        `ComposableSingletons$FoldersScreenKt$3`
    ) as (RowScope, Composer, Int) -> Unit
    internal val `lambda-12`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -1547652470,
        false,
        `ComposableSingletons$FoldersScreenKt$4`
    ) as (RowScope, Composer, Int) -> Unit
}
