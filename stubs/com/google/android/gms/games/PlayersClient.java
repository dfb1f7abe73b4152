/*
 * Stand-in for Play Games' PlayersClient: the current player's id is the signed-in account's id,
 * or its e-mail name for an account made on the device without Google's servers (no id).
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<String> getCurrentPlayerId() {
        String id = account.getId();
        return Tasks.forResult(id != null ? id : account.getEmail());
    }
}
