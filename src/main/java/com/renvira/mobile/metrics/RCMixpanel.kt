/*
 * Wraps a single MixpanelAPI client for the app's analytics. init creates that client once. Each
 * send method then registers user identity and super properties, builds an event property object
 * and hands it to track. Calls made before init, or with a null appArea, return false and send
 * nothing; exceptions are caught, reported through MainActivity.sentryError and turned into false.
 * Whether the user was already identified is kept in user settings under mixpanel_useridentify,
 * while _superPropReg lives only in this instance; reset clears both. Collection events add a
 * library_type derived from the owner id, and the id-based senders first map a view id to a
 * ViewType.
 */
package com.renvira.mobile.metrics

import android.content.Context
import android.util.Pair
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.renvira.mobile.MainActivity
import com.renvira.mobile.config.Settings
import com.renvira.mobile.json.RCJSONObject
import com.renvira.mobile.misc.ViewTypeImpl
import java.util.Vector

class RCMixpanel {
    companion object {
        @Volatile
        private var _instance: RCMixpanel? = null;
        /**
         * Double-checked locking: the volatile read returns an existing instance without locking,
         * and the second null check inside synchronized stops two threads from each creating one.
         */
        fun instance() : RCMixpanel {
            _instance?.let { return it }
            synchronized(this) {
                if (_instance == null) { _instance = RCMixpanel() }
                return _instance as RCMixpanel
            }
        }

        private fun RCMipanel() {}
    }
    private var _projectTokenProduction = "YOUR_MIXPANEL_PRODUCTION_TOKEN"
    private var _projectTokenStaging    = "YOUR_MIXPANEL_STAGING_TOKEN"

    /**
     * _initDone makes init create the client only once; _superPropReg stops
     * registerSuperProperties from repeating its work after it succeeds; _prodEnv chooses which
     * project token init passes to Mixpanel.
     */
    private var _mixpanelApi: MixpanelAPI? = null
    private var _initDone       = false;
    private var _superPropReg   = false;
    private val _prodEnv        = true

    fun init(context: Context) {
        // Later calls are ignored, even with a different context.
        if (_initDone) return
        _mixpanelApi = MixpanelAPI.getInstance(context, if (_prodEnv) _projectTokenProduction else _projectTokenStaging, false)
        _initDone = true
    }
    /**
     * Clears the stored flags so the next registerSuperProperties identifies the user again.
     * _superPropReg is cleared too, so super properties are registered again in this instance.
     */
    fun reset() {
        // Before init this does nothing, so the flags stored in settings stay as they were.
        if (_initDone && _mixpanelApi != null) {
            Settings.setUserBool("mixpanel_userlogin",false,"*",false)
            Settings.setUserBool("mixpanel_useridentify",false,"*",false)
            _mixpanelApi!!.reset()
            _superPropReg = false
        }
    }
    fun registerSuperProperties() {
        // Returns early before init, after an earlier success, or when Settings.validateLogin
        // fails; in the last case _superPropReg stays false, so the next send tries again.
        if (!_initDone || _mixpanelApi == null) return
        if (_superPropReg) return
        if (!Settings.validateLogin()) return
        // identify registered user
        if (!Settings.getUserBool("mixpanel_useridentify",false,"*",false)) {
            // The flag is stored before identify runs, so if identify or people.set throws, later
            // calls do not identify this user again.
            Settings.setUserBool("mixpanel_useridentify", true, "*", false)
            _mixpanelApi!!.identify(Settings.getUserId())
            val props = RCJSONObject()
            // The dollar signs are escaped so Kotlin does not read them as string templates; the
            // people profile gets the same licence fields as the super properties.
            props.putObject("\$name", Settings.getUserName())
            props.putObject("\$email", Settings.getUserEmail())
            val lico = Settings.getLicenceType()
            if (lico.isNotEmpty()) props.putObject("subscription_type", lico)
            val lics = Settings.getLicenceSource()
            if (lics.isNotEmpty()) props.putObject("subscription_source", lics)
            _mixpanelApi!!.people.set(props)
        }
        // always store the super properties
        val props = RCJSONObject()
        props.putObject("platform", "mobile app")
        props.putObject("name", Settings.getUserName())
        props.putObject("email", Settings.getUserEmail())
        val lico = Settings.getLicenceType()
        if (lico.isNotEmpty()) props.putObject("subscription_type", lico)
        val lics = Settings.getLicenceSource()
        if (lics.isNotEmpty()) props.putObject("subscription_source", lics)
        val org_name = Settings.organizationName()
        if (org_name.isNotEmpty()) props.putObject("organization_name", org_name)
        val org_id = Settings.organizationId()
        // organization_id is added only when positive; 0 or a negative id means no organization is
        // recorded.
        if (org_id > 0) props.putObject("organization_id", org_id)
        // registerSuperPropertiesOnce keeps any value already registered under the same name, so a
        // changed name or email is not overwritten here.
        _mixpanelApi!!.registerSuperPropertiesOnce(props)
        _superPropReg = true
    }
    /**
     * Sends queued events now instead of waiting for the library's own schedule; ignored before
     * init.
     */
    fun flush() {
        if (_initDone && _mixpanelApi != null) { _mixpanelApi!!.flush() }
    }




