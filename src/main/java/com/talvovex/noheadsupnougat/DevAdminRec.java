package com.talvovex.noheadsupnougat;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that SettingsHome and SettingsSingle name; nothing in the app asks
 * for activation.
 */
public class DevAdminRec extends DeviceAdminReceiver {
}
