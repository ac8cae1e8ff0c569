package com.eltaza.display

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin component that KioskManager names; once the app is device owner it grants lock
 * task and the keyguard, lock and status bar policies.
 */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()
