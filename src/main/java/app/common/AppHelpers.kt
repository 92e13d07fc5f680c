/*
 * Collects stateless helpers for other code to call. They cover parcel decoding, cursor column
 * lookup, finding which app owns a network connection, creating an Android keystore AES key,
 * binding to an external certificate service, reporting window size to a Flutter engine, finishing
 * a coroutine result and computing a scheduled run time. The parcel readers follow one protocol.
 * readHeaderEnd reads an object header and returns where the object ends. Each field reader
 * decodes its own header through readSize and then moves the parcel to the field's start plus its
 * declared size. checkNoOverread then compares the final position with the end from readHeaderEnd.
 */
package app.common

import H.Z_2
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.database.Cursor
import android.graphics.Point
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.security.KeyChainException
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.OsConstants
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import app.certificate.CertificateServiceBinding
import app.certificate.CertificateServiceConnection
import app.certificate.ExternalCertificateProvider
import app.certificate.ExternalCertificateProviderProxy
import app.collections.MapBuilder
import app.coroutines.CompletedExceptionally
import app.coroutines.CoroutineStates
import app.coroutines.ScopeCoroutine
import app.keyset.KeysetHandle
import app.keyset.KeysetReader
import app.keyset.KeysetRegistry
import app.window.WindowInsetsBuilder
import app.window.WindowInsetsBuilder29
import app.window.WindowInsetsBuilder30
import app.window.WindowInsetsBuilder31
import app.window.WindowInsetsBuilder34
import app.window.WindowInsetsBuilder35
import app.window.WindowInsetsBuilder36
import app.window.WindowInsetsHelper
import com.google.android.gms.internal.play_billing.F1
import com.google.android.gms.internal.play_billing.s0_2
import java.io.BufferedReader
import java.io.IOException
import java.io.StringWriter
import java.lang.reflect.Field
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import javax.crypto.KeyGenerator
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import io.flutter.embedding.engine.FlutterEngine
import tasks.ResultHolder
import tasks.TaskSignal
import tasks.TracedTask

abstract class AppHelpers : Z_2 {

    /**
     * Each nullable reflection slot below has a matching Loaded flag, which lets a null result be
     * told apart from a lookup not yet made.
     */
    companion object {
        @JvmField
        var cachedFirstField: Field? = null
        @JvmField
        var cachedFirstFieldLoaded = false
        @JvmField
        var cachedClass: Class<*>? = null
        @JvmField
        var cachedClassLoaded = false
        @JvmField
        var cachedSecondField: Field? = null
        @JvmField
        var cachedSecondFieldLoaded = false
        @JvmField
        var cachedThirdField: Field? = null
        @JvmField
        var cachedThirdFieldLoaded = false

        /**
         * Writes an int presence flag before the object, 1 then its fields with flags 0, or just 0
         * for null, so the reading side must read that int first to know whether an object
         * follows.
         */
        @JvmStatic
        fun writeParcelable(parcel: Parcel, parcelable: Parcelable?) {
            if (parcelable == null) {
                parcel.writeInt(0)
                return
            }

            parcel.writeInt(1)
            parcelable.writeToParcel(parcel, 0)
        }

        /**
         * Each entry is expected to be a map with proto, srcIp, srcPort, dstIp and dstPort. The
         * result has the same length and order as the input, and each slot is either a map of uid
         * and packages or the fallback.
         */
        @JvmStatic
        fun inspectConnectionOwners(context: Context, pairs: List<Any?>): ArrayList<Any?> {
            // One fallback map instance is shared by every failed entry: uid -1 and no packages.
            val fallback = mapOf("uid" to -1, "packages" to emptyList<String>())
            // getConnectionOwnerUid needs API 29, so older devices get the fallback for every
            // entry without any lookup.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return pairs.mapTo(ArrayList<Any?>(pairs.size)) { fallback }
            }

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val packageManager = context.packageManager
            // Caches packages per uid, so several connections owned by one app query the package
            // manager once.
            val packageCache = mutableMapOf<Int, List<String>>()

            return pairs.mapTo(ArrayList<Any?>(pairs.size)) { rawPair ->
                val pair = rawPair as? Map<*, *> ?: return@mapTo fallback

                try {
                    // Matching ignores case; anything but udp, including a missing or non-string
                    // proto, is looked up as TCP.
                    val protocolName = (pair["proto"] as? String)?.lowercase(Locale.ROOT)
                    val protocol = when (protocolName) {
                        "udp" -> OsConstants.IPPROTO_UDP
                        else -> OsConstants.IPPROTO_TCP
                    }

                    val localIp = pair["srcIp"] as? String ?: return@mapTo fallback
                    // A missing or non-numeric port yields the fallback; an unresolvable address
                    // throws and is caught below, where it is logged and also yields the fallback.
                    val localAddress = InetSocketAddress(InetAddress.getByName(localIp), (pair["srcPort"] as? Number)?.toInt() ?: return@mapTo fallback)
                    val remoteIp = pair["dstIp"] as? String ?: return@mapTo fallback
                    val remoteAddress = InetSocketAddress(InetAddress.getByName(remoteIp), (pair["dstPort"] as? Number)?.toInt() ?: return@mapTo fallback)
                    val uid = connectivityManager.getConnectionOwnerUid(protocol, localAddress, remoteAddress)
                    // -1 is the value getConnectionOwnerUid returns when no owner is found.
                    if (uid == -1) {
                        return@mapTo fallback
                    }

                    val packages = packageCache.getOrPut(uid) {
                        // A null package array from the package manager is stored as an empty
                        // list, so that uid is not queried again either.
                        packageManager.getPackagesForUid(uid)?.toList() ?: emptyList()
                    }
                    mapOf("uid" to uid, "packages" to packages)
                } catch (_: SecurityException) {
                    fallback
                } catch (error: Exception) {
                    Log.w("AppRouteInspector", "connectionOwners 실패: ${error.message}")
                    fallback
                }
            }
        }

