/*
 * Runs Android runtime permission requests for one or more permission groups in sequence. It shows
 * a hint dialog while each system prompt is pending and reports the combined outcome.
 * permissionApply queues the groups and handles them one at a time. For each group, execute either
 * succeeds at once when the group is already granted or starts a request, and the host activity
 * must pass its result callbacks to permissionsResult, which calls the current mOnListener. Each
 * group replaces mOnListener with an internal listener that records the outcome in a map and moves
 * on, and after the last group the caller's listener gets success or the denied permission
 * strings. All flows share one singleton's request code, dialog and delayed runnable.
 */
package com.calledor.yanxuan.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ArrayBlockingQueue
import pub.devrel.easypermissions.EasyPermissions

/**
 * @Description: 权限处理管理类
 *
 */
class PmManager private constructor() {

    /**
     * Request code of the pending system request. It is 0 after overPermission, and result
     * callbacks carrying any other code are ignored.
     */
    private var requestCode = 0

    //弹窗
    private var hintDialog: PermissionHintDialog? = null

    /**
     * 是否首次申请，用于决策是否延迟展示弹窗
     *
     * 首次申请时延迟 300ms 再展示弹窗，若在此之前已收到权限回调，那么取消弹窗
     */
    private var isFirst = true
    /**
     * Handler and runnable for the delayed first hint dialog, kept so overPermission can cancel
     * the dialog if the result arrives within 300 ms.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null

    /**
     * Time the current permissionApply started; finish compares it with the current time to decide
     * whether to offer the settings screen.
     */
    private var startTime = System.currentTimeMillis()

    /**
     * Listener that permissionsResult calls. During permissionApply it is replaced for every group
     * by an internal one, so a value set from outside is overwritten.
     */
    var mOnListener: OnListener? = null

    companion object {

        private var mPmManager: PmManager? = null

        /**
         * 单例
         */
        fun single(): PmManager {
            // Created on the first call and shared afterwards, so every state field below is
            // common to all callers.
            if (null == mPmManager) mPmManager = PmManager()
            return mPmManager!!
        }

        private const val DEFAULT_REQUEST_CODE = 10010

        private const val SP_KEY = "pm_sp"

        private const val TAG = "PmManager_Dragon"
    }

    /**
     * 检查权限
     * @param permissionGroups PermissionData
     */
    fun hasPermissions(activity: Activity, vararg permissionGroups: PermissionData): Boolean {
        // Starts true, so an empty argument list yields true, and any group not in HAS_GRANTED
        // makes the result false. Only each group's permission field is checked.
        var allGranted: Boolean = true
        for (item in permissionGroups) {
            val state: PermissionState = judgmentState(activity, item.permission)
            allGranted = allGranted && state == PermissionState.HAS_GRANTED
        }
        return allGranted
    }

    /**
     * 权限申请（无回调）
     * @param activity 当前容器
     * @param rationale 提示文本
     * @param requestCode 请求码
     * @param permissionGroups[] 权限集合 PermissionData
     */
    fun permissionApply(activity: Activity, rationale: String, requestCode: Int = DEFAULT_REQUEST_CODE, vararg permissionGroups: PermissionData) {
        permissionApply(activity, rationale, requestCode, arrayOf(*permissionGroups), null)
    }

