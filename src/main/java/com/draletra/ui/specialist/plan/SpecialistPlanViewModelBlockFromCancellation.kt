package com.draletra.ui.specialist.plan

/** Заблокировать клиента по отменённой записи и убрать её из очереди. */
internal suspend fun SpecialistPlanViewModel.blockFromCancellationCoroutine(phone: String, id: Long) {
    try {
        // A blank phone skips blocking, but the cancellation is still dismissed and reloaded.
        if (phone.isNotBlank()) repository.setClientStatus(phone, "blocked")
        repository.dismissCancellation(id)
        reloadAfterMutation()
    } catch (e: Exception) {
        handleError(e)
    }
}
