// Stand-in for the OMID SDK bundled by Vungle (plain): device categories.
package com.iab.omid.library.vungle.adsession;

public enum DeviceCategory { CTV, MOBILE }
