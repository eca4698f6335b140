/*
 * Forwards friend-presence calls to an optional TapFriends library found at runtime by reflection,
 * so callers work whether or not that library is packaged. Each method looks the class up again,
 * invokes a static method with a matching signature and swallows any exception. A missing class or
 * method therefore does nothing. Both setRole overloads prefer an ISC service method when one is
 * registered and use reflection only otherwise.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.xd.xdsdk.XDCore;

import java.lang.reflect.Method;

public class TapFriendsHelper {

  private static Class getTapFriendsClass() {
    try {
      // Returns null instead of throwing when the class is absent, and every caller checks for
      // null.
      return Class.forName("com.taptap.ttos.TapFriends");
    } catch (Exception ignore) {
      return null;
    }
  }

  public static void init(Activity activity, String clientId, String username, boolean flag) {
    try {
      Class c = getTapFriendsClass();
      if (c != null) {
        Method init =
            c.getMethod("init", Activity.class, String.class, String.class, boolean.class);
        init.invoke(null, activity, clientId, username, flag);
      }
    } catch (Exception e) {
    }
  }

  public static void onResume() {
    try {
      Class c = getTapFriendsClass();
      if (c != null) {
        Method onResume = c.getMethod("onResume");
        onResume.invoke(null);
      }
    } catch (Exception e) {
    }
  }

  public static void onStop() {
    try {
      Class c = getTapFriendsClass();
      if (c != null) {
        Method onStop = c.getMethod("onStop");
        onStop.invoke(null);
      }
    } catch (Exception e) {
    }
  }

  public static void setRole(String username, String server, String roleId) {

    // The ISC route passes the current access token first. Its IscException is ignored, and the
    // reflection path is not tried after a failed ISC call.
    if (IscServiceManager.hasMethod("IscTapFriendsService", "online")) {
      try {
        IscServiceManager.service("IscTapFriendsService")
            .method("online")
            .call(XDCore.getAccessToken(), username, server, roleId);
      } catch (IscException e) {
      }
    } else {
      try {
        Class c = getTapFriendsClass();
        if (c != null) {
          Method online = c.getMethod("online", String.class, String.class, String.class, String.class);
          online.invoke(null, XDCore.getAccessToken(), username, server, roleId);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * In the profile variant, the ISC method is onlineWithProfile, but the reflected fallback is a
   * five-argument online overload.
   */
  public static void setRole(String username, String server, String roleId, String profile) {
    if (IscServiceManager.hasMethod("IscTapFriendsService", "onlineWithProfile")) {
      try {
        IscServiceManager.service("IscTapFriendsService")
            .method("onlineWithProfile")
            .call(XDCore.getAccessToken(), username, server, roleId, profile);
      } catch (IscException e) {
      }
    } else {
      try {
        Class c = getTapFriendsClass();
        if (c != null) {
          Method online =
              c.getMethod("online", String.class, String.class, String.class, String.class,
                  String.class);
          online.invoke(null, XDCore.getAccessToken(), username, server, roleId, profile);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * offline undoes setRole, and like the other methods it does nothing when the library is absent.
   */
  public static void clearRole() {
    try {
      Class c = getTapFriendsClass();
      if (c != null) {
        Method offline = c.getMethod("offline");
        offline.invoke(null);
      }
    } catch (Exception e) {
    }
  }
}
