// Stand-in for Plan's tables (an analytics server plug-in): just what Mo'Afks calls.
package com.djrapitops.plan.extension.table

import com.djrapitops.plan.extension.icon.Icon

/** How a column's values are shown. */
enum class TableColumnFormat { NONE, PLAYER_NAME, TIME_MILLISECONDS }

/** A built table: its columns in order and its rows as given. */
class Table(val columns: List<Column>, val rows: List<List<Any?>>) {
    data class Column(val name: String, val icon: Icon, val format: TableColumnFormat = TableColumnFormat.NONE)

    class Factory {
        private val columns = arrayOfNulls<Column>(3)
        private val rows = mutableListOf<List<Any?>>()

        private fun set(index: Int, column: Column) = apply { columns[index] = column }

        fun columnOne(name: String, icon: Icon) = set(0, Column(name, icon))
        fun columnOneFormat(format: TableColumnFormat) = set(0, columns[0]!!.copy(format = format))
        fun columnTwo(name: String, icon: Icon) = set(1, Column(name, icon))
        fun columnTwoFormat(format: TableColumnFormat) = set(1, columns[1]!!.copy(format = format))
        fun columnThree(name: String, icon: Icon) = set(2, Column(name, icon))

        fun addRow(vararg values: Any?): Factory = apply { rows += values.toList() }

        fun build(): Table = Table(columns.filterNotNull(), rows.toList())
    }

    companion object {
        @JvmStatic fun builder(): Factory = Factory()
    }
}
