/*
 * Data holder for the default, fastest and per-country server lists.
 */
package com.valtavo.compose.news.bean

data class ServerListBean(
    val default_server: NodeBean?,
    val fastest_server: NodeBean?,
    val country_servers: Map<String, MutableList<NodeBean>>?
)
