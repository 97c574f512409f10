/*
 * Defines the five selectable books. Each constant supplies its own string, key, Romanian display
 * name and a number from 1 to 5 by overriding the abstract properties declared at the bottom.
 */
package pack.example.edward.book.Models

enum class SelectedBookType {

    SaCantamDomnului {
        override val string: String
            get() = "saCantamDomnului"

        override val key: String
            get() = "scdKey"

        override val fullName: String
            get() = "Cântări"

        override val integer: Int
            get() = 1
    },

    AlteCantari {
        override val string: String
            get() = "alteCantari"

        override val key: String
            get() = "alteKey"

        override val fullName: String
            get() = "Alte Cântări"

        override val integer: Int
            get() = 2
    },

    Colinde {
        override val string: String
            get() = "colinde"

        override val key: String
            get() = "colindeKey"

        override val fullName: String
            get() = "Colinde"


        override val integer: Int
            get() = 3
    },

    /**
     * Unlike the other constants, Poezii's string does not follow its name: it is "Volum".
     */
    Poezii  {
        override val string: String
            get() = "Volum"

        override val key: String
            get() = "poeziiKey"

        override val fullName: String
            get() = "Poezii"

        override val integer: Int
            get() = 4
    },

    Favorite  {
        override val string: String
            get() = "favorite"
        override val key: String
            get() = "favoriteKey"

        override val fullName: String
            get() = "Favorite"

        override val integer: Int
            get() = 5
    };

    abstract val string: String
    /**
     * The property getter already compiles to getString on the JVM, so this function is renamed to
     * stringValue there to avoid a clashing signature. Kotlin code still calls getString().
     */
    @JvmName("stringValue") fun getString() = string
    abstract val fullName: String
    abstract val key: String
    /**
     * Numbers run 1 to 5 in declaration order, one more than each ordinal.
     */
    abstract val integer: Int

}
