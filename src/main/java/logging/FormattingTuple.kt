/*
 * Pairs a message with an optional throwable, which defaults to null.
 */
package logging

class FormattingTuple(val message: String, val throwable: Throwable? = null) {
}
