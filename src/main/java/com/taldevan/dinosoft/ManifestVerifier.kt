/*
 * Checks an Ed25519 signature over manifest bytes and accepts it when any of the listed base64 raw
 * public keys verifies. Each key is prefixed with the SPKI header so KeyFactory can parse it.
 */
package com.taldevan.dinosoft

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object ManifestVerifier {
    // ASN.1 SubjectPublicKeyInfo prefix for Ed25519; the 32-byte
    // raw key follows, forming a complete SPKI blob.
    private val spkiPrefix = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    fun verify(
        manifest: ByteArray,
        signature: ByteArray,
        publicKeysBase64: List<String> = CatalogConfig.MANIFEST_PUBLIC_KEYS,
    ): Boolean {
        // Ed25519 signatures are 64 bytes, so other sizes or an empty key list fail without any
        // crypto work.
        if (signature.size != 64 || publicKeysBase64.isEmpty()) return false
        return publicKeysBase64.any { keyB64 -> verifyOne(manifest, signature, keyB64) }
    }

    private fun verifyOne(manifest: ByteArray, signature: ByteArray, keyB64: String): Boolean =
        runCatching {
            val raw = Base64.getDecoder().decode(keyB64)
            val key = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(spkiPrefix + raw))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(manifest)
                verify(signature)
            }
        }.getOrDefault(false)
}
