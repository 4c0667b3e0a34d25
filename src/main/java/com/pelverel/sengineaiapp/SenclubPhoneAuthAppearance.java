/*
 * Builds the AuthUIConfig for the one-tap phone login sheet: a bottom-anchored dialog sized by
 * SenclubPhoneAuthWindow.dimensions, a dark gradient sheet, an accent login button with a pressed
 * state, and drawn icons for the return button and privacy checkbox. Vertical offsets of the
 * number, slogan, button and switch link take a tighter set when the height is under 350.
 * SheetIcon draws in a 24-unit box scaled to its bounds.
 */
package com.pelverel.sengineaiapp;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.mobile.auth.gatewayauth.AuthUIConfig;

final class SenclubPhoneAuthAppearance {
    private static final int TEXT = Color.rgb(241, 242, 233);
    private static final int MUTED = Color.rgb(172, 181, 166);
    private static final int ACCENT = Color.rgb(217, 243, 106);

    static AuthUIConfig create(Activity host, String agreementUrl, String privacyUrl) {
        float density = host.getResources().getDisplayMetrics().density;
        // dimensions returns width then height; the login button uses width - 40, so a 480 width
        // gives 440, matching the privacy margin of 20.
        int[] measured = SenclubPhoneAuthWindow.dimensions(host);
        int width = measured[0];
        int height = measured[1];
        int bottomOffset = 12;
        // A height of 340 gives offsets 48, 87, 116 and 174 instead of 68, 113, 151 and 215.
        boolean compact = height < 350;
        // The pressed state is added before the empty state set because a StateListDrawable uses
        // the first match, and the empty set matches everything.
        StateListDrawable buttonBackground = new StateListDrawable();
        buttonBackground.addState(new int[]{android.R.attr.state_pressed},
            surface(Color.rgb(199, 221, 98), 16f * density, 0));
        buttonBackground.addState(new int[]{}, surface(ACCENT, 16f * density, 0));
        GradientDrawable sheet = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{Color.argb(245, 44, 51, 43), Color.argb(245, 32, 38, 33)}
        );
        sheet.setCornerRadius(28f * density);
        // (int) truncates density, so 2.75 gives 2 and 0.75 gives 0, which max raises to 1.
        sheet.setStroke(Math.max(1, (int) density), 0x30ffffff);
        return new AuthUIConfig.Builder()
            .setDialogWidth(width).setDialogHeight(height)
            .setDialogBottom(true).setDialogOffsetX(0).setDialogOffsetY(bottomOffset)
            .setDialogAlpha(0.18f)
            .setPageBackgroundDrawable(sheet).setStatusBarColor(Color.TRANSPARENT)
            .setBottomNavColor(Color.TRANSPARENT).setLightColor(false)
            .setNavColor(Color.TRANSPARENT).setNavText("登录")
            .setNavTextColor(TEXT).setNavTextSizeDp(20).setNavTypeface(Typeface.DEFAULT_BOLD)
            .setNavReturnHidden(false).setNavReturnImgDrawable(new SheetIcon(2))
            .setNavReturnImgWidth(36).setNavReturnImgHeight(36)
            .setLogoHidden(true).setNumberColor(TEXT).setNumberSizeDp(26)
            .setNumFieldOffsetY(compact ? 48 : 68)
            .setSloganTextColor(MUTED).setSloganTextSizeDp(12)
            .setSloganOffsetY(compact ? 87 : 113)
            .setLogBtnText("本机号码一键登录").setLogBtnTextColor(Color.rgb(24, 32, 19))
            .setLogBtnTextSizeDp(16).setLogBtnHeight(48).setLogBtnWidth(width - 40)
            .setLogBtnBgStateListDrawable(buttonBackground).setLogBtnOffsetY(compact ? 116 : 151)
            .setSwitchAccHidden(false).setSwitchAccText("使用验证码登录")
            .setSwitchAccTextColor(MUTED).setSwitchAccTextSizeDp(13)
            .setSwitchOffsetY(compact ? 174 : 215)
            .setAppPrivacyOne("用户协议", agreementUrl).setAppPrivacyTwo("隐私政策", privacyUrl)
            .setAppPrivacyColor(MUTED, Color.rgb(203, 213, 180)).setPrivacyTextSize(12)
            .setPrivacyMargin(20).setPrivacyOffsetY_B(22)
            .setCheckBoxWidth(16).setCheckBoxHeight(16).setPrivacyState(false)
            .setCheckboxHidden(false).setUncheckedImgDrawable(new SheetIcon(0))
            .setCheckedImgDrawable(new SheetIcon(1)).create();
    }

    /**
     * A stroke color of 0 means no border; any border is 1 pixel wide.
     */
    private static GradientDrawable surface(int color, float radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (stroke != 0) drawable.setStroke(1, stroke);
        return drawable;
    }

    /**
     * Kind 1 is a filled accent circle with a dark tick, kind 2 a circle with a cross, and any
     * other kind only the translucent ring.
     */
    private static final class SheetIcon extends Drawable {
        private final int kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SheetIcon(int kind) {
            this.kind = kind;
        }

        @Override
        public void draw(Canvas canvas) {
            // save and restore keep the translate and scale off the caller's canvas; 36 by 36
            // bounds scale the 24-unit design by 1.5.
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(kind == 1 ? ACCENT : 0x152f382f);
            canvas.drawCircle(12f, 12f, 10f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f);
            paint.setColor(kind == 1 ? ACCENT : 0x88e5e8de);
            canvas.drawCircle(12f, 12f, 10f, paint);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (kind == 1) {
                paint.setColor(Color.rgb(24, 32, 19));
                Path check = new Path();
                check.moveTo(7f, 12f);
                check.lineTo(10.5f, 15.5f);
                check.lineTo(17f, 8.5f);
                canvas.drawPath(check, paint);
            } else if (kind == 2) {
                paint.setColor(TEXT);
                canvas.drawLine(8f, 8f, 16f, 16f, paint);
                canvas.drawLine(16f, 8f, 8f, 16f, paint);
            }
            canvas.restore();
        }

        /**
         * Alpha and color filters are ignored, and the icon reports TRANSLUCENT because its fills
         * are partly transparent.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
