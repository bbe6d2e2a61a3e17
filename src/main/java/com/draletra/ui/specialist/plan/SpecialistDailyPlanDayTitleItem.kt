package com.draletra.ui.specialist.plan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SpecialistDailyPlanDayTitleItem(
  private val viewModel: SpecialistPlanViewModel,
  private val state: State<SpecialistPlanUiState>,
) : @Composable LazyItemScope.() -> Unit {

  @Composable
  override operator fun invoke(item: LazyItemScope) {
    // Reading state.value here makes the title recompose whenever the selected date changes.
    DayTitle(
      state.value.selectedDate,
      { viewModel.goPreviousDay() },
      { viewModel.goNextDay() },
    )
  }
}
