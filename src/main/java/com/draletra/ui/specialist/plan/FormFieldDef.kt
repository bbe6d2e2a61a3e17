package com.draletra.ui.specialist.plan

/** Пользовательское поле booking-формы. Берутся из /info поля с builtin=false + enabled=true —
 *  с их id/label/icon/type.
 */
data class FormFieldDef(val id: String, val label: String, val icon: String, val type: String)
