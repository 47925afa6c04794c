/*
 * Three risk levels, each with a display label.
 */
package com.fentero.toolbox.core

enum class Danger(val label: String) { SAFE("普通"), RISKY("谨慎"), CRITICAL("危险") }
