/*
 * Keeps app preferences and the signed-in user's state. One lazily opened SharedPreferences file
 * sits behind a single instance returned by storage(). Every read and write on it takes one lock,
 * and writes collect in one editor until save() commits them. The companion object reads the user
 * profile JSON from userconfig.ini, stored encrypted when the crypt helper returns output. It
 * answers role, licence and organization questions from that profile and builds preference keys
 * prefixed with the user id. The auth token lives in EncryptedSharedPreferences, with a crypted
 * entry in the plain file as fallback, and proxy helpers rewrite request addresses through an
 * institution or custom proxy.
 */
package com.renvira.mobile.config

import android.app.Activity
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.renvira.mobile.MainActivity
import com.renvira.mobile.R
import com.renvira.mobile.document.PdfDocManager
import com.renvira.mobile.json.RCJSONObject
import com.renvira.mobile.misc.Helpers
import com.renvira.mobile.misc.InstitutionProxies
import com.renvira.mobile.misc.RCColor
import com.renvira.mobile.pdfviewer.PDFTools
import io.sentry.Sentry
import io.sentry.protocol.User
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

/**
 * The constructor is private, so the only instance is mDefStorage, which callers reach through
 * storage().
 */
class Settings private constructor()
{
    /**
     * The one editor shared by every setter: puts made through it pile up and reach disk only when
     * save() commits them.
     */
    var mEditor: SharedPreferences.Editor? = null
    /**
     * Null until the first access calls open(), and set back to null by close().
     */
    var mSettings: SharedPreferences? = null

    /**
     * Opens the private preferences file named by mPrefsName through MainActivity.context() and
     * creates the editor only once per open. Callers hold mLocker around this call, except
     * hasUserBool, which takes the lock itself.
     */
    private fun open()
    {
        if(mSettings == null) {
            mSettings = MainActivity.context().getSharedPreferences(mPrefsName, Activity.MODE_PRIVATE)
            mEditor = mSettings!!.edit()
        }
    }
    /**
     * commit() writes synchronously on the calling thread. If nothing has opened the preferences
     * since the last close(), there is no editor and the call does nothing.
     */
    fun save()
    {
        synchronized(mLocker) {
            if (mSettings != null && mEditor != null) {
                mEditor?.commit()
            }
        }
    }

    /**
     * Returns null, not defval, when the preferences could not be opened. A key stored with
     * another type makes SharedPreferences.getString throw ClassCastException, which is not caught
     * here.
     */
    fun get(id:String?,defval:String?):String?
    {
        synchronized(mLocker)
        {
            open()
            if(mSettings == null || mEditor == null) return null
            return mSettings?.getString(id,defval)
        }
    }
    /**
     * Tolerates values written with another numeric type. It tries Int first, then Long narrowed
     * with toInt(), then Float truncated toward zero: a stored 2.7f reads as 2. If the preferences
     * are unavailable it returns -1, whatever defval is.
     */
    fun getInteger(id:String?,defval:Int):Int
    {
        synchronized(mLocker)
        {
            open()
            if(mSettings == null || mEditor == null) return -1
            return try{mSettings!!.getInt(id,defval)}
            catch(e:ClassCastException) {
                try {mSettings!!.getLong(id,defval.toLong()).toInt() }
                catch(e:ClassCastException) { mSettings!!.getFloat(id,defval.toFloat()).toInt() }
            }
        }
    }
    /**
     * A value stored as Float is read with -1 as its default, truncated toward zero and widened
     * back, so a stored 3.9f reads as 3L. Returns -1 when the preferences are unavailable.
     */
    fun getLong(id:String?,defval:Long):Long
    {
        synchronized(mLocker)
        {
            open()
            if(mSettings == null || mEditor == null) return -1
            return try{mSettings!!.getLong(id,defval)}
            catch(e:ClassCastException) { mSettings!!.getFloat(id,(-1).toFloat()).toInt().toLong() }
        }
    }
    /**
     * When the preferences are unavailable this returns true rather than defval.
     */
    fun getBoolean(id:String?,defval:Boolean):Boolean
    {
        synchronized(mLocker)
        {
            open()
            if(mSettings == null || mEditor == null) return true
            return mSettings!!.getBoolean(id,defval)
        }
    }
    fun getFloat(id:String?,defval:Float):Float
    {
        synchronized(mLocker)
        {
            open()
            // Returns -1f on unavailable preferences, which getUserNum, getDefaultLineWidth and
            // getDefaultOpacity pass on after converting to Double.
            if(mSettings == null || mEditor == null) return -1f
            return mSettings!!.getFloat(id,defval)
        }

    }
    /**
     * Each setter only stages the value in mEditor. Nothing persists until save(), and close()
     * before save() drops the staged values.
     */
    fun set(key:String?,data:String?)
    {
        synchronized(mLocker)
        {
            open()
            if(mSettings == null  || mEditor == null) return
            mEditor?.putString(key, data)
        }
    }
    fun set(key:String?,data:Boolean)
    {
        synchronized(mLocker)
        {
            open()
            if(mSettings == null  || mEditor == null) return
            mEditor?.putBoolean(key, data)
        }
    }
    fun set(key:String?,data:Int)
    {
        synchronized(mLocker)
        {
            open()
            if(mSettings == null  || mEditor == null) return
            mEditor?.putInt(key, data)
        }
    }
    fun set(key:String?,data:Long)
    {
        synchronized(mLocker)
        {
            open()
            if(mSettings == null  || mEditor == null) return
            mEditor?.putLong(key, data)
        }
    }
    fun set(key:String?,data:Float)
    {
        synchronized(mLocker)
        {
            open()
            if(mSettings == null || mEditor == null) return
            mEditor?.putFloat(key, data)
        }
    }
    /**
     * Removal is staged like a put and needs save() to take effect on disk.
     */
    fun remove(key:String?)
    {
        synchronized(mLocker)
        {
            open()
            if(mSettings == null  || mEditor == null) return
            mEditor?.remove(key)
        }
    }
    // General storage
    fun setUserStr(value:String?,strValue:String?,collId:String?,useAppVer:Boolean)
    {
        // Skips the write when no user profile is loaded or strValue is null. The key comes from
        // userKey, and the value is committed at once.
        val uid = getUserId()
        if(uid == null || uid?.length == 0 || strValue == null)
            return

        val settings = Settings.storage()
        settings.set(userKey(value,collId,useAppVer),strValue)
        settings.save()
    }

    /**
     * Reads the "<userId>_suppMode" key with default -1. A user who never chose a mode therefore
     * gets the text for -1, the "always" entry.
     */
    fun supplementsModeText():String
    {
        val settings = Settings.storage()
        val s = String.format(Locale.ENGLISH, "%s_suppMode", getUserId())
        return supplementsModeTextFor(settings.getInteger(s, -1))
    }


