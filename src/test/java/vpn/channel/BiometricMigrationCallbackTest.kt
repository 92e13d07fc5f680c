/*
 * Tests BiometricMigrationCallback. On a biometric success it re-encrypts pending values with the
 * cipher it was given, clears the migration backup and the old key, and reports through
 * CompletionCallback; outcome records what the completion received. Every test instance starts
 * from the state seeded in init: a backup copy of pfx_token, the MigrationBackup flag, and two old
 * entries in the key store.
 */
package vpn.channel

import android.content.Context
import android.util.Base64
import app.securestorage.AlgorithmMarkers
import app.securestorage.CompletionCallback
import app.securestorage.SecureStorage
import app.securestorage.StorageCipher
import app.securestorage.StorageCipherFactory
import app.securestorage.StorageOptions
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BiometricMigrationCallbackTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("SecureStorage", 0)
    private val backup = context.getSharedPreferences("SecureStorageBackup", 0)
    private val keys = context.getSharedPreferences(StorageCipher.KEYS, 0)
    /**
     * The storage starts with this cipher, so a failed migration shows as this same object still
     * being in place.
     */
    private val oldCipher = StorageCipher("RSA_storage_key", KeyGenerator.getInstance("AES").generateKey())
    private val storage = SecureStorage(context, StorageOptions("SecureStorage", "pfx_"), StorageCipherFactory("RSA", "AES_BIO"), oldCipher)
    private val markers = AlgorithmMarkers("AES_BIO", "AES_GCM", true)
    /**
     * A one-slot array lets the callback object store its result; the last call wins.
     */
    private val outcome = arrayOfNulls<Any>(1)
    private val completion = object : CompletionCallback {
        override fun onSuccess(result: Any?) { outcome[0] = "done" }
        override fun onFailure(exception: Exception) { outcome[0] = exception }
    }

    /**
     * JUnit makes a new instance for each test, so every test starts from this seed.
     */
    init {
        backup.edit().putString("pfx_token", "old").commit()
        prefs.edit().putString("pfx_MigrationBackup", "1").commit()
        keys.edit().putString("RSA", "old key").putString("RSA_storage_key", "old wrapped").commit()
    }

    /**
     * Each callback migrates pfx_token, whose new value is secret.
     */
    private fun callback(cipher: Cipher) =
        BiometricMigrationCallback(storage, cipher, hashMapOf("pfx_token" to "secret"), prefs, backup, markers, oldCipher, completion)

    /**
     * An AES-GCM cipher under a fresh key, already initialized for encryption.
     */
    private fun biometricCipher() =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey()) }

    @Test
    fun successReEncryptsDropsTheBackupAndTheOldKeyThenCompletes() {
        callback(biometricCipher()).onSuccess(Unit)
        assertEquals("done", outcome[0])
        // The stored value is Base64 of a 12-byte IV followed by the GCM ciphertext with its
        // 128-bit tag, sealed under the storage cipher's new key.
        val sealed = Base64.decode(prefs.getString("pfx_token", null), Base64.NO_WRAP)
        val open = Cipher.getInstance("AES/GCM/NoPadding")
        open.init(Cipher.DECRYPT_MODE, storage.storageCipher.key, GCMParameterSpec(128, sealed, 0, 12))
        assertEquals("secret", String(open.doFinal(sealed, 12, sealed.size - 12)))
        // Success empties the backup, clears both the flag and markers.backupHeld, records AES_BIO
        // as the key cipher algorithm, and leaves only the new key alias.
        assertTrue(backup.all.isEmpty())
        assertFalse(prefs.contains("pfx_MigrationBackup") || markers.backupHeld)
        assertEquals("AES_BIO", prefs.getString("pfx_KeyCipherAlgorithm", null))
        assertEquals(setOf("AES_BIO_storage_key"), keys.all.keys)
    }

    @Test
    fun failuresGoToTheCompletionExceptOldKeyRemoval() {
        // An uninitialized cipher makes the re-encryption throw IllegalStateException. It goes to
        // the completion, while the backup copy and the old cipher stay.
        callback(Cipher.getInstance("AES/GCM/NoPadding")).onSuccess(Unit)
        assertTrue(outcome[0] is IllegalStateException)
        assertEquals("old", backup.getString("pfx_token", null))
        assertSame(oldCipher, storage.storageCipher)

        // With the RSA entry gone, removing the old key fails. The migration still completes, and
        // the old wrapped key remains.
        keys.edit().remove("RSA").commit()
        callback(biometricCipher()).onSuccess(Unit)
        assertEquals("done", outcome[0])
        assertEquals("old wrapped", keys.getString("RSA_storage_key", null))

        val cause = Exception("Too many attempts")
        // An authentication failure is wrapped in a new exception that keeps the original as its
        // cause.
        callback(biometricCipher()).onFailure(cause)
        val error = outcome[0] as Exception
        assertEquals("Migration cancelled: Biometric authentication failed", error.message)
        assertSame(cause, error.cause)
    }
}
