// Stand-in for the app's fate prediction server, which can't be had here: a small server on
// 127.0.0.1 answering GET /fate-api/prediction?style=&date= with a prediction it works out from the
// style and the date (the same pair always gives the same prediction).
// Start it and set -Dcalendarapp.fate.endpoint=<endpoint> to point the app at it.
package fateapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate

class FatePredictionStandInServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/fate-api/prediction"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET" || exchange.requestURI.rawPath != "/fate-api/prediction") {
            return reply(exchange, 404, """{"error":"not found"}""")
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val date = query["date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: return reply(exchange, 400, """{"error":"date"}""")
        val style = (query["style"] ?: query["theme"]).orEmpty().lowercase().takeIf { it in PHRASES } ?: "normal"
        reply(exchange, 200, predict(style, date))
    }

    private fun predict(style: String, date: LocalDate): String {
        val seed = Math.floorMod(date.toEpochDay() * 7919L + style.hashCode(), Int.MAX_VALUE.toLong())
        val (openings, focuses, warnings) = PHRASES.getValue(style)
        fun pick(list: List<String>, salt: Int) = list[Math.floorMod(seed / (salt + 1) + salt, list.size.toLong()).toInt()]
        val energy = date.dayOfMonth * 3 + date.monthValue
        val fields = linkedMapOf(
            "date" to quote(date.toString()),
            "style" to quote(style),
            "theme" to quote(style),
            "energy" to quote(if (energy % 3 == 0) "high" else if (energy % 3 == 1) "calm" else "low"),
            "negative" to (seed % 3).toString(),
            "summary" to quote("${pick(openings, 1)} ${date.dayOfWeek.value}-й день недели ${pick(focuses, 2)}."),
            "attention" to quote("Обрати внимание: ${pick(focuses, 3)}."),
            "avoid" to quote("Избегай: ${pick(warnings, 4)}."),
            "luckyNumber" to (seed % 99 + 1).toString(),
            "luckyColor" to quote(pick(COLORS, 5)),
        )
        return fields.entries.joinToString(",", "{", "}") { (k, v) -> "\"$k\":$v" }
    }

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        val COLORS = listOf("Бирюзовый", "Янтарный", "Лавандовый", "Графитовый", "Коралловый", "Оливковый")
        val PHRASES = mapOf(
            "normal" to Triple(
                listOf("Ровный", "Деловой", "Спокойный"),
                listOf("подходит для начатых дел", "любит порядок в мелочах", "хорош для коротких встреч"),
                listOf("лишних обещаний", "спешки в покупках", "споров по пустякам"),
            ),
            "mystical" to Triple(
                listOf("Звёзды шепчут: твой", "Туман рассеется, и твой", "Луна благословляет твой"),
                listOf("откроет скрытую тропу", "принесёт знак из прошлого", "соединит нужные нити"),
                listOf("разбитых зеркал", "полуночных решений", "чужих заклинаний"),
            ),
            "ironic" to Triple(
                listOf("Вселенная зевает, но твой", "Судьба в отпуске, а твой", "Карма на обеде, и твой"),
                listOf("справится без героизма", "обойдётся без драмы", "удивит разве что кота"),
                listOf("гениальных идей до кофе", "советов от гороскопов", "дедлайнов по пятницам"),
            ),
        )
    }
}
