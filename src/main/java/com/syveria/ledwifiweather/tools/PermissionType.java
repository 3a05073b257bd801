package com.syveria.ledwifiweather.tools;

/**
 * Kinds of location prerequisite that can be reported as not yet granted.
 */
public enum PermissionType {
    TYPE_PERMISSION_LOCATION,   // 位置权限类型
    TYPE_STATUS_GPS             // GPS 状态类型
}
