/*
 * Sort orders, each paired with the label string it displays.
 */
package com.fentero.toolbox.ui.screens

internal enum class FmSort(val label: String) { NAME("名称"), SIZE("大小"), DATE("时间") }
