package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Политика измерения для повёрнутой метки: ширина и высота
 * единственного потомка меняются местами.
 */
internal object RotatedLabelPolicy : MeasurePolicy {
    /**
     * Measures the first child only, with the incoming constraints unchanged; with no children
     * first() throws NoSuchElementException.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Ожидаем единственного потомка
        val headPlaceable = measurables.first().measure(constraints)

        // Новые размеры: ширина/высота меняются местами
        val headW = headPlaceable.width
        val headH = headPlaceable.height
        // A 120×30 child gives a 30×120 layout, with the child placed at y = 120.
        val w = headH
        val h = headW

        // The swapped size is passed to layout() as is, without being coerced into the
        // constraints.
        return layout(w, h) {
            // Смещаем вниз на исходную ширину потомка.
            headPlaceable.place(
                x = 0,
                y = headW
            )
        }
    }
}
