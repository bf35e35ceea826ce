package com.calsaro.client.data.local

import android.content.Context

/** Keeps the signed-in profile JSON in the app's private storage. */
object SecureProfileStore {
    private fun preferences(context: Context) =
        context.getSharedPreferences("secure_profile_store", Context.MODE_PRIVATE)

    /** True once the profile is written. */
    fun save(context: Context, json: String): Boolean = preferences(context).edit().putString("profile", json).commit()

    fun load(context: Context): String? = preferences(context).getString("profile", null)

    fun clear(context: Context) {
        preferences(context).edit().remove("profile").commit()
    }
}
