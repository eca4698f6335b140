package com.tds.moment;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;

/**
 * The Moment calls other SDKs make through ISC under these names; initSdk registers it.
 */
@IscService("TapMoment")
public class IscTapMomentService {

    @IscMethod("openTapMoment")
    public static void openTapMoment(TapTapMomentSdk.Config config, String tapId) {
        TapTapMomentSdk.openUserMomentById(config, tapId);
    }
}
