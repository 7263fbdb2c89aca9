package app.solsavio.mobile

import cnor.stubs.StandInServer
import java.io.File
import org.junit.rules.ExternalResource

/**
 * The stand-in server (signaling relay and remote config) for the tests: one per JVM, since the
 * app reads its two server settings once. Each rule serves [config] (the stand-in file by default;
 * null answers 404, so the gate is offline).
 */
object StandIn {
    val server: StandInServer by lazy { StandInServer().start(0).also { it.setSystemProperties() } }
    val defaultConfig: String = File("stubs/remote-config.json").readText()

    fun rule(config: String? = defaultConfig) = object : ExternalResource() {
        override fun before() = server.setConfig(config)
    }
}
