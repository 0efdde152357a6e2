package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play Games' players client: the player is the signed-in account.
 */
public class PlayersClient {

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<String> getCurrentPlayerId() {
        if (account == null || account.getId() == null) {
            return new Task<>(null, new Exception("no signed-in player"));
        }
        return new Task<>(account.getId(), null);
    }
}
