/*
 * Holds one InHomeDataManager, created on first access and reused after that.
 */
package de.cytevex.tkm.webservice

object ManagerFactory {
    val sharedDataManager: InHomeDataManager by lazy {
        InHomeDataManager()
    }
}
