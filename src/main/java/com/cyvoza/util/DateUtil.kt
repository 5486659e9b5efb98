package com.cyvoza.util

import java.util.Calendar
import java.util.Date

object DateUtil {
    /**
     * True when the date falls on today's calendar day in the default time zone.
     */
    fun isToday(date: Date): Boolean {
        val day = Calendar.getInstance().apply { time = date }
        val today = Calendar.getInstance()
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    }
}
