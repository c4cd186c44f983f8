/*
 * Drives the location screens under Robolectric against the Backend the tests run. A signed-in
 * customer, a shadowed LocationManager and one shared geocoder answer feed AccessLocationActivity,
 * MapLocationActivity, SelectLocationActivity and AddEditAddressActivity. Each test then checks
 * the intents those screens start, the dialogs and toasts they show, and the address rows Backend
 * ends up holding. The helpers hand idleUntil the condition for the next started intent, a newly
 * shown dialog or a list row, so results that arrive later are read only once they exist.
 * AnyGeocoder.places is static and outlives a test, so every test that reaches the geocoder
 * assigns it first.
 */
package com.norlelia.chickeneggs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.norlelia.chickeneggs.data.api.CreateAddressRequest
import com.norlelia.chickeneggs.data.repository.CustomerResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.util.Locale

/**
 * Every test signs in with this number and reads that customer's addresses from
 * Backend.addressesOf by it.
 */
private const val PHONE = "9876543210"

/**
 * Robolectric's ShadowGeocoder keeps its answer on one Geocoder object, while each screen builds its
 * own Geocoder; this shadow gives every Geocoder the same answer, in the blocking and the listener form.
 */
@Implements(Geocoder::class)
class AnyGeocoder {
    /**
     * Shared by every Geocoder instance for the life of the process, so a test that does not
     * assign it sees what the previous test left.
     */
    companion object { var places = listOf<Address>() }

    /**
     * take(max) caps the answer at the caller's limit; an empty list yields no address at all.
     */
    @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = places.take(max)

    /**
     * The listener form answers inside the call itself, before getFromLocationName returns.
     */
    @Implementation fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(places.take(max))
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyGeocoder::class])
class LocationJobsTest {

    /** A signed-in customer with a name, through the app's own repositories. */
    private fun signedIn(): NorleliaApp = freshApp().also { app ->
        runBlocking {
            signIn(app, PHONE)
            // The profile update is asserted here so that a failure shows at setup rather than as
            // a later mismatch.
            assertTrue(app.customerRepository.updateProfile("Asha", null, null, null) is CustomerResult.Success)
        }
    }

    /**
     * One geocoded place whose line, city, state and coordinates the tests expect to see saved;
     * only the pincode changes between the served and unserved cases.
     */
    private fun place(pincode: String) = Address(Locale.US).apply {
        setAddressLine(0, "Road 12, Banjara Hills"); locality = "Hyderabad"; adminArea = "Telangana"
        postalCode = pincode; latitude = 17.41; longitude = 78.44
    }

