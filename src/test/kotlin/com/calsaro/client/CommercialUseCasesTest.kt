/*
 * Calls the default commercial use cases directly against the test backend, with no screen
 * involved, and checks that the catalog items and the inquiry answer come back as the backend
 * gives them.
 */
package com.calsaro.client

import com.calsaro.client.domain.model.CatalogItem
import com.calsaro.client.domain.usecase.defaultCommercialUseCases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommercialUseCasesTest : BackendTest() {
    @Test
    fun loadCatalogReturnsTheBackendsItems() {
        val items = defaultCommercialUseCases.loadCatalog()
        // The backend serves six items; the first is the hourly consultation, with its raw price
        // 1500 and its formatted price both kept.
        assertEquals(6, items.size)
        assertEquals(
            CatalogItem("Консультация", "Консультации", "Встреча с дизайнером: обсуждаем задачу, сроки и бюджет.", "час", "1500", "1 500 ₴"),
            items.first(),
        )
    }

    @Test
    fun submitInquiryReturnsTheBackendsMessageOrThrowsItsError() {
        assertEquals(
            "Обращение №1001 принято. Мы свяжемся с вами.",
            defaultCommercialUseCases.submitInquiry("Анна", "", "anna@example.com", "", "Нужен дизайн-проект кухни"),
        )
        // A message of one space is refused, and the thrown exception carries the backend's own
        // error text.
        val refusal = assertThrows(Exception::class.java) {
            defaultCommercialUseCases.submitInquiry("Анна", "", "anna@example.com", "", " ")
        }
        assertEquals("Опишите задачу в сообщении.", refusal.message)
    }
}
