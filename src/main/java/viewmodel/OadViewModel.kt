package viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the OAD screen: the chosen image file, the image types (A/B), the reset command, the
 * timeout and the progress of the transfer. oad_activity binds these fields.
 */
class OadViewModel : ViewModel() {
    val targetImgType = MutableLiveData<Char?>()
    val fileImgType = MutableLiveData<Char?>()
    val resetCmd = MutableLiveData<String?>()
    val writing = MutableLiveData(false)
    val oadComplete = MutableLiveData(false)
    val timeout: MutableLiveData<Int> = MutableLiveData(30)

    private val _filePath = MutableLiveData<String?>()
    val filePath: LiveData<String?> get() = _filePath

    /** Percent sent, 0 to 100. */
    val progress = MutableLiveData(0)
    /** "sent / total bytes" with the speed (bytes/s) or the elapsed time given by the handler. */
    val progressText = MutableLiveData("")

    fun setFilePath(path: String) {
        _filePath.value = path
    }

    fun updateProgress(current: Int, total: Int, timeOrSpeed: Long) {
        progress.postValue(if (total > 0) (current.toLong() * 100 / total).toInt() else 0)
        progressText.postValue("$current / $total bytes ($timeOrSpeed)")
    }

    /** A new transfer clears the completed flag of the last one. */
    fun attach(owner: LifecycleOwner) {
        writing.observe(owner) { if (it == true) oadComplete.value = false }
    }
}
