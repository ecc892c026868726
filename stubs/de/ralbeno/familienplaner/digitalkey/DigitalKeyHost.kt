// The start program: the Android system's stand-in, not a rebuilt Android. It runs the app under
// Robolectric, its host here, with the stand-ins from stubs/ (AndroidSystemStub, AccessReaderStub,
// AndroidKeyStoreStub), and drives it by commands typed on standard input, one a line.
package de.ralbeno.familienplaner.digitalkey

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.OutputStream
import java.io.PrintStream
import kotlin.system.exitProcess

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
            out.println("Access Reader ${system.reader.id} at ${system.reader.mac}, out of range. Commands: $HELP")
            var activity = system.launch()
            printScreen(activity)
            for (line in generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty)) {
                val (command, argument) = (line.split(" ", limit = 2) + "").let { it[0] to it[1].trim() }
                val known = try {
                    when ("$command $argument".trim().takeIf { command != "tap" && command != "choose" && command != "wait" } ?: command) {
                        "tap" -> tap(activity, argument).also { system.settle() }
                        "reader near" -> true.also { system.reader.near(); system.settle() }
                        "reader away" -> true.also { system.reader.away(); system.settle() }
                        "presence appeared", "presence disappeared" -> true.also {
                            if (!system.presence(argument == "appeared")) out.println("Nothing observes a companion device's presence.")
                        }
                        "choose" -> true.also { if (!system.choose(argument)) out.println("No chooser is open.") }
                        "cancel" -> true.also { if (!system.cancelChooser()) out.println("No chooser is open.") }
                        "bluetooth on", "bluetooth off" -> true.also { system.bluetooth(argument == "on"); system.settle() }
                        "permissions grant", "permissions deny" -> true.also { system.permissions(argument == "grant") }
                        "restart" -> true.also { activity = system.restart() }
                        "wait" -> argument.toLongOrNull()?.let { system.passTime(it); true } ?: false
                        "quit" -> break
                        else -> false
                    }
                } catch (error: Exception) {
                    out.println("The app threw $error")
                    true
                }
                enrollNewKey(system)
                if (!known) out.println("Unknown command: $line. Commands: $HELP") else printScreen(activity)
            }
        } finally {
            System.setOut(out)
            System.setErr(err)
        }
    }

    /** The household enrols the phone's key at the door once the app has set it up. */
    private fun enrollNewKey(system: AndroidSystemStub) {
        val credential = KeystoreCredentialStore(system.app).current() ?: return
        if (enrolled.add(credential.id)) {
            system.reader.enroll(credential)
            out.println("* ${AccessReaderStub::class.simpleName}: key ${DigitalKeyManager.shortId(credential.id)} enrolled")
        }
    }

    private fun tap(activity: DigitalKeyTestActivity, label: String): Boolean {
        val button = views(activity.findViewById(android.R.id.content)).filterIsInstance<Button>().firstOrNull { it.text == label }
        if (button == null) out.println("No button \"$label\".") else button.performClick()
        return true
    }

    private fun printScreen(activity: DigitalKeyTestActivity) {
        out.println("----")
        views(activity.findViewById(android.R.id.content)).filterIsInstance<TextView>().forEach {
            out.println(if (it is Button) "[${it.text}]" else it.text)
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    companion object {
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
