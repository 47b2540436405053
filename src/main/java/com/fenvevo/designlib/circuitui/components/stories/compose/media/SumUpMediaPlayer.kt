package com.fenvevo.designlib.circuitui.components.stories.compose.media

import android.graphics.Bitmap
import android.os.Handler
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.image.ImageOutput
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Interval at which the played position is read while playing.
 */
private const val POSITION_POLL_INTERVAL_MS: Long = 50

/**
 * An image that arrives this close to the end of the current item belongs to the next one.
 */
private const val NEXT_ITEM_IMAGE_MARGIN_MS: Long = 100

/**
 * An [ExoPlayer] whose state is mirrored into snapshot state, so composition follows it. The
 * mirror is refreshed on every player event.
 */
@Stable
internal class SumUpMediaPlayer(private val exoPlayer: ExoPlayer) : Player.Listener {
    private var playbackState by mutableIntStateOf(Player.STATE_IDLE)
    private var isPlaying by mutableStateOf(false)

    var currentItemIndex: Int by mutableIntStateOf(0)
        private set
    var mediaItemCount: Int by mutableIntStateOf(0)
        private set
    var duration: Duration by mutableStateOf(Duration.ZERO)
        private set

    /**
     * Set when playback failed, for example on media the device can't read or decode; cleared by
     * [retry].
     */
    var isError: Boolean by mutableStateOf(false)
        private set

    val isReady: Boolean get() = playbackState == Player.STATE_READY
    val isEnded: Boolean get() = playbackState == Player.STATE_ENDED
    val isLoadingState: Boolean get() = playbackState == Player.STATE_BUFFERING

    /**
     * Ready to play but held, by the user or at the end of an item.
     */
    val isPaused: Boolean get() = isReady && !isPlaying

    var playWhenReady: Boolean
        get() = exoPlayer.playWhenReady
        set(value) {
            exoPlayer.playWhenReady = value
        }

    init {
        exoPlayer.addListener(this)
    }

    fun playingState(): Boolean = isPlaying

    fun setMediaItems(mediaItems: List<MediaItem>) = exoPlayer.setMediaItems(mediaItems)

    fun prepare() = exoPlayer.prepare()

    fun setPauseAtEndOfMediaItems(pauseAtEndOfMediaItems: Boolean) {
        exoPlayer.pauseAtEndOfMediaItems = pauseAtEndOfMediaItems
    }

    fun play() = exoPlayer.play()

    fun pause() = exoPlayer.pause()

    // The index and count are read first, so a composable asking this follows item changes.
    fun hasNextMediaItem(): Boolean = currentItemIndex >= 0 && mediaItemCount > 0 && exoPlayer.hasNextMediaItem()

    fun hasPreviousMediaItem(): Boolean = currentItemIndex >= 0 && mediaItemCount > 0 && exoPlayer.hasPreviousMediaItem()

    fun seekToNextMediaItem() = exoPlayer.seekToNextMediaItem()

    fun seekToPreviousMediaItem() = exoPlayer.seekToPreviousMediaItem()

    /**
     * The played position of the current item in ms, read every [POSITION_POLL_INTERVAL_MS] while
     * playing and once on every state change.
     */
    @Composable
    fun currentPositionState(): Long {
        val position by produceState(exoPlayer.currentPosition, isPlaying, playbackState, currentItemIndex) {
            value = exoPlayer.currentPosition
            while (isPlaying) {
                delay(POSITION_POLL_INTERVAL_MS)
                value = exoPlayer.currentPosition
            }
        }
        return position
    }

    /**
     * Clears the error and prepares the current item again, then plays it.
     */
    fun retry() {
        isError = false
        exoPlayer.prepare()
        exoPlayer.play()
    }

    fun setRepeatable(isRepeatable: Boolean) {
        exoPlayer.repeatMode = if (isRepeatable) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
    }

    fun setVideoSurfaceView(surfaceView: SurfaceView?) = exoPlayer.setVideoSurfaceView(surfaceView)

    fun addListener(listener: Player.Listener) = exoPlayer.addListener(listener)

    private var imageOutput: (Bitmap) -> Unit = {}
    private var pendingImage: Bitmap? = null
    private val applicationHandler = Handler(exoPlayer.applicationLooper)

    /**
     * Sends the images of image items to [output] on the application thread. The next item's image
     * can be rendered just before the player reports the move to that item; arriving at the end of
     * the current item, it is held until the player's next events have been reported, so it comes
     * after that item's start.
     */
    fun setImageOutput(output: (Bitmap) -> Unit) {
        imageOutput = output
        exoPlayer.setImageOutput(
            object : ImageOutput {
                override fun onImageAvailable(presentationTimeUs: Long, bitmap: Bitmap) {
                    applicationHandler.post {
                        pendingImage = bitmap
                        val duration = exoPlayer.duration
                        if (duration == C.TIME_UNSET || exoPlayer.currentPosition < duration - NEXT_ITEM_IMAGE_MARGIN_MS) {
                            deliverImage()
                        }
                    }
                }

                override fun onDisabled() = Unit
            },
        )
    }

    private fun deliverImage() {
        pendingImage?.let {
            pendingImage = null
            imageOutput(it)
        }
    }

    fun release() {
        applicationHandler.removeCallbacksAndMessages(null)
        exoPlayer.release()
    }

    override fun onEvents(player: Player, events: Player.Events) {
        playbackState = exoPlayer.playbackState
        isPlaying = exoPlayer.isPlaying
        currentItemIndex = exoPlayer.currentMediaItemIndex
        mediaItemCount = exoPlayer.mediaItemCount
        duration = exoPlayer.duration.takeIf { it != C.TIME_UNSET }?.milliseconds ?: Duration.ZERO
        deliverImage()
    }

    override fun onPlayerError(error: PlaybackException) {
        isError = true
    }
}

/**
 * Creates and remembers a [SumUpMediaPlayer] for this composition and releases it on leaving.
 *
 * @param isRepeatable plays the items again from the first after the last one.
 * @param onRenderFirstFrame receives the picture of an image item once it is decoded.
 * @param onMediaItemStart called whenever another item becomes current.
 */
@Composable
internal fun rememberMediaPlayerState(
    isRepeatable: Boolean,
    onRenderFirstFrame: (ImageBitmap) -> Unit,
    onMediaItemStart: () -> Unit,
): SumUpMediaPlayer {
    val context = LocalContext.current
    val currentOnRenderFirstFrame by rememberUpdatedState(onRenderFirstFrame)
    val currentOnMediaItemStart by rememberUpdatedState(onMediaItemStart)
    val player = remember(context) { SumUpMediaPlayer(ExoPlayer.Builder(context).build()) }
    DisposableEffect(player) {
        player.addListener(
            object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = currentOnMediaItemStart()
            },
        )
        player.setImageOutput { currentOnRenderFirstFrame(it.asImageBitmap()) }
        onDispose { player.release() }
    }
    SideEffect { player.setRepeatable(isRepeatable) }
    return player
}
