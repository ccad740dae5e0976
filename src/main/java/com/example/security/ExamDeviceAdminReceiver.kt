/*
 * Empty device-admin receiver, named as the admin component in lock-task setup.
 */
package com.example.security

import android.app.admin.DeviceAdminReceiver

class ExamDeviceAdminReceiver : DeviceAdminReceiver()
