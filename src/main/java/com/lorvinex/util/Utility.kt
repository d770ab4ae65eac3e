/*
 * Stateless helpers for byte, hex and ASCII conversion, coordinate and location text, reading
 * bytes from a URI, bitmap scaling, mapping battery voltage to percent and level, hashing, fading
 * views and HTML string resources. The top-level extensions delegate byte formatting to Utility
 * and add null-guard, LiveData list, device-info, permission and location helpers. Nothing is
 * shared between calls, so the functions can be called in any order.
 */
package com.lorvinex.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.Location
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.MutableLiveData
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartexpConst
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.coroutines.Continuation
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

object Utility {
    @JvmStatic
    fun toHexStringWithSpaces(bytes: ByteArray?, bytesLen: Int = bytes?.size ?: 0): String {
        // Each byte becomes two uppercase hex digits, and the joined text is cut into 8-character
        // groups, i.e. four bytes each: bytes 01 02 03 04 05 give "01020304 05". A bytesLen beyond
        // the array takes the whole array, and a null array gives "".
        return bytes?.take(bytesLen)?.joinToString("") { "%02X".format(it) }
            ?.chunked(8)?.joinToString(" ") ?: ""
    }

    @JvmStatic
    @JvmOverloads fun toHexString(bytes: ByteArray?, bytesLen: Int = bytes?.size ?: 0): String {
        // The Byte is formatted as unsigned, so -1 prints as "FF", not a signed value.
        return bytes?.take(bytesLen)?.joinToString("") { "%02X".format(it) } ?: ""
    }

    private fun toReprString(bytes: ByteArray?, bytesLen: Int = bytes?.size ?: 0): String {
        // Tab, newline, carriage return and backslash are escaped, and printable ASCII 0x20..0x7E
        // passes through as text. Any other byte, including every negative one, is written as two
        // bare hex digits.
        return bytes?.take(bytesLen)?.joinToString("") {
            when {
                it == '\t'.code.toByte() -> "\\t"
                it == '\n'.code.toByte() -> "\\n"
                it == '\r'.code.toByte() -> "\\r"
                it == '\\'.code.toByte() -> "\\\\"
                it in 0x20..0x7e -> Char(it.toInt()).toString()
                else -> "%02X".format(it) } } ?: ""
    }

    fun toReprString(bytes: ByteArray?) = toReprString(bytes, bytes?.size ?: 0)

    @OptIn(ExperimentalUnsignedTypes::class)
    @JvmStatic
    fun hexStringToByteArray(s: String) = s.chunked(2).map { it.toUByte(16) }.toUByteArray().toByteArray()

    @JvmStatic
    fun hexStringToBytes(s: String, minLen: Int): ByteArray {
        val bytes = hexStringToByteArray(s)
        // Zero bytes are prepended up to minLen: "0102" with minLen 4 gives 00 00 01 02. Longer
        // input is returned untruncated.
        return if (bytes.size < minLen) listOf(*ByteArray(minLen - bytes.size).toTypedArray(), *bytes.toTypedArray()).toByteArray()
        else bytes
    }

    fun decodeBase64String(encodedString: String): String {
        // The decoded bytes are read as UTF-8, and Base64.decode throws IllegalArgumentException
        // on malformed input.
        return String(Base64.decode(encodedString.toByteArray(), Base64.DEFAULT))
    }

    @JvmStatic
    fun firstDiffInStrings(a: String, b: String): Int {
        // Only the shared prefix is compared, so "abc" and "abd" give 2, but "ab" and "abc" give
        // -1 even though they differ in length.
        for (i in 0 until min(a.length, b.length)) if (a[i] != b[i]) return i
        return -1
    }

    @JvmStatic
    fun getSecondFormattedCoordinateString(context: Context, latOrLon: Double, forComparison: Boolean = false): String {
        val separated = Location.convert(latOrLon, Location.FORMAT_SECONDS).replace(",", ".").split(":")
        return context.getString(if (forComparison) R.string.device_location_comparison_format else R.string.device_location_format)
            .format(separated[0], separated[1].toInt(), separated[2].toDouble())
    }

    fun getSecondFormattedCoordinateString(latOrLon: Double, forComparison: Boolean = false): String {
        val separated = Location.convert(latOrLon, Location.FORMAT_SECONDS).replace(",", ".").split(":")
        // The degree, prime and double-prime marks are HTML entities, so the text needs HTML
        // rendering, such as through getText. The comparison pattern pads its fields to fixed
        // widths.
        return (if (forComparison) "%1\$2s&#0176;%2\$2d&#8242;%3\$6.3f&#8243;" else "%1\$s&#0176; %2\$d&#8242; %3\$5.3f&#8243;")
            .format(separated[0], separated[1].toInt(), separated[2].toDouble())
    }

