/*
 * Connects a SumUpMediaPlayer to the stories screen in Compose. A SurfaceView is built and passed
 * to the player as its video surface, and a white spinner shows while an item loads. A plain
 * function forwards retry requests to the player. The surface is handed over on update and cleared
 * with null on release.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose.media

import android.view.SurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * The video surface of [player].
 */
@Composable
internal fun SumUpMediaPlayerView(modifier: Modifier, player: SumUpMediaPlayer) {
    // factory only builds the view. The player gets it in update, which runs after factory, and
    // onRelease detaches it when the view leaves the composition.
    AndroidView(
        factory = { SurfaceView(it) },
        modifier = modifier,
        update = { player.setVideoSurfaceView(it) },
        onRelease = { player.setVideoSurfaceView(null) },
    )
}

/**
 * The spinner shown while the current item loads.
 */
@Composable
internal fun SumUpMediaStoriesLoading() {
    Box {
        // The spinner is white whatever the theme, so it stays visible over dark media, and it is
        // sized by the exa spacing token (48 dp).
        CircularProgressIndicator(modifier = Modifier.size(CircuitUi.Spaces.exa), color = Color.White)
    }
}

/**
 * Plays the current item again after an error.
 */
internal fun SumUpMediaStoriesRetry(player: SumUpMediaPlayer) {
    player.retry()
}
