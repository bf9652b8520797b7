/*
 * Loads the user's profile and shop settings from the private "UserDetails" preferences once, in
 * the constructor, and serves them through plain getters. The values are a snapshot: writes made
 * to the preferences after construction show up only in a new instance. Any missing key reads as
 * an empty string, except lat and lng, which fall back to other keys and then to fixed
 * coordinates.
 */
package com.evvenix.android.evvenix.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUserDetails {

    private String uid, name, xtag, mail, mobile, doorNo, apartmentName, address1, address2,
            landmark, locality, city, state, country, pin, lat, lng, user_type, shop_id, invoicenotes;
    /**
     * ConfigApiUrls.domainName with a trailing slash.
     */
    private String domain = ConfigApiUrls.domainName + "/";
    private Context context;

    public SharedPreferencesUserDetails(Context this_context){
        context = this_context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("uid", "");
        name = sharedPreferences.getString("name", "");
        xtag = sharedPreferences.getString("xtag", "");
        mail = sharedPreferences.getString("mail", "");
        mobile = sharedPreferences.getString("mobile", "");
        // Preference keys here and below differ from the field names ("door_no",
        // "appartment_name", "shop_id_user") and must match the keys the writer uses.
        doorNo = sharedPreferences.getString("door_no", "");
        apartmentName = sharedPreferences.getString("appartment_name", "");
        address1 = sharedPreferences.getString("address1", "");
        address2 = sharedPreferences.getString("address2", "");
        landmark = sharedPreferences.getString("landmark", "");
        locality = sharedPreferences.getString("locality", "");
        city = sharedPreferences.getString("city", "");
        state = sharedPreferences.getString("state", "");
        country = sharedPreferences.getString("country", "");
        pin = sharedPreferences.getString("pin", "");
        // Lookup order is "lat", then "currentLat", then the fixed string. For example, with no
        // "lat" and "currentLat" set to "13.0", lat becomes "13.0"; with neither key it becomes
        // "12.9218102". lng follows the same chain with its own keys.
        lat = sharedPreferences.getString("lat", sharedPreferences.getString("currentLat", "12.9218102"));
        lng = sharedPreferences.getString("lng", sharedPreferences.getString("currentLng", "77.5873682"));
        user_type = sharedPreferences.getString("user_type", "");
        shop_id = sharedPreferences.getString("shop_id_user", "");
        invoicenotes = sharedPreferences.getString("invoicenotes", "");
    }

    public String getUid() {
        return uid;
    }

    public String getXtag() {
        return xtag;
    }

    public String getName() {
        return name;
    }

    public String getMail() {
        return mail;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDoorNo() {
        return doorNo;
    }

    public String getApartmentName() {
        return apartmentName;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getLandmark() {
        return landmark;
    }

    public String getLocality() {
        return locality;
    }

    public String getCity() {
        return city;
    }

    public String getPin() {
        return pin;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getDomain() {
        return domain;
    }

    public String getUserType() {
        return user_type;
    }

    public String getShopId() {
        return shop_id;
    }

    public String getInvoicenotes(){ return invoicenotes;}

}
