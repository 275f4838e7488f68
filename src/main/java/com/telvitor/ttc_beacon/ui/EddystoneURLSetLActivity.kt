/*
 * Edits an Eddystone-URL register passed in as a BeaconField extra. It decodes the bytes into Tx
 * power, a scheme index, URL characters and a suffix index, and keeps them in fields. Two spinners
 * list the EddystoneUrl prefixes and suffixes; their listeners write the chosen positions back
 * into the index fields. On submit, the Tx power and URL are checked and stored. buildFrame then
 * re-encodes all four fields in the same order as hex, which is returned as extra_input_string
 * with RESULT_OK.
 */
package com.telvitor.ttc_beacon.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import base.BaseActivity
import com.telvitor.ttc_beacon.R
import app.device.BeaconField
import app.beacon.frame.EddystoneUrl
import app.util.HexUtil
import app.update.HexInputWatcher
import app.util.ToastUtils
import java.nio.ByteBuffer

class EddystoneURLSetLActivity : BaseActivity() {
    /**
     * The four fields start as placeholders; onCreate overwrites each one from the register before
     * buildFrame can read them.
     */
    private var txPower = 255
    private var schemeIndex = 255
    private var url = ""
    private var suffixIndex = 255

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var i = 0
        setContentView(R.layout.activity_eddystone_url_set)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only the first BeaconField.eddystone_url.length bytes of the register are used. arraycopy throws if
        // values is shorter.
        val bArr = ByteArray(BeaconField.eddystone_url.length)
        val reg: BeaconField = intent.getSerializableExtra(".util.BeaconLeProxy.EXTRA_REG") as BeaconField
        supportActionBar?.setTitle(reg.code)
        System.arraycopy(reg.value, 0, bArr, 0, bArr.size)
        val downPowerEditText: EditText = findViewById<EditText>(R.id.prop_a2_wi)!!
        val spinner: Spinner = findViewById<Spinner>(R.id.sp_scheme)!!
        val suffixSpinner: Spinner = findViewById<Spinner>(R.id.sp_suffix)!!
        val editText: EditText = findViewById<EditText>(R.id.et_url)!!
        editText.addTextChangedListener(HexInputWatcher(this, editText, 1, 16, null))
        txPower = bArr[0].toInt()
        schemeIndex = bArr[1].toInt()
        url = readUrl(bArr, 2)
        // When the URL is not empty, this index is the terminator byte that readUrl stopped on, so
        // it lies within bArr. For example, URL "abc" puts the suffix at index 5.
        suffixIndex = bArr[url.length + 2].toInt()
        downPowerEditText.setText(txPower.toString())
        // The prefix list is copied into a String array so ArrayAdapter can show it.
        val strArr = arrayOfNulls<String>(EddystoneUrl.getPrefixes().size())
        for (index in strArr.indices) {
            strArr[index] = EddystoneUrl.getPrefixes()[index] as String
        }
        val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, strArr)
        spinner.adapter = arrayAdapter
        // Setting the adapter resets the selection, so the stored index is applied afterwards
        if (schemeIndex in strArr.indices) {
            spinner.setSelection(schemeIndex)
        }
        spinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    i: Int,
                    j: Long
                ) {
                    // The chosen position goes straight into the field that buildFrame encodes as
                    // byte 1.
                    schemeIndex = i
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                }
            }
        // The hex watcher was added earlier, so it also sees this decoded text.
        editText.setText(url)
        val suffixes = arrayOfNulls<String>(EddystoneUrl.getSuffixes().size())
        while (i < suffixes.size) {
            suffixes[i] = EddystoneUrl.getSuffixes()[i] as String
            i++
        }
        val suffixAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, suffixes)
        suffixSpinner.adapter = suffixAdapter
        // An out-of-range stored suffix leaves the spinner on its default row.
        if (suffixIndex in suffixes.indices) {
            suffixSpinner.setSelection(suffixIndex)
        }
        suffixSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    i: Int,
                    j: Long
                ) {
                    // The chosen position goes straight into the field that buildFrame writes as
                    // the last byte.
                    suffixIndex = i
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                }
            }
        findViewById<Button>(R.id.submit_btn)!!
            .setOnClickListener { view ->
                submitUrl(
                    downPowerEditText,
                    editText,
                    this@EddystoneURLSetLActivity,
                    view
                )
            }
    }

    private fun buildFrame(): String {
        // The size is one byte each for Tx power, scheme and suffix, plus one per URL character.
        // For example, "abc" gives 6 bytes, or 12 hex digits.
        val allocate: ByteBuffer = ByteBuffer.allocate(url.length + 3)
        // toByte keeps the low 8 bits, so a Tx power of -59 is written as C5.
        allocate.put(txPower.toByte())
        allocate.put(schemeIndex.toByte())
        val str = url
        var i = 0
        while (i < str.length) {
            // Each character is stored as the low 8 bits of its code; for ASCII text that is its
            // usual byte.
            allocate.put(str[i].code.toByte())
            i++
        }
        allocate.put(suffixIndex.toByte())
        // Spaces from the hex output are removed, leaving bare digits.
        return HexUtil.byteArrayToHex(allocate.array()).replace(" ", "")
    }

    // Reads characters until a byte in 0..13 (a suffix code) ends the URL; without one the result is empty
    private fun readUrl(bArr: ByteArray, start: Int): String {
        val sb = StringBuilder()
        var i = start
        while (i < bArr.size) {
            // Bytes are signed, so only 0 to 13 end the URL; bytes from 0x80 up are negative and
            // are read as characters.
            val b = bArr[i]
            if (b.toInt() in 0..13) {
                return sb.toString()
            }
            sb.append(b.toInt().toChar())
            i++
        }
        return ""
    }

    companion object {
        private fun submitUrl(
            downPowerEditText: EditText,
            editText: EditText,
            eddystoneURLSetLActivity: EddystoneURLSetLActivity,
            view: View,
        ) {
            val content = downPowerEditText.text.toString()
            val userUrl = editText.text.toString()
            if (content.isEmpty()) {
                ToastUtils.showToast(eddystoneURLSetLActivity, "No Tx Power value entered")
                return
            }
            // toIntOrNull gives null for text that is not a number, which skips to the range toast
            // below.
            val tx = content.toIntOrNull()
            if (tx != null && tx in -127..0) {
                if (userUrl.isEmpty()) {
                    ToastUtils.showToast(eddystoneURLSetLActivity, "No URL content entered")
                    return
                }
                // This parse cannot fail, because tx has already been parsed from the same text.
                eddystoneURLSetLActivity.txPower = content.toInt()
                eddystoneURLSetLActivity.url = userUrl
                // The scheme and suffix indices are whatever the spinners last reported, or the
                // decoded values if neither was changed.
                val output = eddystoneURLSetLActivity.buildFrame()
                val intent = Intent()
                intent.putExtra("extra_input_string", output)
                eddystoneURLSetLActivity.setResult(RESULT_OK, intent)
                eddystoneURLSetLActivity.finish()
                return
            }
            ToastUtils.showToast(eddystoneURLSetLActivity, "Tx Power should be -127~0")
        }
    }
}
