/*
 * Holds a countdown split into parts, and toString prints only hours, minutes and seconds as
 * HH:mm:ss, leaving day out.
 */
package com.quatanor.tsz.model

import java.io.Serializable

/**
 * Class: [TimeModel]
 * Description: 时间
 */

class TimeModel : Serializable {
    var day: Long = 0
    var hour: Long = 0
    var minute: Long = 0
    var second: Long = 0

    override fun toString(): String {
        val sb = StringBuilder("")
        // Values under 10 get a leading zero, so hour 5, minute 3, second 42 prints 05:03:42.
        if (hour < 10) sb.append(0)

        sb.append(hour)
        sb.append(":")
        if (minute < 10) sb.append(0)
        sb.append(minute)
        sb.append(":")
        if (second < 10) sb.append(0)
        sb.append(second)

        return sb.toString()
    }
}
