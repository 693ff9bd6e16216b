/*
 * Receives the outcome of a permission request, identified by its request code.
 */
package com.cydedex.library.permission;

public interface PermissionCallback {
    void onPermissionGranted(int requestCode);
    void onPermissionDenied(int requestCode);
}
