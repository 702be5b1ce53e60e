// Stand-in for the Mintegral SDK (plain): every load fills (posted to the main looper), show runs once.
package com.mbridge.msdk.out;

public class RewardInfo {
}
