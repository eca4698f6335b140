// Stand-in for the TapTap login SDK: the region its accounts belong to.
package com.taptap.sdk;

public enum RegionType {
    CN, IO
}
