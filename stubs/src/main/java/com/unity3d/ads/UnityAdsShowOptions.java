// Stand-in for Unity Ads (plain): init succeeds, every load fills (posted to the main looper), show runs once per load.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
