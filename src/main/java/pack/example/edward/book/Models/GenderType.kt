/*
 * Lists song categories, each carrying a numeric id from 0 to 12 and a Romanian heading returned
 * by description(). build turns an integer back into a category by matching it against those ids.
 */
package pack.example.edward.book.Models

enum class GenderType(val id: Int) {

    Diverse(0),

    //Praising the Lord
    Slava(1),

    //Prayer
    Rugaciune(2),

    //Chemare   - Calling unto the Lord
    Chemare(3),

    //Predare si legamant
    PredareLegamant(4),

    ImbarbatareMultumire(5),

    // Psalms are from the bible
    Psalmi(6),

    // Mother of Christ
    Maica(7),

    CopiiTTineret(8),

    Colinde(9),

    //Songs of the passion and resurrection of Christ
    PatimiInviere(10),

    NuntiAniversari(11),

    Inmormantare(12);

    /**
     * The when is used as an expression over the enum, so it must be exhaustive: adding a constant
     * without a title here stops compilation.
     */
    fun description(): String = when(this) {
        Diverse -> "Cântări diverse"
        Slava -> "Cântări de Slavă"
        Rugaciune -> "Cântări de Rugăciune"
        Chemare -> "Cântări de Chemare"
        PredareLegamant -> "Cântări de Predare și Legământ"
        ImbarbatareMultumire -> "Cântări de Îmbărbătare și Mulțumire"
        Psalmi -> "Psalmi"
        Maica -> "Cântări pentru Maica Domnului"
        CopiiTTineret -> "Cântări pentru Copii și Tineret"
        Colinde -> "Colinde"
        PatimiInviere -> "Cântări de Patimi și de Înviere"
        NuntiAniversari -> "Cântări pentru Nunți și Aniversări"
        Inmormantare -> "Cântări de Înmormântare"
    }

    /**
     * The result does not depend on the receiver. Values 0 to 11 return the constant with that id,
     * and any other value, such as -1, 12 or 40, falls to Inmormantare.
     */
    fun build(index: Int): GenderType {
        when (index) {
            0 -> return Diverse
            1 -> return Slava
            2 -> return Rugaciune
            3 -> return Chemare
            4 -> return PredareLegamant
            5 -> return ImbarbatareMultumire
            6 -> return Psalmi
            7 -> return Maica
            8 -> return CopiiTTineret
            9 -> return Colinde
            10 -> return PatimiInviere
            11 -> return NuntiAniversari
            else -> return Inmormantare
        }
    }
}
