/*
 * Tests the feedback and contact screens against the stub backend from AppTestCase and a stub
 * object store. Before each test, the store is started and emptied, then the client is
 * initialised. The feedback test first sends with no text and expects a refusal. It then returns a
 * picked JPEG through a simulated pick result, sends text, and checks the backend row and the
 * uploaded bytes. The contact test seeds a QR image in the store and checks that the screen shows
 * it.
 */
package com.solderio.egg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderio.egg.network.MyOssClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import stubs.Oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackContactTest extends AppTestCase {
    private Oss oss;

    @Before
    public void connectOss() {
        oss = Oss.start();
        // Emptied before init so that uploads from earlier tests cannot match a key here.
        oss.objects.clear();
        MyOssClient.init();
        // Lets anything queued by the client's init run before the test starts.
        idle();
    }

    /**
     * Encodes a 4x4 bitmap as JPEG at quality 90. The upload check calls this a second time and
     * compares bytes, so it relies on identical input encoding to identical bytes. The width of 4
     * is what the contact test asserts.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private FeedbackActivity feedbackFromHomeMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The feedback entry sits in the sliding menu, so the left header button must open the
        // menu first.
        main.findViewById(R.id.main_header_left_button).performClick();
        main.findViewById(R.id.main_feedback).performClick();
        return next(main, FeedbackActivity.class);
    }

    @Test
    public void feedbackRefusesNoTextThenSendsItAndUploadsThePickedPicture() throws IOException {
        signIn();
        FeedbackActivity feedback = feedbackFromHomeMenu();
        feedback.findViewById(R.id.upload_button).performClick();
        idle();
        // Empty feedback text is refused with a toast, and nothing reaches the backend.
        assertEquals("反馈内容不能为空", toast());
        // Read under the backend's lock, as every backend access in these tests is.
        synchronized (backend) {
            assertTrue(backend.feedbacks.isEmpty());
        }

        feedback.findViewById(R.id.upload_imgview).performClick();
        // Tapping the image starts a pick-for-result. The result is fed back with a file URI in
        // the app cache, as a gallery would return it.
        Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(jpeg());
        }
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("温度偏高");
        feedback.findViewById(R.id.upload_button).performClick();
        // Sending is asynchronous, so idle until the success toast appears.
        idleUntil(() -> "上传成功".equals(toast()));
        assertEquals("上传成功", toast());
        assertTrue(feedback.isFinishing());
        Map<String, String> sent;
        synchronized (backend) {
            sent = backend.feedbacks.get(0);
        }
        assertEquals(USER, sent.get("username"));
        assertEquals("温度偏高", sent.get("text"));
        // The object key is the part of the returned URL starting at "feedback/". The stored
        // object must hold the picked JPEG's bytes.
        String key = sent.get("url").substring(sent.get("url").indexOf("feedback/"));
        assertArrayEquals(jpeg(), oss.get(MyOssClient.BUCKET_NAME, key));
    }

    @Test
    public void aboutRowOpensContactWithTheQrCodeFromOss() {
        signIn();
        // Seeded before the screen opens, because the screen fetches the code when it is created.
        oss.put(MyOssClient.BUCKET_NAME, "code/code.jpg", jpeg());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_about).performClick();
        ContactActivity contact = next(setting, ContactActivity.class);
        assertEquals("联系我们", ((TextView) contact.findViewById(R.id.header_title)).getText().toString());
        // Lets the image download and decode. A bitmap 4 pixels wide shows that the seeded JPEG
        // was the one loaded.
        idle();
        ImageView qr = contact.findViewById(R.id.qr_code);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        assertEquals(4, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
    }
}
