package com.taldevan.dinosoft

object CatalogConfig {
    /** The catalog's base URL; the system property dinosoft.catalog.url points it elsewhere. */
    val BASE_URL: String get() = System.getProperty("dinosoft.catalog.url") ?: "https://apps.catalog.example"
    const val SCHEMA_VERSION = 1

    /**
     * Accepted keys for the signed manifest; holding two lets a key change without breaking
     * clients. The system property dinosoft.catalog.key (one Base64 raw key) replaces them.
     */
    val MANIFEST_PUBLIC_KEYS: List<String> get() = System.getProperty("dinosoft.catalog.key")?.let { listOf(it) } ?: listOf(
        "DOC8Xhr62r0VEqmr2h0QPxtW7ZKR+8tOU/uqffGER74=",
        "2oyOg3yc/lntEEdBgwQ60i8KFpnmciCqn0Ko7ct3cIQ="
    )

}
