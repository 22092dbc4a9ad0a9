/*
 * Shows a full-width dialog anchored to the top of the screen, with only a title and a message. No
 * buttons are wired here, so closing it is left to the caller or to standard dialog cancellation.
 */
package com.calledor.yanxuan.permission

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.calledor.yanxuan.R

/**
 *
 *@description 权限提示弹窗
 */
class PermissionHintDialog(
        context: Context,
        val title: String,
        val content: String
) : Dialog(context, R.style.pm_CustomDialog) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pm_dialog_hint)
        // Gravity.TOP places this dialog at the top of the screen, unlike the centred attention
        // dialogs.
        window!!.setGravity(Gravity.TOP)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)

        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
    }
}
