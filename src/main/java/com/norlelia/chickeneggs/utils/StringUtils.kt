/*
 * Uppercases the first letter of each space-separated word and leaves the other letters as they
 * are.
 */
package com.norlelia.chickeneggs.utils

fun String.toInitialCaps(): String {
    return this.split(" ").joinToString(" ") { word ->
        word.replaceFirstChar { char ->
            if (char.isLowerCase()) char.uppercase() else char.toString()
        }
    }
}

/**
 * Both functions would otherwise compile to the same static JVM signature.
 */
@JvmName("toInitialCapsOf")
fun toInitialCaps(text: String): String = text.toInitialCaps()
