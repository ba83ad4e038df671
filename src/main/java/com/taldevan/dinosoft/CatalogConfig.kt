package com.taldevan.dinosoft

object CatalogConfig {
    const val BASE_URL = "https://apps.catalog.example"
    const val SCHEMA_VERSION = 1

    /**
     * Accepted keys for the signed manifest; holding two lets a key change without breaking
     * clients.
     */
    val MANIFEST_PUBLIC_KEYS = listOf(
        "DOC8Xhr62r0VEqmr2h0QPxtW7ZKR+8tOU/uqffGER74=",
        "2oyOg3yc/lntEEdBgwQ60i8KFpnmciCqn0Ko7ct3cIQ="
    )

}
