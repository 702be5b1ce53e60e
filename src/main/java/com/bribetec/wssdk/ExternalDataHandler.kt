/*
 * Callback contract through which the host supplies dynamic super properties as a string.
 */
package com.bribetec.wssdk

interface ExternalDataHandler {
    fun getDynamicSuperProperties(): String
}
