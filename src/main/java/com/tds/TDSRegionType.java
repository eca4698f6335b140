package com.tds;

/** The region a TDS app is set up for: CN (China mainland) or IO (international). */
public enum TDSRegionType {
  CN, IO
}
