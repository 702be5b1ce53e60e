/*
 * Callback contract that receives attribution information as a single string.
 */
package com.bribetec.wssdk

interface OperationListener {
    fun onAttributionChanged(jsonAttributionInfo: String)
}
