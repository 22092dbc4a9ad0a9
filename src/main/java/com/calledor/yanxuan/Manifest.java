/*
 * Holds the custom permission name for push messages.
 */
package com.calledor.yanxuan;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.calledor.yanxuan.permission.JPUSH_MESSAGE";
    }
}
