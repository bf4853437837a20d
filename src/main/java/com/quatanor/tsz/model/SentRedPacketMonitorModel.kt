/*
 * Builds one red-packet entry to monitor from a JSON object, reading optional fields with 0 or
 * empty defaults. The no-arg constructor passes null, so every field takes its default.
 */
package com.quatanor.tsz.model

import org.json.JSONObject
import java.io.Serializable

/**
 * Class: [SentRedPacketMonitorModel]
 * Description: 待监控红包列表
 */


class SentRedPacketMonitorModel constructor(
        json: JSONObject?
) : Serializable {

    var redType: Int = json?.optInt("redType", 0) ?: 0
    var nickname: String = json?.optString("nickname", "") ?: ""
    /**
     * getLong throws JSONException if the key is missing or not numeric. Only a null json gives 0,
     * and the same holds for sendUesrId.
     */
    var userId: Long = json?.getLong("userId") ?: 0L
    var redAmount: Double = json?.optDouble("redAmount", 0.0) ?: 0.0
    var headPic: String = json?.optString("headPic", "") ?: ""
    var sendUesrId: Long = json?.getLong("sendUesrId") ?: 0L

    constructor() : this(null)
}