    // event
    enum class Event(val type:String) {
        /**
         * type is the event name that track passes to Mixpanel.
         */
        SESSION_STARTED("Session Started"),
        PAGE_VIEWED("Page Viewed"),
        LIST_CREATED("List Created"),
        ITEM_IMPORTED("Item Imported"),
        ITEM_VIEWED("Item Viewed"),
        ITEM_PROP_EDITED("Item Properties Edited"),
        ITEM_NOTE_ADDED("Item Note Added"),
        ITEM_SHARED("Item Shared"),
        ITEM_DELETED("Item Deleted"),
        ITEM_TOOLKIT_VIEWED("Item Toolkit Viewed"),
        AI_CHAR_STARTED("AI Chat Started"),
        AI_ANSWER_FEEDBACK("AI Answer Feedback"),
        LIBRARY_SEARCH("Library Search"),
        PDF_LOCATED("PDF Located"),
        PDF_OPENED("PDF Opened"),
        PDF_ANNOT_TOOL("PDF Annotation Tool"),
        WEB_SEARCH("Web Search"),
        ITEM_SAVED_TO_LIB("Item Saved to Library"),
        LIB_ITEMS_FILTERED("Library Items Filtered")
    }

    // view types
    enum class ViewType(val type:Int) {
        /**
         * NONE is used by sendProps, so buildProps adds no collection-specific property.
         */
        NONE        (-1),
        COLLECTION  (0), // Collection
        LIST        (1), // List
        SMARTLIST   (2), // SmartList
        SEARCH      (3), // Search
    }

    // builds the base event properties
    private fun buildProps(ev: Event, appArea:String?, ownerId:String?, inView: ViewType) : RCJSONObject {
        // app_area is added whenever appArea is given. library_type is added only for
        // LIST_CREATED, ITEM_VIEWED and ITEM_IMPORTED in the COLLECTION view with an ownerId:
        // "private" when ownerId equals the current user id, else "shared". For example,
        // LIST_CREATED in a LIST view gets only app_area.
        val props = RCJSONObject();
        if (appArea != null) {
            props.putObject("app_area", appArea)
            if (ownerId != null) {
                var type: String? = null
                var value: String? = null
                if (inView == ViewType.COLLECTION) {
                    when (ev) {
                        Event.LIST_CREATED,
                        Event.ITEM_VIEWED,
                        Event.ITEM_IMPORTED -> {
                            type = "library_type"
                            value = if (ownerId.equals(Settings.getUserId())) "private" else "shared"
                        }
                        else -> {
                            // it's fine. might be other types of events.
                        }
                    }
                }
                if (type != null) {
                    if (type.isEmpty()) return props
                    props.putObject(type, value)
                }
            }
        }
        return props
    }

    // send event for Collection by providing showing view
    fun sendCollView(ev: Event, appArea:String?, ownerId:String?, inView: ViewType) : Boolean {
        try {
            // Unlike the id-based variants, the caller passes the ViewType directly.
            if (!_initDone || _mixpanelApi == null || appArea == null) return false
            // register super properties
            registerSuperProperties()
            // send the data...
            track(ev, buildProps(ev, appArea, ownerId, inView))
            return true
        } catch(e:Exception) { MainActivity.sentryError(e); return false; }
    }

    // send event for Collection by providing a showing id
    fun sendCollViewId(ev: Event, appArea:String?, ownerId:String?, inViewId:String?) : Boolean {
        try {
            if (appArea == null) return false
            // A null view id counts as COLLECTION. Other ids are classified by
            // ViewTypeImpl.viewType: web-only lists and smart lists map like the regular ones, and
            // any unlisted type falls back to COLLECTION.
            val viewTpe = (if (inViewId == null) ViewType.COLLECTION else when (ViewTypeImpl.viewType(inViewId)) {
                ViewTypeImpl.ViewType_SearchProviderList -> ViewType.SEARCH
                ViewTypeImpl.ViewType_CollSmartList -> ViewType.SMARTLIST
                ViewTypeImpl.ViewType_CollList -> ViewType.LIST
                ViewTypeImpl.ViewType_WebOnlyCollList -> ViewType.LIST
                ViewTypeImpl.ViewType_WebOnlyCollSmartList -> ViewType.SMARTLIST
                ViewTypeImpl.ViewType_WebOnlyOrgSearch -> ViewType.SEARCH
                else -> ViewType.COLLECTION
            })
            // Passes an empty property name, which sendPropCollViewType skips, so only the base
            // props are sent.
            return sendPropCollViewType(ev, appArea, "", "", ownerId, viewTpe)
        } catch(e:Exception) { MainActivity.sentryError(e); return false; }
    }

