/*
 * Supplies fixed sets of fate prediction templates, grouped by tone, for use when no other
 * templates are at hand. A caller passes a style string to forStyle and gets back one of three
 * prebuilt lists of CalendarDataStorage.FatePredictionTemplate values. Every entry is built
 * through the private template helper, so all of them share the same source tag and creation time
 * and differ only in their text, lucky number and lucky color. The lists are created once, when
 * the object is initialized, and the same list instances are returned on every later call.
 */
package com.example.calendarapp.core.data

/**
 * Kotlin initializes the properties of an object in declaration order on first access. forStyle
 * and template are functions, so the lists may call template during their own initialization, and
 * forStyle may refer to lists declared after it.
 */
object BuiltInFatePredictions {
    /**
     * Matching is exact and case-sensitive, and only two keys are recognized. For example,
     * "mystical" returns mysticalTemplates, but "Mystical", "" or any unknown value falls to the
     * else branch and returns normalTemplates. Because the list itself is returned, the caller
     * gets the style value stored in the entries, not the string it passed: forStyle("abc") yields
     * templates whose style is "normal". Repeated calls return the same list instance.
     */
    fun forStyle(style: String): List<CalendarDataStorage.FatePredictionTemplate> {
        return when (style) {
            "mystical" -> mysticalTemplates
            "ironic" -> ironicTemplates
            else -> normalTemplates
        }
    }

    /**
     * Default tone, returned both for "normal" and for any unmatched style. There are eight
     * entries, each with style "normal", and their lucky numbers rise from 12 to 95. Any
     * style-based lookup on the result therefore sees "normal" even for a fallback request. Adding
     * an entry only needs another template call with the same style string.
     */
    private val normalTemplates: List<CalendarDataStorage.FatePredictionTemplate> = listOf(
        template(
            style = "normal",
            summary = "День любит спокойный темп и точные решения.",
            attention = "Проверь мелочи перед важным шагом.",
            avoid = "Не обещай больше, чем готов сделать.",
            luckyNumber = 12,
            luckyColor = "Синий"
        ),
        template(
            style = "normal",
            summary = "Хорошо заходят простые и понятные действия.",
            attention = "Разговор по делу принесет больше, чем длинные обсуждения.",
            avoid = "Не распыляйся на чужую спешку.",
            luckyNumber = 27,
            luckyColor = "Зеленый"
        ),
        template(
            style = "normal",
            summary = "День складывается в твою пользу, если держать ритм.",
            attention = "Откликнись на инициативу, которая давно ждала ответа.",
            avoid = "Не затягивай с маленькими, но нужными делами.",
            luckyNumber = 41,
            luckyColor = "Оранжевый"
        ),
        template(
            style = "normal",
            summary = "Сегодня лучше работает аккуратность, чем напор.",
            attention = "Тихая сосредоточенность даст заметный результат.",
            avoid = "Не спорь ради последнего слова.",
            luckyNumber = 58,
            luckyColor = "Желтый"
        ),
        template(
            style = "normal",
            summary = "События дня мягко подталкивают к обновлению привычек.",
            attention = "Обрати внимание на повторяющийся знак или мысль.",
            avoid = "Не тащи в день лишнюю тревогу.",
            luckyNumber = 66,
            luckyColor = "Бирюзовый"
        ),
        template(
            style = "normal",
            summary = "День подходит для наведения порядка и коротких побед.",
            attention = "Важная польза придет из уже начатого дела.",
            avoid = "Не откладывай разговор, который можно провести спокойно.",
            luckyNumber = 73,
            luckyColor = "Голубой"
        ),
        template(
            style = "normal",
            summary = "Ровное настроение поможет увидеть удачный момент.",
            attention = "Подходящий шанс появится ближе к середине дня.",
            avoid = "Не реагируй резко на чужую суету.",
            luckyNumber = 84,
            luckyColor = "Мятный"
        ),
        template(
            style = "normal",
            summary = "В дне есть запас удачи для практичных решений.",
            attention = "Лучше сработает то, что можно проверить и закрепить.",
            avoid = "Не соглашайся на то, что вызывает внутреннее сомнение.",
            luckyNumber = 95,
            luckyColor = "Коралловый"
        )
    )

