/*
 * Full-screen host for the forum web UI. onCreate reads the launch intent; when type is "forum" or
 * "common_webview", it locks orientation and adds a ForumFragment configured from the intent
 * extras. For "forum" only, it broadcasts an appear action on creation and a disappear action on
 * destruction through the local broadcast manager. Back presses are offered to the fragment first.
 */
package com.taptap.forum;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.taptap.forum.forum.ForumFragment;
import com.tds.moment.AndroidBug5497Workaround;

import java.io.Serializable;

public class TapTapActivity extends FragmentActivity {


  private String mType;

  private Fragment current;

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
  }

  @Override
  public void onBackPressed() {

    try {
      if (current != null && current instanceof ForumFragment) {
        // back() returning true means the fragment consumed the press. False lets the activity
        // handle it and clears the reference.
        if (!((ForumFragment) current).back()) {
          super.onBackPressed();
          current = null;
        }
        return;
      }

    } catch (Exception e) {
      // On any exception, the press falls through to the default back handling below.
      current = null;
    }


    current = null;
    super.onBackPressed();

  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(ForumUtils.getLayoutId(this, "tap_forum_sdk_activity_container"));
    AndroidBug5497Workaround.assistActivity(this);


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      getWindow().setAttributes(lp);
    }

    if (getIntent() != null) {
      mType = getIntent().getStringExtra("type");

      if (mType != null) {

        if (mType.equals("forum") || mType.equals("common_webview")) {
          String appId = getIntent().getStringExtra("app_id");
          String uri = getIntent().getStringExtra("uri");
          Serializable webLanguage = getIntent().getSerializableExtra("locale");
          String site = getIntent().getStringExtra("site");
          // The default of 0 selects sensor landscape; only 1 selects portrait.
          int orientation = getIntent().getIntExtra("orientation", 0);
          
          setRequestedOrientation(orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
              ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

          current = new ForumFragment();

          Bundle args = new Bundle();
          args.putString("app_id", appId);
          args.putInt("orientation", orientation);
          // uri and locale are copied only when present, while site is copied even when null.
          if (uri != null) {
            args.putString("uri", uri);
          }


          if (webLanguage != null) {
            args.putSerializable("locale", webLanguage);
          }

          args.putString("site", site);

          args.putString("type", mType);

          current.setArguments(args);

          // commitAllowingStateLoss lets the add go ahead even after the state was saved, at the
          // cost of it not being restored.
          getSupportFragmentManager().beginTransaction().add(ForumUtils.getViewId(this,
              "taptap_sdk_container"), current, "forum").commitAllowingStateLoss();

        }
      }
    }

    // This check sits outside the type block, so no broadcast is sent when the intent or type is
    // missing.
    if (mType != null && mType.equals("forum")) {

      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TapTapSdk.TAP_FORUM_APPEAR_ACTION));

    }

  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // This pairs with the appear broadcast in onCreate, so listeners see matched appear and
    // disappear events for forum screens.
    if (mType != null && mType.equals("forum")) {
      LocalBroadcastManager.getInstance(this).
          sendBroadcast(new Intent(TapTapSdk.TAP_FORUM_DISAPPEAR_ACTION));
    }
  }


  @Override
  protected void onPause() {
    super.onPause();
  }

}
