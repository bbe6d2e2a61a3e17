package com.draletra.ui.specialist.plan

import androidx.compose.runtime.Composable

@Composable
internal fun DayTitleSection(
  viewModel: SpecialistPlanViewModel,
  uiState: SpecialistPlanUiState,
) {
    // Reading uiState here makes the title recompose whenever the selected date changes.
    DayTitle(
      uiState.selectedDate,
      { viewModel.goPreviousDay() },
      { viewModel.goNextDay() },
    )
}
