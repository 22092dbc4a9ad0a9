package com.calledor.yanxuan.permission

/**
 * State of one permission as PmManager.judgmentState reads it; hint is the text it logs.
 */
enum class PermissionState(val hint: String) {
    HAS_GRANTED("已授权"),
    MORE_REQUEST("已拒绝，需要再次申请"),
    ASKING("申请中")
}
