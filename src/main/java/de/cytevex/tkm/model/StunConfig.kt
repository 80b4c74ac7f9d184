package de.cytevex.tkm.model

/*
 * StunConfig data-class
 */
data class StunConfig(val ip : String, val port : Int)
