/*
 * Receives the outcome of an adapter's initialize call: success, or an error code and message.
 */
package com.bribetec.wssdk.ads.ws

interface IAdapterInitListener {
    fun onInitialized()
    fun onInitializeFailed(errorCode:Int, errorMessage:String)
}
