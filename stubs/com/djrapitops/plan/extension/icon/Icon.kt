// Stand-in for Plan's icons (an analytics server plug-in): just what Mo'Afks calls.
package com.djrapitops.plan.extension.icon

enum class Color { NONE, TEAL }

enum class Family { SOLID, REGULAR }

/** A named icon; `Icon.called(name).of(family).build()`. */
data class Icon(val name: String, val family: Family, val color: Color) {
    class Builder(private val name: String) {
        private var family = Family.SOLID

        fun of(family: Family): Builder = apply { this.family = family }

        fun build(): Icon = Icon(name, family, Color.NONE)
    }

    companion object {
        @JvmStatic fun called(name: String): Builder = Builder(name)
    }
}
