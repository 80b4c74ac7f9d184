/*
 * Holds process-wide state in a singleton: LiveData values that components observe, plus one plain
 * flag.
 */
package de.cytevex.tkm.repository

import androidx.lifecycle.MutableLiveData
import de.cytevex.tkm.model.InHomeCall
import de.cytevex.tkm.model.InHomeImage

object GlobalRepo {
    /**
     * A plain var rather than LiveData, so changes to it notify no observers.
     */
    var callFragmentActive = false
    const val LOGIN_NONE = 0
    const val LOGIN_SUCCESS = 1
    const val LOGIN_FAILED = 2
    const val ACCOUNT_EXISTS = 3
    val serverUrl = MutableLiveData<String>()
    val loginDoneWithStatus = MutableLiveData<Int>()
    val activeUiCall = MutableLiveData<InHomeCall>()
    val imageListLoaded = MutableLiveData<List<InHomeImage>>()
    val removedFromRecents = MutableLiveData<Boolean>()
    val userAlreadyInUse = MutableLiveData<Boolean>()
}
