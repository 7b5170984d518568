/*
 * Packs one MenuItem call's arguments into fields so that an instance, typed as a function of a
 * Composer and an int, can be kept and invoked later to repeat that call; each field must keep the
 * type and meaning of the MenuItem parameter it feeds.
 */
package com.solvovio.pasajero

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposition callback that re-runs MenuItem with the captured arguments.
class MenuItemRestart(
    @JvmField val title: String,
    @JvmField val subtitle: String,
    @JvmField val caption: String,
    @JvmField val icon: ImageVector,
    @JvmField val modifier: Modifier,
    @JvmField val onClick: () -> Unit,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // Arguments must stay in MenuItem's parameter order; the captured changed and defaults
        // ints are passed through as they are, while flags comes fresh from each re-run.
        MenuItem(title, subtitle, caption, icon, modifier, onClick, changed, defaults, composer, flags)
    }
}
