/*
 * Models the steps of a profile sign-in flow that starts from an e-mail address, and chooses the
 * next step from two server flags.
 */
package com.calsaro.client.domain.profile

enum class ProfileAuthStep {
    EMAIL,
    LOGIN,
    VERIFY_REGISTER,
    VERIFY_RESET,
    VERIFY_EXISTING,
    REGISTER,
    RESET;

    companion object {
        // A pending e-mail verification takes precedence over logging in or registering.
        fun fromEmailCheck(requiresEmailVerification: Boolean, profileExists: Boolean): ProfileAuthStep {
            return when {
                requiresEmailVerification -> VERIFY_EXISTING
                // With no pending verification, (false, true) gives LOGIN and (false, false) gives
                // VERIFY_REGISTER for a new profile.
                profileExists -> LOGIN
                else -> VERIFY_REGISTER
            }
        }

        /**
         * A confirmed existing profile goes to LOGIN even if a reset was requested. So (true,
         * true) gives LOGIN, (true, false) gives RESET and (false, false) gives REGISTER.
         */
        fun afterEmailVerification(resetRequested: Boolean, existingProfileConfirmed: Boolean): ProfileAuthStep {
            return when {
                existingProfileConfirmed -> LOGIN
                resetRequested -> RESET
                else -> REGISTER
            }
        }
    }
}
