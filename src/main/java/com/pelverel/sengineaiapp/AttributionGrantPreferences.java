/*
 * Backs AttributionGrantState with the private SharedPreferences file
 * senclub.attribution-grant.v1, under the keys state and namespace. A missing state reads as "",
 * which the grant state treats as never saved, and a missing namespace reads as null.
 */
package com.pelverel.sengineaiapp;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the attribution grant in SharedPreferences, saved synchronously. */
final class AttributionGrantPreferences {
  private AttributionGrantPreferences() {}

  static AttributionGrantState open(Context context) {
    SharedPreferences preferences = context
        .getSharedPreferences("senclub.attribution-grant.v1", Context.MODE_PRIVATE);
    return new AttributionGrantState(new AttributionGrantState.Store() {
      @Override public String state() { return preferences.getString("state", ""); }

      @Override public String namespace() { return preferences.getString("namespace", null); }

      @Override public boolean save(String state, String namespace) {
        // commit writes synchronously and returns whether the write succeeded, so a failed save
        // reaches beginExplicit and withdraw as false. Both keys go in one edit.
        return preferences.edit().putString("state", state).putString("namespace", namespace).commit();
      }
    });
  }
}