    /**
     * Returned only for the exact key "mystical". There are eight entries, each tagged "mystical",
     * with lucky numbers rising from 9 to 82. The lucky colors here are separate strings from
     * those in the other lists, so no color is shared with the normal or ironic sets.
     */
    private val mysticalTemplates: List<CalendarDataStorage.FatePredictionTemplate> = listOf(
        template(
            style = "mystical",
            summary = "Туман расступается перед спокойным сердцем.",
            attention = "Слушай интуицию, когда слова других звучат слишком громко.",
            avoid = "Не входи в спор, где энергия уже испорчена.",
            luckyNumber = 9,
            luckyColor = "Аметистовый"
        ),
        template(
            style = "mystical",
            summary = "Символы дня ведут тебя к скрытому, но полезному повороту.",
            attention = "Обрати внимание на повтор числа, имени или знака.",
            avoid = "Не открывай планы людям без внутренней ясности.",
            luckyNumber = 18,
            luckyColor = "Изумрудный"
        ),
        template(
            style = "mystical",
            summary = "Сегодня судьба любит осторожные, но решительные шаги.",
            attention = "Твоя тишина скажет больше, чем лишние объяснения.",
            avoid = "Не возвращайся туда, где сила уже исчерпана.",
            luckyNumber = 26,
            luckyColor = "Сапфировый"
        ),
        template(
            style = "mystical",
            summary = "День несет мягкую, но цепкую магию совпадений.",
            attention = "Случайная встреча может оказаться неслучайной.",
            avoid = "Не отталкивай необычную мысль только потому, что она непривычна.",
            luckyNumber = 37,
            luckyColor = "Лавандовый"
        ),
        template(
            style = "mystical",
            summary = "Внутренний компас сегодня точнее внешних подсказок.",
            attention = "Запомни первую сильную мысль утра.",
            avoid = "Не расходуй свет на пустые сожаления.",
            luckyNumber = 49,
            luckyColor = "Золотой"
        ),
        template(
            style = "mystical",
            summary = "Судьба шепчет через детали, которые легко не заметить.",
            attention = "Подходящее решение проявится после короткой паузы.",
            avoid = "Не торопи событие, которое должно дозреть.",
            luckyNumber = 57,
            luckyColor = "Цвет морской волны"
        ),
        template(
            style = "mystical",
            summary = "Сегодня удача приходит к тем, кто умеет держать намерение.",
            attention = "Поддержи себя маленьким ритуалом порядка.",
            avoid = "Не бери в руки чужой мрак и чужие долги.",
            luckyNumber = 68,
            luckyColor = "Рубиновый"
        ),
        template(
            style = "mystical",
            summary = "Шар показывает день с глубоким, но добрым подтекстом.",
            attention = "Ищи силу там, где раньше видел только рутину.",
            avoid = "Не трать энергию на лишние доказательства.",
            luckyNumber = 82,
            luckyColor = "Жемчужный"
        )
    )

    /**
     * Returned only for the exact key "ironic". There are eight entries, each tagged "ironic",
     * with lucky numbers rising from 7 to 91. Some color strings are repeated from
     * normalTemplates, such as "Оранжевый", "Желтый", "Мятный" and "Коралловый", so a color alone
     * does not tell which list an entry came from.
     */
    private val ironicTemplates: List<CalendarDataStorage.FatePredictionTemplate> = listOf(
        template(
            style = "ironic",
            summary = "Вселенная сегодня слегка подмигивает, но без сарказма не обойдется.",
            attention = "Лучший план дня: делать нужное раньше, чем появится драма.",
            avoid = "Не пытайся спасти то, что само упорно тонет.",
            luckyNumber = 7,
            luckyColor = "Оранжевый"
        ),
        template(
            style = "ironic",
            summary = "День выглядит хаотично, но это всего лишь декорации.",
            attention = "Самая полезная победа будет тихой и почти без свидетелей.",
            avoid = "Не лезь туда, где уже кипит чужой театр.",
            luckyNumber = 16,
            luckyColor = "Лаймовый"
        ),
        template(
            style = "ironic",
            summary = "Оракул считает, что ты справишься, даже если лицо пока сомневается.",
            attention = "Сделай ставку на здравый смысл и хороший тайминг.",
            avoid = "Не корми вниманием откровенную ерунду.",
            luckyNumber = 25,
            luckyColor = "Кобальтовый"
        ),
        template(
            style = "ironic",
            summary = "Сегодня мир снова проверяет, умеешь ли ты не усложнять простое.",
            attention = "Сначала закрой скучное дело, потом геройствуй.",
            avoid = "Не спорь с очевидным только ради спортивного интереса.",
            luckyNumber = 39,
            luckyColor = "Терракотовый"
        ),
        template(
            style = "ironic",
            summary = "День обещает шанс на красивый результат без лишнего пафоса.",
            attention = "Окажется полезным то, что раньше казалось мелочью.",
            avoid = "Не жди идеального настроения для нормального действия.",
            luckyNumber = 52,
            luckyColor = "Желтый"
        ),
        template(
            style = "ironic",
            summary = "Судьба сегодня любит собранных людей и не очень любит нытье.",
            attention = "Короткий ответ будет лучше длинного оправдания.",
            avoid = "Не путай усталость с настоящим провалом.",
            luckyNumber = 64,
            luckyColor = "Песочный"
        ),
        template(
            style = "ironic",
            summary = "Удача рядом, просто она не обязана входить под фанфары.",
            attention = "Хороший момент придет после наведения порядка в мелочах.",
            avoid = "Не бери на себя срочность, которую придумал не ты.",
            luckyNumber = 78,
            luckyColor = "Мятный"
        ),
        template(
            style = "ironic",
            summary = "Оракул подтверждает: день не идеален, но вполне пригоден к использованию.",
            attention = "Смелость пригодится там, где уже есть подготовка.",
            avoid = "Не открывай дверь старому раздражению.",
            luckyNumber = 91,
            luckyColor = "Коралловый"
        )
    )

    /**
     * Keeps all built-in entries uniform by taking only the six fields that vary and filling in
     * the rest with constants. The style argument is passed through as given, so nothing checks
     * that it matches the list the entry is placed in. A mistyped style would produce an entry
     * whose style field disagrees with the key that forStyle used to return it.
     */
    private fun template(
        style: String,
        summary: String,
        attention: String,
        avoid: String,
        luckyNumber: Int,
        luckyColor: String
    ): CalendarDataStorage.FatePredictionTemplate {
        // Every built-in template gets source "builtin" and createdAt 0L. These values are
        // identical across all entries, so neither field can tell two built-in templates apart or
        // order them. Only the text fields, luckyNumber and luckyColor differ from one entry to
        // the next.
        return CalendarDataStorage.FatePredictionTemplate(
            style = style,
            summary = summary,
            attention = attention,
            avoid = avoid,
            luckyNumber = luckyNumber,
            luckyColor = luckyColor,
            source = "builtin",
            createdAt = 0L
        )
    }
}
