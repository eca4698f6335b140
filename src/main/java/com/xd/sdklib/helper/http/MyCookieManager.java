package com.xd.sdklib.helper.http;

import java.net.CookieManager;

/**
 * The cookie store of the SDK's HTTP client (AsyncHttpClient sets its policy and installs it).
 */
public class MyCookieManager extends CookieManager {
}
