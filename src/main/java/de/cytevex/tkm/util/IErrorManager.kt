/*
 * Handler contract: returning true marks the error handled, which skips the default reporting.
 */
package de.cytevex.tkm.util

interface IErrorManager {
    fun handleError(e: Exception): Boolean
}