    // send event for Collection by providing related property and showing view; complex properties must be converted to String before.
    fun sendPropCollView(ev: Event, appArea:String?, property:String, value:Any, ownerId:String?, inViewId:String?) : Boolean {
        // Checked outside the try, unlike in sendCollViewId; the result is the same false.
        if (appArea == null) return false
        try {
            val viewTpe = (if (inViewId == null) ViewType.COLLECTION else when (ViewTypeImpl.viewType(inViewId)) {
                ViewTypeImpl.ViewType_SearchProviderList -> ViewType.SEARCH
                ViewTypeImpl.ViewType_CollSmartList -> ViewType.SMARTLIST
                ViewTypeImpl.ViewType_CollList -> ViewType.LIST
                ViewTypeImpl.ViewType_WebOnlyCollList -> ViewType.LIST
                ViewTypeImpl.ViewType_WebOnlyCollSmartList -> ViewType.SMARTLIST
                ViewTypeImpl.ViewType_WebOnlyOrgSearch -> ViewType.SEARCH
                else -> ViewType.COLLECTION
            })
            return sendPropCollViewType(ev, appArea, property, value, ownerId, viewTpe)
        } catch(e:Exception) { MainActivity.sentryError(e); return false; }
    }

    // internal method to send event
    private fun sendPropCollViewType(ev: Event, appArea: String?, property: String?, value:Any?, ownerId: String?, inViewType: ViewType) : Boolean {
        try {
            // Repeats the init check because sendCollViewId and sendPropCollView reach this point
            // without checking init themselves.
            if (!_initDone || _mixpanelApi == null || appArea == null) return false
            // register super properties
            registerSuperProperties()
            // build base props
            val props = buildProps(ev, appArea, ownerId, inViewType)
            // if provided, append custom propery
            if (property != null && property.isNotEmpty() && value != null) {
                // Added only when the name is non-empty and the value is non-null; otherwise the
                // event carries just the base props.
                props.putObject(property, value)
            }
            // send the data...
            track(ev, props)
            return true
        } catch (e:Exception) { MainActivity.sentryError(e); return false; }
    }

    // send event custom properties
    fun sendProps(ev: Event, appArea:String?, props: Vector<Pair<String, Any?>>?) : Boolean {
        try {
            if (!_initDone || _mixpanelApi == null || appArea == null) return false
            // register super properties
            registerSuperProperties()
            // create base props...
            val eprops = buildProps(ev, appArea, null, ViewType.NONE)
            // send the data...
            if (props != null) for (prop in props) { eprops.putObject(prop.first, prop.second) }
            // The caller's pairs are added in vector order after app_area before the event is
            // tracked.
            track(ev, eprops)
            return true
        } catch(e:Exception) { MainActivity.sentryError(e); return false; }
    }
    fun sendProp(ev: Event, appArea:String?, propName:String?, propVal:Any?) : Boolean {
        try {
            if (!_initDone || _mixpanelApi == null || appArea == null) return false
            // register super properties
            registerSuperProperties()
            // create base props...
            val props = RCJSONObject();
            val lico = Settings.getLicenceType();
            if (lico.isNotEmpty()) { props.putObject("subscription_type", lico) }
            val lics = Settings.getLicenceSource();
            if (lics.isNotEmpty()) { props.putObject("subscription_source", lics) }
            props.putObject("app_area", appArea)
            if (propName != null && propVal != null) {
                props.putObject(propName, propVal)
            }
            // send the data...
            track(ev, props)
            return true
        } catch(e:Exception) { MainActivity.sentryError(e); return false; }
    }

    // imported-item events are never sent
    private fun track(ev:Event, props:RCJSONObject) {
        // ITEM_IMPORTED still passes through the send methods, which return true for it, but it is
        // dropped here before reaching the client.
        if (ev != Event.ITEM_IMPORTED && _initDone && _mixpanelApi != null) { _mixpanelApi!!.track(ev.type, props) }
    }

    // send event
    fun send(ev: Event, appArea:String?) : Boolean {
        try {
            // Same as sendProp without the extra property.
            if (!_initDone || _mixpanelApi == null || appArea == null) return false
            // register super properties
            registerSuperProperties()
            // create base props...
            val props = RCJSONObject();
            val lico = Settings.getLicenceType();
            if (lico.isNotEmpty()) { props.putObject("subscription_type", lico) }
            val lics = Settings.getLicenceSource();
            if (lics.isNotEmpty()) { props.putObject("subscription_source", lics) }
            props.putObject("app_area", appArea)
            // send the data...
            track(ev, props)
            return true
        } catch(e:Exception) { MainActivity.sentryError(e); return false; }
    }

    fun onLogin() {
    }

}
