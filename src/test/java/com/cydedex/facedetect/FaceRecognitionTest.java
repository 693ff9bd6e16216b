/*
 * Drives the face recognition flow under Robolectric against the server that ServerRule provides.
 * One test registers an unregistered face group through the add, select and tag screens. Another
 * renames a registered person from its profile, is refused when deleting the person's only photo,
 * and starts the camera and then the crop. A third checks that a rename the server refuses shows
 * the failure toast. The tests read their results from the server's face_people table through
 * person(), and call() reaches the server API directly as a setup shortcut. Each screen is built
 * from the Intent the previous one started, which next() finds, so the screens must be followed in
 * order.
 */
package com.cydedex.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.facedetect.dredge.FaceRecognitionFragment;
import com.cydedex.facedetect.edit.FaceNameEditFragment;
import com.cydedex.facedetect.register.FaceDectectAddActivity;
import com.cydedex.facedetect.register.FaceDectectTagActivity;
import com.cydedex.facedetect.register.FaceSelectActivity;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Face recognition, from the Me tab's entry to a registered person and its profile. */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionTest {
    @Rule public ServerRule rule = new ServerRule();

    /** A form post to the server with the signed-in user's token. */
    private JSONObject call(String path, String... params) throws Exception {
        // The token comes first so the post goes out as the user that loginDemo signed in, so a
        // login must happen before call().
        StringBuilder form = new StringBuilder("tokenid=" + AccountManager2.getTokenId());
        // Params are read as name/value pairs, two at a time, and an odd count indexes past the
        // end and throws. For example, call("/face/facedelete", "flag", "0", "people_id", id)
        // builds "tokenid=…&flag=0&people_id=…". Only the values are URL-encoded.
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return rule.admin(path, form.toString());
    }

    /**
     * Asserts that exactly one person is registered, so the first key of the table object is its
     * only entry.
     */
    private JSONObject person() throws Exception {
        JSONObject people = rule.table("face_people");
        assertEquals(1, people.length());
        return people.getJSONObject(people.keys().next());
    }

    private static Intent next(Activity from) {
        // The one-element array lets the lambda keep the intent it found, because a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it answers, so the lambda stores the first
        // non-null one instead of polling again for it.
        ServerRule.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void tap(View loadingBtn) {
        // The click goes to the loading_btn_txt child, not to the view that was passed in.
        loadingBtn.findViewById(R.id.loading_btn_txt).performClick();
    }

    /** The face recognition screen as the Me tab's entry opens it. */
    private static Activity recognition() {
        // The screen is a StandardActivity, and the extra_fragment extra tells it which fragment
        // class to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
        intent.putExtra("extra_fragment", FaceRecognitionFragment.class);
        return Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
    }

    private static View layOut(RecyclerView list) {
        // Measuring and laying out the list at 1080 by 1920 makes it bind its rows, so the first
        // row can be clicked. getChildAt(0) answers null if no row was bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    @Test
    public void unknownFaceIsRegisteredUnderATypedName() throws Exception {
        ServerRule.loginDemo();
        Activity host = recognition();
        View add = host.findViewById(R.id.btn_add);
        // The add button is tapped only once it is visible.
        ServerRule.idleUntil(() -> add.getVisibility() == View.VISIBLE);
        tap(add);

        FaceDectectAddActivity groups = Robolectric.buildActivity(FaceDectectAddActivity.class, next(host)).setup().get();
        // Clicking the first face group row opens the photo selection for that group.
        layOut(groups.findViewById(R.id.mRc_Face)).performClick();

        FaceSelectActivity select = Robolectric.buildActivity(FaceSelectActivity.class, next(groups)).setup().get();
        GridView photos = select.findViewById(R.id.mGv);
        // The first photo cell is built through the grid's adapter rather than taken from the
        // grid's children, and clicking its image picks it.
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.mIv).performClick();
        tap(select.findViewById(R.id.btn_next));

        FaceDectectTagActivity tag = Robolectric.buildActivity(FaceDectectTagActivity.class, next(select)).setup().get();
        ((EditText) tag.findViewById(R.id.mEt_name)).setText(" Alice ");
        tap(tag.findViewById(R.id.btn_next));
        // The server is read only after the tag screen has finished.
        ServerRule.idleUntil(tag::isFinishing);
        assertEquals("Alice", person().getString("face_name"));
    }

    @Test
    public void profileRenamesThePersonAndKeepsItsLastInstance() throws Exception {
        // registerAlice writes straight to the server, skipping the UI registration.
        registerAlice();
        Activity host = recognition();
        GridView portraits = host.findViewById(R.id.mGvPortrait);
        // Once loaded, the portrait grid holds exactly the one registered person.
        ServerRule.idleUntil(() -> portraits.getAdapter().getCount() == 1);
        portraits.getAdapter().getView(0, null, portraits).findViewById(R.id.mIv_portrait).performClick();

        StandardActivity profile = Robolectric.buildActivity(StandardActivity.class, next(host)).setup().get();
        profile.findViewById(R.id.tti_name).performClick();
        // The rename fragment has appeared once the profile activity can find iet_editname.
        ServerRule.idleUntil(() -> profile.findViewById(R.id.iet_editname) != null);
        View rename = profile.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
        ((EditText) rename.findViewById(R.id.iet_editname).findViewById(R.id.edit_text)).setText("Alicia");
        rename.findViewById(R.id.text_right).performClick();
        // Waits both for the rename screen to close and for the profile's name row to show the new
        // name, and only then checks the server.
        ServerRule.idleUntil(() -> profile.findViewById(R.id.iet_editname) == null
                && "Alicia".equals(((TextTextItemView) profile.findViewById(R.id.tti_name)).getValueView().getText().toString()));
        assertEquals("Alicia", person().getString("face_name"));

        // Edit mode shows checkboxes on the instance list. Deleting the only instance is refused
        // with a toast, and the server still holds one face_url.
        profile.findViewById(R.id.tv_edit).performClick();
        ((CheckBox) layOut(profile.findViewById(R.id.face_recyclerview)).findViewById(R.id.cb)).performClick();
        profile.findViewById(R.id.tv_delete).performClick();
        assertEquals("keep at least one instance", ShadowToast.getTextOfLatestToast());
        assertEquals(1, person().getJSONArray("face_url").length());

        // a new photo: the camera writes to EXTRA_OUTPUT and answers with an Intent without data
        profile.findViewById(R.id.sd_face).performClick();
        // The photo source picker is a popup window, and its take-photo row starts the camera.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_take_photo).performClick();
        Intent camera = next(profile);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The crop must start as soon as the result arrives, with no idling, and must work on the
        // same Uri the camera was told to write to.
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertNotNull("no crop started", crop);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
    }

    /** Logs in and registers the first unregistered face group as Alice. */
    private void registerAlice() throws Exception {
        ServerRule.loginDemo();
        // facerecognition answers data.noregfacemember, the groups not yet registered. The first
        // group's face_id and face_url arrays go back to facereg as JSON text.
        JSONObject group = call("/face/facerecognition").getJSONObject("data").getJSONArray("noregfacemember").getJSONObject(0);
        call("/face/facereg", "face_id", group.getJSONArray("face_id").toString(),
                "img_url", group.getJSONArray("face_url").toString(), "face_name", "Alice");
    }

    /** A rename the server refuses (the person was deleted from another phone meanwhile) is told as failed. */
    @Test
    public void refusedRenameIsToldAsFailed() throws Exception {
        registerAlice();
        // the rename screen as the profile's name row opens it
        FaceSearchResult.FaceSearchData.RegisteredFace face = new FaceSearchResult.FaceSearchData.RegisteredFace();
        face.setPeople_id(person().getString("people_id"));
        face.setFace_name("Alice");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
        intent.putExtra("extra_fragment", FaceNameEditFragment.class);
        intent.putExtra("face_item", face);
        StandardActivity rename = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        // The person is deleted on the server after the screen has opened, with flag 0, so the
        // rename request meets a person that is gone.
        call("/face/facedelete", "flag", "0", "people_id", face.getPeople_id());
        ((EditText) rename.findViewById(R.id.iet_editname).findViewById(R.id.edit_text)).setText("Alicia");
        // Toasts from earlier steps are cleared, so the wait below sees only the rename's answer.
        ShadowToast.reset();
        rename.findViewById(R.id.text_right).performClick();
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(rename.getString(R.string.usererr_nice_filed), ShadowToast.getTextOfLatestToast());
    }
}
