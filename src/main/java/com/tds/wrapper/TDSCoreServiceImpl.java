/*
 * Adapts TdsInitializer behind the TDSCoreService interface: each method logs its name, then
 * delegates. Both init overloads build a TdsConfig from the activity's application context and the
 * client id. The three-argument overload also sets a region, CN when isCN is true and IO
 * otherwise.
 */
package com.tds.wrapper;

import android.app.Activity;

import com.tds.TDSRegionType;
import com.tds.TdsConfig;
import com.tds.TdsInitializer;
import com.tds.common.log.Logger;

public class TDSCoreServiceImpl implements TDSCoreService {
    private final Logger logger = Logger.getCommonLogger();
    private static final String TAG = "TDSCoreServiceImpl";

    public TDSCoreServiceImpl() {
    }

    @Override
    public void enableMoment(Activity activity) {
        logger.i(TAG, "enableMoment");
        TdsInitializer.enableMoment(activity);
    }

    @Override
    public void enableTapDB(Activity activity, String appId, String channelId) {
        logger.i(TAG, "enableTapDB");
        TdsInitializer.enableTapDB(activity, appId, channelId);
    }

    @Override
    public void init(Activity activity, String clientId) {
        logger.i(TAG, "init");
        TdsInitializer.init(new TdsConfig.Builder()
                .appContext(activity.getApplicationContext())
                .clientId(clientId)
                .build());
    }

    @Override
    public void init(Activity activity, String clientId, boolean isCN) {
        logger.i(TAG, "init");
        // For example, isCN false gives TDSRegionType.IO; the two-argument init sets no region
        // type on the builder.
        TDSRegionType regionType = isCN ? TDSRegionType.CN : TDSRegionType.IO;
        TdsInitializer.init(new TdsConfig.Builder()
                .appContext(activity.getApplicationContext())
                .clientId(clientId)
                .regionType(regionType)
                .build());
    }
}
