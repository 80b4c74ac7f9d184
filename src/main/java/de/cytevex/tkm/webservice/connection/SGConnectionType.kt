/*
 * Where the RPC server was reached: dyndns address, local address, or undetermined.
 */
package de.cytevex.tkm.webservice.connection

enum class SGConnectionType {
    GLOBAL,
    LOCAL,
    NONE
}
