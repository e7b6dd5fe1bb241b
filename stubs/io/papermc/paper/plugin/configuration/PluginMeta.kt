// Stand-in for the Paper server API (io.papermc.paper.plugin.configuration): just what Mo'Afks calls.
package io.papermc.paper.plugin.configuration

interface PluginMeta {
    val name: String
    val version: String
}
