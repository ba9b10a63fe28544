/*
 * Converts between rubles shown in the UI and kopeck amounts kept as Long, clamping every stored
 * amount to 0..MAX_STORED_AMOUNT. Text input passes through sanitizeRublesInput while the user
 * types and through parseRublesInput when it is read as a value. Formatting reads amounts back
 * through the same clamp, so out-of-range values are never shown. migrateStoredAmount upgrades old
 * stored values according to the storage version they were written with.
 */
package com.example.calendarapp.core.models_calendar.work_logic

/**
 * Единое представление денег в рублях для календаря подработки.
 *
 * Важно:
 * - все суммы в БД/памяти храним в копейках (Long);
 * - наружу выводим и принимаем только рубли.
 */
object WorkMoney {

    /**
     * Kopecks per ruble; every stored amount is rubles times this.
     */
    const val SCALE: Long = 100L
    const val CURRENT_STORAGE_VERSION: Int = 2

    const val MAX_RUBLES: Long = 1_000_000_000L
    /**
     * Upper clamp in kopecks, 100 000 000 000 for the billion-ruble limit.
     */
    const val MAX_STORED_AMOUNT: Long = MAX_RUBLES * SCALE

    /**
     * Versions below CURRENT_STORAGE_VERSION held whole rubles, so 150 becomes 15000 kopecks,
     * while newer values are only clamped; a negative amount becomes 0 first.
     */
    fun migrateStoredAmount(amount: Long, storageVersion: Int): Long {
        val last = amount.coerceAtLeast(0L)
        return if (storageVersion >= CURRENT_STORAGE_VERSION) {
            normalizeStoredAmount(last)
        } else {
            normalizeStoredAmount(last * SCALE)
        }
    }

    fun normalizeStoredAmount(amount: Long): Long = amount.coerceIn(0L, MAX_STORED_AMOUNT)

    /**
     * Нормализация ввода рублей для TextField:
     * - оставляем только цифры;
     * - разделитель только '.';
     * - после разделителя только 2 цифры.
     */
    fun sanitizeRublesInput(raw: String): String {
        val out = StringBuilder()
        var hasDot = false
        var decimals = 0

        for (ch in raw) {
            // Characters other than digits, '.' and ',' fall through without a branch, so a minus
            // sign or spaces are dropped.
            when {
                ch.isDigit() -> {
                    if (!hasDot) {
                        out.append(ch)
                    } else if (decimals < 2) {
                        out.append(ch)
                        decimals += 1
                    }
                }

                (ch == '.' || ch == ',') && !hasDot -> {
                    // A leading separator gets a zero in front, so ",5" becomes "0.5".
                    if (out.isEmpty()) out.append('0')
                    out.append('.')
                    hasDot = true
                }
            }
        }

        return out.toString()
    }

    fun parseRublesInput(input: String): Long? {
        val normalized = input.trim().replace(" ", "").replace(',', '.')
        // Blank input yields 0 rather than null, so an empty field reads as zero.
        if (normalized.isBlank()) return 0L

        // Non-negative number with at most 2 digits after the point.
        if (!Regex("\\d+(\\.\\d{0,2})?").matches(normalized)) return null

        val parts = normalized.split('.', limit = 2)
        val rubles = parts.firstOrNull()?.toLongOrNull() ?: return null
        val kopecks = if (parts.size == 1) {
            0L
        } else {
            val frac = parts[1]
            if (frac.length > 2) return null
            // A trailing point leaves an empty fraction that pads to "00", and "12.5" pads to "50"
            // and gives 1250 kopecks.
            frac.padEnd(2, '0').toLongOrNull() ?: return null
        }

        return normalizeStoredAmount(rubles * SCALE + kopecks)
    }

    fun formatRubles(amount: Long): String = formatAmount(amount, grouped = true)

    fun formatRublesForInput(amount: Long): String = formatAmount(amount, grouped = false)

    fun formatRublesWithCurrency(amount: Long): String = "${formatRubles(amount)} ₽"

    fun storedAmountToRublesFloat(amount: Long): Float = normalizeStoredAmount(amount).toFloat() / SCALE.toFloat()

    private fun formatAmount(amount: Long, grouped: Boolean): String {
        val safe = normalizeStoredAmount(amount)
        val rubles = safe / SCALE
        val kopecks = (safe % SCALE).toInt()

        val integer = if (grouped) formatGrouped(rubles) else rubles.toString()
        if (kopecks == 0) return integer

        // Минимально достаточная точность для UI: показываем только заполненные разряды.
        // Это избавляет от лишнего нуля вида "*.70" вместо "*.7".
        val fraction = if (kopecks % 10 == 0) {
            (kopecks / 10).toString()
        } else {
            // A single-digit kopeck value keeps its leading zero, so 5 kopecks formats as "0.05".
            kopecks.toString().padStart(2, '0')
        }
        return "$integer.$fraction"
    }

    private fun formatGrouped(value: Long): String {
        val digits = value.toString()
        val sb = StringBuilder()
        var groupCounter = 0
        // Digits are walked from the end so each group of three closes on the right, and the
        // builder is reversed afterwards: 1234567 becomes "1 234 567".
        for (i in digits.length - 1 downTo 0) {
            sb.append(digits[i])
            groupCounter += 1
            if (groupCounter == 3 && i != 0) {
                sb.append(' ')
                groupCounter = 0
            }
        }
        return sb.reverse().toString()
    }
}
