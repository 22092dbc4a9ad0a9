/*
 * Builds a centred, full-width modal with a title and a message. Its back button only closes the
 * dialog. Its setting button runs the caller's setting callback and then closes the dialog.
 */
package com.calledor.yanxuan.permission

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.calledor.yanxuan.R

class PermissionAttentionDialog(
        context: Context,
        val title: String,
        val content: String,
        val setting: () -> Unit) : Dialog(context, R.style.pm_CustomDialog) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pm_dialog_attention)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)

        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
        findViewById<TextView>(R.id.tv_back).setOnClickListener { dismiss() }
        // The callback runs before dismiss(), so it executes while the dialog is still showing,
        // and an exception thrown by it skips the dismiss.
        findViewById<TextView>(R.id.tv_setting).setOnClickListener {
            setting()
            dismiss()
        }
    }
}
