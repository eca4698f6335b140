/*
 * Groups one-method callback interfaces; XDLoginService.logout calls Logout.done whether or not
 * its server call succeeds.
 */
package com.xd.sdklib.helper;

import org.json.JSONObject;

/**
 * Completion callbacks of the XD server calls.
 */
public class XDNotification {
    public interface Logout {
        void done();
    }

    public interface CreateOrder {
        void loaded(JSONObject data);
    }

    public interface SignOrder {
        void loaded(JSONObject data);
    }

    public interface CheckSign {
        void loaded(JSONObject data);
    }
}
