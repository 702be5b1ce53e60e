/*
 * Single no-argument callback contract, so listeners must re-read any values they need.
 */
package com.bribetec.wssdk

interface RemoteConfigListener {
    /**
     * 远程参数更新回调
     */
    fun onRemoteConfigUpdated()
}
