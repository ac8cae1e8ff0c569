/*
 * Tries to pin the activity in lock-task kiosk mode through device policy, logging each outcome
 * through DisplayLog. Without device owner status it logs and returns without changing anything.
 * As owner it allow-lists the package and disables keyguard, lock timeout and status bar in
 * separate guarded steps, so one failure does not stop the next, then starts lock task only if
 * none is active.
 */
package com.eltaza.display

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

object KioskManager {
    fun tryEnable(activity: Activity) {
        try {
            val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val admin = ComponentName(activity, KioskDeviceAdminReceiver::class.java)
            if (!dpm.isDeviceOwnerApp(activity.packageName)) {
                DisplayLog.append(activity, "未配置 Device Owner；当前仅启用全屏、常亮和返回键屏蔽")
                return
            }
            // Listing the package lets startLockTask pin it without asking the user.
            runCatching { dpm.setLockTaskPackages(admin, arrayOf(activity.packageName)) }
                .onFailure { DisplayLog.append(activity, "LockTask 白名单设置失败：${it.message ?: "未知错误"}") }
            runCatching { dpm.setKeyguardDisabled(admin, true) }
                .onFailure { DisplayLog.append(activity, "禁用锁屏失败：${it.message ?: "未知错误"}") }
            runCatching { dpm.setMaximumTimeToLock(admin, 0L) }
                .onFailure { DisplayLog.append(activity, "禁用休眠失败：${it.message ?: "未知错误"}") }
            runCatching { dpm.setStatusBarDisabled(admin, true) }
                .onFailure { DisplayLog.append(activity, "隐藏状态栏失败：${it.message ?: "未知错误"}") }
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Skips startLockTask when a lock is already active, for example on a repeated call.
            if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                activity.startLockTask()
                DisplayLog.append(activity, "Kiosk 锁定已启用（Device Owner）")
            }
        } catch (e: Exception) {
            DisplayLog.append(activity, "Kiosk 启用失败：${e.message ?: "未知错误"}")
        }
    }
}
