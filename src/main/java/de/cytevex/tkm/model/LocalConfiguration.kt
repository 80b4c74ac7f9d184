package de.cytevex.tkm.model

import de.cytevex.tkm.webservice.connection.SGConnectionType

/**
 * LocalConfiguration data-class
 */
data class LocalConfiguration(
        var serverUrl: String? = null,
        var connectionType: SGConnectionType = SGConnectionType.NONE
)
