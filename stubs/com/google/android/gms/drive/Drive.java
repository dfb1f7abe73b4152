/*
 * Stand-in for Google Drive's Drive class (play-services-drive is not served): only the
 * app-folder scope that AndroidCloudConnector asks for at sign-in.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }
}
