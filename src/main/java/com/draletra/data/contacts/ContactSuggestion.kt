package com.draletra.data.contacts

/** Підказка з телефонної книги: ім’я контакту + номер (нормалізований UA, якщо можливо). */
data class ContactSuggestion(
    val name: String,
    val phone: String,
)
