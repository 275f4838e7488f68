/*
 * Runs an over-the-air firmware upgrade for the connected BLE device and logs each step on screen.
 * A picked file is copied into app storage, and its image type is read from its header. Start then
 * takes one of two paths. If the device has the OAD control characteristic, the reset command is
 * written, and OAD begins only after the link drops, is reconnected and services are rediscovered.
 * Otherwise the handler is prepared at once. The OadCallback methods then drive programming,
 * progress and completion through the view model. isWritten is the state shared between startOad
 * and the connection callbacks.
 */
package com.android.jlightblue.oad

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import base.BaseActivity
import ble3.BleGattCallback
import app.ble.GattHelper
import app.bluetooth2.LeProxy
import com.android.jlightblue.R
import com.telvitor.base_lib.ui.HexInputActivity
import com.telvitor.base_lib.ui.TxtActivity
import databinding.OadActivityBinding
import app.gatt.GattUuids
import app.util.HexUtil
import app.ble.util.LogUtils
import oad.OadPreferences
import ble.oad.OadCallback
import ble.oad.OadHandler
import ble.oad.OadState
import ble.oad.OadStatus
import ble.oad.OadType
import ble.phyoad.PhyOadProxy
import app.util.TimeUtils
import app.util.ToastUtils
import viewmodel.OadViewModel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Timer
import java.util.TimerTask

@SuppressLint("MissingPermission")
class OADActivity : BaseActivity(), OadCallback {
    /**
     * Set to null in onDestroy, so later callbacks reach the views only through safe calls and
     * their updates are dropped.
     */
    private var binding: OadActivityBinding? = null
    /**
     * Created in onCreate for the chosen OAD type, then stopped and released in onDestroy. Every
     * other member asserts it is non-null.
     */
    private var oadProxy: OadHandler? = null // OAD 逻辑的执行者
    /**
     * Replaced in onCreate by the type passed in the intent. It selects the image polling, the
     * visible options and the preference keys used for the file path and reset command.
     */
    private var oadType: OadType = OadType.cc2541_oad
    /**
     * The shared LeProxy connection. connectionCallback is registered on it in onCreate and
     * removed in onDestroy.
     */
    private var bleManager = LeProxy.getInstance(this)
    private val viewModel: OadViewModel by viewModels()

    private lateinit var activityResultLauncher: ActivityResultLauncher<Array<String>>

    /**
     * This flag controls both the reconnect after the reset and the start of OAD once the
     * services are discovered again.
     */
    private var isWritten = false // 是否已经写过复位命令

    /**
     * Holds the timer that runs GetTargetImgInfoTask. The timer is cancelled only in onDestroy.
     */
    private var targetInfoTimer: Timer? = null

    /**
     * Receives connection events from bleManager. UI work is handed to runOnUiThread or
     * LiveData.postValue rather than done in place.
     */
    private val connectionCallback = object : BleGattCallback() {
        override fun onDisconnected(mac: String) {
            runOnUiThread {
                onDisconnect()
            }
            // A disconnect after a successful reset write is the device restarting, so the same
            // address is reconnected. Any other disconnect is only reported.
            if (isWritten) {
                // 重连
                bleManager.connectDirect(mac)
            }
        }

        override fun onServicesDiscovered(mac: String) {
            // OAD starts here only after a reset command was written, so a discovery on its
            // own never triggers an upgrade.
            if (isWritten) {
                // Cleared before prepare so that a later discovery on the same connection cannot
                // start a second upgrade.
                isWritten = false
                logOnUiThread("Reconnect success!" + " Start OAD...")
                oadProxy!!.prepare(bleManager.address, viewModel.filePath.value, false)
            }
        }

        override fun onCharacteristicChanged(mac: String, c: BluetoothGattCharacteristic, status: Int) {
            // Only the control characteristic is logged, as the echo of the reset command.
            if (c.uuid.toString() == GattUuids.controlCharacteristic.toString()) {
                val echo = HexUtil.toHex(c.value)
                val message = "Write reset command(status:$status) -> $echo"
                logOnUiThread(message)
            }
        }

        override fun onCharacteristicRead(mac: String, characteristic: BluetoothGattCharacteristic) {
            val uuid: String = characteristic.uuid.toString()
            if (GattUuids.imgInfoCharacteristic.toString() == uuid) {
                val info = characteristic.value
                // A null value or one shorter than 2 bytes is ignored, and the running type stays
                // unknown.
                if (info == null || info.size < 2) return
                // 当前正在运行的镜像类型
                val runningImg = if (HexUtil.joinBytes(info[1], info[0]) and 1 == 1) 'B' else 'A'
                viewModel.targetImgType.postValue(runningImg)
                LogUtils.logError(TAG, "imgType = $runningImg")
            } else if (GattUuids.blockRequestCharacteristic.toString() == uuid) {
                val message = "Request Block: " + HexUtil.toHex(characteristic.value)
                LogUtils.logInfo(TAG, message)
                logOnUiThread(message)
            }
        }
    }

