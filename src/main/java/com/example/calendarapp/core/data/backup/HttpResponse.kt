/*
 * Pairs an HTTP status code with the response body as text.
 */
package com.example.calendarapp.core.data.backup

internal data class HttpResponse(val code: Int, val body: String)
