// Stand-in for the crystal library's com.crystal.interfaces.OnPermissionResult: the outcome of a permission request.
package com.crystal.interfaces;

public interface OnPermissionResult {
    void onPermissionSuccess(int requestCode);

    void onPermissionFailure(int requestCode);
}
