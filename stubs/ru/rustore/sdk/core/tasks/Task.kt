// Stand-in for RuStore SDK's task type (ru.rustore.sdk.core.tasks), not served by any registry here:
// holds an answer already worked out, or its error.
package ru.rustore.sdk.core.tasks

class Task<T>(private val answer: () -> T) {
    /** Returns the answer or throws its error on the calling thread. */
    fun await(): T = answer()
}
