/*
 * Five input kinds that a FormField takes as its type.
 */
package com.draletra.data.model

enum class FieldType { TEXT, TEXTAREA, TEL, EMAIL, SELECT }
