/*
 * Static helpers for full-screen windows and intent extras. One sets immersive system UI flags on
 * a decor view, one builds layout parameters for a full-screen overlay window, and one copies an
 * intent's extras into a map.
 */
package com.veldaro.minicalendar.utils;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.BaseBundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public abstract class ActivityUtil {
  public static void setFullScreenVisibility(View decorView) {
    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
    // In sticky immersive mode, a swipe shows the hidden bars only for a moment, and they hide
    // again without the app resetting the flags.
    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // 粘性沉浸模式
    decorView.setSystemUiVisibility(uiOptions);
  }

  public static WindowManager.LayoutParams getFullScreenLayoutParams() {
    // TYPE_APPLICATION_OVERLAY needs Android 8 or later and the overlay permission.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    PixelFormat.TRANSLUCENT);
    // Anchoring at the top-left with zero offsets makes the MATCH_PARENT overlay start at the
    // screen's corner.
    lp.gravity = Gravity.LEFT | Gravity.TOP;
    lp.x = 0;
    lp.y = 0;
    return lp;
  }
  /**
   * Returns a new, mutable, possibly empty map, which is empty when the intent or its extras are
   * null. Callers such as getInitialData can therefore add keys without null checks. Values are
   * stored exactly as the bundle returns them.
   */
  public static Map getIntentExtraMap(Intent intent){
    Map map = new HashMap();
    if(intent != null && intent.getExtras() != null){
      BaseBundle bundle = intent.getExtras();
      for (String key : bundle.keySet()) {
        map.put(key, bundle.get(key));
      }
    }
    return map;
  }
}
