/*
 * Ignores successful results; on error it clears GlobalRepo.serverUrl and returns true to the
 * caller.
 */
package de.cytevex.tkm.control.fragments

import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.util.IServiceCallback

class ServerUrlCallback: IServiceCallback<Int> {

    override fun onSuccess(obj: ResponseObject<Int>) {
    }

    override fun onError(obj: ResponseObject<Int>): Boolean {
        GlobalRepo.serverUrl.value = null
        return true
    }
}
