/*
 * Edits an Eddystone-UID register passed in as a BeaconField extra. It shows the Tx power byte as
 * a signed number and the namespace and instance bytes as hex strings. Hex watchers limit the
 * namespace and instance fields. On submit, the values are checked in order: Tx power, then
 * namespace, then instance. If all pass, they are joined into one hex string that is returned as
 * extra_input_string with RESULT_OK, and the activity finishes.
 */
package com.telvitor.ttc_beacon.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import base.BaseActivity
import com.telvitor.ttc_beacon.R
import app.device.BeaconField
import app.util.HexUtil
import app.update.HexInputWatcher
import app.util.ToastUtils

class EddystoneUIDSetLActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eddystone_uid_set)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // reg.value holds byte 0 as Tx power, bytes 1..10 as the namespace and bytes 11..16 as
        // the instance. The end index of copyOfRange is exclusive.
        val reg = intent.getSerializableExtra(".util.BeaconLeProxy.EXTRA_REG") as BeaconField
        supportActionBar?.setTitle(reg.code)
        val editText = findViewById<EditText>(R.id.prop_a2_wi)!!
        val namespaceEditText = findViewById<EditText>(R.id.prop_ssid)!!
        val instanceEditText = findViewById<EditText>(R.id.prop_enc)!!
        // The byte is signed, so a stored 0xC5 shows as -59, the same form the submit check
        // expects.
        editText.setText(reg.value[0].toString())
        namespaceEditText.setText(toHexRange(reg.value, 1, 11))
        instanceEditText.setText(toHexRange(reg.value, 11, 17))
        // 20 and 12 are the hex digit counts of the 10-byte namespace and the 6-byte instance, the
        // same lengths submitUid pads to.
        namespaceEditText.addTextChangedListener(HexInputWatcher(this, namespaceEditText, 0, 20, null))
        instanceEditText.addTextChangedListener(HexInputWatcher(this, instanceEditText, 0, 12, null))
        findViewById<Button>(R.id.submit_btn)!!
            .setOnClickListener { view ->
                submitUid(editText, namespaceEditText, instanceEditText, this@EddystoneUIDSetLActivity, view)
            }
    }

    /**
     * Pads on the right, so "AB12" with 6 becomes "AB1200". A string already as long as i or
     * longer comes back unchanged, not cut down.
     */
    private fun padWithZeros(str: String, i: Int): String {
        var padded = str
        while (padded.length < i) {
            padded += "0"
        }
        return padded
    }

    private fun toHexRange(bArr: ByteArray, start: Int, end: Int): String {
        // The hex output contains spaces, which are stripped so the field holds bare digits such
        // as "01AB".
        return HexUtil.byteArrayToHex(bArr.copyOfRange(start, end))!!.replace(" ", "")
    }

    companion object {
        /**
         * Takes the activity as a parameter so it can show toasts, set the result and finish.
         */
        private fun submitUid(
            downPowerEditText: EditText,
            namespaceEditText: EditText,
            instanceEditText: EditText,
            eddystoneUIDSetLActivity: EddystoneUIDSetLActivity,
            view: View,
        ) {
            val str = downPowerEditText.text.toString()
            val namespace = namespaceEditText.text.toString()
            val instance = instanceEditText.text.toString()
            if (str.isEmpty()) {
                ToastUtils.showToast(eddystoneUIDSetLActivity, "No Tx Power value entered")
                return
            }
            // Text that is not a number maps to Int.MIN_VALUE, which fails the range check and
            // reaches the Tx power toast below.
            val parseInt = str.toIntOrNull() ?: Int.MIN_VALUE
            if (parseInt in -127..0) {
                if (namespace.isEmpty()) {
                    ToastUtils.showToast(eddystoneUIDSetLActivity, "No Namespace value entered")
                    return
                } else if (instance.isEmpty()) {
                    ToastUtils.showToast(eddystoneUIDSetLActivity, "No Instance value entered")
                    return
                } else {
                    // This yields 34 hex digits (17 bytes) in reg.value order. E.g. -59 becomes
                    // "C5" from its two's-complement byte, followed by the padded namespace and
                    // instance.
                    val uidHex = "" + String.format("%02X", parseInt.toByte()) + eddystoneUIDSetLActivity.padWithZeros(
                        namespace,
                        20
                    ) + eddystoneUIDSetLActivity.padWithZeros(instance, 12)
                    val intent = Intent()
                    intent.putExtra("extra_input_string", uidHex)
                    eddystoneUIDSetLActivity.setResult(RESULT_OK, intent)
                    eddystoneUIDSetLActivity.finish()
                    return
                }
            }
            // Reached only when the Tx power is out of range or not a number; every other path
            // returns first.
            ToastUtils.showToast(eddystoneUIDSetLActivity, "Tx Power should be -127~0")
        }
    }
}
