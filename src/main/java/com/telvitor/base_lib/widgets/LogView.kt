/*
 * Shows log messages as a scrolling list of timestamped, level-colored text rows. appendMessage
 * wraps the text in a LogEntry, which stamps the current time when it is created. The inner
 * adapter appends the entry, drops the oldest entry once the size limit is passed, and redraws
 * every row. The view then jumps to the last row unless auto-scroll has been turned off. Row width
 * comes from the screen width, so each row is laid out the same way whatever size the view is.
 */
package com.telvitor.base_lib.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.DisplayUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogView(context: Context, attributeSet: AttributeSet) : RecyclerView(context, attributeSet) {
    private val logAdapter: LogAdapter
    /**
     * When true, each appended message moves the list to its newest row; setAutoScroll changes it
     * at any time.
     */
    private var autoScroll = true
    private var maxMessageCount = 1000

    private inner class LogAdapter : RecyclerView.Adapter<LogViewHolder>() {
        private val entries = ArrayList<LogEntry>()

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): LogViewHolder {
            // Rows are sized from the screen width less 24dp, not from this view's width.
            val screenWidth = DisplayUtils.getScreenWidth(context) - DisplayUtils.dipToPx(context, 24.0f)
            val textView = TextView(context)
            // Sp units make the text follow the user's font scale.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
            textView.setPadding(0, 9, 0, 9)
            textView.setLayoutParams(RecyclerView.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
            return LogViewHolder(textView)
        }

        override fun onBindViewHolder(viewHolder: LogViewHolder, i: Int) {
            bindEntry(viewHolder, i)
        }

        fun addEntry(jLog: LogEntry) {
            // The size check runs before the add and uses >, so with a limit of 1000 a list of
            // 1001 loses its first entry and goes back to 1001. Only one entry goes per call, so
            // lowering the limit does not shrink a list that is already longer.
            if (entries.size > maxMessageCount) {
                entries.removeAt(0)
            }
            entries.add(jLog)
            // Every visible row is rebound, not just the new one.
            notifyDataSetChanged()
        }

        fun bindEntry(logViewHolder: LogViewHolder, i: Int) {
            val textView = logViewHolder.itemView as TextView
            val jLog = entries[i]
            textView.setText(jLog.message)
            val level = jLog.level
            // Levels 2 to 6 each get a fixed text color. Any other level keeps whatever text color
            // the row already has.
            if (level != 2) {
                if (level == 3) {
                    textView.setTextColor(-14522642)
                } else if (level == 4) {
                    textView.setTextColor(-14505438)
                } else if (level == 5) {
                    textView.setTextColor(-1136094)
                } else if (level == 6) {
                    textView.setTextColor(-1170910)
                }
            } else {
                textView.setTextColor(-14540254)
            }
        }

        override fun getItemCount(): Int {
            return entries.size
        }
    }

    private class LogEntry(
        val level: Int,
        msg: String,
    ) {
        /**
         * The time is taken once, when the entry is built, and is not updated on display; for
         * example "14:03:07.250/connected".
         */
        val message: String = "${SimpleDateFormat("HH:mm:ss.SSS/", Locale.getDefault()).format(Date())}$msg"
    }

    private class LogViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * logAdapter is a val, so it must be assigned here before it is attached.
     */
    init {
        layoutManager = LinearLayoutManager(context)
        logAdapter = LogAdapter()
        setAdapter(logAdapter)
    }

    private fun scrollToBottom() {
        if (autoScroll)
            // appendMessage calls this only after adding an entry, so the count is at least 1 and
            // the index is at least 0.
            scrollToPosition(logAdapter.itemCount - 1)
    }

    fun appendMessage(i: Int, msg: String) {
        logAdapter.addEntry(LogEntry(i, msg))
        scrollToBottom()
    }

    fun setAutoScroll(z: Boolean) {
        autoScroll = z
    }

    fun setMaxMessageCount(i: Int) {
        // Values below 1 are ignored and the previous limit stays.
        if (i >= 1) {
            maxMessageCount = i
        }
    }
}
