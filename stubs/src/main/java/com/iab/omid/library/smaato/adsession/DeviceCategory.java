// Stand-in for the OMID SDK bundled by Smaato (plain): device categories.
package com.iab.omid.library.smaato.adsession;

public enum DeviceCategory { CTV, MOBILE }
