package com.draletra.ui.common

/** Що показуємо: рейтинг бізнесу або рейтинг клієнта. */
enum class RatingKind { Business, ClientGlobal }
