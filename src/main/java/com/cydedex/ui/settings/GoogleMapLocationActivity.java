/*
 * Opens the Play services place picker as soon as it is created and hands the picked place back to
 * its caller. The caller receives RESULT_OK with the place's coordinates, name and address under
 * the "latlng", "name" and "address" extras. When no data comes back, the activity finishes
 * without setting a result.
 */
package com.cydedex.ui.settings;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

public class GoogleMapLocationActivity extends BaseActivity {

    public static final int PLACE_PICKER_REQUEST = 0x99;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_google_map_location);
        openPlacePicker();
    }

    private void openPlacePicker() {
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

        try {
            // If Play services are missing or need repair, the exception is printed and the picker
            // does not open.
            startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLACE_PICKER_REQUEST) {

            if (null == data) {
                finish();
                return;
            }

            Place place = PlacePicker.getPlace(this, data);

            Intent intent = new Intent();
            if (null != place) {
                intent.putExtra("latlng", place.getLatLng());
                intent.putExtra("name", place.getName());
                intent.putExtra("address", place.getAddress());
            }
            // RESULT_OK is set even when no place was resolved; the intent then carries no extras,
            // so callers must check each extra.
            setResult(RESULT_OK, intent);

            finish();
        }
    }
}
