/*
 * Holds the settings of one waterfall and turns a JSON array of placements into AdsPidConfig
 * entries. Each entry carries a floor price and a priority price derived from its extra_value
 * string. pidList stays null until initFromConfig runs, so updatePriorityPrice has no effect
 * before then. A priority price is a fixed price, a percentage markup on the floor, or the floor
 * itself.
 */
package com.bribetec.wssdk.ads.ws

import com.bribetec.wssdk.ws

import org.json.JSONArray

/**
 * Waterfall config parsed from JSON, with one AdsPidConfig per object item holding its floor
 * price and priority price.
 */
class WSOriginWaterfallConfig {
    internal var waterfallId:String = ""
    internal var watefallName:String = ""
    internal var adType= ws.ADType.RewardVideo
    internal var minPrice = 0.0
    internal var maxPrice = Double.MAX_VALUE

    internal var pidRequstIntervalMillis:Long = 0L
    internal var pidList: List<AdsPidConfig>? = null

    internal var platformName:String = ""
    internal var platformAppId:String = ""

    fun initFromConfig(waterfallId:String, watefallName:String, adType:ws.ADType, arrayObj:JSONArray){
        this.waterfallId = waterfallId
        this.watefallName = watefallName
        this.adType = adType

        val tmpPidList = mutableListOf<AdsPidConfig>()
        for(i in 0 until arrayObj.length()) {
            // an entry that is not an object is skipped
            val item = arrayObj.optJSONObject(i) ?: continue
            // optDouble returns NaN when price is missing or not numeric, and that NaN becomes
            // both the floor and the fallback priority price.
            val price = item.optDouble("price")
            val extraValue = item.optString("extra_value", "")
            var platform = item.optString("platform")
            // a missing or blank platform falls back to the waterfall name
            if (platform.isBlank())
                platform = watefallName
            // platformName and platformAppId are overwritten for each item, so after the loop they
            // hold the values of the last object entry.
            platformName = platform
            platformAppId = item.optString("app_id", "")
            val pid = item.optString("pid")

            val priorityPrice = getPriorityPrice(price, extraValue)
            val adsPid = AdsPidConfig(
                platform,
                adType,
                pid,
                price,
                priorityPrice
            )
            tmpPidList.add(adsPid)
        }
        pidList = tmpPidList
    }

    /**
     * Recomputes only the entries whose priority price is still 0.0 or equal to the floor. Other
     * entries keep their value.
     */
    fun updatePriorityPrice(extraValue:String){
        pidList?.forEach { pid ->
            if(pid.priorityPrice == 0.0 || pid.priorityPrice == pid.floorPrice)
                pid.priorityPrice = getPriorityPrice(pid.floorPrice, extraValue)
        }
    }

    /**
     * A trailing % means a markup on the floor: originPrice 2.0 with "20%" gives 2.0 * 1.2 = 2.4.
     * Any other text is read as an absolute price, so "3.5" gives 3.5. Text that does not parse,
     * or a result of 0.0, falls back to originPrice.
     */
    private fun getPriorityPrice(originPrice:Double, extraValue:String):Double{
        var priority = 0.0
        if(extraValue.isNotEmpty()){
            try {
                if (extraValue[extraValue.length - 1] == '%') {
                    val value = extraValue.substring(0, extraValue.length - 1)
                    priority = originPrice * (1.00f + value.toDouble()/100)
                } else {
                    priority =  extraValue.toDouble()
                }
            }
            catch (e:Exception){}
        }
        if(priority == 0.0)
            priority = originPrice
        return priority
    }


    /**
     * One placement. floorPrice is fixed when the config is parsed, while priorityPrice stays
     * mutable so updatePriorityPrice can change it.
     */
    class AdsPidConfig(
        val platform:String,
        val adType: ws.ADType,
        val pid:String,
        val floorPrice:Double,
        var priorityPrice:Double
    ){

        override fun toString():String{
            return "AdsPidConfig(platform=[$platform] " +
                    "adType=[$adType] " +
                    "pid=[$pid] " +
                    "floorPrice=[$floorPrice] " +
                    "p-Price=[$priorityPrice])"
        }
    }
}
