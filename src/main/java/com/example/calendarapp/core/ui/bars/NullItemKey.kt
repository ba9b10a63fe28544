/*
 * A function that ignores its argument and always returns null.
 */
package com.example.calendarapp.core.ui.bars

private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
