/*
 * Plays a muted opening video on a black full-screen stage, then replaces it with a still poster
 * and artwork and runs the supplied panel callback. play builds the stage, the hidden texture and
 * the skip pill, then posts a deadline. The deadline runs at once when animators are disabled on
 * API 26+, and after 6300 ms otherwise. When the texture's surface appears, a MediaPlayer is
 * prepared asynchronously. Completion, player errors, setup exceptions, the skip button and the
 * deadline all call finish, which the finished flag lets run only once.
 */
package com.pelverel.sengineaiapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

final class PreConsentOpening implements TextureView.SurfaceTextureListener {
    private static final String MOTION = "public/mobile-opening/motion/";
    private final Activity activity;
    private final Runnable showPanel;
    private final FrameLayout stage;
    private final TextureView film;
    private final TextView skip;
    private MediaPlayer player;
    private Surface surface;
    private boolean finished;
    private int videoWidth;
    private int videoHeight;
    /**
     * Kept as one field so that the same Runnable instance that was posted can later be matched by
     * removeCallbacks.
     */
    private final Runnable deadline = this::finish;
    /**
     * Static, so artworkTheme reports the mode seen by the most recently constructed opening, and
     * "day" before any is constructed.
     */
    private static boolean nightArtwork;

    static String artworkTheme() {
        return nightArtwork ? "night" : "day";
    }

    private PreConsentOpening(Activity activity, FrameLayout host, Runnable showPanel) {
        this.activity = activity;
        nightArtwork = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        this.showPanel = showPanel;

        stage = new FrameLayout(activity);
        stage.setBackgroundColor(Color.BLACK);
        host.addView(stage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        film = new TextureView(activity);
        film.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Stays transparent until the first frame renders (the info listener sets alpha 1), so the
        // black stage shows instead of an empty texture.
        film.setAlpha(0f);
        film.setSurfaceTextureListener(this);
        stage.addView(film, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        skip = new TextView(activity);
        // Only a first locale with language "zh" gets the Chinese label; every other language gets
        // "Skip".
        skip.setText(activity.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("zh")
                ? "跳过"
                : "Skip");
        skip.setTextSize(15f);
        skip.setGravity(Gravity.CENTER);
        skip.setTextColor(Color.WHITE);
        skip.setFocusable(true);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xC4212522);
        pill.setCornerRadius(dp(22));
        skip.setBackground(pill);
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(dp(68), dp(44), Gravity.TOP | Gravity.END);
        skipParams.setMargins(dp(14), dp(10), dp(14), 0);
        stage.addView(skip, skipParams);
        skip.setOnClickListener(view -> finish());
    }

    static PreConsentOpening play(Activity activity, FrameLayout host, Runnable showPanel) {
        PreConsentOpening opening = new PreConsentOpening(activity, host, showPanel);
        // With system animations off, the deadline runs on the next loop pass, which skips the
        // video entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            opening.stage.post(opening.deadline);
        } else {
            opening.stage.postDelayed(opening.deadline, 6300);
        }
        return opening;
    }

    private int dp(int value) {
        // Example: at density 2.75, dp(22) gives round(60.5) = 61 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns null when the asset can't be opened; decodeStream can also yield null, so callers
     * must check.
     */
    private Bitmap bitmap(String path) {
        try (InputStream stream = activity.getAssets().open(MOTION + path)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException ignored) {
            return null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // If skip or the deadline already ran before the surface arrived, no player is created.
        if (finished) return;
        try (AssetFileDescriptor video = activity.getAssets().openFd(MOTION + "senclub-entry-v42.mp4")) {
            surface = new Surface(texture);
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setDataSource(video.getFileDescriptor(), video.getStartOffset(), video.getLength());
            player.setVolume(0f, 0f);
            player.setOnVideoSizeChangedListener((mediaPlayer, sourceWidth, sourceHeight) -> {
                videoWidth = sourceWidth;
                videoHeight = sourceHeight;
                crop();
            });
            player.setOnPreparedListener(mediaPlayer -> {
                if (!finished) mediaPlayer.start();
            });
            player.setOnInfoListener((mediaPlayer, what, extra) -> {
                if (!finished && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) film.setAlpha(1f);
                return false;
            });
            player.setOnCompletionListener(mediaPlayer -> finish());
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                finish();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException exception) {
            finish();
        }
    }

    private void crop() {
        int width = film.getWidth();
        int height = film.getHeight();
        // Sizes are zero before layout or before the video reports its size; the size-change
        // callbacks retry later.
        if (width == 0 || height == 0 || videoWidth == 0 || videoHeight == 0) return;
        // The ratio of video aspect to view aspect; for example, 1920x1080 in a 1080x2340 view
        // gives about 3.85. The x axis is then scaled 3.85 and y stays 1, restoring the video's
        // proportions and cropping its sides about the centre.
        float scale = (videoWidth * (float) height) / (videoHeight * (float) width);
        Matrix matrix = new Matrix();
        matrix.setScale(Math.max(1f, scale), Math.max(1f, 1f / scale), width / 2f, height / 2f);
        film.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        crop();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        releasePlayer();
        // Returning true lets the TextureView release the SurfaceTexture itself once the player
        // and Surface are gone.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    boolean finish() {
        // Repeat calls return false and change nothing.
        if (finished) return false;
        finished = true;
        stage.removeCallbacks(deadline);
        releasePlayer();
        stage.removeView(film);
        stage.removeView(skip);
        // The poster sits beneath the artwork; if it fails to load, the artwork is drawn over the
        // black stage alone.
        Bitmap poster = bitmap("senclub-entry-v38-poster.webp");
        if (poster != null) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            image.setImageBitmap(poster);
            stage.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        stage.addView(new EntryHomeArtwork(activity, nightArtwork), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The panel is not shown for an activity that is finishing or destroyed.
        if (!activity.isFinishing() && !activity.isDestroyed()) showPanel.run();
        return true;
    }

    /**
     * Because finished is set, a later finish returns false, and a surface that arrives afterward
     * creates no player.
     */
    void dispose() {
        // Stops playback and the pending deadline without showing the panel.
        finished = true;
        stage.removeCallbacks(deadline);
        releasePlayer();
    }
}
