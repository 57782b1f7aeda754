/*
 * Maps the user's security-level setting to one of four integer levels and decides from it which
 * protections apply: root and emulator detection, blocking of plain HTTP, and blocking of bad
 * certificates. Root detection combines RootBeer with Build-property matching. Its answer is
 * cached in devCheckDone and devCheckRooted until reset. rootEmuBlocked runs that detection once
 * on a background thread and reads the cached flag on later calls. Root and certificate findings
 * are each sent to Sentry at most once, guarded by rootedSent and certSent. reset clears those
 * guards and the device-check cache, but not _rootChecked or _rootDetected.
 */
package com.renvira.mobile.config

import android.os.Build
import android.util.Base64
import com.renvira.mobile.MainActivity
import com.renvira.mobile.json.RCJSONArray
import com.renvira.mobile.json.RCJSONObject
import com.scottyab.rootbeer.RootBeer
import io.sentry.Sentry
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Vector

object SecMode {

	// security levels, taken from the user's "security level" setting
	var SECMODE_NONE = 0
	var SECMODE_LOW = 1
	var SECMODE_MID = 2
	var SECMODE_HIGH = 3
	/**
	 * Matching ignores case, so "High" and "HIGH" both give SECMODE_HIGH (3); null, empty or any
	 * unknown text gives SECMODE_NONE.
	 */
	fun secMode() : Int
	{	val sec = Settings.userSecurityLevel()
		if (sec == null || sec.isEmpty()) return SECMODE_NONE
		when (sec.lowercase()) {
			"none" -> return SECMODE_NONE
			"low" -> return SECMODE_LOW
			"medium" -> return SECMODE_MID
			"high" -> return SECMODE_HIGH
		}
		return SECMODE_NONE
	}
	/**
	 * Root checks apply at medium and high; low behaves like none here, and the emulator check
	 * below uses the same rule.
	 */
	private fun userChecksForRoot() : Boolean {
		val sec = secMode()
		if (sec == SECMODE_NONE) return  false
		return sec == SECMODE_HIGH || sec == SECMODE_MID
	}
	private fun userChecksForSimulator() : Boolean {
		val sec = secMode()
		if (sec == SECMODE_NONE) return  false
		return sec == SECMODE_HIGH || sec == SECMODE_MID
	}

	/**
	 * Cache shared by deviceRooted and checkDeviceRooted: once devCheckDone is set, devCheckRooted
	 * is returned without running the checks again until reset.
	 */
	private var devCheckDone  = false
	private var devCheckRooted = false
	/**
	 * One-shot guards so notifyRooted and notifyCert each send at most one report until reset.
	 */
	private var rootedSent = false
	private var certSent = false

    /**
     * Used only by rootEmuBlocked; reset does not clear them, so its background check runs once
     * for the life of this object.
     */
    private var _rootChecked = false
    private var _rootDetected = false

	public fun reset() {
		devCheckDone = false
		devCheckRooted = false
		rootedSent = false
		certSent = false
	}

	/**
	 * At none or low this returns false without caching, so the check still runs if the level is
	 * raised later. An emulator counts as rooted and is cached the same way as a RootBeer hit.
	 */
	public fun deviceRooted() : Boolean
	{
		if (devCheckDone) {
			return devCheckRooted
		}
		if (userChecksForRoot() == false) {
			return false
		}

		if (userChecksForSimulator() && isOnEmulator()) {
			devCheckDone = true
			devCheckRooted = true
			return true
		}
		val rooted = checkDeviceRooted()
		devCheckDone = true
		devCheckRooted = rooted
		return rooted
	}

	public fun rootEmuCheck(): Boolean
	{
		return userChecksForRoot() || userChecksForSimulator()
	}

