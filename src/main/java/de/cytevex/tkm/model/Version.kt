package de.cytevex.tkm.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * DTO representing the TKM server name and version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Version(

        var serverName: String? = null,

        var serverVersion: String? = null

)