    /**
     * A GPS fix at the same coordinates as place(), stamped with the current time and a 5 m
     * accuracy.
     */
    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 17.41; longitude = 78.44; accuracy = 5f; time = System.currentTimeMillis()
    }

    /** Location permission granted; the GPS provider on or off, the network provider off. */
    private fun device(app: NorleliaApp, gpsOn: Boolean) = shadowOf(app.getSystemService(LocationManager::class.java)).apply {
        // Permission is granted on the application shadow before any activity is built, so the
        // screens find it already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setLocationEnabled(true)
        setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn)
        // With the network provider off, the GPS toggle alone decides whether any provider is
        // available.
        setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so consecutive calls read
     * consecutive launches.
     */
    private fun started(from: Activity): Intent {
        var next: Intent? = null
        idleUntil { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    private fun newDialog(old: android.app.Dialog?): AlertDialog {
        // A dialog counts as new only if it is a different object from old and is showing, so a
        // stale dialog cannot satisfy the condition.
        idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== old && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun row(rv: RecyclerView, name: String): View {
        var found: View? = null
        idleUntil(stepMs = 16) {
            // Only attached children are searched, so found stays null until the row has been laid
            // out.
            found = (0 until rv.childCount).map(rv::getChildAt).find { it.findViewById<TextView>(R.id.tv_name).text == name }
            found != null
        }
        return found!!
    }

    private fun menu(rv: RecyclerView, name: String, item: Int) {
        row(rv, name).findViewById<View>(R.id.iv_more).performClick()
        // The item is run by its id on the most recently shown popup menu, which is the one the
        // overflow click just opened.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
    }

    /**
     * Missing keys and JSON nulls both become null; everything else goes through asString, so
     * 17.41 reads as "17.41" and true as "true".
     */
    private fun JsonObject.values(vararg keys: String) = keys.map { get(it)?.takeUnless { e -> e.isJsonNull }?.asString }

    @Test
    fun currentLocationWithServiceablePincodeSavesDefaultAddressAndOpensMain() {
        val app = signedIn()
        // GPS is on and a last known fix exists, so the location is there at the first click.
        device(app, gpsOn = true).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix())
        AnyGeocoder.places = listOf(place("500032"))
        val access = Robolectric.buildActivity(AccessLocationActivity::class.java).setup().get()
        access.findViewById<View>(R.id.btn_current_location).performClick()
        assertEquals(MainActivity::class.java.name, started(access).component?.className)
        // The single saved row carries the geocoded fields, the coordinates of the fix and
        // is_default true.
        assertEquals(listOf("Road 12, Banjara Hills", "Hyderabad", "Telangana", "500032", "17.41", "78.44", "true"),
            Backend.addressesOf(PHONE).single().values("address_line1", "city", "state", "pincode", "lat", "lng", "is_default"))
    }

    @Test
    fun currentLocationNeedsAProviderAndWarnsBeforeSavingAnUnservedPincode() {
        val app = signedIn()
        // GPS starts off, so the first click finds no provider.
        val lm = device(app, gpsOn = false)
        AnyGeocoder.places = listOf(place("400001"))
        val access = Robolectric.buildActivity(AccessLocationActivity::class.java).setup().get()
        val button = access.findViewById<View>(R.id.btn_current_location)
        button.performClick()
        val settings = newDialog(null)
        assertEquals("Please enable location services in settings", ShadowToast.getTextOfLatestToast())
        // Declining the prompt leaves the screen open for a second try.
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // No last known fix: the fix comes as an update from the provider.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        button.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Getting your location..." }
        // The fix is simulated only after the toast, so it arrives after the second click has been
        // handled.
        lm.simulateLocation(fix())
        // The warning has to be a different dialog from the dismissed settings prompt.
        val warning = newDialog(settings)
        assertTrue(warning.findViewById<TextView>(android.R.id.message)!!.text.contains("400001"))
        // Nothing is saved while the warning is open; only its positive button saves the unserved
        // pincode and moves on.
        assertTrue(Backend.addressesOf(PHONE).isEmpty())
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, started(access).component?.className)
        assertEquals("400001", Backend.addressesOf(PHONE).single().values("pincode").single())
    }

    @Test
    fun mapSearchReturnsTheFoundPlaceToItsCaller() {
        signedIn()
        AnyGeocoder.places = listOf(place("500032"))
        val access = Robolectric.buildActivity(AccessLocationActivity::class.java).setup().get()
        access.findViewById<View>(R.id.btn_search_location).performClick()
        val request = started(access)
        val map = Robolectric.buildActivity(MapLocationActivity::class.java, request).setup().get()
        val confirm = map.findViewById<View>(R.id.btn_confirm_location)
        confirm.performClick()
        // Confirming before any search is refused with a toast.
        assertEquals("No location found. Search for a place first.", ShadowToast.getTextOfLatestToast())

        map.findViewById<EditText>(R.id.et_search).setText("Banjara Hills")
        map.findViewById<View>(R.id.iv_search).performClick()
        // The preview shows the first address line once the listener-form geocoder has answered.
        idleUntil { map.findViewById<TextView>(R.id.tv_location_preview).text == "Road 12, Banjara Hills" }
        confirm.performClick()
        assertTrue(map.isFinishing)
        // The caller reads the six extras and saves the place as the customer's address.
        shadowOf(access).receiveResult(request, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        // Handing the map's result back to the access screen makes it save the place and open
        // MainActivity.
        assertEquals(MainActivity::class.java.name, started(access).component?.className)
        assertEquals(listOf("17.41", "78.44", "Road 12, Banjara Hills", "Hyderabad", "Telangana", "500032"),
            Backend.addressesOf(PHONE).single().values("lat", "lng", "address_line1", "city", "state", "pincode"))
    }

    @Test
    fun savedAddressesFilterSetDefaultDeleteAfterConfirmAndPick() {
        val app = signedIn()
        runBlocking {
            // Home at 500032 and Work at 500081 are created through the repository before the
            // screen opens.
            listOf("Home" to "500032", "Work" to "500081").forEach { (label, pin) ->
                app.customerRepository.createAddress(CreateAddressRequest(label = label, addressLine1 = "$label street",
                    city = "Hyderabad", state = "Telangana", pincode = pin, lat = 17.4, lng = 78.4))
            }
        }
        val select = Robolectric.buildActivity(SelectLocationActivity::class.java).setup().get()
        val rv = select.findViewById<RecyclerView>(R.id.rv_saved_addresses)
        // Waiting for the Work row makes sure the list has loaded before its size is checked.
        row(rv, "Work")
        assertEquals(2, rv.adapter!!.itemCount)
        // The lowercase "work" still keeps the Work entry and drops Home, so the filter ignores
        // case.
        select.findViewById<EditText>(R.id.et_search).setText("work")
        assertEquals(1, rv.adapter!!.itemCount)
        select.findViewById<EditText>(R.id.et_search).setText("")

        menu(rv, "Work", R.id.menu_set_default)
        // single with a predicate requires exactly one default row, and that row must be Work.
        idleUntil { Backend.addressesOf(PHONE).single { it.get("is_default").asBoolean }.values("label") == listOf("Work") }
        menu(rv, "Home", R.id.menu_delete)
        val confirm = newDialog(null)
        // Deleting waits for confirmation: both rows remain while the dialog is up.
        assertEquals(2, Backend.addressesOf(PHONE).size)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Both Backend and the adapter must drop to one row, so the list is refreshed after the
        // delete as well.
        idleUntil(stepMs = 16) { Backend.addressesOf(PHONE).size == 1 && rv.adapter!!.itemCount == 1 }

        // Picking a row writes its name and a set flag into app_prefs and returns the same name as
        // the result.
        row(rv, "Work").performClick()
        val prefs = select.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        assertEquals("Work", prefs.getString("location_name", null))
        assertTrue(prefs.getBoolean("location_set", false))
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        assertEquals("Work", shadowOf(select).resultIntent.getStringExtra("location_name"))
    }

    @Test
    fun addAddressFromMapResultRefusesFiveDigitPincodeThenEditChangesIt() {
        signedIn()
        val select = Robolectric.buildActivity(SelectLocationActivity::class.java).setup().get()
        select.findViewById<View>(R.id.inc_add_new).performClick()
        val mapRequest = started(select)
        assertEquals(MapLocationActivity::class.java.name, mapRequest.component?.className)
        // The map result is supplied by hand with a five-digit pincode, 50003, which the add
        // screen must refuse.
        shadowOf(select).receiveResult(mapRequest, Activity.RESULT_OK, Intent().putExtra("latitude", 17.41)
            .putExtra("longitude", 78.44).putExtra("address", "Road 12, Banjara Hills").putExtra("city", "Hyderabad")
            .putExtra("state", "Telangana").putExtra("pincode", "50003"))
        val addRequest = started(select)
        val add = Robolectric.buildActivity(AddEditAddressActivity::class.java, addRequest).setup().get()
        mapOf(R.id.et_name to "Asha", R.id.et_phone to "9876500000", R.id.et_address_line2 to "Flat 4B",
            R.id.et_landmark to "Near park", R.id.et_delivery_instructions to "Ring twice")
            .forEach { (id, text) -> add.findViewById<EditText>(id).setText(text) }
        add.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("Pincode must be 6 digits.", ShadowToast.getTextOfLatestToast())
        assertTrue(Backend.addressesOf(PHONE).isEmpty())

        add.findViewById<EditText>(R.id.et_pincode).setText("500032")
        add.findViewById<View>(R.id.btn_save).performClick()
        idleUntil { add.isFinishing }
        // No label was typed, so "Home" is what the form saves; the map extras and the typed
        // fields all land in one row.
        assertEquals(listOf("Home", "Asha", "9876500000", "Road 12, Banjara Hills", "Flat 4B", "Near park", "Hyderabad",
            "Telangana", "500032", "17.41", "78.44", "Ring twice"),
            Backend.addressesOf(PHONE).single().values("label", "name", "phone", "address_line1", "address_line2", "landmark",
                "city", "state", "pincode", "lat", "lng", "delivery_instructions"))

        shadowOf(select).receiveResult(addRequest, shadowOf(add).resultCode, null)
        menu(select.findViewById(R.id.rv_saved_addresses), "Home", R.id.menu_edit)
        val edit = Robolectric.buildActivity(AddEditAddressActivity::class.java, started(select)).setup().get()
        // The edit form fills in later; the name field showing the saved value marks that the row
        // has been loaded.
        idleUntil { edit.findViewById<EditText>(R.id.et_name).text.toString() == "Asha" }
        edit.findViewById<EditText>(R.id.et_landmark).setText("Opp. temple")
        edit.findViewById<View>(R.id.btn_save).performClick()
        idleUntil { edit.isFinishing }
        // The row count stays at one and the pincode is unchanged, so editing updates the row
        // rather than adding one.
        assertEquals(listOf("Opp. temple", "500032"), Backend.addressesOf(PHONE).single().values("landmark", "pincode"))
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
    }
}
