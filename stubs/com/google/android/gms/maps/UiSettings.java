// Stands in for the Maps SDK's UiSettings: the plain view takes no gestures, so a setting changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void a(boolean enabled) {
    }
}
