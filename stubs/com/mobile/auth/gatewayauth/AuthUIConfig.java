/* Part of the stand-in for the carrier one-tap phone login SDK (see PhoneNumberAuthHelper). */
package com.mobile.auth.gatewayauth;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The login page's layout, kept as the builder was given it. */
public final class AuthUIConfig {
    /**
     * The settings are only stored here: no method reads them back and no login page is drawn from
     * them, whereas the SDK lays out its login page from this config.
     */
    private final Map<String, Object> values;

    private AuthUIConfig(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder put(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setDialogWidth(int value) { return put("dialogWidth", value); }
        public Builder setDialogHeight(int value) { return put("dialogHeight", value); }
        public Builder setDialogBottom(boolean value) { return put("dialogBottom", value); }
        public Builder setDialogOffsetX(int value) { return put("dialogOffsetX", value); }
        public Builder setDialogOffsetY(int value) { return put("dialogOffsetY", value); }
        public Builder setDialogAlpha(float value) { return put("dialogAlpha", value); }
        public Builder setPageBackgroundDrawable(Drawable value) { return put("pageBackground", value); }
        public Builder setStatusBarColor(int value) { return put("statusBarColor", value); }
        public Builder setBottomNavColor(int value) { return put("bottomNavColor", value); }
        public Builder setLightColor(boolean value) { return put("lightColor", value); }
        public Builder setNavColor(int value) { return put("navColor", value); }
        public Builder setNavText(String value) { return put("navText", value); }
        public Builder setNavTextColor(int value) { return put("navTextColor", value); }
        public Builder setNavTextSizeDp(int value) { return put("navTextSizeDp", value); }
        public Builder setNavTypeface(Typeface value) { return put("navTypeface", value); }
        public Builder setNavReturnHidden(boolean value) { return put("navReturnHidden", value); }
        public Builder setNavReturnImgDrawable(Drawable value) { return put("navReturnImg", value); }
        public Builder setNavReturnImgWidth(int value) { return put("navReturnImgWidth", value); }
        public Builder setNavReturnImgHeight(int value) { return put("navReturnImgHeight", value); }
        public Builder setLogoHidden(boolean value) { return put("logoHidden", value); }
        public Builder setNumberColor(int value) { return put("numberColor", value); }
        public Builder setNumberSizeDp(int value) { return put("numberSizeDp", value); }
        public Builder setNumFieldOffsetY(int value) { return put("numFieldOffsetY", value); }
        public Builder setSloganTextColor(int value) { return put("sloganTextColor", value); }
        public Builder setSloganTextSizeDp(int value) { return put("sloganTextSizeDp", value); }
        public Builder setSloganOffsetY(int value) { return put("sloganOffsetY", value); }
        public Builder setLogBtnText(String value) { return put("logBtnText", value); }
        public Builder setLogBtnTextColor(int value) { return put("logBtnTextColor", value); }
        public Builder setLogBtnTextSizeDp(int value) { return put("logBtnTextSizeDp", value); }
        public Builder setLogBtnHeight(int value) { return put("logBtnHeight", value); }
        public Builder setLogBtnWidth(int value) { return put("logBtnWidth", value); }
        public Builder setLogBtnBgStateListDrawable(Drawable value) { return put("logBtnBackground", value); }
        public Builder setLogBtnOffsetY(int value) { return put("logBtnOffsetY", value); }
        public Builder setSwitchAccHidden(boolean value) { return put("switchAccHidden", value); }
        public Builder setSwitchAccText(String value) { return put("switchAccText", value); }
        public Builder setSwitchAccTextColor(int value) { return put("switchAccTextColor", value); }
        public Builder setSwitchAccTextSizeDp(int value) { return put("switchAccTextSizeDp", value); }
        public Builder setSwitchOffsetY(int value) { return put("switchOffsetY", value); }
        public Builder setAppPrivacyOne(String name, String url) { return put("appPrivacyOne", new String[]{name, url}); }
        public Builder setAppPrivacyTwo(String name, String url) { return put("appPrivacyTwo", new String[]{name, url}); }
        public Builder setAppPrivacyColor(int base, int link) { return put("appPrivacyColor", new int[]{base, link}); }
        public Builder setPrivacyTextSize(int value) { return put("privacyTextSize", value); }
        public Builder setPrivacyMargin(int value) { return put("privacyMargin", value); }
        public Builder setPrivacyOffsetY_B(int value) { return put("privacyOffsetYBottom", value); }
        public Builder setCheckBoxWidth(int value) { return put("checkBoxWidth", value); }
        public Builder setCheckBoxHeight(int value) { return put("checkBoxHeight", value); }
        public Builder setPrivacyState(boolean value) { return put("privacyState", value); }
        public Builder setCheckboxHidden(boolean value) { return put("checkboxHidden", value); }
        public Builder setUncheckedImgDrawable(Drawable value) { return put("uncheckedImg", value); }
        public Builder setCheckedImgDrawable(Drawable value) { return put("checkedImg", value); }

        public AuthUIConfig create() { return new AuthUIConfig(values); }
    }
}
