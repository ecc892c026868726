// The start program: the Android system's stand-in, not a rebuilt Android. It runs the app under
// Robolectric, its host here, with the stand-ins from stubs/ (AndroidSystemStub, AccessReaderStub,
// AndroidKeyStoreStub), and drives it by commands typed on standard input, one a line.
package de.ralbeno.familienplaner.digitalkey

import android.widget.Button
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.OutputStream
import java.io.PrintStream
import kotlin.system.exitProcess

/**
 * Runs as a Robolectric JUnit test, which main starts through JUnitCore, exiting with 1 on
 * failure. run silences standard output and error, launches the app, then reads commands until
 * quit or end of input. perform carries out and settles each command, and an exception it throws
 * is printed and counted as a known command. Each new credential id is enrolled at the reader
 * once, and the screen is printed again.
 */
@RunWith(RobolectricTestRunner::class)
class DigitalKeyHost {
    private val out = System.out
    private val err = System.err
    private val enrolled = mutableSetOf<String>()

    @Test
    fun run() {
        // Robolectric's own chatter is dropped; the screen goes to `out`.
        System.setOut(PrintStream(OutputStream.nullOutputStream()))
        System.setErr(PrintStream(OutputStream.nullOutputStream()))
        try {
            val system = AndroidSystemStub { verdict -> out.println("* ${AccessReaderStub::class.simpleName}: $verdict") }
            out.println("${system.reader.name} at ${system.reader.mac}, out of range. Commands: $HELP")
            system.launch()
            printScreen(system)
            for (line in generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty)) {
                if (line == "quit") break
                val known = try {
                    perform(system, line)
                } catch (error: Exception) {
                    out.println("The app threw $error")
                    true
                }
                enrollNewKey(system)
                if (known) printScreen(system) else out.println("Unknown command: $line. Commands: $HELP")
            }
        } finally {
            System.setOut(out)
            System.setErr(err)
        }
    }

    /** Carries out one command and lets the app settle; false for an unknown command. */
    private fun perform(system: AndroidSystemStub, line: String): Boolean {
        val argument = line.substringAfter(' ', "").trim()
        when (line.substringBefore(' ')) {
            "tap" -> system.screen().filterIsInstance<Button>().firstOrNull { it.text == argument }?.performClick()
                ?: out.println("No button \"$argument\".")
            "choose" -> if (!system.choose(argument)) out.println(NO_CHOOSER)
            "wait" -> system.passTime(argument.toLongOrNull() ?: return false)
            else -> when (line) {
                "reader near" -> system.reader.near()
                "reader away" -> system.reader.away()
                "presence appeared", "presence disappeared" ->
                    if (!system.presence(argument == "appeared")) out.println("Nothing observes a companion device's presence.")
                "cancel" -> if (!system.cancelChooser()) out.println(NO_CHOOSER)
                "bluetooth on", "bluetooth off" -> system.bluetooth(argument == "on")
                "permissions grant", "permissions deny" -> system.permissions(argument == "grant")
                "restart" -> system.restart()
                else -> return false
            }
        }
        system.settle()
        return true
    }

    /** The household enrols the phone's key at the door once the app has set it up. */
    private fun enrollNewKey(system: AndroidSystemStub) {
        val credential = KeystoreCredentialStore(system.app).current() ?: return
        if (enrolled.add(credential.id)) {
            system.reader.enroll(credential)
            out.println("* ${AccessReaderStub::class.simpleName}: key ${DigitalKeyManager.shortId(credential.id)} enrolled")
        }
    }

    private fun printScreen(system: AndroidSystemStub) {
        out.println("----")
        system.screen().forEach { out.println(if (it is Button) "[${it.text}]" else it.text) }
    }

    companion object {
        private const val NO_CHOOSER = "No chooser is open."
        private const val HELP = "tap <button>, reader near|away, presence appeared|disappeared, choose <name>, cancel, " +
            "bluetooth on|off, permissions grant|deny, restart, wait <seconds>, quit"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(DigitalKeyHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
