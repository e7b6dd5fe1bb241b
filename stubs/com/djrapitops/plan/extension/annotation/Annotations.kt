// Stand-in for Plan's provider annotations (an analytics server plug-in): just what Mo'Afks uses.
package com.djrapitops.plan.extension.annotation

import com.djrapitops.plan.extension.FormatType
import com.djrapitops.plan.extension.icon.Color
import com.djrapitops.plan.extension.icon.Family

// All kept at run time: Plan reads them by reflection.

@Retention(AnnotationRetention.RUNTIME) @Target(AnnotationTarget.CLASS)
annotation class PluginInfo(val name: String, val iconName: String = "cube", val iconFamily: Family = Family.SOLID, val color: Color = Color.NONE)

/** Only call the method when the named condition (a BooleanProvider's conditionName) is true. */
@Retention(AnnotationRetention.RUNTIME) @Target(AnnotationTarget.FUNCTION)
annotation class Conditional(val value: String)

@Retention(AnnotationRetention.RUNTIME) @Target(AnnotationTarget.FUNCTION)
annotation class BooleanProvider(
    val text: String, val priority: Int = 0, val conditionName: String = "",
    val iconName: String = "question", val iconFamily: Family = Family.SOLID, val iconColor: Color = Color.NONE,
    val showInPlayerTable: Boolean = false, val description: String = "",
)

@Retention(AnnotationRetention.RUNTIME) @Target(AnnotationTarget.FUNCTION)
annotation class NumberProvider(
    val text: String, val priority: Int = 0, val description: String = "", val format: FormatType = FormatType.NONE,
    val iconName: String = "question", val iconFamily: Family = Family.SOLID, val iconColor: Color = Color.NONE,
    val showInPlayerTable: Boolean = false,
)

@Retention(AnnotationRetention.RUNTIME) @Target(AnnotationTarget.FUNCTION)
annotation class StringProvider(
    val text: String, val priority: Int = 0, val description: String = "",
    val iconName: String = "question", val iconFamily: Family = Family.SOLID, val iconColor: Color = Color.NONE,
    val showInPlayerTable: Boolean = false,
)

@Retention(AnnotationRetention.RUNTIME) @Target(AnnotationTarget.FUNCTION)
annotation class TableProvider(val tableColor: Color = Color.NONE)
