// Stand-in for Firebase Authentication (com.google.firebase.auth), whose service can't be had
// here: a plain sign-in holder. The host (or a test) signs a user in by setting currentUser; no
// user is signed in by default.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** A signed-in user; idToken is the ID token the host issued for it (null: none to be had). */
class FirebaseUser(val uid: String, @Volatile var idToken: String?) {
    /**
     * forceRefresh is ignored and the held token comes back as is, while Firebase fetches a fresh
     * token when it is true.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val token = idToken
        return if (token != null) Task(GetTokenResult(token), null)
        else Task(null, Exception("No ID token for user $uid"))
    }
}

class GetTokenResult(val token: String?)
