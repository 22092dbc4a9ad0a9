/*
 * Shows a centred, full-width dialog that reuses the attention layout but lets the caller set all
 * four texts. By default the back button closes the dialog, and the setting button does nothing
 * until onSettingListener is called.
 */
package com.calledor.yanxuan.permission

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.calledor.yanxuan.R

open class PermissionLocationDialog(
        context: Context,
        val title: String,
        val content: String,
        val back: String,
        val setting: String) : Dialog(context, R.style.pm_CustomDialog) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pm_dialog_attention)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        // Outside taps are ignored, so the dialog closes only through its buttons or the system
        // back key.
        setCanceledOnTouchOutside(false)

        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
        findViewById<TextView>(R.id.tv_back).text = back
        findViewById<TextView>(R.id.tv_setting).text = setting
        findViewById<TextView>(R.id.tv_back).setOnClickListener { dismiss() }
    }

    /**
     * Replaces the default dismiss handler entirely, so the listener must call dismiss() itself if
     * the dialog should close.
     */
    fun onBackListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.tv_back).setOnClickListener(listener)
    }

    fun onSettingListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.tv_setting).setOnClickListener(listener)
    }
}