    // first call starts the root check in background and never blocks; later calls use its result
    @JvmStatic
    public fun rootEmuBlocked() : Boolean {
		// At none or low this returns false before marking the check done, so it can still start
		// once the level is raised.
		if (!_rootChecked) {
			if (!rootEmuCheck()) { return false }
			val sec = SecMode.secMode()
			if (sec == SECMODE_NONE) return  false
            // Set before the thread starts, so calls made while the check is running do not start
            // a second one.
            _rootChecked = true
            Thread {
                _rootDetected = SecMode.deviceRooted()
                if (_rootDetected) MainActivity.main().runOnUiThread { SecMode.notifyRooted() }

            }.start()
            return false
        }
        // Detection at medium only reports; blocking needs the current level to be high. Until the
        // background thread finishes, _rootDetected is false and this returns false.
        return _rootDetected && SecMode.secMode() == SECMODE_HIGH
	}
	@JvmStatic
	public fun httpBlocked() : Boolean
	{
		// Only the high level blocks plain HTTP.
		val sec = SecMode.secMode()
		if (sec == SECMODE_NONE) return  false
		return sec == SECMODE_HIGH
	}

	@JvmStatic
	public fun certBlocked() : Boolean
	{
		// Bad certificates are blocked at medium and high.
		val sec = SecMode.secMode()
		if (sec == SECMODE_NONE) return  false
		return sec == SECMODE_HIGH || sec == SECMODE_MID
	}

	@JvmStatic
	public fun certCheck() : Boolean
	{
		// True at low as well, where certBlocked is false.
		return  SecMode.secMode() != SECMODE_NONE
	}



	private fun checkDeviceRooted() : Boolean
	{
		// Reads the shared cache first, so a result already stored by deviceRooted, including an
		// emulator hit, is reused.
		if (devCheckDone) {
			return devCheckRooted
		}
		val rootBeer = RootBeer(MainActivity.context())

		val rooted = rootBeer.isRooted
		devCheckDone = true
		devCheckRooted = rooted
		return rooted
	}

	private fun isOnEmulator() : Boolean
	{
		// True when any Build field matches one of the listed substrings or exact values; the last
		// clause needs both BRAND and DEVICE to start with "generic", since && binds tighter than
		// ||.
		return Build.MANUFACTURER.contains("Genymotion")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.lowercase(Locale.getDefault()).contains("droid4x")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.HARDWARE.equals("goldfish")
				|| Build.HARDWARE.equals("vbox86")
				|| Build.HARDWARE.lowercase(Locale.getDefault()).contains("nox")
				|| Build.FINGERPRINT.startsWith("generic")
				|| Build.PRODUCT.equals("sdk")
				|| Build.PRODUCT.equals("google_sdk")
				|| Build.PRODUCT.equals("sdk_x86")
				|| Build.PRODUCT.equals("vbox86p")
				|| Build.PRODUCT.lowercase(Locale.getDefault()).contains("nox")
				|| Build.BOARD.lowercase(Locale.getDefault()).contains("nox")
				|| Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
	}
	public fun notifyRooted()
	{
		if (rootedSent) return
		rootedSent = true
		var msg = "Name: Device Rooted\nUser:" + Settings.getUserId()
		msg = msg + "\n"
		Sentry.captureMessage(msg)

	}
	@JvmStatic
	public fun notifyCert(strUrl: String?, certDescs: Vector<String>)
	{
		// Only the first call since reset is reported. Each certificate text is UTF-8 encoded and
		// then Base64 encoded into the certs array, and the whole JSON object is appended to a
		// fixed prefix as one Sentry message.
		if (certSent) return
		certSent = true
		val msg = RCJSONObject()
		msg.setObjectForKey("Bad Cert in sync call", "reason")
		msg.setObjectForKey(Settings.getUserId(), "user")
		msg.setObjectForKey(strUrl, "url")
		val certs = RCJSONArray()
		for (cert in certDescs) {
			// Base64.DEFAULT wraps long output with line breaks.
			val encodedString = Base64.encodeToString(cert.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
			if (encodedString != null) certs.put(encodedString)
		}
		msg.setObjectForKey(certs, "certs")
		msg.setObjectForKey(Settings.getUserId(), "user")
		var reason = "Android Cert Error "
        reason += msg.toString()
		Sentry.captureMessage(reason)
	}

}
