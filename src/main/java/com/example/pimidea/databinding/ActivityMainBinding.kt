package com.example.pimidea.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.example.pimidea.R

// Written by hand for res/layout/activity_main.xml, in place of the class that Android's view
// binding generates: no such generator runs in this Maven build.
class ActivityMainBinding private constructor(val root: View) {
    /**
     * findViewById returns null when the id is missing from the layout; the non-null Kotlin type
     * then throws at construction.
     */
    val textbox: EditText = root.findViewById(R.id.textbox)
    val btnSave: Button = root.findViewById(R.id.btnSave)

    companion object {
        // No parent is passed, so the caller must attach root itself, as with setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
