package com.weather.privacy

/**
 * The privacy regime a config puts the user under, parsed from the `TWC-Privacy` header by
 * upper-casing it. The DB stores the name and reads it back with valueOf.
 */
enum class PrivacyPolicy {
    GDPR,
    EXEMPT
}
