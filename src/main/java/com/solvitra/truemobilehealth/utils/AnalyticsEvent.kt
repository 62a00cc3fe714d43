/*
 * Built only through Builder, whose setters each return the builder so calls can be chained before
 * build.
 */
package com.solvitra.truemobilehealth.utils

/**
 * One analytics event: category, action, label and an optional value.
 */
class AnalyticsEvent private constructor(val category: String?, val action: String?, val label: String?, val value: Any?) {

    /**
     * Every field starts null and build checks nothing, so any field not set stays null in the
     * event.
     */
    class Builder {
        private var category: String? = null
        private var action: String? = null
        private var label: String? = null
        private var value: Any? = null

        fun category(category: String) = apply { this.category = category }
        fun action(action: String) = apply { this.action = action }
        fun label(label: String) = apply { this.label = label }
        fun value(value: Any?) = apply { this.value = value }
        fun build() = AnalyticsEvent(category, action, label, value)
    }
}