    @JvmStatic
    fun getLocationString(context: Context, location: Location?, forComparison: Boolean = false): String? {
        return if (location != null)
            // Latitude comes first, then longitude, joined by ", ".
            getSecondFormattedCoordinateString(context, location.latitude, forComparison) + ", " +
                    getSecondFormattedCoordinateString(context, location.longitude, forComparison)
        else null
    }

    fun getLocationString(location: Location?, forComparison: Boolean = false): String? {
        return if (location != null)
            getSecondFormattedCoordinateString(location.latitude, forComparison) + ", " +
                    getSecondFormattedCoordinateString(location.longitude, forComparison)
        else null
    }

    @JvmStatic
    fun asciiStrToByteArray(str: String): ByteArray {
        // Characters outside US-ASCII are replaced by the encoder's replacement byte rather than
        // throwing.
        return StandardCharsets.US_ASCII.encode(CharBuffer.wrap(str.toCharArray())).array()
    }

    @JvmStatic
    fun asciiByteArrayToStr(array: ByteArray?): String {
        // A null array throws NullPointerException, and bytes above 0x7F decode to the replacement
        // character.
        return StandardCharsets.US_ASCII.decode(ByteBuffer.wrap(array!!)).toString()
    }

    @JvmStatic
    fun unsignedIntToLong(b: ByteArray, idx: Int): Long = ByteBuffer.wrap(b).getInt(idx).toLong() and 0xFFFFFFFFL

    @Throws(IOException::class)
    private fun getBytes(inputStream: InputStream?): ByteArray
    {
        val os = ByteArrayOutputStream()
        // A null stream yields an empty array, and use closes both the input and output streams.
        inputStream?.buffered()?.use { input -> os.use { input.copyTo(it) } }
        return os.toByteArray()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getBytesFromUri(uri: Uri?, context: Context): ByteArray? {
        // Only the "content" scheme goes through the ContentResolver. Any other URI is opened as a
        // filesystem path, and a null uri returns null.
        return uri?.let { if ("content" == it.scheme) context.contentResolver.openInputStream(it).use { inputStream -> getBytes(inputStream) }
                          else FileInputStream(it.path).use { inputStream -> getBytes(inputStream) } }
    }

    @JvmStatic
    fun scaleBitmap(bitmapToScale: Bitmap, newWidth: Float, newHeight: Float): Bitmap {
        with(Matrix()) {
            // The X and Y factors are independent, so the aspect ratio changes when the target's
            // ratio differs. The true argument asks for bilinear filtering.
            postScale(newWidth / bitmapToScale.width, newHeight / bitmapToScale.height)
            return Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapToScale.width, bitmapToScale.height, this, true)
        }
    }

    // Maps battery voltage in millivolts to a charge percentage by linear interpolation.
    @JvmStatic
    fun batteryPercent(battery: Int): Int {
        // Example: 3755 mV gives v = 3.755. The first x not below it is 3.805 at index 4, so 52 +
        // 0.05/0.1 × 10 = 57. The clamps above make index at least 1.
        val v = battery/1000F
        val x = floatArrayOf(3.05F, 3.305F, 3.505F, 3.705F, 3.805F, 3.905F, 4.050F, 4.150F)
        val y = floatArrayOf(0F, 7F, 24F, 52F, 62F, 71F, 82F, 100F)
        if (v <= x[0]) return y[0].roundToInt()
        if (v >= x[7]) return y[7].roundToInt()
        val index = x.indexOfFirst { v <= it }
        return if (index != -1) (y[index-1] + (v - x[index-1]) / (x[index] - x[index-1]) * (y[index] - y[index-1])).roundToInt() else y[7].roundToInt()
    }

    @JvmStatic
    fun batteryPercentConnector(battery: Int): Int
    {
        // Uses the same voltage table and interpolation as batteryPercent, so equal input gives
        // equal output.
        val v = battery/1000F
        val x = floatArrayOf(3.05F, 3.305F, 3.505F, 3.705F, 3.805F, 3.905F, 4.050F, 4.150F)
        val y = floatArrayOf(0F, 7F, 24F, 52F, 62F, 71F, 82F, 100F)
        if (v <= x[0]) return y[0].roundToInt()
        if (v >= x[7]) return y[7].roundToInt()
        val index = x.indexOfFirst { v <= it }
        return if (index != -1) (y[index-1] + (v - x[index-1]) / (x[index] - x[index-1]) * (y[index] - y[index-1])).roundToInt() else y[7].roundToInt()
    }

    @JvmStatic
    fun join(strings: List<String>): String {
        // An empty list gives "".
        return strings.joinToString("; ")
    }

