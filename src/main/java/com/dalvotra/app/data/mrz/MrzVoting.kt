package com.dalvotra.app.data.mrz

/**
 * Накапливает повторные распознавания живого сканирования и отдаёт наиболее устойчивый результат.
 *
 * Поле принимается, только если одно и то же значение с верной контрольной суммой получено
 * не менее чем из [required] кадров и не делит первое место с другим значением.
 */
class MrzVoting(private val required: Int = 2) {

    var framesParsed = 0
        private set

    private val documentNumber = Ballot()
    private val birthDate = Ballot()
    private val expiryDate = Ballot()
    private val nationality = Ballot()
    private val sex = Ballot()
    private val personalNumber = Ballot()
    private val names = Ballot()

    fun add(result: MrzParser.Result) {
        // Every parsed frame is counted, including frames in which no field passed its check.
        framesParsed++
        if (result.documentNumber.checkOk) documentNumber.vote(result.documentNumber.value)
        if (result.birthDate.checkOk) birthDate.vote(result.birthDate.value)
        if (result.expiryDate.checkOk) expiryDate.vote(result.expiryDate.value)
        result.personalNumber?.let { if (it.checkOk) personalNumber.vote(it.value) }
        // Nationality and sex have no check digit of their own, so they vote only in frames whose
        // composite check passed.
        if (result.compositeCheckOk) {
            nationality.vote(result.nationality)
            sex.vote(result.sex)
        }
        // Имена голосуют, только если парсер отметил их как проверенные
        if (result.namesVerified) names.vote("${result.surname}$SPLIT${result.givenNames}")
    }

    /** Пора останавливаться: номер документа, обе даты и имена подтверждены кворумом. */
    fun isComplete(): Boolean =
        documentNumber.settled(required) &&
            birthDate.settled(required) &&
            expiryDate.settled(required) &&
            names.settled(required)

    /** Сколько опорных полей уже сошлось. */
    fun settledFields(): Int = listOf(documentNumber, birthDate, expiryDate, names)
        .count { it.settled(required) }

    /**
     * Лучший результат: сошедшиеся по голосованию поля заменяют поля [base]; несошедшиеся
     * поля с контрольной суммой берутся из [base] с checkOk = false.
     */
    fun best(base: MrzParser.Result): MrzParser.Result {
        // Surname and given names were voted as one joined string, so they settle only together
        // and are split back here.
        val winnerNames = names.leader(required)?.split(SPLIT)
        // An unsettled field keeps the base value but loses checkOk, even if that frame's own
        // check digit passed. namesVerified is true only when the names reached quorum.
        return base.copy(
            documentNumber = documentNumber.leader(required)
                ?.let { MrzParser.Field(it, checkOk = true) } ?: base.documentNumber.copy(checkOk = false),
            birthDate = birthDate.leader(required)
                ?.let { MrzParser.Field(it, checkOk = true) } ?: base.birthDate.copy(checkOk = false),
            expiryDate = expiryDate.leader(required)
                ?.let { MrzParser.Field(it, checkOk = true) } ?: base.expiryDate.copy(checkOk = false),
            // Личный номер остаётся пустым, если его нет в базовом кадре
            personalNumber = base.personalNumber?.let { personalNumber.leader(required)
                ?.let { v -> MrzParser.Field(v, checkOk = true) } ?: it.copy(checkOk = false) },
            nationality = nationality.leader(required) ?: base.nationality,
            sex = sex.leader(required) ?: base.sex,
            surname = winnerNames?.getOrNull(0) ?: base.surname,
            givenNames = winnerNames?.getOrNull(1) ?: base.givenNames,
            namesVerified = winnerNames != null,
        )
    }

    private class Ballot {
        private val counts = mutableMapOf<String, Int>()

        // Пустое значение не голосует
        fun vote(value: String) {
            if (value.isBlank()) return
            counts[value] = (counts[value] ?: 0) + 1
        }

        fun settled(required: Int): Boolean = leader(required) != null

        // Лидер должен набрать не меньше required голосов и не делить первое место с другим значением
        fun leader(required: Int): String? {
            val sorted = counts.entries.sortedByDescending { it.value }
            val top = sorted.firstOrNull() ?: return null
            if (top.value < required) return null
            // A tie blocks the leader. With required = 2, two values at 2 votes each leave the
            // field unsettled until one of them pulls ahead.
            if (sorted.size > 1 && sorted[1].value == top.value) return null
            return top.key
        }
    }

    private companion object {
        // Разделитель фамилии и имени в записи голоса
        const val SPLIT = "\u0000"
    }
}