        /**
         * Creates a 256-bit AES key for GCM without padding inside the Android keystore under the
         * alias; nothing is returned, so callers load the key from the keystore by that alias.
         */
        @JvmStatic
        @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
        fun generateAesKey(alias: String) {
            val keySpec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()

            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply {
                    init(keySpec)
                    generateKey()
                }
        }

        /**
         * ServiceConnection callbacks arrive on the main thread, so a main-thread caller blocked
         * in take() below would never receive the provider; the check rejects that case up front.
         */
        @JvmStatic
        @Throws(KeyChainException::class, InterruptedException::class)
        fun bindCertificateService(context: Context): CertificateServiceBinding {
            if (Looper.myLooper() == context.mainLooper) {
                throw IllegalStateException("calling this from your main thread can lead to deadlock")
            }

            // Capacity 1: the connection hands over a single provider instance through this queue.
            val responseQueue = LinkedBlockingQueue<ExternalCertificateProvider>(1)
            val connection = CertificateServiceConnection(responseQueue)
            // The package is whatever service resolves for this action; if none resolves, the
            // package stays null.
            val intent = Intent("de.blinkt.openvpn.api.ExternalCertificateProvider").let { it.setPackage(context.packageManager.resolveService(it, 0)?.serviceInfo?.packageName) }
            // A false return from bindService becomes a KeyChainException naming the package the
            // intent targeted.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw KeyChainException(
                    "could not bind to external authticator app: ${intent.`package`}"
                )
            }

            // take() waits with no timeout until the connection delivers the provider, and an
            // interrupt surfaces as InterruptedException.
            return CertificateServiceBinding(context, connection, responseQueue.take())
        }

        /**
         * Binds through the application context, returns whatever getSignedData gives for the
         * input bytes, and lets use close the binding on both return and throw. A RemoteException
         * from the call is rewrapped as KeyChainException.
         */
        @JvmStatic
        @Throws(KeyChainException::class, InterruptedException::class)
        fun encryptWithCertificate(context: Context, plainText: ByteArray): ByteArray {
            try {
                bindCertificateService(context.applicationContext).use { service ->
                    return (service.service as ExternalCertificateProviderProxy).getSignedData(plainText)
                }
            } catch (error: RemoteException) {
                throw KeyChainException(error)
            }
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun getKeysetHandle(storageName: String): KeysetHandle {
            val registry = KeysetRegistry.INSTANCE
            // Lookup and presence check run under the registry's lock, so no other synchronized
            // access to the registry can run between them.
            val keysetReader = synchronized(registry) {
                // An absent name throws, but a name mapped to null passes through and yields a
                // handle with a null reader.
                if (registry.keysets.containsKey(storageName).not()) {
                    throw GeneralSecurityException("Name $storageName does not exist")
                }
                registry.keysets.get(storageName) as KeysetReader?
            }
            return KeysetHandle(2, keysetReader)
        }

        /**
         * Retries the compare-and-set while the field still holds expect and returns true on
         * success. It returns false once the field holds a different value.
         */
        @JvmStatic
        fun compareAndSetLoop(
            updater: AtomicReferenceFieldUpdater<F1, Any?>,
            target: F1,
            expect: Any?,
            update: Any?,
        ): Boolean {
            do {
                if (updater.compareAndSet(target, expect, update)) return true
            } while (updater.get(target) === expect || updater.get(target) === expect)
            return false
        }

        @JvmStatic
        fun finishIfPending(node: MapBuilder): MapBuilder {
            // Runs the builder's mutability check before the builder is frozen.
            node.checkIsMutable()
            node.isReadOnly = true
            // After the mutability check and marking it read-only, the node itself is returned only
            // while its length is positive. Otherwise the shared EMPTY instance is returned.
            if (node.length > 0) {
                return node
            }
            return MapBuilder.EMPTY
        }

        /**
         * Looks up the Activity behind the context and returns without doing anything when there
         * is none. Otherwise it sends the window size and screen density to the engine for display
         * 0.
         */
        @JvmStatic
        fun updateWindowMetrics(context: Context, engine: FlutterEngine) {
            val activity = findActivity(context) ?: return

            // API 30+ uses the maximum window metrics; older versions use the display's real size
            // as a rectangle at the origin, e.g. 1080x2400 becomes Rect(0, 0, 1080, 2400).
            val windowBounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
            } else {
                val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val point = Point()
                windowManager.defaultDisplay.getRealSize(point)
                Rect(0, 0, point.x, point.y)
            }

            val windowInsetsCompat: WindowInsetsCompat =
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            throw Exception("Incompatible SDK version")
                        }
                        WindowInsetsHelper.INSTANCE.currentWindowInsets(activity)
                    }

                    else ->
                        when {
                            Build.VERSION.SDK_INT >= 36 -> WindowInsetsBuilder36()
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> WindowInsetsBuilder35()
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> WindowInsetsBuilder34()
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> WindowInsetsBuilder31()
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> WindowInsetsBuilder30()
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> WindowInsetsBuilder29()
                            else -> WindowInsetsBuilder()
                        }.build()
                }

            // The two checks throw IllegalArgumentException for inverted bounds, so the width and
            // height passed on are never negative.
            require(windowBounds.left <= windowBounds.right) {
                "Left must be less than or equal to right, left: ${windowBounds.left}, right: ${windowBounds.right}"
            }
            require(windowBounds.top <= windowBounds.bottom) {
                "top must be less than or equal to bottom, top: ${windowBounds.top}, bottom: ${windowBounds.bottom}"
            }

            // Pixel sizes become floats, e.g. Rect(0, 0, 1080, 2400) gives 1080f by 2400f.
            val windowWidth = windowBounds.width().toFloat()
            val windowHeight = windowBounds.height().toFloat()
            engine.flutterJNI.updateDisplayMetrics(
                0,
                windowWidth,
                windowHeight,
                context.resources.displayMetrics.density,
            )
        }

        /**
         * A zero-size field returns null and leaves the parcel just after the header. Otherwise
         * the position is reset to start plus size, so the declared size, not the bytes readString
         * consumed, decides where the next field begins.
         */
        @JvmStatic
        fun readString(parcel: Parcel, header: Int): String? {
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }

            val value = parcel.readString()
            parcel.setDataPosition(start + size)
            return value
        }

        /**
         * The field must declare exactly 4 bytes, or checkSize throws; any nonzero int counts as
         * true.
         */
        @JvmStatic
        fun readBoolean(parcel: Parcel, header: Int): Boolean {
            checkSize(parcel, header, 4)
            return parcel.readInt() != 0
        }

        /**
         * Calls action on each line in order, and the reader is closed whether the loop finishes
         * or throws.
         */
        @JvmStatic
        fun forEachLine(reader: BufferedReader, action: (String) -> Unit) {
            try {
                val iterator = reader.lineSequence().iterator()
                while (iterator.hasNext()) {
                    action(iterator.next())
                }
            } catch (error: Throwable) {
                // The reader is closed, a failure to close is added to the original error, and then the same error is
                // rethrown. The close below runs only after every line has been handled.
                try { reader.close() } catch (closeError: Throwable) { error.addSuppressed(closeError) }
                throw error
            }
            reader.close()
        }

        /**
         * Compares the size decoded from the header with the expected one. For example, a header
         * whose upper 16 bits are 0x0008 gives 8, which fails against 4 with the message "Expected
         * size 4 got 8 (0x8)".
         */
        @JvmStatic
        fun checkSize(parcel: Parcel, header: Int, size: Int) {
            val actual = readSize(parcel, header)
            if (actual != size) {
                throw ParcelParseException("Expected size $size got $actual (0x${Integer.toHexString(actual)})", parcel)
            }
        }

        /**
         * Same pattern as readString: null for a zero-size field, otherwise the creator decodes
         * the object and the position jumps to start plus size.
         */
        @JvmStatic
        fun readParcelable(parcel: Parcel, header: Int, creator: Parcelable.Creator<*>): Parcelable? {
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }

            val value = creator.createFromParcel(parcel) as Parcelable
            parcel.setDataPosition(size + start)
            return value
        }

        /**
         * Like readBoolean, it accepts only a field declaring 4 bytes and then returns the raw
         * int.
         */
        @JvmStatic
        fun readInt(parcel: Parcel, header: Int): Int {
            checkSize(parcel, header, 4)
            return parcel.readInt()
        }

        /**
         * Returns three entries in fixed order: the throwable's toString, its simple class name,
         * and a line with the cause and the full stack trace text.
         */
        @JvmStatic
        fun exceptionDetails(error: Throwable): ArrayList<String?> {
            return arrayListOf(
                error.toString(),
                error.javaClass.simpleName,
                "Cause: ${error.cause}, Stacktrace: ${Log.getStackTraceString(error)}",
            )
        }

        /**
         * Equality is required, so stopping short of expectedEnd throws as well as reading past
         * it.
         */
        @JvmStatic
        fun checkNoOverread(parcel: Parcel, expectedEnd: Int) {
            if (parcel.dataPosition() != expectedEnd) {
                throw ParcelParseException(
                    "Overread allowed size end=$expectedEnd",
                    parcel,
                )
            }
        }

        /**
         * Calls block with collector first and flow second, then hands the result to
         * flow.makeCompletingOnce. Waiting for children is reported as suspended, an exceptional
         * state has its cause thrown, and any other state is unboxed and returned.
         */
        @JvmStatic
        fun runCoroutineBlock(
            flow: ScopeCoroutine,
            collector: ScopeCoroutine,
            block: (Any?, Any?) -> Any?,
        ): Any? {
            // A throw from block is wrapped in CompletedExceptionally and still passed to
            // flow.makeCompletingOnce. It is rethrown only if that hands back a CompletedExceptionally.
            val result = try {
                block(collector, flow)
            } catch (error: Throwable) {
                CompletedExceptionally(error, false)
            }

            // A suspended block returns here untouched, and makeCompletingOnce is not called.
            if (result === COROUTINE_SUSPENDED) {
                return result
            }

            val continuation = flow.makeCompletingOnce(result)
            if (continuation === CoroutineStates.COMPLETING_WAITING_CHILDREN) {
                return COROUTINE_SUSPENDED
            }
            if (continuation is CompletedExceptionally) {
                throw continuation.cause
            }
            return CoroutineStates.unboxState(continuation)
        }

        /**
         * Decodes a typed array with the creator. It returns null for a zero-size field and
         * otherwise moves the position to start plus the declared size, like the other field
         * readers.
         */
        @JvmStatic
        fun <T> readTypedArray(
            parcel: Parcel,
            header: Int,
            creator: Parcelable.Creator<T>,
        ): Array<T>? {
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }

            val value = parcel.createTypedArray(creator)
            parcel.setDataPosition(size + start)
            return value
        }

        /**
         * Reads the object header and returns the absolute position where the object ends, for a
         * later checkNoOverread. readSize runs before the id check, so a header with all upper
         * bits set consumes one more int even when it is then rejected.
         */
        @JvmStatic
        fun readHeaderEnd(parcel: Parcel): Int {
            val header = parcel.readInt()
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            // toChar keeps only the low 16 bits of the header, so this compares the field id half
            // with the fixed object id while the upper half carries the size.
            if ((header.toChar() == '\u4f45')) {
                // For example, a size of 16 read at position 100 gives 116, which is accepted only
                // if dataSize is at least 116.
                val end = size + start
                // end falls below start only when size is negative, which is possible when the
                // size came from a full int, or when the sum overflows Int.
                if (end >= start) {
                    if (end <= parcel.dataSize()) {
                        return end
                    }
                }
                throw ParcelParseException(
                    "Size read is invalid start=$start end=$end",
                    parcel,
                )
            }

            throw ParcelParseException(
                "Expected object header. Got 0x${Integer.toHexString(
                    header,
                )}",
                parcel,
            )
        }

        /**
         * Only the first count entries are checked, and the message names the first null index; a
         * count larger than the array throws ArrayIndexOutOfBoundsException instead.
         */
        @JvmStatic
        fun checkNotNullElements(count: Int, values: Array<Any?>) {
            for (index in 0 until count) {
                if (values[index] == null) {
                    throw NullPointerException("at index $index")
                }
            }
        }

        @JvmStatic
        fun findColumnIndex(cursor: Cursor, name: String): Int {
            // Lookup with the name as-is first, then try quoted and table-prefixed variants
            var index = cursor.getColumnIndex(name)
            if (index >= 0) return index

            index = cursor.getColumnIndex("`" + name + "`")
            if (index >= 0) return index

            // On API 26 and later only the two direct lookups are tried. On older versions, a name
            // such as id also matches a column user.id or `user.id`, returning the first one in
            // column order.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && name.isNotEmpty()) {
                val columnNames = cursor.columnNames
                var i = 0
                val size = columnNames.size
                var charsLength: Int
                val suffix = ".$name"
                val storagePath = ".$name`"
                while (i < size) {
                    charsLength = columnNames[i].length
                    // Requires at least the dot and one more character beyond the name, e.g. for
                    // id a length of 4 or more, so a bare .id is skipped.
                    if (charsLength >= name.length + 2) {
                        if (columnNames[i].endsWith(suffix) || columnNames[i].startsWith("`") && columnNames[i].endsWith(
                                storagePath,
                            )
                        ) {
                            return i
                        }
                        i++
                        continue
                    }
                    i++
                    continue
                }
            }

            return -1
        }

        // The size sits in the upper 16 bits of the header unless they are all set; then a full int follows.
        @JvmStatic
        fun readSize(parcel: Parcel, header: Int): Int {
            // For example, a header with upper bits 0x0008 gives size 8 without moving the parcel.
            // With upper bits 0xFFFF, the next int is the size and the position advances by 4.
            // toChar().code keeps the 16 bits unsigned.
            return if ((header and 0xFFFF0000.toInt()) != 0xFFFF0000.toInt()) {
                header.shr(16).toChar().code
            } else {
                parcel.readInt()
            }
        }

        /**
         * Returns the JDK's immutable one-element list, and a null element is allowed.
         */
        @JvmStatic
        fun singletonListOf(element: Any?): List<Any?> {
            val result = Collections.singletonList(element)
            return result
        }

        /**
         * Depth-first, pre-order search: the view is tested before its children, and the walk
         * stops at the first view the condition accepts.
         */
        @JvmStatic
        fun findViewRecursive(view: View?, condition: io.flutter.util.ViewUtils.ViewVisitor): Boolean {
            if (view == null) {
                return false
            }

            if (condition.run(view)) {
                return true
            }

            if (view is ViewGroup) {
                val repeatCount = view.childCount
                for (index in 0 until repeatCount) {
                    if ((findViewRecursive(view.getChildAt(index), condition))) {
                        return true
                    }
                }
            }

            return false
        }

        /**
         * When no variant matches, the exception lists the cursor's columns separated by commas;
         * if reading them fails, the list reads unknown and the failure is only logged at debug
         * level.
         */
        @JvmStatic
        fun getColumnIndexOrThrow(cursor: Cursor, name: String): Int {
            val i = findColumnIndex(cursor, name)
            if (i >= 0) return i
            val availableColumns = try {
                val names = cursor.columnNames
                val sb = StringBuilder()
                sb.append("")
                var index = 0
                for (columnName in names) {
                    if (
                        ++index > 1
                    ) {
                        sb.append(", ")
                    }
                    sb.append(columnName)
                }
                sb.append("")
                sb.toString()
            } catch (ignored: Exception) {
                android.util.Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", ignored)
                "unknown"
            }

            throw IllegalArgumentException("column '$name' does not exist. Available columns: $availableColumns")
        }

        /**
         * Unwraps ContextWrapper layers recursively until an Activity appears. An application or
         * service context ends at a base context that is neither, so it yields null.
         */
        @JvmStatic
        fun findActivity(context: Context?): Activity? {
            return when ((context)) {
                null -> null
                is Activity -> context
                is ContextWrapper -> findActivity(context.baseContext)
                else -> null
            }
        }

        /**
         * Returns an absolute time built on now, not a bare delay. Cases are tried in order:
         * override, backoff, periodic, then one-off. Long.MAX_VALUE in nextScheduleTimeOverride
         * means no override. The backoff delay is capped at five hours.
         */
        @JvmStatic
        fun calculateNextRunDelay(
            constraintsUpdated: Boolean,
            jobNotificationFlags: Int,
            backoffPolicy: Int,
            backoffDelayDuration: Long,
            now: Long,
            periodCount: Int,
            isPeriodic: Boolean,
            flexDuration: Long,
            intervalDuration: Long,
            periodStartTime: Long,
            nextScheduleTimeOverride: Long,
        ): Long {
            val upperBound = 3600000L * 5
            val periodicUpperBound = 900000L

            if (nextScheduleTimeOverride != 9223372036854775807L && isPeriodic) {
                // With a nonzero periodCount the override is raised to at least now plus 15
                // minutes, e.g. now 0 and override 60000 gives 900000.
                if (periodCount != 0) {
                    val overrideFloor = now + periodicUpperBound
                    if (nextScheduleTimeOverride < overrideFloor) {
                        return overrideFloor
                    }
                }
                return nextScheduleTimeOverride
            }

            if (constraintsUpdated) {
                // Policy 2 grows linearly and any other value exponentially. For example, 30000 ms
                // with jobNotificationFlags 3 gives 90000 for policy 2 and 30000 × 2² = 120000
                // otherwise.
                val delay = when (backoffPolicy) {
                    2 -> backoffDelayDuration * jobNotificationFlags

                    else -> Math.scalb(backoffDelayDuration.toFloat(), jobNotificationFlags - 1).toLong()
                }
                val delayedBase = if (delay > upperBound) {
                    now + upperBound
                } else {
                    now + delay
                }
                return delayedBase
            }

            if (isPeriodic) {
                val baseTime = if (periodCount == 0) {
                    now + flexDuration
                } else {
                    now + periodStartTime
                }

                // For example, with now 1000, flex 200, periodStartTime 300, interval 500 and
                // periodCount 0, the base is 1200 and the result is 300 − 500 + 1200 = 1000.
                if (intervalDuration == periodStartTime || periodCount != 0) {
                    return baseTime
                }

                return periodStartTime - intervalDuration + baseTime
            }

            // A non-periodic run with now equal to -1 gets Long.MAX_VALUE; otherwise the result is
            // now plus flexDuration.
            return if (now == -1L) {
                9223372036854775807L
            } else {
                now + flexDuration
            }
        }

        /**
         * Packs the executor, signal, tag, task and a fresh ResultHolder(0) into a TracedTask,
         * passes it to s0_2.k, and returns the same signal it was given.
         */
        @JvmStatic
        fun runTraced(
            signal: TaskSignal,
            traceTag: String,
            executor: Executor,
            task: () -> Any?
        ): TaskSignal {
            val resultFuture = ResultHolder(0)
            s0_2.k(
                TracedTask(executor, signal, traceTag, task, resultFuture)
            )
            return signal
        }

        /**
         * Copies in 8192-char chunks until read returns -1; unlike forEachLine it leaves the
         * reader open.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readAll(reader: BufferedReader): String {
            val writer = StringWriter()
            val buffer = CharArray(8192)
            var read = reader.read(buffer)
            while (read >= 0) {
                writer.write(buffer, 0, read)
                read = reader.read(buffer)
            }
            return writer.toString()
        }

        /**
         * Moves past a field without decoding it. A header with all upper bits set first reads the
         * int size, so the skip starts after that int.
         */
        @JvmStatic
        fun skipField(parcel: Parcel, header: Int) {
            val size = readSize(parcel, header)
            parcel.setDataPosition(parcel.dataPosition() + size)
        }
    }

    /**
     * Both Z_2 overrides have empty bodies, so calling b or c has no effect.
     */
    override fun b() {
    }

    override fun c() {
    }
}
