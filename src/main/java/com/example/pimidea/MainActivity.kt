package com.example.pimidea

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.pimidea.databinding.ActivityMainBinding
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    lateinit var file: File
    val filename = "idea.txt"
    var fullpath: String? = null
    lateinit var oldtxt: String
    var undo = false
    lateinit var prefs: SharedPreferences
    var snack: Snackbar? = null
    lateinit var optionmenu: Menu


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val permStorageReadPre29 = android.Manifest.permission.READ_EXTERNAL_STORAGE
        val permStorageWritePre29 = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        val REQUEST_CODE_FORPRE29 = 1

        // Use the toolbar as the action bar
        setSupportActionBar(findViewById(R.id.my_toolbar))

        val checkResult = ContextCompat.checkSelfPermission(this, permStorageReadPre29)

        // Only the read permission is checked, but the request asks for both read and write;
        // onCreate goes on without waiting for the user's answer.
        if(checkResult != PackageManager.PERMISSION_GRANTED) { //permission was not granted
            //request it
            ActivityCompat.requestPermissions (this, arrayOf(permStorageReadPre29, permStorageWritePre29), REQUEST_CODE_FORPRE29)
        }

        // Check if user has a preference saved
        prefs = getPreferences(Context.MODE_PRIVATE)
        // Initialize filepath with saved record
        var dbpath = prefs.getString("filepath", null)
        if (dbpath ==  null) {
            // With no saved preference, the text lives in the app's external files directory,
            // which needs no storage permission.
            fullpath = "${getExternalFilesDir(null)}/${filename}" // path W/O slash at the end
        }
        else {
            fullpath = dbpath
        }
        file = File(fullpath)

        // createNewFile does nothing if the file exists and creates an empty one otherwise, so the
        // read below finds a file on first launch with the default path.
        val text = try {
            file.createNewFile()
            // input and read for text box
            file.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            // An unreadable saved path gives way to the default file; the preference keeps it.
            Toast.makeText(applicationContext, "Cannot open $fullpath", Toast.LENGTH_LONG).show()
            fullpath = "${getExternalFilesDir(null)}/${filename}"
            file = File(fullpath)
            file.createNewFile()
            file.readText()
        }
        binding.textbox.setText(text)

    }

    // Launcher for file manager to choose file whenever browse gets triggered
    val browse = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // mPath path to the file selected
        var mPath: String? = uri?.path
        if (mPath != null) {
            // A document path from the picker can carry a "/document/primary:" prefix; mapping it
            // to the shared storage root lets File open it directly. Other providers' paths pass
            // through unchanged and may not be readable.
            if (mPath.contains("/document/primary:")) {
                mPath = mPath.replace("/document/primary:", "/storage/emulated/0/")
            }
            // Read first, so an unreadable path changes nothing
            val text = try { File(mPath).readText() } catch (e: IOException) {
                Toast.makeText(applicationContext, "Cannot open $mPath", Toast.LENGTH_LONG).show()
                return@registerForActivityResult
            }
            // Create or update the record
            with(prefs.edit()) {
                putString("filepath", mPath)
                apply()
            }
            // Later menu and dialog code reads fullpath, so it must follow the chosen file.
            fullpath = mPath
            // since fullpath get changed. Create new obj
            file = File(fullpath)
            binding.textbox.setText(text)
            Toast.makeText(applicationContext,"Path changed to $mPath", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Opens a saved file that could not be read before storage was granted
        val dbpath = prefs.getString("filepath", null)
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED && dbpath != null && dbpath != fullpath) {
            runCatching { File(dbpath).readText() }.onSuccess {
                fullpath = dbpath
                file = File(fullpath)
                binding.textbox.setText(it)
            }
        }
    }

    // 3 dots menu inflation
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.overflow, menu)
        optionmenu = menu
        return true
    }


    // Operation for 3 dots on click menu
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.menu0 -> {
                cancel_edit(item)
                // The box drops the cancelled change
                binding.textbox.setText(file.readText())
                snack = Snackbar.make(findViewById(android.R.id.content), "Change not saved", Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK") {
                        // the snackbar dismisses itself
                    }
                snack!!.show()
            true
        }
        R.id.menu1 -> {
            val builder = android.app.AlertDialog.Builder(this)
            builder.setMessage("Version 1.1 by samplesoft.example")
            builder.setNegativeButton("CLOSE", null)
            builder.show()
            true
        }
        R.id.menu2 -> {
            val builder = android.app.AlertDialog.Builder(this)
            builder.setMessage(fullpath)
            builder.setNegativeButton("CLOSE", null)
            builder.setPositiveButton("CHANGE") { dialog, which ->
                browse.launch("text/plain")
            }
            builder.show()
            true
        }
        R.id.menu3 -> {
            // undo toggles this item between clearing and restoring, and oldtxt is only assigned
            // in the clear branch, so restoring always follows a clear.
            if(undo) {
                binding.textbox!!.setText(oldtxt)
                item.setTitle("Clear Text")
                undo = false
                Toast.makeText(applicationContext,"Undone",Toast.LENGTH_LONG).show()
            }
            else {
                // The text is kept before clearing so the next tap on this item can restore it;
                // clearing twice in a row is impossible because the flag flips each time.
                oldtxt = binding.textbox!!.text.toString()
                binding.textbox.setText("")
                item.setTitle(" Undo Clear ")
                undo = true
                Toast.makeText(applicationContext,"Cleared",Toast.LENGTH_LONG).show()
            }
            // Clearing puts the screen into edit mode, the same state the save button sets, so a
            // later save writes the cleared or restored text.
            binding.btnSave!!.setText(getString(R.string.save))
            binding.btnSave!!.setBackgroundResource(R.color.amber)
            binding.textbox!!.setFocusableInTouchMode(true)
            binding.textbox!!.setFocusable(true)
            binding.textbox!!.requestFocus()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    // Bottom Right Button Operation
    fun save_button(view: View) {
        // Focus on the text box is what marks edit mode; cancel_edit removes focusability, so the
        // next press takes the else branch.
        if (binding.textbox!!.hasFocus()) {
            // in edit. It will be save. Rese the main menu layout
            val menu_tobe_cancle = optionmenu.findItem(R.id.menu0)
            cancel_edit(menu_tobe_cancle)
            // Writing replaces the whole file contents with the text box contents.
            file.writeText(binding.textbox!!.text.toString())
            Toast.makeText(applicationContext,"Saved",Toast.LENGTH_LONG).show()
            binding.btnSave!!.setText(getString(R.string.edit))
            binding.btnSave!!.setBackgroundResource(R.color.brightyellow)

        }
        else {
            // not in edit, set it to edit
            binding.btnSave!!.setText(getString(R.string.save))
            binding.btnSave!!.setBackgroundResource(R.color.amber)
            binding.textbox!!.setFocusableInTouchMode(true)
            binding.textbox!!.setFocusable(true)
            binding.textbox!!.requestFocus()
            // The cancel item is shown only while editing; cancel_edit hides it again.
            optionmenu.findItem(R.id.menu0).setVisible(true)
        }
        // Any "Change not saved" snackbar is indefinite, so it is dismissed here once the user
        // saves or starts editing again.
        if (snack != null) {
            snack!!.dismiss()
        }
    }
    fun cancel_edit(button_cancel: MenuItem) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        val view = this.currentFocus
        // A null focused view gives a null token, in which case no keyboard is hidden.
        imm.hideSoftInputFromWindow(view?.windowToken, 0)

        binding.textbox!!.setFocusable(false)
        //Turn off ediiting
        binding.btnSave!!.setText(getString(R.string.edit))
        binding.btnSave!!.setBackgroundResource(R.color.brightyellow)

        // Hiding the cancel item leaves only edit mode able to show it again.
        button_cancel.setVisible(false)

    }
}
