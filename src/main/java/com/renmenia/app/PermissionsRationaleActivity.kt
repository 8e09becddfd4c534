/*
 * Shows one padded TextView, built in code, that explains which Health Connect data the app reads,
 * what it is used for, and that it stays on the device.
 */
package com.renmenia.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Health Connect permission-rationale screen, explaining what Questline reads and why.
 * Plain code, no layout resources.
 */
class PermissionsRationaleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        // Converts 16 dp to pixels with the screen density; for example, density 2.75 gives 44 px.
        // The top padding is doubled.
        val pad = (16 * resources.displayMetrics.density).toInt()
        text.setPadding(pad, pad * 2, pad, pad)
        text.textSize = 16f
        text.text = "Questline reads your steps, workouts and sleep from Health Connect to power " +
            "step quests and your hero's stats. Your health data never leaves your device — " +
            "Questline has no server and shows no ads."
        setContentView(text)
    }
}
