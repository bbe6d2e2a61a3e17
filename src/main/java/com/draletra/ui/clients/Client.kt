package com.draletra.ui.clients

/**
 * Equality compares every field, maps and stats included; the defaults let callers omit form
 * answers, stats, avatar and booking status.
 */
data class Client(
    val phone: String,
    val name: String,
    val masterName: String,
    val note: String,
    val regular: Boolean,
    val bookingsCount: Int,
    val lastSeen: String,
    val extra: Map<String, String>,
    // Ответы на поля формы записи.
    val formAnswers: Map<String, String> = emptyMap(),
    val stats: ClientStats = ClientStats(),
    // Аватар клиента из приложения.
    val appAvatar: String = "",
    val appAvatarUrl: String = "",
    // Статус брони клиента. По умолчанию "normal".
    val bookingStatus: String = "normal",
) {
    // Имя от мастера, а если оно пустое — имя клиента.
    val displayName: String get() = masterName.ifBlank { name }
}
