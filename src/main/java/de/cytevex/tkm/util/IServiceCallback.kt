/*
 * Receives a ResponseObject<T> on success or on error; onError also returns a Boolean.
 */
package de.cytevex.tkm.util

import de.cytevex.tkm.model.ResponseObject

interface IServiceCallback<T> {
    fun onSuccess(response: ResponseObject<T>)

    fun onError(response: ResponseObject<T>): Boolean
}
