package com.calsaro.client

/** The Russian label of an order's or inquiry's status code; an unknown code shows as it is. */
internal fun displayStatus(status: String): String = when (status) {
    "new" -> "Новый"
    "processing" -> "В обработке"
    "completed" -> "Выполнен"
    "cancelled" -> "Отменён"
    else -> status
}
