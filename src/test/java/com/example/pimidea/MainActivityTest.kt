/*
 * Robolectric tests that drive MainActivity through its text box, its Edit/Save button and its
 * toolbar menu, then check the file on disk, the saved preference, and the latest toast, dialog or
 * snackbar. Each test writes the default file before calling start(), because the activity reads
 * its file while it is being set up. Every tap or press runs the main looper afterwards, so posted
 * work has finished before any assertion. The pick helper needs the path dialog and the picker to
 * open in that order, and it answers the picker with a result the test chooses.
 */
package com.example.pimidea

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.R.id.snackbar_action
import com.google.android.material.R.id.snackbar_text
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Default file the activity opens when no path is saved under "filepath"; several tests assert
     * that fullpath still equals this path after a failure.
     */
    private val file = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "idea.txt")

    /**
     * setup() moves the activity through create, start and resume, so the file is already loaded
     * and the permission request already sent when this returns.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Runs queued main-looper tasks, so toasts, dialogs and results produced by a click are
     * visible to the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private val MainActivity.box get() = findViewById<EditText>(R.id.textbox)
    private val MainActivity.button get() = findViewById<Button>(R.id.btnSave)
    private val MainActivity.menu get() = findViewById<Toolbar>(R.id.my_toolbar).menu

    /**
     * Flags 0 make this act like a plain tap on the item with that id; the Boolean it returns is
     * passed through, and the looper is idled afterwards.
     */
    private fun MainActivity.tap(id: Int) = menu.performIdentifierAction(id, 0).also { idle() }
    private fun MainActivity.press() = button.performClick().also { idle() }
    /**
     * Null here means no path was ever stored.
     */
    private fun MainActivity.savedPath() = getPreferences(Context.MODE_PRIVATE).getString("filepath", null)

    private fun MainActivity.assertButton(text: String, color: Int) {
        assertEquals(text, button.text)
        // Fails with a ClassCastException unless the button's background is a plain ColorDrawable.
        assertEquals(getColor(color), (button.background as ColorDrawable).color)
    }

    // Opens the path dialog, presses CHANGE and answers the picker that it starts.
    private fun MainActivity.pick(result: Intent?) {
        // Without this, the nextStartedActivityForResult read below would return that request
        // rather than the picker.
        shadowOf(this).clearNextStartedActivities() // the start's permission request
        tap(R.id.menu2)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val picker = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("text/plain", picker.type)
        // A null result is sent as RESULT_CANCELED with no data; otherwise RESULT_OK is sent with
        // the given intent.
        shadowOf(this).receiveResult(picker, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        idle()
    }

    @Test
    fun startShowsTheFileAndAsksForStorage() {
        file.writeText("first idea\nsecond idea\n")
        val a = start()
        assertEquals("first idea\nsecond idea\n", a.box.text.toString())
        a.assertButton("Edit", R.color.brightyellow)
        // The test expects read storage first and write storage second, as a single request.
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun editThenSaveWritesTheFile() {
        file.writeText("old")
        val a = start()
        a.press()
        a.assertButton("Save", R.color.amber)
        // In edit mode the box holds focus and the menu0 item (cancel) is shown.
        assertTrue(a.box.hasFocus() && a.menu.findItem(R.id.menu0).isVisible)
        a.box.setText("new idea")
        a.press()
        assertEquals("new idea", file.readText())
        assertEquals("Saved", toast())
        a.assertButton("Edit", R.color.brightyellow)
        assertFalse(a.menu.findItem(R.id.menu0).isVisible)
    }

    @Test
    fun cancelKeepsTheFileAndTellsSo() {
        file.writeText("old")
        val a = start()
        a.press()
        a.box.setText("changed")
        a.tap(R.id.menu0)
        assertEquals("old", file.readText())
        assertEquals("old", a.box.text.toString())
        assertFalse(a.box.hasFocus() || a.menu.findItem(R.id.menu0).isVisible)
        // snack is set once the edit is cancelled; pressing the button afterwards hides it, as the
        // last assertion checks.
        val snack = a.snack!!
        assertTrue(snack.isShown)
        assertEquals("Change not saved", snack.view.findViewById<TextView>(snackbar_text).text)
        assertEquals("OK", snack.view.findViewById<Button>(snackbar_action).text)
        a.press()
        assertFalse(snack.isShown)
    }

    @Test
    fun aboutShowsTheVersion() {
        start().tap(R.id.menu1)
        assertEquals("Version 1.1 by samplesoft.example", shadowOf(dialog()).message)
        assertEquals("CLOSE", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun changingThePathOpensAndSavesThePickedFile() {
        val a = start()
        a.tap(R.id.menu2)
        assertEquals(file.path, shadowOf(dialog()).message)
        val picked = File(a.filesDir, "picked.txt").apply { writeText("picked idea") }
        a.pick(Intent().setData(Uri.fromFile(picked)))
        assertEquals(picked.path, a.savedPath())
        assertEquals("picked idea", a.box.text.toString())
        assertEquals("Path changed to ${picked.path}", toast())
        a.press()
        a.box.setText("saved there")
        a.press()
        assertEquals("saved there", picked.readText())
        // A new activity opens the picked file, so the stored path outlives the first activity.
        assertEquals("saved there", start().box.text.toString())
    }

    @Test
    fun pickerClosedWithNoFileChangesNothing() {
        file.writeText("kept")
        val a = start()
        a.pick(null)
        assertNull(a.savedPath())
        assertEquals("kept", a.box.text.toString())
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun pickedPathThatCannotBeOpenedChangesNothing() {
        file.writeText("kept")
        val a = start()
        // For this downloads URI the toast shows only the URI's path, /document/42.
        a.pick(Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/42")))
        assertEquals("Cannot open /document/42", toast())
        // The primary prefix maps to shared storage, which does not exist here.
        a.pick(Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/primary:notes/idea.txt")))
        // Here primary:notes/idea.txt becomes /storage/emulated/0/notes/idea.txt.
        assertEquals("Cannot open /storage/emulated/0/notes/idea.txt", toast())
        assertNull(a.savedPath())
        assertEquals("kept", a.box.text.toString())
        assertEquals(file.path, a.fullpath)
    }

    @Test
    fun savedPathThatCannotBeOpenedGivesWayToTheDefaultUntilStorageIsGranted() {
        file.writeText("default idea")
        val saved = File(file.parentFile, "shared/idea.txt")
        // Stores the path directly in the file that getPreferences uses for MainActivity, so it is
        // present before start().
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .edit().putString("filepath", saved.path).commit()
        val a = start()
        assertEquals("Cannot open ${saved.path}", toast())
        assertEquals("default idea", a.box.text.toString())
        assertEquals(file.path, a.fullpath)
        // Once storage is granted the saved file can be read, and the screen opens it.
        saved.parentFile!!.mkdirs()
        saved.writeText("saved idea")
        // Request code 1 with READ granted makes the activity try the saved path again; this time
        // it succeeds and fullpath switches to it.
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("saved idea", a.box.text.toString())
        assertEquals(saved.path, a.fullpath)
    }

    @Test
    fun clearThenUndoRestoresTheText() {
        file.writeText("an idea")
        val a = start()
        a.tap(R.id.menu3)
        assertEquals("", a.box.text.toString())
        assertEquals("Cleared", toast())
        // The undo title carries a leading and a trailing space, while the clear title has none.
        assertEquals(" Undo Clear ", a.menu.findItem(R.id.menu3).title)
        a.assertButton("Save", R.color.amber)
        a.tap(R.id.menu3)
        assertEquals("an idea", a.box.text.toString())
        assertEquals("Undone", toast())
        assertEquals("Clear Text", a.menu.findItem(R.id.menu3).title)
        // Clearing left the button in Save mode, so one press now writes the restored text
        // together with the appended part.
        a.box.append(" more")
        a.press()
        assertEquals("an idea more", file.readText())
    }
}
