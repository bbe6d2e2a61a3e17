/*
 * Renders two Compose calendar pieces: a Monday-first month grid and a header bar for a single
 * day. MonthCalendar computes a fixed grid from currentMonth and draws a DayCell for each date,
 * styled from daysStatus through colorFor. Both composables are stateless. Month changes, day
 * selection and prev/next taps go back to the caller through callbacks, and the caller must pass
 * the new month or date back in before the view changes. DayTitle formats the date's weekday and
 * month in the UA locale between two arrow buttons.
 */
package com.draletra.ui.specialist.plan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draletra.data.model.DayColor
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle

import kotlin.math.ceil

////////////////////////////////////////////////////////////////////////////
///////////////////////// Месяц (табличный вид) //////////////////////////

@Composable
fun MonthCalendar(
    currentMonth: YearMonth,
    daysStatus: Map<LocalDate, DayColor>,
    selectedDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    onMonthChanged: (YearMonth) -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        // Заголовок + стрелки
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // YearMonth arithmetic rolls the year over, so January 2024 minus one month gives
            // December 2023.
            ArrowButton("◀") { onMonthChanged(currentMonth.minusMonths(1)) }

            // The standalone month name is capitalised for the header, because it is shown on its
            // own rather than inside a date phrase.
            val monthStr =
                currentMonth.month.getDisplayName(TextStyle.FULL_STANDALONE, UA)
                    .replaceFirstChar { it.uppercase() }
            Text(
                "$monthStr ${currentMonth.year}",
                color = DraletraColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )

            ArrowButton("▶") { onMonthChanged(currentMonth.plusMonths(1)) }
        }

        // Заголовки дней недели (пн..нд)
        val dows = listOf("пн", "вт", "ср", "чт", "пт", "сб", "нд")
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.Top
        ) {
            dows.forEach { d ->
                Text(
                    d,
                    color = DraletraColors.muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        val firstOfMonth = currentMonth.atDay(1)
        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 gives the
        // column of day 1 in a Monday-first grid.
        val firstDowIndex = firstOfMonth.dayOfWeek.value - 1 // понедельник=0
        val daysInMonth = currentMonth.lengthOfMonth()
        val totalCells = firstDowIndex + daysInMonth
        // Example: a 31-day month starting on Wednesday has index 2, so it needs 33 cells, and
        // ceil(33 / 7.0) gives 5 rows. A 28-day February starting on Monday fills exactly 4 rows.
        val rows = ceil(totalCells / 7.0).toInt()
        // The grid starts on the Monday on or before day 1, so leading cells show dates from the
        // previous month and trailing cells show dates from the next month.
        val gridStart = firstOfMonth.minusDays(firstDowIndex.toLong())
        // Today is read again on every recomposition, which decides the past, today and future
        // styling.
        val today = LocalDate.now()

        Column(Modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (r in 0 until rows) {
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for (c in 0 until 7) {
                        // Each cell's date is an offset from gridStart. For example, row 1, column
                        // 3 is gridStart plus 10 days.
                        val date = gridStart.plusDays(r * 7L + c)
                        // Year and month are both compared because the grid holds dates from the
                        // neighbouring months.
                        val inCurrent = date.month == currentMonth.month && date.year == currentMonth.year
                        val isPast = date.isBefore(today)
                        val isToday = date == today
                        val isSelected = date == selectedDate
                        val status = daysStatus[date]

                        Box(Modifier.weight(1f)) {
                            DayCell(
                                day = date.dayOfMonth,
                                color = status,
                                inMonth = inCurrent,
                                isPast = isPast,
                                isToday = isToday,
                                isSelected = isSelected,
                                onClick = { if (inCurrent) onDateSelected(date) }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DayCell(
    day: Int,
    color: DayColor?,
    inMonth: Boolean,
    isPast: Boolean,
    isToday: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val bg: Color
    val textColor: Color
    val borderColor: Color
    val borderWidth: Dp

    // The branch order sets priority. Out-of-month styling beats past styling, and past styling
    // beats any status colour, so past days never show their daysStatus colour.
    when {
        !inMonth -> {
            bg = DraletraColors.surface
            textColor = DraletraColors.muted
            borderColor = DraletraColors.divider
            borderWidth = 1.dp
        }
        isPast -> {
            bg = DraletraColors.divider
            textColor = DraletraColors.muted
            borderColor = Color.Transparent
            borderWidth = 0.dp
        }
        else -> {
            // Today keeps its status colour, or surface when it has none, and always gets the
            // thick 3dp selectedDayBorder.
            if (isToday) {
                bg = colorFor(color) ?: DraletraColors.surface
                textColor = Color.Black
                // Сегодня — более толстая обводка (3dp)
                borderColor = DraletraColors.selectedDayBorder
                borderWidth = 3.dp
            } else {
                val baseBg = colorFor(color)
                bg = baseBg ?: DraletraColors.surface
                textColor = Color.Black
                // Future days with no status colour get a thin divider border so they stay visible
                // against the surface. Coloured days get no border.
                borderColor = if (baseBg == null) DraletraColors.divider else Color.Transparent
                borderWidth = if (baseBg == null) 1.dp else 0.dp
            }
        }
    }

    // Selection draws a 2dp border only when the cell is not today, so today's 3dp border is never
    // thinned. A selected today still gets the shadow.
    val finalBorderColor = if (isSelected && !isToday) DraletraColors.selectedDayBorder else borderColor
    val finalBorderWidth = if (isSelected && !isToday) 2.dp else borderWidth
    val shape = DraletraRadius.sm

    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .then(if (isSelected) Modifier.shadow(4.dp, shape, clip = false) else Modifier)
            .clip(shape)
            .background(bg)
            .then(
                if (finalBorderWidth > 0.dp)
                    Modifier.border(BorderStroke(finalBorderWidth, finalBorderColor), shape)
                else Modifier
            )
            .clickable(enabled = inMonth, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            day.toString(),
            color = textColor,
            fontSize = 16.sp,
            fontWeight = if (inMonth && !isPast) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * A null status, or any value other than GREEN, YELLOW or RED, maps to null. Callers then fall
 * back to the surface colour.
 */
private fun colorFor(color: DayColor?): Color? = when (color) {
    DayColor.GREEN -> DraletraColors.green
    DayColor.YELLOW -> DraletraColors.yellow
    DayColor.RED -> DraletraColors.red
    else -> null
}

/////////////////////////////////////////////////////////////////////////
///////////////////////////// Заголовок дня ///////////////////////////////

@Composable
fun DayTitle(
    date: LocalDate,
    onPrev: () -> Unit,
    onNext: () -> Unit
) {
    val weekday = date.dayOfWeek.getDisplayName(TextStyle.FULL_STANDALONE, UA)
        .replaceFirstChar { it.uppercase() }
    // The month uses the FULL format form, not the standalone form, because it follows the day
    // number in a date phrase.
    val month = date.month.getDisplayName(TextStyle.FULL, UA)
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFEFEFEF)) // светло-серый фон под стрелками/датой
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The arrows only call onPrev and onNext. Moving the date is up to the caller.
        ArrowButton("◀", onPrev)
        Text(
            "$weekday, ${date.dayOfMonth} $month",
            color = DraletraColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        ArrowButton("▶", onNext)
    }
    // The divider separates the header from the content below it.
    HorizontalDivider(thickness = 1.dp, color = DraletraColors.divider)
}
