package com.dalvotra.app.data.cnid

/**
 * Накопитель OCR-голосов по удостоверению КНР.
 *
 * Каждый кадр лицевой стороны ([addFront]) даёт голоса за номер гражданина
 * и имя, каждый кадр обратной стороны ([addBack]) — за дату окончания действия.
 * Значение принимается, только когда лидер набрал не меньше нужного числа
 * голосов и ни один соперник не набрал столько же.
 */
class CnIdVoting(
    /** Сколько одинаковых чтений номера (и даты окончания) нужно, чтобы принять его. */
    private val requiredNumber: Int = 2,
    /** Сколько одинаковых чтений имени нужно, чтобы принять его. */
    private val requiredName: Int = 3,
) {
    private var parsedNumber: CnIdParser.IdNumber? = null
    private val numbers = mutableMapOf<String, Int>()
    private val names = mutableMapOf<String, Int>()
    private val expiries = mutableMapOf<String, Int>()

    /** [text] — сырой текст с кадра лицевой стороны. */
    fun addFront(text: String) {
        CnIdParser.findIdNumber(text)?.let {
            numbers[it.value] = (numbers[it.value] ?: 0) + 1
            // Only the first successfully parsed number is kept here; later frames just add votes
            // to the map.
            if (parsedNumber == null) parsedNumber = it
        }
        CnIdParser.findName(text)?.let { names[it] = (names[it] ?: 0) + 1 }
    }

    /** [text] — сырой текст с кадра обратной стороны. */
    fun addBack(text: String) {
        CnIdParser.findExpiry(text)?.let { expiries[it] = (expiries[it] ?: 0) + 1 }
    }

    /** Пока сходимость не достигнута — null. */
    fun idNumber(): CnIdParser.IdNumber? = leader(numbers, requiredNumber)?.let(CnIdParser::parseIdNumber)
    fun name(): String? = leader(names, requiredName)
    /** Дата окончания действия с обратной стороны; порог — [requiredNumber] голосов. */
    fun expiry(): String? = leader(expiries, requiredNumber)

    /** ОБА поля лицевой стороны (номер и имя) приняты. */
    fun frontComplete(): Boolean = idNumber() != null && name() != null

    /** 0..2: сколько полей лицевой уже согласны — для счётчика на экране. */
    fun frontSettled(): Int = listOf(idNumber() != null, name() != null).count { it }

    /**
     * True as soon as any frame yielded a number, even before enough matching reads agree.
     */
    fun sawIdNumber(): Boolean = numbers.isNotEmpty()

    /** Вариант с наибольшим числом голосов, если он набрал [required] и не делит первое место. */
    private fun leader(votes: Map<String, Int>, required: Int): String? {
        // Example with required = 2: {A:2, B:1} gives A; {A:3, B:3} gives null (tie); {A:1} gives
        // null (too few votes). An empty map gives null.
        val sorted = votes.entries.sortedByDescending { it.value }
        val top = sorted.firstOrNull() ?: return null
        if (top.value < required) return null
        // Only the runner-up needs checking, since the list is sorted by count.
        if (sorted.size > 1 && sorted[1].value == top.value) return null
        return top.key
    }
}