    /**
     * 权限申请
     * @param activity 当前容器
     * @param rationale 提示文本
     * @param requestCode 请求码
     * @param permissionGroups[] 权限集合 PermissionData
     * @param onListener 成功失败回调
     */
    fun permissionApply(activity: Activity, rationale: String, requestCode: Int = DEFAULT_REQUEST_CODE, permissionGroups: Array<PermissionData>, onListener: OnListener? = null) {

        // Capacity equals the group count, so every add fits.
        val queue = ArrayBlockingQueue<PermissionData>(permissionGroups.size)

        permissionGroups.forEach {
            queue.add(it)
        }

        // Outcome per group; a group listed twice keeps only its last outcome.
        val map = HashMap<PermissionData, Boolean>()

        startTime = System.currentTimeMillis()

        // Runs once after the last group. It collects the permission strings of every denied
        // group, reports to onListener, and resets isFirst so the next flow delays its first
        // dialog again.
        fun finish() {
            val permissions = ArrayList<String>()

            var result = true

            map.entries.forEach {
                if (!it.value) permissions.addAll(permissions(it.key))
                result = result && it.value
            }

            if (result) {
                Log.d(TAG, "多组权限申请成功")
                onListener?.onSuccess()
            } else {
                Log.d(TAG, "多组权限申请失败")
                onListener?.onFailure(permissions)
                // A failure within 300 ms of the start opens the dialog that leads to app
                // settings; e.g. start 1000 and finish 1200 gives 1300 > 1200, so it is shown.
                if (startTime + 300 > System.currentTimeMillis()) {
                    showJumpSystem(activity)
                }
            }

            isFirst = true
        }

        // Handles one group, then the rest recursively through nextPermissionData; over runs when
        // the queue is empty.
        fun dispose(permissionData: PermissionData, over: () -> Unit) {

            fun nextPermissionData() {
                val next: PermissionData? = queue.poll()
                if (null != next) dispose(next, over) else over()
            }

            // This must be installed before execute, because execute may call onSuccess
            // synchronously, and permissionsResult later calls whatever mOnListener holds at that
            // time.
            this.mOnListener = object : OnListener {
                override fun onSuccess() {
                    map[permissionData] = true
                    nextPermissionData()
                }

                override fun onFailure(failPermissions: ArrayList<String>) {
                    map[permissionData] = false
                    nextPermissionData()
                }
            }

            // An already granted group goes straight through mOnListener to the next group without
            // any request.
            execute(activity, requestCode, rationale, permissionData) { mOnListener?.onSuccess() }
        }

        // 依次申请队列中的权限，全部处理完后汇总结果
        val first: PermissionData? = queue.poll()
        // With no groups, finish runs at once and reports success, since the map is empty.
        if (null != first) dispose(first) { finish() } else finish()

    }

