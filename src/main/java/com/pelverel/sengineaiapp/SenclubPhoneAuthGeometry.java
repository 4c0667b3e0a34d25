/*
 * Sizes the phone auth dialog: width is screenWidth minus 28, capped at 480; height is 376 plus 64
 * per density unit above 1, capped at screenHeight minus 24.
 */
package com.pelverel.sengineaiapp;

final class SenclubPhoneAuthGeometry {
    static int[] size(int screenWidth, int screenHeight, float density) {
        int availableWidth = Math.max(1, screenWidth - 28);
        int maximum = Math.max(1, screenHeight - 24);
        int height = Math.min(maximum, 376 + (int) (Math.max(0f, density - 1f) * 64f));
        return new int[]{Math.min(480, availableWidth), height};
    }
}
