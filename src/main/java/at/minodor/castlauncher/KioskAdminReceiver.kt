package at.minodor.castlauncher

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin component through which KioskManager uses the device-owner powers.
 */
class KioskAdminReceiver : DeviceAdminReceiver()
