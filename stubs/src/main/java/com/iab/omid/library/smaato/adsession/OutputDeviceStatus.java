// Stand-in for the OMID SDK bundled by Smaato (plain): output device (HDMI) states.
package com.iab.omid.library.smaato.adsession;

public enum OutputDeviceStatus { UNKNOWN, NOT_DETECTED }
