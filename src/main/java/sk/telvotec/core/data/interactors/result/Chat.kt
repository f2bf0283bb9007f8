/*
 * Holds a named item whose mutable checked flag defaults to true.
 */
package sk.telvotec.core.data.interactors.result

/**
 * Because checked is a var, equals and hashCode change when it is toggled.
 */
data class Chat(
        val name: String,
        var checked: Boolean = true
)
