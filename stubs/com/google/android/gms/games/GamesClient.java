package com.google.android.gms.games;

import android.view.View;

/**
 * Stand-in for Google Play Games' client. No pop-ups are shown here, so where they go is ignored.
 */
public class GamesClient {

    public void setViewForPopups(View view) {
    }

    public void setGravityForPopups(int gravity) {
    }
}
