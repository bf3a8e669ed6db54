/*
 * Opens the Pub/Sub server for the whole test run on the address in PUBSUB_EMULATOR_HOST, and
 * stops it when the run ends.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.pubsub.emulator.PubSubEmulatorStandIn
import org.junit.platform.launcher.LauncherSession
import org.junit.platform.launcher.LauncherSessionListener
import java.io.IOException

/** Runs the Pub/Sub stand-in on PUBSUB_EMULATOR_HOST for the test run, unless a server already listens there. */
class PubSubServerSession : LauncherSessionListener {
    private var server: PubSubEmulatorStandIn? = null

    override fun launcherSessionOpened(session: LauncherSession) {
        // Without the variable nothing is started, and the tests use whatever server they reach.
        val hostPort = System.getenv("PUBSUB_EMULATOR_HOST") ?: return
        server = try {
            PubSubEmulatorStandIn(hostPort).start()
        } catch (e: IOException) {
            println("Using the Pub/Sub server already on $hostPort")
            null
        }
    }

    override fun launcherSessionClosed(session: LauncherSession) {
        server?.stop()
    }
}
