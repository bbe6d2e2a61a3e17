/*
 * A fixed set of six day states, carried by DaySchedule as dayColor.
 */
package com.draletra.data.model

enum class DayColor { GREEN, YELLOW, RED, CLOSED, PAST, BEYOND }
