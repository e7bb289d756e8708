/*
 * Callbacks MyPermission uses to report a granted or refused request.
 */
package com.evdelix.popeyeringtones.permission;

public interface PermissionListener {
    void onRequest(int requestCode);

    void onPermissionDenied(int requestCode, String permission);
}
