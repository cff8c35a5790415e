/*
 * Checks ProfileActivity's display and its up navigation. Name, surname and picture are set
 * through SessionManager before the activity is built. The shown image's width is compared with
 * the source's shorter side, since the picture is cropped to its inscribed circle. Up goes to
 * LoginActivity by default, or to MainActivity with clear-top and single-top when the intent
 * carries "origin" = 1.
 */
package com.dordanor.geapp;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.dordanor.geapp.helper.SessionManager;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the bitmap in the profile image view; the drawable must be a BitmapDrawable.
     */
    private static Bitmap shown(ProfileActivity profile) {
        return ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.profile_image_user)).getDrawable()).getBitmap();
    }

    @Test
    public void showsNameSurnameAndPictureThenUpGoesToLogin() {
        SessionManager session = new SessionManager(app);
        session.updateName("Ana");
        session.updateSurname("Pérez");

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        assertEquals("Ana", ((EditText) profile.findViewById(R.id.profile_edit_name)).getText().toString());
        assertEquals("Pérez", ((EditText) profile.findViewById(R.id.profile_edit_surname)).getText().toString());
        // The picture, the placeholder until the user has one, cropped to its inscribed circle
        Bitmap placeholder = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_no_profile_image);
        // A circle crop is as wide as the source's shorter side, so the shown width equals
        // min(width, height) of the placeholder.
        assertEquals(Math.min(placeholder.getWidth(), placeholder.getHeight()), shown(profile).getWidth());
        shadowOf(profile).clickMenuItem(android.R.id.home);
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsThePictureStoredOnTheDevice() throws Exception {
        // At 40x30 the crop width is 30, the shorter side. That proves the stored picture is
        // shown, not the placeholder.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = app.openFileOutput("me.png", 0)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new SessionManager(app).updateImage("me.png", true);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        assertEquals(30, shown(profile).getWidth());
    }

    @Test
    public void upGoesToMainWhenOpenedFromIt() {
        // "origin" = 1 is the extra the main screen's drawer adds when opening the profile.
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("origin", 1);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();

        shadowOf(profile).clickMenuItem(android.R.id.home);
        Intent main = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
    }
}
