package com.bribetec.wssdk.ads

/**
 * Mutable record passed to every InternalAdsListener callback. Every field starts as null, zero or
 * false, so readers must handle values that were never filled.
 */
class AdInfo {
    // 媒介平台名称
    var mediationName: String? = null

    // 广告类型
    var adType: String? = null

    // 广告ID
    var adUnitId: String? = null

    /**
     * AdsWaterfall tears down its ad view on load failure only when this is non-null.
     */
    var tuId: String? = null

    // 展示此广告展示的网络名称。
    var networkName: String? = null

    // 投放该广告的广告单元的 ID。
    var networkPlacement: String? = null

    // 此广告的创意 ID。
    var creativeIdentifier: String? = null

    //广告审核id
    var adReviewCreativeIdentifier: String? = null

    // 此广告产生的估计收入额（美元）。如果广告收入数据暂时不可用，则此字段可能为 null。
    var revenue: Double? = null

    // 广告收入精准度
    var revenuePrecision: String? = null

    // 自定义的优先收益
    var priorityRevenue: Double? = null

    // 错误代码
    var errorCode:  Int? = null

    // 错误消息
    var errorMessage: String? = null

    // 广告请求耗时（毫秒）
    var requestLatencyMillis: Long = 0

    // 瀑布流网络响应大小
    var waterfallNetworkResponseSize: Int = 0

    // AB测试名称
    var abtestName:  String? = null

    // 加载成功次数
    var adLoadedCount: Int = 0

    // 加载失败次数
    var adLoadFailedCount: Int = 0

    // 广告未开始次数
    var adNotStartCount: Int = 0

    // 混合优化时顺位
    var winnerIndex: Int = 0

    // 是否bidding
    var winnerIsBidding: Boolean = false

    var networkCostMap: Map<String, Double>? = null

    var isPreload: Boolean = false;
}
