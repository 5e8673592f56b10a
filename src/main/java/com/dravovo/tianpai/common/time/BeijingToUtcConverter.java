/*
 * Reads a yyyy-MM-dd date as a calendar day in Asia/Shanghai and returns that day's first and last
 * second as UTC instant strings ending in Z.
 */
package com.dravovo.tianpai.common.time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class BeijingToUtcConverter {
    /**
     * 将北京时间日期转换为当天全时间范围的UTC时间（带Z结尾）
     * @param beijingDateStr 北京时间日期，格式yyyy-MM-dd
     * @return 数组，[0]为当天开始时间的UTC字符串，[1]为当天结束时间的UTC字符串
     */
    public static String[] convertBeijingDateToUtcRange(String beijingDateStr) {
        // 1. 解析北京时间日期
        LocalDate date = LocalDate.parse(beijingDateStr);

        // 2. 构造北京时间的开始和结束时间点
        LocalDateTime startBeijing = date.atStartOfDay(); // 0:00:00
        // The end point is 23:59:59 with no fraction, so the final partial second of the day falls
        // outside the range.
        LocalDateTime endBeijing = date.atTime(23, 59, 59); // 23:59:59

        // 3. 转换为UTC时间（+08:00 → +00:00）
        ZoneId beijingZone = ZoneId.of("Asia/Shanghai");
        // Shanghai is eight hours ahead of UTC, so for a day D the start becomes 16:00:00Z on the
        // previous day and the end becomes 15:59:59Z on D.
        Instant startUtc = startBeijing.atZone(beijingZone).toInstant();
        Instant endUtc = endBeijing.atZone(beijingZone).toInstant();

        // 4. 格式化为Z结尾的ISO时间
        DateTimeFormatter formatter = DateTimeFormatter.ISO_INSTANT;
        // ISO_INSTANT leaves out fractional seconds when they are zero.
        return new String[]{
                formatter.format(startUtc), // 开始时间（带Z）
                formatter.format(endUtc)    // 结束时间（带Z）
        };
    }


}
