/*
 * Two Italian riddle lists kept as flat string arrays, each question directly followed by its
 * answer, so a question at even index n has its answer at n + 1.
 */
package com.solranex

/**
 * The riddles. In each list an even index holds a question and the next index its answer.
 */
object Colmi {
    /**
     * Ten entries make five pairs, so the question indexes are 0, 2, 4, 6 and 8, and the answer
     * index never passes 9.
     */
    val COLMI = arrayOf(
        "Qual è il colmo per un idraulico?", "Non capire un tubo",
        "Qual è il colmo per un giardiniere?", "Piantare la fidanzata",
        "Qual è il colmo per un marinaio?", "Avere il mal di mare",
        "Qual è il colmo per un orologiaio?", "Perdere tempo",
        "Qual è il colmo per un pilota?", "Avere la testa fra le nuvole"
    )

    val INDOVINELLI = arrayOf(
        "Ha i denti ma non morde. Che cos'è?", "Il pettine",
        "Più ne togli, più diventa grande. Che cos'è?", "La buca",
        "Ha un occhio solo ma non vede. Che cos'è?", "L'ago",
        "Cade sempre ma non si fa mai male. Che cos'è?", "La pioggia",
        "Ha i tasti ma non apre porte. Che cos'è?", "Il pianoforte"
    )
}