    /**
     * 处理权限回调
     */
    fun permissionsResult(requestCode: Int) {

        // This overload serves the activity-result path; it cleans up, then reads the all-files
        // access state.
        if (this.requestCode != requestCode) return

        overPermission()

        // On versions below S only the cleanup runs and no listener is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if (Environment.isExternalStorageManager()) {
                Log.d(TAG, "获取权限成功")
                mOnListener?.onSuccess()
            } else {
                Log.d(TAG, "获取权限失败")
                mOnListener?.onFailure(arrayListOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
            }
        }
    }

    /**
     * 处理权限回调
     * @param requestCode 请求码
     * @param permissions 申请的权限
     * @param grantResults 结果
     */
    fun permissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        Log.d(TAG, "权限回调：requestCode = $requestCode ，permissions = ${permissions} ，grantResults = ${grantResults}")

        val failPermissions = ArrayList<String>()

        // Returns false when any entry is not PERMISSION_GRANTED and records the permission at the
        // same index; an empty grantResults counts as granted.
        fun grantedPermission(grantResults: IntArray): Boolean {
            var hasPermission = true
            grantResults.forEachIndexed { index, grantResult ->
                if (grantResult != PackageManager.PERMISSION_GRANTED) failPermissions.add(permissions[index])
                hasPermission = hasPermission && grantResult == PackageManager.PERMISSION_GRANTED
            }
            return hasPermission
        }

        if (this.requestCode != requestCode) return

        // Lets EasyPermissions dispatch the result to annotated methods on this object.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)

        // Cleanup comes before the listener call, since the listener may start the next group,
        // which sets a new request code, handler and dialog.
        overPermission()

        if (grantedPermission(grantResults)) {
            Log.d(TAG, "获取权限成功")
            mOnListener?.onSuccess()
        } else {
            Log.d(TAG, "获取权限失败")
            mOnListener?.onFailure(failPermissions)
        }
    }

    /**
     * 清理临时变量对象
     */
    private fun overPermission() {
        requestCode = 0
        hintDialog?.hide()
        hintDialog?.dismiss()
        hintDialog = null

        // Cancels a hint dialog still waiting on its 300 ms delay.
        if (null != runnable) handler?.removeCallbacks(runnable!!)
        handler = null
        runnable = null
    }

    /**
     * @param activity 当前容器
     * @param requestCode 请求码
     * @param rationale 提示文本
     * @param permissionData 权限枚举对象
     * @param onSuccess 成功回调
     */
    internal fun execute(activity: Activity, requestCode: Int = DEFAULT_REQUEST_CODE, rationale: String, permissionData: PermissionData, onSuccess: () -> Unit) {

        // State comes from the group's permission field only, although the request uses every
        // string from permissions().
        val state = judgmentState(activity, permissionData.permission)

        Log.d(TAG, "当前权限是：${permissionData.title}，状态为：${state.hint}")

        when (state) {
            PermissionState.HAS_GRANTED -> onSuccess()
            else -> {
                // The request starts before the dialog, so the hint appears while the system
                // prompt is pending.
                requestPermissions(activity, requestCode, rationale, *permissions(permissionData));
                // The first group of a flow shows its hint after 300 ms. Running the runnable
                // clears isFirst, so later groups show theirs at once until finish resets it.
                if (isFirst) {
                    handler = Handler(Looper.getMainLooper())
                    runnable = Runnable {
                        isFirst = false
                        showHintDialog(activity, permissionData)
                    }
                    handler?.postDelayed(runnable!!, 300)
                } else {
                    showHintDialog(activity, permissionData)
                }
            }
        }
    }

    /**
     * 判断权限状态
     *
     */
    private fun judgmentState(activity: Activity, permission: String): PermissionState {
        // Granted is checked first. A permission that is not granted but has rationale true is
        // MORE_REQUEST; otherwise it is ASKING.
        return when {
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED -> PermissionState.HAS_GRANTED
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> PermissionState.MORE_REQUEST
            else -> PermissionState.ASKING
        }
    }

    /**
     * 请求权限，这个是真正的权限申请逻辑
     * @param activity 当前容器
     * @param requestCode 请求码
     * @param rationale 文本
     * @param permissions 权限
     */
    private fun requestPermissions(activity: Activity, requestCode: Int = DEFAULT_REQUEST_CODE, rationale: String, vararg permissions: String) {
        Log.d(TAG, "申请权限：$permissions")
        // Stored so the matching permissionsResult call is accepted.
        this.requestCode = requestCode
        // All-files access is not asked through the runtime dialog. Instead this package's
        // settings screen opens, and the result returns through the activity result with the same
        // request code.
        if (containsElement(Manifest.permission.MANAGE_EXTERNAL_STORAGE, *permissions)) {
            val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivityForResult(intent, requestCode)
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }

    private fun containsElement(target: String, vararg array: String): Boolean {
        array.forEach {
            // TextUtils.equals treats two nulls as equal and a single null as unequal.
            if (TextUtils.equals(it, target)) return true
        }
        return false
    }

    /**
     * 展示弹窗
     * @param activity 当前容器
     * @param permissionData 权限枚举
     */
    private fun showHintDialog(activity: Activity, permissionData: PermissionData) {
        Log.d(TAG, "展示弹窗：${permissionData.title}")
        hintDialog = PermissionHintDialog(activity, permissionData.title, permissionData.content)
        hintDialog?.show()
    }

    /**
     * 权限枚举转化成权限集合
     * @param permissionData PermissionData 权限
     */
    private fun permissions(permissionData: PermissionData): Array<String> {
        // Maps each group to the manifest strings sent in the request; LOCATION asks for both
        // coarse and fine.
        return when (permissionData) {
            PermissionData.CAMERA -> {
                arrayOf(Manifest.permission.CAMERA)
            }
            PermissionData.AUDIO -> {
                arrayOf(Manifest.permission.RECORD_AUDIO)
            }
            PermissionData.LOCATION -> {
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            }
            PermissionData.EXTERNAL -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                else
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * 展示跳转系统设置的提醒弹窗
     * @param activity 当前容器
     */
    private fun showJumpSystem(activity: Activity) {
        // Opens this app's details page in system settings when the dialog invokes it.
        val jumpSystem: () -> Unit = {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivity(intent)
        }
        PermissionAttentionDialog(activity, "授权提醒", "获取权限失败，请手动授予权限", jumpSystem).show()
    }

    /**
     * 查询SP状态
     * @param activity 当前容器
     * @param permission 权限
     * @return Boolean SP 中保存的状态
     */
    private fun checkSP(activity: Activity, permission: String): Boolean {
        // Reads a flag stored under the permission name in the private preferences file, giving
        // false when it is absent.
        val sp = activity.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE)
        return sp.getBoolean(permission, false)
    }

    /**
     * 处理相关回调
     */
    interface OnListener {

        /**
         * 申请失败
         */
        fun onFailure(failPermissions: ArrayList<String>)

        /**
         * 申请成功
         */
        fun onSuccess()

    }

}
