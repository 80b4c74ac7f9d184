/*
 * Jackson deserializer that builds a StunConfig from JSON, reading ip and port from a nested stun
 * object or, when there is none, from the root object itself.
 */
package de.cytevex.tkm.util.json

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

import de.cytevex.tkm.model.StunConfig

class StunConfigDeserializer : JsonDeserializer<StunConfig>() {
    override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): StunConfig {
        val mapper: ObjectCodec = jp.getCodec()
        val objRoot = mapper.readTree<JsonNode>(jp)
        val obj = objRoot.get("stun") ?: objRoot
        // path never returns null, so a missing ip does not throw here.
        val ip = obj.path("ip").asText()
        // asInt(3478) yields 3478 when port is missing or cannot be read as a number.
        val port = obj.path("port").asInt(3478)
        return StunConfig(ip, port)
    }
}
