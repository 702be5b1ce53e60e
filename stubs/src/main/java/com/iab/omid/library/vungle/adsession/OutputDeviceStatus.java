// Stand-in for the OMID SDK bundled by Vungle (plain): output device (HDMI) states.
package com.iab.omid.library.vungle.adsession;

public enum OutputDeviceStatus { UNKNOWN, NOT_DETECTED }
