/*
 * Callbacks a page receives from its host: activity results, new intents, back presses, permission
 * grants or denials, and tab activation by index.
 */
package com.calledor.yanxuan.page;

import android.content.Intent;

import java.util.List;

public interface Page {
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onNewIntent(Intent intent);
    void onBackPressed();
    void onPermissionsGranted(int requestCode, List<String> perms);
    void onPermissionsDenied(int requestCode, List<String> perms);
    void activeTab(int index);
}