    @JvmStatic
    fun getHash(input: String, hash: String): String? {
        return try {
            // The hash name is a MessageDigest algorithm such as "SHA-256". An unknown name
            // throws, is logged and yields null. The result is uppercase hex without spaces.
            with(MessageDigest.getInstance(hash)) {
                reset( )
                return toHexString(digest(input.toByteArray()))
            }
        }
        catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    fun animateView(view: View, toVisibility: Int, toAlpha: Float, duration: Long) {
        // When showing, alpha restarts from 0 and rises to toAlpha. When hiding, alpha falls to 0,
        // and the view is made visible first so the fade can be seen.
        val show = toVisibility == View.VISIBLE
        if (show) {
            view.alpha = 0f
        }
        view.visibility = View.VISIBLE
        view.animate()
            .setDuration(duration)
            .alpha(if (show) toAlpha else 0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The target visibility, for example GONE, is applied only once the fade has
                    // finished.
                    view.visibility = toVisibility
                }
            })
    }

    @JvmStatic
    fun getText(context: Context, resId: Int, vararg formatArgs: Any): CharSequence {
        // Arguments are substituted before HTML parsing, so markup or entities inside them are
        // rendered too.
        return HtmlCompat.fromHtml(context.getString(resId, *formatArgs), HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    @JvmStatic
    fun batteryFullness(percent: Int): Int {
        // Above 66 gives 3, below 33 gives 1, and 33 through 66 gives 2.
        return if (percent > 66)  3
               else if (percent < 33) 1
               else 2
    }
}

fun ByteArray.toHexString(): String = Utility.toHexString(this)

fun ByteArray.toHexStringWithSpaces(): String = Utility.toHexStringWithSpaces(this)

fun ByteArray.repr(): String = Utility.toReprString(this)

/**
 * Pads to four uppercase hex digits. Negative values print all eight digits, so -1 gives FFFFFFFF.
 */
fun Int.toHexString(): String = "%04X".format(this)

/** Suspends until [block] resumes the continuation, or returns null once [timeoutMillis] elapses. */
suspend inline fun <T> suspendCoroutineWithTimeout(
    timeoutMillis: Long,
    crossinline block: (Continuation<T>) -> Unit
): T? = withTimeoutOrNull(timeoutMillis) {
    // On timeout the suspended call is cancelled and null is returned, so a block that resumes
    // with null cannot be told apart from a timeout.
    suspendCancellableCoroutine { continuation ->
        block(continuation)
    }
}

/** Runs block with both values when neither is null; returns its result, else null. */
inline fun <A : Any, B : Any, R> ifNotNull(a: A?, b: B?, block: (A, B) -> R): R? =
    if (a != null && b != null) block(a, b) else null

inline fun <A : Any, B : Any, C : Any, R> ifNotNull(a: A?, b: B?, c: C?, block: (A, B, C) -> R): R? =
    if (a != null && b != null && c != null) block(a, b, c) else null

/**
 * Unlike the two- and three-value forms, this four-value variant takes its first value as the
 * receiver.
 */
inline fun <A : Any, B : Any, C : Any, D : Any, R> A?.ifNotNull(b: B?, c: C?, d: D?, block: (A, B, C, D) -> R): R? =
    if (this != null && b != null && c != null && d != null) block(this, b, c, d) else null

/** Runs block when the receiver is null, e.g. when an ifNotNull before it did not run. */
inline fun <T> T?.onNull(block: () -> Unit): T? {
    if (this == null) block()
    // Returns the receiver unchanged, so calls can keep chaining.
    return this
}

/**
 * Any non-zero value, negative included, counts as true.
 */
fun Int.toBool(): Boolean = this != 0

fun Boolean.toInt(): Int = if (this) 1 else 0

/** Appends to a new copy of the list and sets it, so observers see the change. */
operator fun <T> MutableLiveData<MutableList<T>>.plusAssign(item: T) {
    value = (value.orEmpty() + item).toMutableList()
}

operator fun <T> MutableLiveData<MutableList<T>>.plusAssign(items: List<T>) {
    // Even an empty list sets a new value, which still notifies observers.
    value = (value.orEmpty() + items).toMutableList()
}

/**
 * versionName can be null.
 */
fun getAppVersion(context: Context): String? =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName

fun getOSVersion(): String = Build.VERSION.RELEASE

fun getSDKVersion(): Int = Build.VERSION.SDK_INT

fun getDeviceInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/** True when this fix lies farther than MAX_LOCATION_DISTANCE_DIFFERENCE metres from other. */
fun Location?.differsFrom(other: Location): Boolean =
    this != null && distanceTo(other) > SmartexpConst.MAX_LOCATION_DISTANCE_DIFFERENCE

/**
 * Null prints "none", and accuracy is in metres.
 */
fun Location?.toText(): String =
    if (this == null) "none" else "$latitude, $longitude (±$accuracy m, $provider)"
