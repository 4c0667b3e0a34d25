/*
 * Draws the entry home screen's decorative background in density-independent units. A day or night
 * artwork bitmap is scaled over a dark fill and clipped to a slanted lower edge, then the logo and
 * wordmark are painted at fixed positions. Assets are read once in the constructor, and any that
 * fail to load are skipped in onDraw().
 */
package com.pelverel.sengineaiapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.InputStream;

/** Entry home background artwork, cropped in code, with the brand logo and wordmark. */
final class EntryHomeArtwork extends View {
    private final Bitmap art;
    private final Bitmap logo;
    private final Drawable wordmark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final boolean night;

    /**
     * The night flag picks both the artwork file and the crop geometry used in onDraw().
     */
    EntryHomeArtwork(Context context, boolean night) {
        super(context);
        this.night = night;
        art = read(context,
                "public/mobile-assets/auth/"
                        + (night ? "home-night-rest-soft-v4.webp" : "home-day-bed-landing-v5.webp"));
        logo = read(context, "public/mobile-assets/brand/sen-lime-20260930/icon-180.png");
        wordmark = context.getDrawable(R.drawable.entry_wordmark_cn);
        // Hidden from accessibility services because it only paints imagery.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Any open or decode failure returns null instead of throwing.
     */
    private static Bitmap read(Context context, String asset) {
        try (InputStream stream = context.getAssets().open(asset)) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Translucent black base fill, visible wherever the artwork is clipped away or missing.
        canvas.drawColor(0xC9000000);
        // Dividing the view size by density and then scaling the canvas by it puts every
        // coordinate below in dp.
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth() / density;
        float height = getHeight() / density;
        canvas.save();
        canvas.scale(density, density);
        if (art != null) {
            float artLeft;
            float artTop;
            float artWidth;
            float y0;
            float y1;
            if (night) {
                // Night crop: the image is 118% of the width, shifted left by 9% and lifted by 21%
                // of the width capped at 100 dp. At 360 dp wide that gives width 424.8, left -32.4
                // and top -75.6.
                artWidth = width * 1.18f;
                artLeft = -width * 0.09f;
                artTop = -Math.min(width * 0.21f, 100);
                y0 = height * 0.58f;
                y1 = height * 0.34f;
            } else {
                // The day crop is laid out on a 750-unit design width. At 375 dp the scale is 0.5,
                // giving left -130, width 512, and a top of 20% of the height minus 325.
                float scale = width / 750f;
                artLeft = -260f * scale;
                artTop = height * 0.20f - 650f * scale;
                y0 = artTop + 1266.04f * scale;
                y1 = artTop + 856.54f * scale;
                artWidth = 1024f * scale;
            }
            // The height follows the bitmap's aspect ratio, so the image is not stretched.
            float artHeight = artWidth * art.getHeight() / art.getWidth();
            // Slanted lower edge: right side ends at y1, left side at y0.
            Path clip = new Path();
            clip.moveTo(0, 0);
            clip.lineTo(width, 0);
            clip.lineTo(width, y1);
            clip.lineTo(0, y0);
            clip.close();
            canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(art, null, new RectF(artLeft, artTop, artLeft + artWidth, artTop + artHeight), paint);
            canvas.restore();
        }
        // A 40 by 40 dp logo with its top-left corner at (18, 24).
        if (logo != null) canvas.drawBitmap(logo, null, new RectF(18, 24, 58, 64), paint);
        if (wordmark != null) {
            canvas.save();
            // The 630 by 86 wordmark bounds are scaled to about 190 by 25.9 dp and placed right of
            // the logo at x 68.
            canvas.translate(68, 31.031746f);
            canvas.scale(0.3015873f, 0.3015873f);
            wordmark.setBounds(0, 0, 630, 86);
            wordmark.draw(canvas);
            canvas.restore();
        }
        // Undoes the density scale saved before drawing.
        canvas.restore();
    }
}