    companion object
    {
        // Every caller shares this instance, so all settings reads and writes serialize on
        // mLocker.
        fun storage():Settings
        {
            synchronized(mLocker)
            {
                return mDefStorage
            }
        }
        // Dropping the editor discards any puts not yet saved. The next get or set reopens the
        // file through open().
        fun close()
        {
            synchronized(mLocker)
            {
                // the next use opens the preferences again, through the current activity's context
                mDefStorage.mSettings = null
                mDefStorage.mEditor = null
            }
        }
        fun httpsUri(urlStrIn:String?) : String?
        {
            if(!SecMode.httpBlocked() || urlStrIn == null || urlStrIn.isEmpty() || !urlStrIn.startsWith("http://")) return urlStrIn
            return urlStrIn.replace("http://","https://")
        }

        // Gate run before user-only work. It needs the user_logged flag and a non-empty auth
        // token. Once gUserInit is set it returns true at once; otherwise it reloads the profile,
        // tags Sentry with the user and runs setup() before setting gUserInit.
        public fun validateLogin() : Boolean
        {
            if(!Settings.isUserLogged())
            {
                // A logged-out state clears the init flag and gives Sentry a placeholder user, so
                // error reports are not tied to a previous account.
                Settings.gUserInit = false
                val user = User()
                user.email = "invalid"
                user.username = "invalid"
                user.id = "invalid"
                Sentry.setUser(user)
                return false
            }
            val authKey = Settings.readAuthKey()
            // A logged-in flag without a token counts as not logged in, but gUserInit is left as
            // it is here.
            if(authKey == null || authKey.length <= 0) return false
            // Fast path: readUserData and setup already ran for this login, and markUserLogged or
            // clearUserdata reset the flag to force another pass.
            if (Settings.gUserInit) return true
            // checkUserData
            if (Settings.readUserData(MainActivity.main()) == false) return false
            // set sentry user
            val user = User()
            // The email from the profile's user object fills all three Sentry fields, including
            // id.
            user.id = Settings.getUserEmail()
            user.email = Settings.getUserEmail()
            user.username = Settings.getUserEmail()
            Sentry.setUser(user)
            // setup
            val activity = MainActivity.main()
            // gUserInit stays false if setup fails, so the next call retries the full sequence.
            if(Settings.setup(activity) == false) return false
            Settings.gUserInit = true
            return true
        }

        // Base addresses are fixed strings ending in "/", so callers append relative paths without
        // adding a separator.
        fun getApiServerAddress() : String
        {
            return "https://api.vendor.example/"
        }

        fun getAnalyticsServerAddress() : String
        {
            return "https://analytics.vendor.example/"
        }

        // A plain, case-sensitive prefix test against the same base that getSyncServerAddress
        // returns.
        fun isSyncUrl(url:String) : Boolean
        {
            return url
                .startsWith("https://sync.vendor.example/")
        }

        fun getSyncServerAddress() : String
        {
            return "https://sync.vendor.example/"
        }
        fun getWebServerAddress() : String
        {
            return "https://www.vendor.example/"
        }
        fun getServerAddress() : String
        {
            return "https://services.vendor.example/"
        }

        // Persists a login. It writes the profile to userconfig.ini, encrypted when
        // Helpers.stringCrypt returns text, and stores username under "currentuser" and
        // "username". It then loads the profile, runs the directory migration and runs setup. A
        // null or empty userdatastr skips the file write and leaves any earlier profile on disk in
        // use.
        fun setupUser(userdatastr:String?,username:String?)
        {
            val activity = MainActivity.main()
            val fileConfig = Settings.getUserConfigPath(true)
            if(userdatastr != null && userdatastr.length > 0)
            {
                val encryptedStr = Helpers.stringCrypt(userdatastr)
                if(encryptedStr != null && encryptedStr.length > 0)
                    Helpers.writeToFile(activity,fileConfig,encryptedStr)
                else
                    Helpers.writeToFile(activity,fileConfig,userdatastr)
            }
            val settings = Settings.storage()
            if(username != null && username.length > 0)
            {
                settings.set("currentuser", username)
                settings.set("username", username)
            }
            settings.save()
            // If the encrypted file cannot be read back as a non-empty profile, the plain text is
            // written over it and read once more. The result of that second read is not checked.
            if (!Settings.readUserData(activity))
            {
                Helpers.writeToFile(activity,fileConfig,userdatastr)
                Settings.readUserData(activity)
            }
            Settings.setupDirectories(activity)
            Settings.setup(activity)
            return
        }
        // True after validateLogin finishes a full pass. validateLogin on logout, markUserLogged
        // and clearUserdata set it back to false.
        private var gUserInit = false
        // The parsed profile that the getters below read. Its fields are read and replaced under
        // gUserDataLocker.
        private var gUserData : RCJSONObject? = null
        private val gUserDataLocker = Object()
        // Loads userconfig.ini into gUserData. Text starting with "{" is parsed as plain JSON.
        // Anything else is decrypted first and parsed raw if decryption returns null. Returns
        // false without touching gUserData when the file is missing or empty, and false for an
        // empty parsed object, which is still stored.
        fun readUserData(context: Activity?) : Boolean
        {
            synchronized(gUserDataLocker) {
                val updata = Helpers.readFromFile(context, Settings.getUserConfigPath(true))
                if (updata == null || updata.length == 0) return false
                if (updata.startsWith("{")) {
                    Settings.gUserData = RCJSONObject.create(updata)
                } else {
                    val decstr = Helpers.stringDeCrypt(updata)
                    if (decstr != null)
                        Settings.gUserData = RCJSONObject.create(decstr)
                    else
                        Settings.gUserData = RCJSONObject.create(updata)
                }
                return Settings.gUserData != null && Settings.gUserData!!.length() > 0
            }
        }

        // Cached for the life of the process by generateGUID and never written to preferences.
        private var guidString:String? = null

        // True when the "user" object has debug set to true, or when the top-level "role" is
        // "developer" or "debug". setupUserFromData puts role at the top level, not inside "user".
        fun isCurrentUserDebug() : Boolean
        {
            synchronized(gUserDataLocker)
            {
                if (Settings.gUserData != null)
                {
                    val userObj = Settings.gUserData!!.jsonObjectFor("user")
                    if (userObj.valid() && userObj.has("debug"))
                    {
                        val debug = userObj.booleanForKey("debug")
                        if (debug != null && debug)
                        {
                            return true
                        }
                    }
                    val role = Settings.gUserData!!.stringForKey("role")
                    return if (role == null || role.isEmpty())
                        false
                    else
                        role == "developer" || role == "debug"
                }
                return false
            }
        }


        // Narrower than isCurrentUserDebug: only the top-level role "developer" counts, and the
        // debug flag is ignored.
        fun isCurrentUserDeveloper() : Boolean
        {
            synchronized(gUserDataLocker)
            {
                if (Settings.gUserData != null)
                {
                    val role = Settings.gUserData!!.stringForKey("role")
                    return if (role == null || role.isEmpty()) false else role == "developer"
                }
                return false
            }
        }


        // Returns null when no profile is loaded. Otherwise it hands back an object built by
        // RCJSONObject.create from the held profile, not the held reference.
        fun getUserData() : RCJSONObject?
        {
            synchronized(gUserDataLocker) {
                if (Settings.gUserData == null) return null
                return RCJSONObject.create(Settings.gUserData)
            }
        }

        // Reads "institution" from the nested "user" object. An empty string is reported as null,
        // so callers need only one check.
        fun getUserInstitutionProxy() : String?
        {
            synchronized(gUserDataLocker) {
                if (Settings.gUserData != null)
                {
                    val userObj = gUserData!!.jsonObjectFor("user")
                    val strf = userObj.stringForKey("institution")
                    if(strf != null && strf.length > 0)
                        return strf
                }
                return null
            }
        }

        fun getUserPosition() : String?
        {
            synchronized(gUserDataLocker) {
                if (Settings.gUserData != null)
                {
                    val userObj = gUserData!!.jsonObjectFor("user")
                    val strf = userObj.stringForKey("position")
                    if(strf != null && strf.length > 0)
                        return strf
                }
                return null
            }
        }

        // filesDir plus "v3/<prefix>/". With filesDir "/data/app/files" and prefix "ab12" the
        // result is "/data/app/files/v3/ab12/". The migration passes user hashes as the prefix.
        fun getBasePath(prefix:String) : String
        {
            val ctx = MainActivity.main()
            var path:String = ctx.filesDir.absolutePath
            if (!path.endsWith("/")) path += "/"
            path += "v3/"+prefix
            path += "/"
            return path
        }

        // Passing false gives the files directory with a trailing slash; passing true appends
        // userconfig.ini, the file that readUserData and setupUser use.
        fun getUserConfigPath(appendFilename:Boolean) : String
        {
            val ctx = MainActivity.main()
            var path:String = ctx.filesDir.absolutePath
            if (!path.endsWith("/")) path += "/"
            if (appendFilename == true) path += "userconfig.ini"
            return path
        }

        // The same layout as getUserConfigPath but with userstatus.ini, where setupUserFromData
        // writes the licence JSON.
        fun getUserStatusPath(appendFilename:Boolean) : String
        {
            val ctx = MainActivity.main()
            var path:String = ctx.filesDir.absolutePath
            if (!path.endsWith("/")) path += "/"
            if (appendFilename == true) path += "userstatus.ini"
            return path
        }

        // In-process guard so the migration runs at most once until clearUserdata resets it. It is
        // set before any work, so a repeated or nested call returns at once.
        var _fixAndValidateDirectoriesStarted = false

        // Moves a user's v3 directory from the name hashed from the "currentuser" preference to
        // the name hashed from the profile id. The persisted "<userId>_dirsfixed" flag, built by
        // userKey with no collection or app version, makes it a once-per-user step. That flag is
        // set on every exit path except the path-check return.
        private fun fixAndValidateDirectories(context:Activity,hashuser:String,oldHashuser:String)
        {
            if(_fixAndValidateDirectoriesStarted) return
            
            try {
                _fixAndValidateDirectoriesStarted = true

                if (!Settings.getUserBool("dirsfixed", false,null,false)) {
                    
                    // move the directory named after the old user hash to the one named after the user id hash
                    val hashedUserbasePath = Settings.getBasePath(hashuser)
                    val oldHashedUserBasePath = Settings.getBasePath(oldHashuser)

                    if (hashedUserbasePath == null || oldHashedUserBasePath == null) {
                        Sentry.captureMessage("Can't get paths ")
                        return
                    }

                    val oldShouldExists = Helpers.fileExists(oldHashedUserBasePath)
                    val newShouldExists = Helpers.fileExists(hashedUserbasePath)

                    // Nothing to migrate, so the flag is set and later logins skip this block.
                    if (oldShouldExists == false && newShouldExists == false) {
                        Settings.setUserBool("dirsfixed", true,null,false);
                        Helpers.log("fixDirs","no dirs fixed 1")
                        return
                    }

                    // A failed directory rename is reported to Sentry but does not stop the
                    // per-file pass that follows.
                    if (!Helpers.moveFile(oldHashedUserBasePath, hashedUserbasePath))
                    {
                        Sentry.captureMessage("Can't rename root $oldHashedUserBasePath to $hashedUserbasePath")
                    }

                
                    val allfiles = Helpers.listDirectoryFiles(hashedUserbasePath, false)
                    if (allfiles.size == 0) {
                        Settings.setUserBool("dirsfixed", true,null,false);
                        Helpers.log("fixDirs","no files in fixed 1 $hashedUserbasePath")
                        return
                    }

                    for (afile in allfiles)
                    {
                        // Only files are renamed. The per-file pass moves any file whose path
                        // still contains the old hash.
                        if (afile.isDirectory) continue
                        val from = afile.absolutePath
                        // replace swaps every occurrence of the old hash in the absolute path. A
                        // path without the old hash maps to itself and is skipped by the next
                        // check.
                        val to = from.replace(oldHashuser, hashuser)
                        if (from == to) continue

                        if (!Helpers.moveFile(from, to)) {
                            Helpers.log("fixDirs","can't move file $from $to")
                            Sentry.captureMessage("Can't move file $from $to")
                        }
                    }
                
                    Settings.setUserBool("dirsfixed", true,null,false);
                    Helpers.log("fixDirs"," done ok ")
                }
            }
            catch(e:Exception) {
                // Any exception also marks the migration done, so a failing migration is not
                // attempted again on later logins.
                Settings.setUserBool("dirsfixed", true,null,false);
                MainActivity.sentryError(e)
                Helpers.log("fixDirs"," exception !! "+e.toString())
            }
        }

        // Works only once "currentuser" exists. Both names are MD5 strings from
        // Helpers.stringWithMD5: the new one from the profile id and the old one from the stored
        // username.
        private fun setupDirectories(context:Activity)
        {
            val u = Settings.storage().get("currentuser", null)
            if (u == null) return

            val hashed = Helpers.stringWithMD5(Settings.getUserId())
            val oldIdHashed = Helpers.stringWithMD5(u)

            Settings.fixAndValidateDirectories(context,hashed,oldIdHashed)

            // userPrefix is assigned only while empty, so it keeps the first user's hash until
            // clearUserdata clears it.
            if (Settings.userPrefix.length == 0)
                Settings.userPrefix = hashed

            // getUserConfigPath(false) is the files directory itself, so this makes sure that
            // directory exists.
            Helpers.createDirectory(Settings.getUserConfigPath(false))

        }

        // Same root as the other path builders but taken from the given activity, not from
        // MainActivity.main().
        fun getBasePath(context:Activity) : String
        {
            var path:String = context.filesDir.absolutePath
            if (!path.endsWith("/")) path += "/"
            return path
        }

        // Joins nine groups from 0..8 inclusive. Each group is abs(nextInt()) % 8999 + 1000,
        // formatted with %4d. For nextInt() = -123456: 123456 % 8999 = 6469, plus 1000 gives
        // "7469". Nine such groups make a 36-character token.
        fun getRandomToken() : String
        {
            val rand = SecureRandom()
            var token = ""
            for (i in 0..8)
            {
                val randomIntegerString = String.format(Locale.ENGLISH, "%4d", (abs(rand.nextInt()) % 8999 + 1000))
                token += randomIntegerString
            }
            return token
        }

        // filesDir plus userPrefix with no "v3/" segment. getUserBasePath below adds the segment.
        // Both depend on setupDirectories having set userPrefix; while it is empty they give
        // "files/" and "files/v3//".
        fun getUserBasePathV2() : String
        {
            val ctx = MainActivity.main()
            var path:String = ctx.filesDir.absolutePath
            if (!path.endsWith("/")) path += "/"
            path += Settings.userPrefix
            path += "/"
            return path
        }
        fun getUserBasePath() : String
        {
            val ctx = MainActivity.main()
            var path:String = ctx.filesDir.absolutePath
            if (!path.endsWith("/")) path += "/"
            path += "v3/"+Settings.userPrefix
            path += "/"
            return path
        }
        // Only this class writes it: setupDirectories sets it and clearUserdata resets it.
        var userPrefix : String = ""
            private set

        // Once userPrefix is set, only the directory step runs again; the profile is not re-read
        // and PdfDocManager is not initialized again. Otherwise it fails when no profile can be
        // read, then prepares directories and initializes PdfDocManager.
        fun setup(context : Activity) : Boolean
        {
            if (Settings.userPrefix.length > 0)
            {
                Settings.setupDirectories(context)
                return true
            }
            if (!Settings.readUserData(context)) return false
            Settings.setupDirectories(context)
            PdfDocManager.defaultManager().init(context)
            return true
        }

        // Logout cleanup. It removes the stored login entries and the auth token from both stores,
        // drops the in-memory profile and init flag, and re-arms the directory migration guard.
        // The "user_logged" flag is left for markUserLogged.
        fun clearUserdata()
        {
            val settings = Settings.storage()
            settings.remove("first_time")
            settings.remove("currentuser")
            settings.remove("username")
            settings.remove("password")
            settings.save()
            Settings.clearAuthKey()
            synchronized(gUserDataLocker) {
                Settings.gUserData = null
                Settings.gUserInit = false
            }
            userPrefix = ""
            _fixAndValidateDirectoriesStarted = false
        }
        
        // Returns a new random UUID on every call; generateGUID returns the same value for the
        // whole process.
        fun generateNewGUID() : String
        {
            val guid = UUID.randomUUID().toString()
            return guid
        }
        // The first call creates the UUID and later calls return it; a new process creates a
        // different one.
        fun generateGUID() : String?
        {
            if (Settings.guidString != null) return Settings.guidString

            Settings.guidString = UUID.randomUUID().toString()
            return Settings.guidString
        }

        // Reads "app_security_level" from the "licence" object and falls back to "none" when there
        // is no profile or no such key.
        fun userSecurityLevel() : String?
        {
            synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData != null)
                {
                    val licenseObj = Settings.gUserData!!.jsonObjectFor("licence")
                    if (licenseObj != null && licenseObj.valid() && licenseObj.has("app_security_level"))
                    {
                        return licenseObj.stringForKey("app_security_level")
                    }
                    return "none"
                }
                return "none"
            }
        }

        // Sharing is allowed by default once a profile is loaded. It is off only when
        // licence.disable_item_sharing is true, and a null flag counts as allowed. With no profile
        // loaded the answer is false.
        fun userSupportsSharing() : Boolean
        {
            synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData != null) {
                    val licenseObj = Settings.gUserData!!.jsonObjectFor("licence")
                    if (licenseObj.valid() && licenseObj.has("disable_item_sharing")) {
                        val disabled = licenseObj.booleanForKey("disable_item_sharing") ?: return true
                        return !disabled
                    }
                    return true
                } else {
                    return false
                }
            }
        }

        // Returns -1 when there is no profile or no "organization_id". Otherwise the stored number
        // is narrowed with toInt().
        fun organizationId() : Int
        {
            synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData != null) {
                    val orgId = Settings.gUserData!!.numberForKey("organization_id")
                    if(orgId != null)
                        return orgId.toInt()
                    return -1
                } else {
                    return -1
                }
            }
        }

        // Returns "" for a missing profile, a missing key or an empty name, so callers never see
        // null.
        fun organizationName() : String
        {
            if(Settings.gUserData == null) return ""
            synchronized(Settings.gUserDataLocker) {
                val str = Settings.gUserData!!.stringForKey("organization_name")
                return if (str != null && str.length > 0) str else ""
            }
        }

        fun organizationLogoUrl() : String
        {
            synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData != null)
                {
                    val str = Settings.gUserData!!.stringForKey("organization_logo_url")
                    return if (str != null && str.length > 0) str else ""
                }
                return ""
            }
        }
        
        // The organization's proxy address as stored in the profile, returned raw with no https
        // upgrade or host filtering.
        fun organizationProxyUrl() : String
        {
            synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData != null)
                {
                    val str = Settings.gUserData!!.stringForKey("organization_access_proxy_url")
                    return if (str != null && str.length > 0) str else ""
                }
                return ""
            }
        }

        // Like the other licence flags below, this is false unless the "licence" object holds the
        // key with a true value.
        fun userSupportsOrganizationSearch() : Boolean
        {
            synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData != null) {
                    val licenseObj = Settings.gUserData!!.jsonObjectFor("licence")
                    if (licenseObj.valid() && licenseObj.has("organization_search")) {
                        val orgsearch = licenseObj.booleanForKey("organization_search") ?: return false
                        return orgsearch
                    }
                    return false
                } else {
                    return false
                }
            }
        }
        fun userSupportsACL() : Boolean
        {
            synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData != null) {
                    val licenseObj = Settings.gUserData!!.jsonObjectFor("licence")
                    if (licenseObj.valid() && licenseObj.has("acl_support")) {
                        val acl = licenseObj.booleanForKey("acl_support")
                        return (acl != null && acl)
                    }
                    return false
                } else {
                    return false
                }
            }
        }
        fun userSupportsPatent() : Boolean
        {
            synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData != null) {
                    val licenseObj = Settings.gUserData!!.jsonObjectFor("licence")
                    if (licenseObj.valid() && licenseObj.has("patent_support")) {
                        val patent = licenseObj.booleanForKey("patent_support")
                        return (patent != null && patent)
                    }
                    return false
                } else {
                    return false
                }
            }
        }

        // Reads "full_name" from the nested "user" object that setupUserFromData fills from the
        // login response.
        fun getUserName() : String?
        {
            synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData == null) return null
                val userObj = Settings.gUserData!!.jsonObjectFor("user")
                return userObj.stringForKey("full_name")
            }
        }

        fun getUserEmail() : String?
        {
            synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData == null) return null
                val userObj = Settings.gUserData!!.jsonObjectFor("user")
                return userObj.stringForKey("email")
            }
        }
        // Reads the "password" preference directly; the activity argument is not used, and
        // clearUserdata removes the value.
        fun getUserPassword(context : Activity?) : String?
        {
            val settings = Settings.storage()
            return settings.get("password", null)
        }

        fun getProxy() : String?
        {
            val settings = Settings.storage()
            val key = String.format(Locale.ENGLISH, "proxyvalue_%s", getUserId())
            val proxy_value: String = settings.get(key, null) ?: ""
            if (proxy_value.isEmpty())
            {
                return filterAddress(getUserInstitutionProxy())
            }
            else
            {
                if (proxy_value.indexOf("None", 0, false) == 0)
                {
                    return ""
                }
                else if (proxy_value.indexOf("Custom:", 0, false) == 0)
                {
                    // Unlike the other branches this returns the full custom address, not just the
                    // host that filterAddress would extract.
                    return httpsUri(Regex.fromLiteral("Custom:").replace(proxy_value, ""))
                }
                else
                {
                    var proxyUrl = InstitutionProxies.instance().getProxyAddress(proxy_value)
                    if(proxyUrl == null || proxyUrl.length == 0)
                    {
                        val custom = Settings.getCustomProxy(proxy_value)
                        if(custom != null) 
                            proxyUrl = custom
                    }
                    // An address found by either lookup is reduced to its host; with no address
                    // the stored value itself goes through filterAddress.
                    if (proxyUrl != null) return filterAddress(proxyUrl)
                    return filterAddress(proxy_value)
                }
            }
        }
        // Joins the user id, then an optional collection id, app version and value, each after
        // "_". User "42", collection "c7", no version and value "dirsfixed" give
        // "42_c7_dirsfixed". Without a loaded profile the result is "".
        fun userKey(value:String?,collId:String?,useAppVer:Boolean) : String
        {
            val uid = getUserId()
            if(uid == null || uid?.length == 0) return ""
            var fullName:String = uid
            if(collId != null) fullName += "_" + collId
            if (useAppVer) fullName += "_" + Helpers.stringWithAppVersion(true)
            if(value != null) fullName += "_" + value
            return fullName
        }


        // General storage
        fun getUserStr(value:String?,def:String?,collId:String?,useAppVer:Boolean) : String?
        {
            // Returns "" rather than def when there is no user, when value is null or empty, or
            // when def is null. def itself comes back only when the key is missing.
            val uid = getUserId()
            if(uid == null || uid?.length == 0 || value == null || value.length == 0 || def == null) return ""
            val settings = Settings.storage()
            return settings.get(userKey(value,collId,useAppVer),def)
        }
        fun getUserDict(value:String?,def:RCJSONObject?,collId:String?,useAppVer:Boolean) : RCJSONObject?
        {
            val uid = getUserId()
            // Bad input gives a new empty object rather than def. def comes back only when the key
            // is absent; otherwise the stored text is parsed again.
            if(uid == null || uid?.length == 0 || value == null || value.length == 0 || def == null) return RCJSONObject()
            val settings = Settings.storage()
            val str = settings.get(userKey(value,collId,useAppVer), null) ?: return def
            return RCJSONObject.create(str)
        }

        fun setUserDict(value:String?,dictVal:RCJSONObject?,collId:String?,useAppVer:Boolean)
        {
            val uid = getUserId()
            // The object is stored as its JSON text under the userKey key and committed at once.
            if(uid == null || uid?.length == 0 || dictVal == null) return
            val settings = Settings.storage()
            settings.set(userKey(value,collId,useAppVer), dictVal.toString())
            settings.save()
        }

        fun setUserInt(value:String?,intValue:Int,collId:String?,useAppVer:Boolean)
        {
            val uid = getUserId()
            if(uid == null || uid?.length == 0) return
            val settings = Settings.storage()
            settings.set(userKey(value,collId,useAppVer),intValue)
            settings.save()
        }
        fun getUserInt(value:String?,def:Int,collId:String?,useAppVer:Boolean) : Int
        {
            val uid = getUserId()
            // Returns 0, not def, when no user is loaded or value is empty; getInteger's type
            // fallbacks then apply to the stored entry.
            if(uid == null || uid?.length == 0 || value == null || value.length == 0) return 0
            val settings = Settings.storage()
            return settings.getInteger(userKey(value,collId,useAppVer),def)
        }

        // True if the key exists with any stored type. It takes mLocker and calls open() itself
        // because the instance has no contains wrapper.
        fun hasUserBool(value:String?,collId:String?,useAppVer:Boolean):Boolean
        {
            val uid = getUserId()
            if(uid == null || uid?.length == 0 || value == null || value.length == 0) return false
            val settings = Settings.storage()
            val key = userKey(value,collId,useAppVer)
            synchronized(mLocker) {
                settings.open()
                return settings.mSettings?.contains(key) ?: false
            }
        }

        fun setUserBool(value:String?,boolValue:Boolean,collId:String?,useAppVer:Boolean)
        {
            val uid = getUserId()
            if(uid == null || uid?.length == 0 || value == null || value.length == 0) return
            val settings = Settings.storage()
            settings.set(userKey(value,collId,useAppVer),boolValue)
            settings.save()
        }
        fun getUserBool(value:String?,def:Boolean,collId:String?,useAppVer:Boolean) : Boolean
        {
            val uid = getUserId()
            // Returns false when no user is loaded, whatever def is; otherwise Settings.getBoolean
            // applies def.
            if(uid == null || uid?.length == 0 || value == null || value.length == 0) return false
            val settings = Settings.storage()
            return settings.getBoolean(userKey(value,collId,useAppVer),def)
        }

        // Doubles are stored as Float, so precision is lost: 0.1 reads back through getUserNum as
        // 0.10000000149011612.
        fun setUserNum(value:String?,numValue:Double,collId:String?,useAppVer:Boolean)
        {
            val uid = getUserId()
            if(uid == null || uid?.length == 0 || value == null || value.length == 0) return
            val settings = Settings.storage()
            settings.set(userKey(value,collId,useAppVer),numValue.toFloat())
            settings.save()
        }
        fun getUserNum(value:String?,def:Double,collId:String?,useAppVer:Boolean) : Double
        {
            val uid = getUserId()
            // Returns 0.0 when there is no user or value is empty, not def.
            if(uid == null || uid?.length == 0 || value == null || value.length == 0) return 0.0
            val settings = Settings.storage()
            return settings.getFloat(userKey(value,collId,useAppVer),def.toFloat()).toDouble()
        }

        fun filterAddress(inputin:String?) : String?
        {
            if (inputin == null) return null
            val inputc = inputin.replace("%@", "")
            if (inputc.startsWith("http://") || inputc.startsWith("https://"))
            {
                return try
                {
                    val url = URL(inputc)
                    httpsUri(url.host)
                }
                catch (e:MalformedURLException) { null }
            }
            else
            {
                var urlAddress = InstitutionProxies.instance().getProxyAddress(inputc)
                // A null lookup result means an unknown institution and maps to "", while an empty
                // string continues to the custom proxy file.
                if(urlAddress == null) return ""
                if(urlAddress.length == 0)
                {
                    val custom = Settings.getCustomProxy(inputc)
                    if(custom != null) urlAddress = custom
                }
                urlAddress = urlAddress!!
                // A template with "%@" after its first character is returned whole, so getProxyUri
                // can substitute the target address into it.
                if(urlAddress.indexOf("%@") > 0)
                    return httpsUri(urlAddress)
                urlAddress = urlAddress.replace("%@","")
                // A resolved address without a scheme is treated as a bare host and returned as it
                // is, apart from httpsUri.
                if(!urlAddress.startsWith("http://") && !urlAddress.startsWith("https://")) return httpsUri(urlAddress)
                return try
                {
                    val url = URL(urlAddress)
                    httpsUri(url.host)
                }
                catch (e:MalformedURLException) { null }
            }
        }

        fun getProxyUri(original:String?) : String?
        {
            if (original == null || original.length == 0 || original == "null") return null
            try
            {
                var url = URL(Uri.decode(original))
                val scheme = url.getProtocol()
                var hostname = url.getHost()
                val urlstruri = url.toString()
                var urlstr = urlstruri.replaceFirst(hostname,"")
                urlstr = urlstr.replaceFirst(scheme,"")
                urlstr = urlstr.replaceFirst("://","")
                val proxyStr = getProxy()
                if (proxyStr == null || proxyStr?.length == 0) return httpsUri(original)

                var newAddress = original
                if (proxyStr!!.contains("%@"))
                {
                    val proxyCStr = proxyStr.replace("%@","")// %@ is placed for url
                    // An address that already starts with the template's fixed part has already
                    // been proxied and is returned without a second wrap.
                    if (proxyCStr.length > 0 && original.startsWith(proxyCStr)) return httpsUri(original)
                    newAddress = proxyStr.replace("%@",original)
                }
                else
                {
                    if(proxyStr.length > 0)
                    {
                        // If the original already contains the proxy suffix, the host is kept as
                        // it is so it is not suffixed twice.
                        val haspr = original.indexOf(proxyStr) >= 0
                        if (!haspr) hostname = String.format(Locale.ENGLISH, "%s.%s", hostname, proxyStr)
                    }
                    newAddress = String.format(Locale.ENGLISH, "%s://%s%s", scheme, hostname, urlstr)
                }
                return httpsUri(newAddress)
            }
            catch(e:MalformedURLException) { return null }
        }

        // The profile's user id. Every per-user key depends on it, and those helpers do nothing or
        // return defaults while it is null or empty.
        fun getUserId() : String?
        {
            synchronized(gUserDataLocker) {
                if (Settings.gUserData == null) return null
                val userObj = Settings.gUserData!!.jsonObjectFor("user")
                return userObj.stringForKey("id")
            }
        }

        // Stores the raw choice under "proxyvalue_<userId>". A "Custom:" value is also copied to
        // "proxyvaluecustom_<userId>", and "None" empties that copy. Institution names and ""
        // leave it unchanged. Does nothing without a user id.
        fun saveProxySetting(customVal:String) {
            var userId = getUserId()
            if(userId == null || userId?.length == 0) return
            val key = String.format(Locale.ENGLISH, "proxyvalue_%s", userId)
            val settings = Settings.storage()
            settings.set(key, customVal)

            //store the selected proxy
            if (customVal.startsWith("Custom:"))
            {
                val customKey = String.format("proxyvaluecustom_%s", userId)
                settings.set(customKey, customVal)
            }
            else if (customVal == "None")
            {
                val customKey = String.format("proxyvaluecustom_%s", userId)
                settings.set(customKey, "")
            }
            settings.save()
        }
        fun getProxyCustomCached() : String
        {
            val settings = Settings.storage()
            val customKey = String.format(Locale.ENGLISH, "proxyvaluecustom_%s", getUserId())
            var value: String = settings.get(customKey, "") ?: ""
            if(value.length > 0) value = value.replace("Custom:","")
            return  value
        }

        // Returns the raw stored choice, so "", "None", a "Custom:" value or an institution name,
        // with "" as default.
        fun getProxySetting() : String?
        {
            val settings = Settings.storage()
            val key = String.format(Locale.ENGLISH, "proxyvalue_%s", getUserId())
            return settings.get(key, "")
        }

        // Defaults to 1.0 when the user never saved a width, and returns 0.0 with no user loaded.
        fun getDefaultLineWidth() : Double
        {
            val userId = getUserId()
            if(userId == null || userId?.length == 0) return 0.0
            val settings = Settings.storage()
            val lwKey = String.format(Locale.ENGLISH, "%s_linewidth", userId)
            return settings.getFloat(lwKey, 1.0f).toDouble()
        }

        fun getDefaultOpacity() : Double
        {
            val userId = getUserId()
            if(userId == null || userId?.length == 0) return 0.0
            val settings = Settings.storage()
            val lwKey = String.format(Locale.ENGLISH, "%s_opacity", userId)
            return settings.getFloat(lwKey, 1.0f).toDouble()
        }

        // Key "<userId>_pallet_<n>_color". The default is the first entry of
        // PDFTools.annotationColors for that palette, and 0 is returned with no user loaded.
        fun getDefaultColorFor(pallet:Int) : Int
        {
            val userId = getUserId()
            if(userId == null || userId?.length == 0) return 0
            val settings = Settings.storage()

            val colorskey = String.format(Locale.ENGLISH, "%s_pallet_%d_color", userId, pallet)
            val colors = PDFTools.annotationColors(pallet)
            return settings.getInteger(colorskey, colors.elementAt(0))
        }

        fun setDefaultColorFor(pallet:Int, colorid:Int)
        {
            val userId = getUserId()
            if(userId == null || userId?.length == 0) return
            val settings = Settings.storage()

            val colorskey = String.format(Locale.ENGLISH, "%s_pallet_%d_color", userId, pallet)
            settings.set(colorskey, colorid)
            settings.save()
        }

        // Builds the sign-in page address. Query parameters are added for the redirect target, an
        // optional redirect button, the encrypted api mode, the client platform string, the app
        // version and, when RCColor.darkMode() is positive, a dark theme.
        fun getLoginUri(withButton:Boolean,activity:AppCompatActivity?) : String
        {
            var str = "https://www.vendor.example/authentication?redirect="+Settings.loginRedirect
            if (withButton) str += "&redirect_button=1"
            str += "&api=encrypted"
            str += "&client="+Helpers.platformClientString(activity)
            str += "&client_version="+Helpers.stringWithAppVersion(true, activity)
            if(RCColor.darkMode() > 0) str += "&theme=dark"

            return str
        }
        // Adds the auth token header to params only when the host ends with the service's domain
        // suffix, checked case-insensitively, and a non-empty token exists. An address that fails
        // to parse leaves params unchanged.
        fun setAuthCookiesInParams(struri:String?,params:HashMap<String,String>)
        {
            var url = try {
                URL(struri)
            } catch (e:MalformedURLException) { return }

            val host: String = url.getHost()
            if (host.endsWith(".vendor.example", ignoreCase = true))
            {
                val rcmAuthKey = Settings.readAuthKey()
                if (rcmAuthKey != null && rcmAuthKey.length > 0)
                    params["X-Renvira-Auth-Token"] = rcmAuthKey
            }
        }

        // Same domain rule as setAuthCookiesInParams, but the host comes from
        // DataRequest.originalHost and the token goes straight onto the connection as a request
        // property.
        fun setAuthCookiesUrl(context:Activity?,httConnection:HttpURLConnection)
        {
            val url: URL? = httConnection.url
            if (url != null)
            {
                val host: String = com.renvira.mobile.protocol.DataRequest.originalHost(url)
                if (host.endsWith(".vendor.example", ignoreCase = true))
                {
                    val rcmAuthKey = Settings.readAuthKey()
                    if (rcmAuthKey != null && rcmAuthKey.length > 0)
                        httConnection.setRequestProperty("X-Renvira-Auth-Token", rcmAuthKey)
                }
            }
        }

        // Only the "logincookie" preference is removed; the auth token stays.
        fun clearAuthCookies(context:Activity?)
        {
            val settings = Settings.storage()
            settings.remove("logincookie")
            settings.save()
        }

        // Prefers the encrypted store. On a keystore or I/O failure it falls back to
        // storeAuthKeyN, so it returns true either way.
        fun storeAuthKey(authKey:String?) : Boolean
        {
            try
            {
                return Settings.storeAuthKeyC(authKey)
            }
            catch(e:GeneralSecurityException) { return Settings.storeAuthKeyN(authKey); }
            catch(e:IOException) { return Settings.storeAuthKeyN(authKey); }
        }
        @Throws(GeneralSecurityException::class, IOException::class)
        fun storeAuthKeyC(authKey:String?) : Boolean
        {
            // Clears the cached token first, so the next readAuthKeyC reads the new value from
            // storage.
            _authKeyC = null
            val context = MainActivity.context()

            val masterKey = MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()

            // Initialize/open an instance of EncryptedSharedPreferences
            val sharedPreferences = EncryptedSharedPreferences.create(context,
                Settings.mPrefsNameC,
                masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

            val editor = sharedPreferences.edit()
            // The same key name is used in the encrypted file and in the crypted fallback entry of
            // the plain file.
            val attrkey = String.format(Locale.ENGLISH, "%s_authkeyc", "rcmuser")
            editor.putString(attrkey, authKey)
            // apply() writes in the background, unlike Settings.save(), which commits
            // synchronously.
            editor.apply()
            return true
        }
        fun storeAuthKeyN(authKey:String?) : Boolean
        {
            val settings = Settings.storage()
            val attrkey = String.format(Locale.ENGLISH, "%s_authkeyc", "rcmuser")
            // The token is kept in the plain preferences file after passing through
            // Helpers.stringCrypt; readAuthKeyN undoes this with stringDeCrypt.
            settings.set(attrkey, Helpers.stringCrypt(authKey))
            settings.save()
            return true
        }

        // Clears the token from the in-memory cache, the encrypted file and both plain-file
        // entries.
        fun clearAuthKey()
        {
            _authKeyC = null
            Settings.clearAuthKeyC()
            Settings.clearAuthKeyN()
        }
        // Keystore and I/O failures are swallowed, so clearing goes on with the plain file in
        // clearAuthKey.
        fun clearAuthKeyC()
        {
            _authKeyC = null
            val context = MainActivity.context()
            try
            {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                val editor = EncryptedSharedPreferences.create(context,
                    Settings.mPrefsNameC,
                    masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit()

                val attrkey = String.format(Locale.ENGLISH, "%s_authkeyc", "rcmuser")
                editor.remove(attrkey)
                editor.apply()
            }
            catch(e: GeneralSecurityException) {}
            catch(e: IOException) {}
        }
        // Removes both the old plain "_authkey" entry and the crypted "_authkeyc" fallback.
        fun clearAuthKeyN()
        {
            val settings = Settings.storage()
            val attrkey = String.format(Locale.ENGLISH, "%s_authkey", "rcmuser")
            val attrkeyc = String.format(Locale.ENGLISH, "%s_authkeyc", "rcmuser")
            settings.remove(attrkey)
            settings.remove(attrkeyc)
            settings.save()
        }

        // Reads the encrypted token first. If it is empty, the plain-file token is moved into the
        // encrypted store and then removed. The JVM monitor is reentrant, so the nested Settings
        // calls that take mLocker again do not block this thread.
        fun readAuthKey() : String?
        {
            synchronized(Settings.mLocker) {
                var authkeyc = Settings.readAuthKeyC()
                if (authkeyc == null || authkeyc?.length == 0) {
                    authkeyc = Settings.readAuthKeyN()
                    if (authkeyc != null && authkeyc.length > 0) {
                        try {
                            Settings.storeAuthKeyC(authkeyc)
                            // The plain entry is deleted only after the encrypted write succeeds;
                            // a keystore failure leaves it in place for the next read.
                            Settings.clearAuthKeyN()
                        } catch (e: GeneralSecurityException) {
                        } catch (e: IOException) {
                        }
                    }
                }
                return authkeyc
            }
        }
        // Returns the cached value while one exists. A missing key caches "", so later calls
        // return "" without reading the file until storeAuthKeyC or a clear resets the cache. A
        // keystore or I/O failure returns "" without caching.
        fun readAuthKeyC() : String?
        {
            if(_authKeyC != null) return _authKeyC
            val context = MainActivity.context()
            try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                val sharedPreferences = EncryptedSharedPreferences.create(context,
                    Settings.mPrefsNameC,
                    masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

                val attrkey = String.format(Locale.ENGLISH, "%s_authkeyc", "rcmuser")
                _authKeyC = sharedPreferences.getString(attrkey, "")
                return _authKeyC
            }
            catch (e: GeneralSecurityException) { return "" }
            catch (e: IOException) { return "" }
        }
        // Token cache shared by the read, store and clear functions; markUserLogged(false) clears
        // it under mLocker.
        private var _authKeyC : String? = null
        
        // An old unencrypted "rcmuser_authkey" entry is handed to storeAuthKey and removed.
        // Otherwise the crypted fallback entry is decrypted. "" means neither is present.
        fun readAuthKeyN() : String?
        {
            val settings = Settings.storage()
            val attrkey = String.format(Locale.ENGLISH, "%s_authkey", "rcmuser")
            val authkey = settings.get(attrkey, "")
            if(authkey != null && authkey.length > 0)
            {
                Settings.storeAuthKey(authkey)
                settings.remove(attrkey)
                settings.save()
                return authkey
            }
            val attrkeyc = String.format(Locale.ENGLISH, "%s_authkeyc", "rcmuser")
            val authkeyc = settings.get(attrkeyc, "")
            if(authkeyc != null && authkeyc.length > 0)
            {
                return Helpers.stringDeCrypt(authkeyc)
            }
            return ""
        }

        // Turns a login response into the stored profile. Top-level fields are programs, role,
        // licence and organization_*, and a nested "user" holds id, name, email and the rest.
        // Nothing is written unless the response has "id" and a valid "licence"; it then returns
        // false. On success it writes the licence to userstatus.ini, applies the proxy choice and
        // calls setupUser.
        fun setupUserFromData(userdata:RCJSONObject) : Boolean
        {
            var dataObject = RCJSONObject()
            var userObject = RCJSONObject()

            if (userdata.has("programs"))
            {
                val identifiers = userdata.get("programs")
                dataObject.put("programs", identifiers)
            }

            if (userdata.has("role"))
            {
                val role = userdata.get("role")
                dataObject.put("role", role)
            }
            if (userdata.has("institution"))
            {
                val institution = userdata.get("institution")
                userObject.put("institution", institution)
            }
            // "id" is required: without it the profile would have no user id, and every per-user
            // key built from getUserId would be empty.
            if (userdata.has("id"))
            {
                val id = userdata.get("id")
                userObject.put("id", id)

                if (userdata.has("full_name"))
                {
                    val fullName = userdata.get("full_name")
                    userObject.put("full_name", fullName)
                }
                if (userdata.has("position"))
                {
                    val position = userdata.get("position")
                    userObject.put("position", position)
                }
                if (userdata.has("email"))
                {
                    val email = userdata.get("email")
                    userObject.put("email", email)
                }
                if (userdata.has("verified"))
                {
                    val verified = userdata.get("verified")
                    userObject.put("verified", verified)
                }
                if (userdata.has("oauth_generated_password"))
                {
                    val oauthPassword = userdata.get("oauth_generated_password")
                    userObject.put("oauth_generated_password", oauthPassword)
                }

                val licence = userdata.jsonObjectFor("licence")
                if(licence != null && licence.valid())
                {
                    dataObject.put("licence", licence)

                    dataObject.put("user", userObject)

                    val proxyUrl = userdata.stringForKey("proxy_url")
                    val proxySetting = userdata.stringForKey("proxy_setting")

                    // Maps the server's proxy mode to stored choices: "no_proxy" gives "None",
                    // "institution_proxy" gives "" so getProxy falls back to the institution, and
                    // "manual_proxy" gives "Custom:<url>".
                    if (proxySetting == "no_proxy")
                        Settings.saveProxySetting("None")
                    else if (proxySetting == "institution_proxy")
                        Settings.saveProxySetting("")
                    else if (proxySetting == "manual_proxy")
                    {
                        // A manual proxy is saved only when the address passes
                        // Helpers.isUriCorrect; otherwise the user's earlier proxy choice stays.
                        if (proxyUrl.length > 0 && Helpers.isUriCorrect(proxyUrl))
                        {
                            val strCustomUrl = String.format(Locale.ENGLISH, "Custom:%s", proxyUrl)
                            Settings.saveProxySetting(strCustomUrl)
                        }
                    }
                    val organizationName = userdata.stringForKey("organization_name")
                    if (organizationName != null)
                        dataObject.setObjectForKey(organizationName, "organization_name")

                    val organizationLogoUrl = userdata.stringForKey("organization_logo_url")
                    if (organizationLogoUrl != null)
                        dataObject.setObjectForKey(organizationLogoUrl, "organization_logo_url")

                    val organizationIdObj = userdata.numberForKey("organization_id")
                    if (organizationIdObj != null)
                        dataObject.setObjectForKey(organizationIdObj, "organization_id")

                    // The email becomes the "currentuser" and "username" values through setupUser.
                    // An empty email leaves those preferences as they were.
                    var userEmail = ""
                    if (userdata.has("email"))
                        userEmail = userdata.stringForKey("email") ?: ""

                    val userPath = Settings.getUserStatusPath(true)
                    val licencejsonstr = licence.toString()

                    Helpers.writeToFile(MainActivity.main(),userPath,licencejsonstr)

                    // setupUser runs after saveProxySetting, and saveProxySetting needs getUserId,
                    // so the proxy keys use the id of the profile loaded at that moment.
                    Settings.setupUser(dataObject.toString(), userEmail)

                    Settings.readUserData(MainActivity.main())

                    return true
                }
            }
            return false
        }

        // Logging out drops only the cached token; the stored token stays until clearAuthKey.
        // Resetting gUserInit either way makes the next validateLogin reload the profile and run
        // setup.
        fun markUserLogged(logged:Boolean)
        {
            if(!logged)
            {
                synchronized(Settings.mLocker) {
                    _authKeyC = null
                }
            }
            val settings = Settings.storage()
            Settings.gUserInit = false
            settings.set("user_logged", logged)
            settings.save()
        }
        fun isUserLogged() : Boolean
        {
            val settings = Settings.storage()
            return settings.getBoolean("user_logged",false)
        }

        // Display name for the current proxy choice. An empty setting shows the institution name
        // if it resolves to a built-in or custom address, and "None" otherwise. "None" and
        // "Custom:" values map to localized strings, and anything else shows its filtered host.
        fun getProxyName() : String?
        {
            val settings = Settings.storage()
            val key = String.format(Locale.ENGLISH, "proxyvalue_%s", getUserId())
            val proxy_value =  settings.get(key, "") ?: ""

            if (proxy_value!!.length == 0)
            {
                val institution = getUserInstitutionProxy()
                if (institution == null || institution.length == 0)
                {
                    return "None"
                }
                else
                {
                    val customProxyUrl = Settings.getCustomProxy(institution)
                    val institutionAddress = InstitutionProxies.instance().getProxyAddress(institution)

                    if ((customProxyUrl != null && customProxyUrl.length > 0)
                        || (institutionAddress != null && institutionAddress.length > 0))
                    {
                        return institution
                    }
                    else
                    {
                        return "None"
                    }
                }
            }
            else
            {
                if (proxy_value.startsWith("None"))
                    return MainActivity.main().getString(R.string.proxy_none)
                else if (proxy_value.startsWith("Custom:"))
                    return MainActivity.main().getString(R.string.proxy_custom)
                else
                    return filterAddress(proxy_value);
            }
        }
        // userproxies.ini holds a JSON object mapping names to addresses. A missing or empty file
        // or a parse error gives "". A found value is https-upgraded.
        fun getCustomProxy(institution:String?) : String?
        {
            val userCustomProxies = MainActivity.main().filesDir.absolutePath
            val path = (if (!userCustomProxies.endsWith("/")) "$userCustomProxies/" else userCustomProxies) + "userproxies.ini"
            val updata = Helpers.readFromFile(MainActivity.main(),path)
            if (updata == null || updata.length == 0) return ""
            try
            {
                val proxiesObj = RCJSONObject.create(updata)
                return httpsUri(proxiesObj.stringForKeySafe(institution))
            }
            catch (e:Exception) { return "" }
        }
        // Only updates a file that already exists and has content; with none, nothing is created
        // and the value is dropped. The value is https-upgraded before it is saved under name.
        fun storeCustomProxy(value:String?, name:String?)
        {
            val httpsValue = httpsUri(value)// upgrade to https if required
            val userCustomProxies = MainActivity.main().filesDir.absolutePath
            val path = (if (!userCustomProxies.endsWith("/")) "$userCustomProxies/" else userCustomProxies) + "userproxies.ini"
            val updata = Helpers.readFromFile(MainActivity.main(),path)
            if (updata == null || updata.length == 0) return

            try
            {
                val proxiesObj = RCJSONObject.create(updata)
                proxiesObj.put(name, httpsValue)
                Helpers.writeToFile(MainActivity.main(),path,proxiesObj.toString())
            }
            catch (e:Exception) { return }
        }
        // Writes the "sortModeO"/"sortAscO" keys, which readSort below does not read; saveSort
        // writes the keys it does read.
        fun saveSortO(sortMode:Int, asc:Boolean, view:String?)
        {
            val settings = Settings.storage()
            val sortModeKey = String.format(Locale.ENGLISH, "%s_sortModeO_%s", getUserId(), view)
            val sortAscKey = String.format(Locale.ENGLISH, "%s_sortAscO_%s", getUserId(), view)

            settings.set(sortModeKey, sortMode)
            settings.set(sortAscKey, asc)

            settings.save()
        }

        fun saveSort(sortMode:Int, asc:Boolean, view:String?)
        {
            val settings = Settings.storage()
            val sortModeKey = String.format(Locale.ENGLISH, "%s_sortMode_%s", getUserId(), view)
            val sortAscKey = String.format(Locale.ENGLISH, "%s_sortAsc_%s", getUserId(), view)

            settings.set(sortModeKey, sortMode)
            settings.set(sortAscKey, asc)

            settings.save()
        }

        fun getVersionUri() : String
        {
            return "https://update.vendor.example/android/version.json"
        }
        // Holder that readSort fills. @JvmField exposes the two fields to Java callers as plain
        // fields.
        class SortRead()
        {
            @JvmField var sortMode:Int = 0
            @JvmField var sortAscending:Boolean = false
        }
        // A stored mode of -1 or a missing key means nothing was saved. It then returns false and
        // leaves data untouched; otherwise both fields are filled.
        fun readSort(data:SortRead,view:String?) : Boolean
        {
            val settings = Settings.storage()
            val sortModeKey = String.format(Locale.ENGLISH, "%s_sortMode_%s", getUserId(), view)
            val sortAscKey = String.format(Locale.ENGLISH, "%s_sortAsc_%s", getUserId(), view)

            val sortMode = settings.getInteger(sortModeKey, -1)
            if (sortMode == -1) return false

            data.sortMode = sortMode
            data.sortAscending = settings.getBoolean(sortAscKey, false)

            return true
        }
        // Stores a mode code between -1 and 5, the range that supplementsModeTextFor and
        // supplementsDownloadSize translate.
        fun setSupplementsMode(mode:Int)
        {
            val settings = Settings.storage()
            val key = String.format(Locale.ENGLISH, "%s_suppMode", getUserId())
            settings.set(key, mode)
            settings.save()
        }

        // -1 means always and 0 never, and codes 1 to 5 are size caps of 1, 2, 5, 20 and 50 MB.
        // Any other code gives "".
        fun supplementsModeTextFor(type:Int) : String
        {
            when(type)
            {
                -1 -> return MainActivity.main().getString(R.string.settings_supplements_always)
                0 -> return MainActivity.main().getString(R.string.settings_supplements_never)
                1 -> return MainActivity.main().getString(R.string.settings_supplements_1mb)
                2 -> return MainActivity.main().getString(R.string.settings_supplements_2mb)
                3 -> return MainActivity.main().getString(R.string.settings_supplements_5mb)
                4 -> return MainActivity.main().getString(R.string.settings_supplements_20mb)
                5 -> return MainActivity.main().getString(R.string.settings_supplements_50mb)
            }
            return ""
        }
        fun supplementsMode() : Int
        {
            val prefs = Settings.storage()
            val key = String.format(Locale.ENGLISH, "%s_suppMode", getUserId())
            return prefs.getInteger(key, -1)
        }
        fun enableHelpOverlay(name:String?,enable:Boolean)
        {
            val settings = Settings.storage()
            val key = String.format(Locale.ENGLISH, "%s_enabled_%s", getUserId(), name)
            settings.set(key, enable)
            settings.save()
        }
        // A help overlay counts as enabled until the user turns it off, and a failed read also
        // counts as enabled.
        fun enabledHelpOverlay(name:String?) : Boolean
        {
            val settings = Settings.storage()
            val key = String.format(Locale.ENGLISH, "%s_enabled_%s", getUserId(), name)
            try
            {
                var ret = settings.getBoolean(key, true)
                return ret
            }
            catch(e:Exception) { return true }
        }
        // A licence "active" key decides on its own when present. Otherwise the subscription
        // status must be "trial", "promotion" or "subscription", and with no profile the result is
        // false.
        fun syncLicenseEnabled() :Boolean
        {
            return synchronized(Settings.gUserDataLocker) {
                if (Settings.gUserData == null) false
                else
                {
                    var licenseObj = Settings.gUserData!!.jsonObjectFor("licence")
                    if (licenseObj != null && licenseObj.has("active")) return licenseObj.getBoolean("active")
                    var subscriptionObj = Settings.gUserData!!.jsonObjectFor("subscription")
                    return if (subscriptionObj != null && subscriptionObj.has("status"))
                    {
                        val status = subscriptionObj.getString("status") ?: ""
                        status == "trial" || status == "promotion" || status == "subscription"
                    }
                    else
                    {
                        false
                    }
                }
            }
        }
        // Sync Params
        fun saveSyncCollectionLastReset(reset:Int, collid:String?)
        {
            // The key puts the collection id before the user id, "<collid>_<userId>_lastreset",
            // the reverse of userKey's order.
            val userId = Settings.getUserId()
            if(userId == null || userId?.length == 0) return
            val settings = Settings.storage()
            val realkey = String.format(Locale.ENGLISH, "%s_%s_lastreset", collid, userId)
            settings.set(realkey, reset)
            settings.save()
        }
        // null means no user is loaded, and -1 means no reset was saved for this collection.
        fun readSyncCollectionLastReset(collid:String?) : Int?
        {
            val userId = Settings.getUserId()
            if(userId == null || userId?.length == 0) return null
            val settings = Settings.storage()
            val realkey = String.format(Locale.ENGLISH, "%s_%s_lastreset", collid, userId)
            return settings.getInteger(realkey, -1)
        }
        fun resetSyncCollectionLastReset(collid:String?)
        {
            val userId = getUserId()
            if(userId == null || userId?.length == 0) return
            val settings = Settings.storage()
            val realkey = String.format(Locale.ENGLISH, "%s_%s_lastreset", collid, userId)
            settings.remove(realkey)
            settings.save()
        }
        fun saveSyncCollectionTip(tip:Int, collid:String?)
        {
            val userId = getUserId()
            if(userId == null || userId?.length == 0) return
            val settings = Settings.storage()
            val realkey = String.format(Locale.ENGLISH, "%s_%s_collsynctip", collid, userId)
            settings.set(realkey, tip)
            settings.save()
        }

        // Gives 0 for an unsaved tip, so callers cannot tell it from a saved 0;
        // firstSyncCollectionTip reads with -1 to make that distinction.
        fun readSyncCollectionTip(collid:String?) : Int?
        {
            val userId = getUserId()
            if(userId == null || userId?.length == 0) return null
            val settings = Settings.storage()
            val realkey = String.format(Locale.ENGLISH, "%s_%s_collsynctip", collid, userId)
            return settings.getInteger(realkey, 0)
        }
        fun firstSyncCollectionTip(collid:String?) :Boolean
        {
            val userId = getUserId()
            if(userId == null || userId?.length == 0) return false
            val settings = Settings.storage()
            val realkey = String.format(Locale.ENGLISH, "%s_%s_collsynctip", collid, userId)
            return settings.getInteger(realkey, -1) == -1
        }

        fun resetSyncCollectionTip(collid:String?)
        {
            val userId = getUserId()
            if(userId == null || userId?.length == 0) return
            val settings = Settings.storage()
            val realkey = String.format(Locale.ENGLISH, "%s_%s_collsynctip", collid, userId)
            settings.remove(realkey)
            settings.save()
        }

        // Fixed answers for the assistant's parameters. Only "lictype" and "program" depend on the
        // profile, and both dereference gUserData, so they need a loaded profile. Unknown names
        // give "".
        fun getAIParamStr(param:String?) : String
        {
            if(param == null || param.length == 0) return ""
            if(param == "env") return "production"
            if(param == "lictype") return Settings.getLicenceType()
            if(param == "origin") return "https://www.vendor.example"
            if(param == "program") return if(Settings.getInProgram("ai-assistant")) "enabled" else "disable"
            if(param == "api") return "openai"
            return ""
        }
        fun getAIParamBool(param:String?) : Boolean
        {
            if(param == null || param.length == 0) return false
            if(param == "sentences") return true
            return false
        }
        // Needs a loaded profile, since gUserData is dereferenced with !!. It is false unless
        // licence.reader_ai_enabled is present and true.
        fun getAIEnabled() : Boolean
        {
            synchronized(Settings.gUserDataLocker) {
                val licenceObj = Settings.gUserData!!.jsonObjectFor("licence")
                if(licenceObj == null || !licenceObj.valid() || !licenceObj.has("reader_ai_enabled")) return false
                return licenceObj.booleanForKey("reader_ai_enabled") ?: return false
            }
        }

        // Requires a loaded profile. An invalid licence object, or no "type", gives "".
        fun getLicenceType() : String
        {
            synchronized(Settings.gUserDataLocker) {
                val licenceObj = Settings.gUserData!!.jsonObjectFor("licence")
                if(licenceObj == null || licenceObj.valid() == false) return ""
                return licenceObj.stringForKeySafe("type") ?: ""
            }
        }
        fun getLicenceSource() : String
        {
            synchronized(Settings.gUserDataLocker) {
                val licenceObj = Settings.gUserData!!.jsonObjectFor("licence")
                if(licenceObj == null || licenceObj.valid() == false) return ""
                return licenceObj.stringForKeySafe("source") ?: ""
            }
        }

        // Linear scan of the top-level "programs" array that setupUserFromData copies from the
        // login response. Requires a loaded profile.
        fun getInProgram(program:String) : Boolean
        {
            synchronized(Settings.gUserDataLocker) {
                val programs = Settings.gUserData!!.getObjectJSONArray("programs")
                if (programs == null || programs.length() == 0) return false
                for (i in 0.until(programs.length())) {
                    val prog = programs.stringAt(i)
                    if (prog == program) return true
                }
                return false
            }
        }

        // Converts a mode code to a byte limit: 3 gives 5*1024*1024 = 5242880. Unknown codes, like
        // -1, mean no limit, and 0 means nothing is downloaded.
        fun supplementsDownloadSize(mode:Int) : Long
        {
            when(mode)
            {
                -1 -> return Long.MAX_VALUE
                0 -> return 0L
                1 -> return (1024L*1024)
                2 -> return (2L*1024*1024)
                3 -> return (5L*1024*1024)
                4 -> return (20L*1024*1024)
                5 -> return (50L*1024*1024)
            }
            return Long.MAX_VALUE
        }
        // Sent as the redirect target by getLoginUri.
        val loginRedirect:String = "https://media.vendor.example/app/auth_success.html"

        // Guards the shared preferences instance and its editor. readAuthKey and markUserLogged
        // also take it around the token cache.
        private val mLocker = Object()
        // Read only by open(); a change applies after the next close().
        var mPrefsName = "renvira_prefs"
        // File name of the EncryptedSharedPreferences store used by the auth token functions.
        var mPrefsNameC = "renvira_prefsc"
        // The single instance; close() resets its fields instead of replacing it.
        private var mDefStorage: Settings = Settings()
    }
}