    /**
     * Always shows the closed toast. The extra line marks a disconnect that is expected because a
     * reset command was written.
     */
    private fun onDisconnect() {
        ToastUtils.showToastResId(this, R.string.connection_closed)
        logOnUiThread("Disconnected!!!")
        if (isWritten) {
            logOnUiThread("Reset success! Reconnect to device...")
        }
    }

    /**
     * The picker returns null when nothing is chosen, and copyFirmwareFile then does nothing.
     */
    private val filePickCallback = ActivityResultCallback<Uri?> { uri -> copyFirmwareFile(uri) }

    private fun logOnUiThread(msg: String) {
        runOnUiThread {
            appendToLogView(msg)
        }
    }

    private fun appendToLogView(msg: String) {
        // Does nothing once binding is cleared in onDestroy.
        binding?.logView?.appendMessage(3, msg)
    }

    /**
     *
     * 通过URI获取文件名
     */
    private fun getFileNameFromUri(uri: Uri): String? {
        // Returns null when the query gives no cursor, no rows, or no DISPLAY_NAME column. The
        // cursor is closed in every case where it exists.
        var result: String? = null
        val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val displayNameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)

                if (displayNameIndex > -1) {
                    result = cursor.getString(displayNameIndex)
                    Log.i(TAG, "文件名称 $result")
                }
            }
            cursor.close()
        }
        return result
    }


    /**
     * Only the cc2541 variants and on-chip cc2640 ask the device for its running image. Off-chip
     * cc2640 is treated as always running image 'A', and other types leave the value unset.
     */
    private fun scheduleTargetInfoTask() {
        when (oadType) {
            OadType.cc2541_oad,
                OadType.cc2541_large_img_oad,
                OadType.cc2640_on_chip_oad ->
                    { targetInfoTimer = Timer().apply { schedule(GetTargetImgInfoTask(), 200, 200) } }
            OadType.cc2640_off_chip_oad ->
                viewModel.targetImgType.postValue('A')
            else -> {}
        }
    }

    private fun setupViews() {
        // Returns without wiring anything if the layout was not bound.
        val binding = this.binding ?:return
        binding.btnStart.setOnClickListener(::toggleConnection)
        // large_mtu_oad and cc23xx_oad hide the options layout, and every other type shows it.
        when (oadType) {
            OadType.large_mtu_oad,
            OadType.cc23xx_oad -> binding.layoutOptions.visibility = View.GONE
            else -> binding.layoutOptions.visibility = View.VISIBLE
        }
        // Checked once, against the services the current gatt already holds. Services discovered
        // later do not change the visibility.
        if(hasOadService())
            binding.layoutResetCmd.visibility = View.VISIBLE
        else binding.layoutResetCmd.visibility = View.GONE
        // Every touch is consumed, so the field never edits itself. Only ACTION_DOWN opens
        // HexInputActivity with the current text, and the result returns through onActivityResult.
        binding.etResetCmd.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) HexInputActivity.start(this, binding.etResetCmd.text.toString(), 40)
            true
        }
        binding.btnCancel.setOnClickListener(::onCancelClick)
        binding.btnBond.setOnClickListener(::onBondClick)

    }

    private fun toggleConnection(view: View) {
        // The same button stops a running transfer or starts a new one.
        if (oadProxy!!.isProgramming) oadProxy!!.stop() else startOad()
    }

    private fun onCancelClick(view: View) = finish()

    /**
     * 与当前连接的设备进行绑定
     */
    private fun onBondClick(view: View) {
        // Bonds with whatever address LeProxy currently holds, using the default adapter.
        val address = LeProxy.getInstance(this).address
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val bluetoothDevice = bluetoothAdapter.getRemoteDevice(address)
        bluetoothDevice.createBond()
    }

    /**
     * 检查连接的设备是否开启OAD服务
     */
    private fun hasOadService(): Boolean {
        // Looks only at services already cached on the gatt, and is false when there is no gatt. A
        // true result makes startOad write the reset command instead of preparing directly.
        val gatt = bleManager.gatt
        if (gatt != null) {
            val oadService: BluetoothGattService? = gatt.getService(GattUuids.oadService)
            if (oadService != null) {
                val controlCharacteristic: BluetoothGattCharacteristic? = oadService.getCharacteristic(GattUuids.controlCharacteristic)
                if (controlCharacteristic != null) {
                    return true
                }
            }
        }
        return false
    }


    /**
     *
     * 把选中的Bin文件复制到应用目录
     */
    private fun copyFirmwareFile(uri: Uri?) {
        //获取资源
        val contentResolver = contentResolver
        // A null URI, or a stream that cannot be opened, copies nothing and leaves the loaded file
        // unchanged.
        if (uri != null) {
            val sourceFile: InputStream? = contentResolver.openInputStream(uri)
            sourceFile?.use { sourceStream ->
                //获取目标文件
                val dir = getExternalFilesDir(null)!!
                val dirPath: String = dir.absolutePath + "/oad/"
                val targetDir = File(dirPath)
                if (!targetDir.exists()) {
                    val mkdirs: Boolean = targetDir.mkdirs()
                    if (mkdirs) {
                        println("create oad directory")
                    }
                }
                //获取文件名称
                val fileName: String? = getFileNameFromUri(uri)
                if (fileName != null) {
                    val filePath = "$dirPath$fileName"
                    // The resolved path must stay inside the oad directory. For example, a display
                    // name such as "../x.bin" resolves outside it and is rejected before any file
                    // is written.
                    if (!File(filePath).canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                        Log.e(TAG, "invalid file name $fileName")
                        return
                    }

                    //创建文件
                    val targetFile = FileOutputStream(filePath)
                    // Both streams are closed by use blocks, the source by the outer one and the
                    // target here.
                    targetFile.use { targetStream ->
                        sourceStream.copyTo(targetStream)
                    }
                    // 保存文件名称
                    OadPreferences.instance.setFilePath(this, oadType, filePath)
                    // 把文件加载进内存
                    loadImage(filePath)
                }
            }
        }

    }

    /**
     * Reads the first 12 bytes of the file. A shorter file, or any read error, gives null, which
     * leaves the file's image type unknown.
     */
    private fun readImgType(path: String): Char? {
        try {
            val fis = FileInputStream(File(path))
            val buffer: ByteArray = ByteArray(12)
            val read: Int = fis.read(buffer, 0, 12)
            fis.close()
            if (read == 12) {
                // Applies the same rule as the device info, taken from bytes 5 and 4: bit 0 set
                // gives 'B', clear gives 'A'.
                return if (HexUtil.joinBytes(buffer[5], buffer[4]) and 1 == 1) {
                    'B'
                } else 'A'
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * A path to a missing file changes nothing, so a stale stored path does not clear the current
     * selection.
     */
    private fun loadImage(path: String) {
        val srcFile = File(path)
        if (srcFile.exists()) {
            viewModel.setFilePath(path)
            viewModel.fileImgType.postValue(readImgType(path))
        }
    }

    private fun startOad() {
        // A start request while the handler waits for image info is ignored.
        if (oadProxy!!.state == OadState.waitingImgInfo)
            return

        // For cc2541_oad, a file whose image type equals the one the device reports running is
        // refused. If either side is unknown, the check passes.
        if (oadType == OadType.cc2541_oad &&
            viewModel.targetImgType.value != null &&
            viewModel.targetImgType.value == viewModel.fileImgType.value) {
            val msg = "所选升级文件类型不匹配！"
            LogUtils.logError(TAG, msg)
            ToastUtils.showToast(this, msg)
            return
        }
        // A device exposing the OAD control characteristic only gets the reset command here. OAD
        // itself starts later from onServicesDiscovered, and only if that write succeeded. Other
        // devices go straight to prepare, and onPrepared then starts programming.
        if (hasOadService()) {
            // 先写入复位命令，设备重连成功后再开始 OAD
            isWritten = writeHexInput()
        } else {
            oadProxy!!.prepare(bleManager!!.address, viewModel.filePath.value, false)
        }
    }

    /**
     * 写入输入框中的复位命令
     */
    private fun writeHexInput(): Boolean {
        // Returns false when there is no gatt, the service or characteristic is missing, or the
        // field is empty. In each of these cases no reset is pending and the upgrade does not
        // start.
        val gatt = bleManager.gatt
        if (gatt != null) {
            val service = gatt.getService(GattUuids.oadService) ?: return false
            val ch = service.getCharacteristic(GattUuids.controlCharacteristic) ?: return false
            val str :String = binding?.etResetCmd?.text?.toString() ?: ""
            if (str.isNotEmpty()) {
                // The command is sent without waiting for a response. Its echo is logged later by
                // onCharacteristicChanged.
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                ch.value = HexUtil.fromHex(str)
                // The return value tells only whether the write was started, and startOad stores
                // it in isWritten.
                return gatt.writeCharacteristic(ch)
            }
        }
        return false
    }

    /**
     * Keeps the progress reached before the stop and clears the writing flag.
     */
    override fun onStopped(mac: String, current: Int, total: Int, time: Long) {
        logOnUiThread("OAD cancel!")
        viewModel.updateProgress(current, total, time)
        viewModel.writing.postValue(false)
    }

    override fun onProgress(mac: String, current: Int, total: Int, speed: Long) {
        viewModel.updateProgress(current, total, speed)
    }

    override fun onBlockSent(bytes: ByteArray) {
        logOnUiThread("Write blocks: " + HexUtil.toHex(bytes))
    }

    override fun onPrepared(mac: String) {
        // Uses 30 when the view model holds no timeout, then starts the transfer and marks it as
        // writing.
        val timeout = viewModel.timeout.value ?: 30
        oadProxy!!.startProgramming(timeout)
        viewModel.writing.postValue(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful HexInputActivity result is handled. Its hex string goes into the field
        // and is saved per type, so onCreate restores it next time.
        if (resultCode == RESULT_OK &&
                requestCode == HexInputActivity.REQUEST_CODE) {
            val resultHex = data!!.getStringExtra("extra_hex_string")
            binding?.etResetCmd?.setText(resultHex)
            OadPreferences.instance.setResetCmd(this, oadType, resultHex)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding and view model are attached before setupViews, because setupViews returns
        // early without a binding.
        binding = DataBindingUtil.setContentView(this, R.layout.oad_activity)
        binding?.apply {
            viewModel = this@OADActivity.viewModel
            lifecycleOwner = this@OADActivity
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 获取传递过来的参数
        val title = intent.getStringExtra("extra_oad_title")
        // The caller must supply the type extra. The cast fails if it is missing.
        val type = intent.getSerializableExtra("extra_oad_type") as OadType
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(title)
        this.oadType = type
        // Must exist before connectionCallback is registered, because onServicesDiscovered
        // dereferences it.
        oadProxy = bleManager.createTask2(this, type)
        bleManager.addCallback(connectionCallback)
        viewModel.attach(this)
        setupViews()
        OadPreferences.instance.getFilePath(this, oadType)?.let { loadImage(it) }
        val resetCmd = OadPreferences.instance.getResetCmd(this, oadType)
        viewModel.resetCmd.value = resetCmd
        // This enable value is passed only to a PhyOadProxy handler. Other handlers do not receive
        // it.
        if (oadProxy is PhyOadProxy) {
           val cmd = byteArrayOf(
                0xCC.toByte(),
                0x33,
                0x3C,
                0xC3.toByte(),
                0,
                0x01
            )

            (oadProxy as PhyOadProxy).setEnableValue(cmd)
        }
        // Polling starts here and uses the gatt that exists at this moment.
        scheduleTargetInfoTask()
        val success: Boolean = bleManager.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        Log.e(TAG, "requestConnectionPriority() - $success")

        // Registered during onCreate, as the Activity Result API requires it to be before the
        // activity starts. It is unregistered in onDestroy.
        activityResultLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), filePickCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_oad, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, log and view updates become no-ops. The callback is then detached so no
        // further reconnect or prepare is triggered, and the transfer is stopped before the
        // handler is released.
        binding = null
        activityResultLauncher.unregister()
        targetInfoTimer?.cancel()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bleManager!!.removeCallback(connectionCallback)
        oadProxy!!.stop()
        oadProxy!!.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Leaving the screen or picking a file is refused with a toast while programming is under
        // way.
        when (item.itemId) {
            android.R.id.home -> {
                if (oadProxy!!.isProgramming)
                    ToastUtils.showToastResId(this, R.string.oad_cannot_leave)
                else
                    finish()
            }

            R.id.action_reset_cmd -> {
                if (oadProxy!!.isProgramming)
                    ToastUtils.showToastResId(this, R.string.oad_cannot_leave)
                else
                    activityResultLauncher.launch(arrayOf("application/octet-stream"))
            }
            R.id.action_about -> startActivity(Intent(this, TxtActivity::class.java))
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onFinished(mac: String, current: Int, time: Long) {
        val msg = "OAD complete [ " +  TimeUtils.formatDuration(time) + " ]"
        LogUtils.logInfo(TAG, msg)
        logOnUiThread(msg)
        // current is passed as both done and total, so the progress shows full.
        viewModel.updateProgress(current, current, time)
        viewModel.writing.postValue(false)
        viewModel.oadComplete.postValue(true)
    }

    override fun onError(address: String, code: Int) {
        // Only logs the status text. The writing flag is left as it is.
        val msg = "OAD status [ " +  OadStatus.getMessage(code) + " ]"
        logOnUiThread(msg)
    }

    companion object {
        private const val TAG = "OADActivity"
    }

    /**
     * Asks the device for its running image in up to three ticks. Tick 0 writes 0. Tick 1 writes 1
     * for cc2541_oad and cancels for other types. Tick 2 cancels. Replies arrive through
     * onCharacteristicRead.
     */
    private inner class GetTargetImgInfoTask : TimerTask() {
        /**
         * Captured once when the task is built in scheduleTargetInfoTask, and not refreshed
         * afterwards.
         */
        private val gatt = bleManager!!.gatt
        private var step = 0
        private val characteristic = GattHelper.findCharacteristic(gatt,GattUuids.imgInfoService, GattUuids.imgInfoCharacteristic)

        init {
            // Notifications are enabled once, at construction. If the characteristic is missing,
            // the first run cancels the task.
            characteristic?.let {
                it.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                bleManager!!.setCharacteristicNotification(it, true)
            }
        }

        override fun run() {
            if (gatt == null || characteristic == null) {
                cancel()
                return
            }
            when (step) {
                0 -> {
                    characteristic.value = byteArrayOf(0)
                    val result: Boolean = gatt.writeCharacteristic(characteristic)
                    LogUtils.logInfo(TAG, "write 0: $result")
                }
                1 -> {
                    when (oadType) {
                        OadType.cc2541_oad -> {
                            characteristic.value = byteArrayOf(1)
                            val result: Boolean = gatt.writeCharacteristic(characteristic)
                            LogUtils.logInfo(TAG, "write 1: $result")
                        }
                        else -> {
                            LogUtils.logError(TAG, "\$GetTargetImgInfoTask.run() - OAD Type: $oadType")
                            // cancel stops only this task. The Timer itself is cancelled only in
                            // onDestroy.
                            val result: Boolean = cancel()
                            LogUtils.logWarn(TAG, "\$GetTargetImgInfoTask.cancel(): $result")
                        }
                    }
                }
                else -> {
                    val result: Boolean = cancel()
                    LogUtils.logWarn(TAG, "\$GetTargetImgInfoTask.cancel(): $result")
                }
            }
            // Advanced after each tick, so a cc2541_oad task cancels itself on its third run,
            // about 600 ms after scheduling.
            step++
        }
    }
}
