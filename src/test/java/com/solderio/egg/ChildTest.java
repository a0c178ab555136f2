/*
 * Drives the child-profile screens end to end under Robolectric against an in-process backend and
 * object store. It covers adding a child after the first login, checking the add form, editing,
 * choosing the default, deleting, and showing the profile. Helpers seed the backend (addChild),
 * open each screen from the intent the previous screen started (open), turn the popup wheel
 * pickers (pick), and lay out the child list so rows can be found by nickname (layout, row). Every
 * read or write of backend is made inside synchronized (backend).
 */
package com.solderio.egg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.MyOssClient;
import com.solderio.egg.utils.TimeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.Oss;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChildTest extends AppTestCase {

    /** Another, not default child of the signed-in user on the backend. */
    private void addChild(String childId, String name) {
        // Copies the entry stored under "100" and overrides only the id, name, sex and default
        // flag. The new child therefore shares that child's birthday, height, weight and blood
        // type, which is why its row later shows the age for "2024-3-5".
        synchronized (backend) {
            Map<String, String> other = new HashMap<>(backend.children.get("100"));
            other.put("childId", childId);
            other.put("childName", name);
            other.put("sex", "girl");
            other.put("isDefault", "0");
            backend.children.put(childId, other);
        }
    }

    /**
     * Checks that the intent names the expected activity before building it, then runs the full
     * create/start/resume setup and drains what setup queued with idle().
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the picker behind a row, turns its visible wheels to the values given, and confirms. */
    private void pick(Activity screen, int container, int... values) {
        // The popup is taken as the latest one the application recorded; its content view holds
        // the confirm control at child 0 and the wheel container at child 1.
        screen.findViewById(container).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup root = (ViewGroup) popup.getContentView();
        ViewGroup wheels = (ViewGroup) root.getChildAt(1);
        // i walks every child of the wheel container while v counts the values used, and only
        // visible NumberPickers take a value. For the height row, values 75, 5 set the first
        // visible wheel to 75 and the second to 5; values beyond the visible wheels are ignored.
        for (int i = 0, v = 0; i < wheels.getChildCount() && v < values.length; i++) {
            if (wheels.getChildAt(i) instanceof NumberPicker && wheels.getChildAt(i).getVisibility() == View.VISIBLE) {
                ((NumberPicker) wheels.getChildAt(i)).setValue(values[v++]);
            }
        }
        // Confirm comes last, so the screen reads wheels that are already set.
        root.getChildAt(0).performClick();
    }

    private String text(Activity screen, int id) {
        // EditText ids work here too, since EditText extends TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Compares each laid-out row's nickname exactly and returns the first match, or null when none
     * matches.
     */
    private View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.item_child_nickname)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Measures and lays out the list at a fixed 480 by 800 pixels so it creates and binds its row
     * views. getChildCount and row() see only rows made by a layout pass, so this is called again
     * after the data changes.
     */
    private ListView layout(ChildListActivity screen) {
        ListView list = screen.findViewById(R.id.child_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Registers USER with a password, signs in through the login form, expects the prompt to add a
     * child first, then opens the add-child screen that the login started.
     */
    private AddChildActivity addFromLogin() {
        synchronized (backend) {
            backend.users.put(USER, "secret");
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_edittext)).setText(USER);
        ((EditText) login.findViewById(R.id.login_password_edittext)).setText("secret");
        login.findViewById(R.id.login_submit).performClick();
        idle();
        assertEquals("请先添加孩子", toast());
        return open(AddChildActivity.class, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void addingAChildAfterLoginSavesItWithItsAvatarAndOffersTheDevice() throws Exception {
        // The object store stub starts before MyOssClient.init(), and idle() drains the client's
        // setup before any upload.
        Oss oss = Oss.start();
        MyOssClient.init();
        idle();
        AddChildActivity add = addFromLogin();

        add.findViewById(R.id.add_child_avatar_upload).performClick();
        // The avatar button must start the image selector for a result. The test answers that
        // request itself with a temp file path in "outputList".
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("com.yongchun.library.view.ImageSelectorActivity", chooser.getComponent().getClassName());
        File photo = File.createTempFile("avatar", ".jpg");
        // These exact bytes are compared with the stored object at the end.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), bytes);
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("outputList", new ArrayList<>(Arrays.asList(photo.getPath()))));

        ((EditText) add.findViewById(R.id.add_child_nickname)).setText(" 米粒 ");
        // Birthday wheels 2023, 11, 9 show "2023-11-09" and are sent as "2023", "11", "09". Gender
        // 1 is sent as "girl". Height wheels 75 and 5 become "75.5", weight 9 and 8 become "9.8",
        // and blood index 3 becomes "AB".
        pick(add, R.id.add_child_birthday_container, 2023, 11, 9);
        pick(add, R.id.add_child_gender_container, 1);
        pick(add, R.id.add_child_height_container, 75, 5);
        pick(add, R.id.add_child_weight_container, 9, 8);
        pick(add, R.id.add_child_blood_container, 3);
        assertEquals("2023-11-09", text(add, R.id.add_child_birthday));
        add.findViewById(R.id.add_child_submit).performClick();
        idleUntil(add::isFinishing);    // the child's reply, then the avatar upload on the OSS worker

        Map<String, String> child;
        synchronized (backend) {
            // The user had no children, so the single child is the one just added; it is saved
            // with isDefault "1" and its id is stored locally as the default child.
            assertEquals(1, backend.children.size());
            child = backend.children.values().iterator().next();
        }
        // The nickname typed with surrounding spaces is stored trimmed.
        assertEquals("米粒", child.get("childName"));
        assertEquals(USER, child.get("username"));
        assertEquals("girl", child.get("sex"));
        assertEquals("2023/11/09", child.get("year") + "/" + child.get("month") + "/" + child.get("day"));
        assertEquals("75.5 9.8 AB 1", child.get("height") + " " + child.get("weight") + " " + child.get("bloodType") + " " + child.get("isDefault"));
        assertEquals(child.get("childId"), SharedPrefsManager.getStringPreference(add, "PREF_DEFAULT_CHILD_ID"));
        // The object key is "portrait/<childId>.jpg", built from the id in the backend's reply.
        assertArrayEquals(bytes, oss.get(MyOssClient.BUCKET_NAME, "portrait/" + child.get("childId") + ".jpg"));
        assertEquals("上传成功", toast());
        assertTrue(add.isFinishing());
        // first run, no device bound yet: the Bluetooth screen comes next
        assertEquals(BluetoothManagerActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // Read with a default of true, so an absent key would fail this check.
        assertFalse(SharedPrefsManager.getBooleanPreference(add, "PREF_FIRST_START", true));
    }

    @Test
    public void addChecksEachFieldInOrderAndSendsNothingUntilAllAreSet() {
        signIn();
        // With both guard flags on, the add button asks for confirmation instead of opening the
        // form.
        SharedPrefsManager.setBooleanPreference(app, "PREF_SLEEP_GUARD", true);
        SharedPrefsManager.setBooleanPreference(app, "PREF_REMOTE_MONITOR_OPEN", true);
        ChildListActivity list = open(ChildListActivity.class, new Intent(app, ChildListActivity.class));
        list.findViewById(R.id.child_bottom).performClick();
        shadowOf(getMainLooper()).idle();
        // No activity may start before the dialog is answered.
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("检测到正在守护睡眠，添加孩子将关闭守护，您确定继续操作？",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(SharedPrefsManager.getBooleanPreference(app, "PREF_SLEEP_GUARD", true));
        assertFalse(SharedPrefsManager.getBooleanPreference(app, "PREF_REMOTE_MONITOR_OPEN", true));     // else it asks again
        Intent intent = shadowOf(list).getNextStartedActivity();
        // A child added from the list is sent as not default; the final checks confirm that "100"
        // stays default.
        assertEquals("0", intent.getStringExtra("isDefault"));
        AddChildActivity add = open(AddChildActivity.class, intent);

        // The messages follow form order, one per submit. Each pass submits, checks the toast for
        // the first empty field, then fills only that field, so the next submit must report the
        // next field.
        String[] messages = {"宝贝昵称不能为空", "宝贝生日不能为空", "宝贝性别不能为空", "宝贝身高不能为空", "宝贝体重不能为空", "宝贝血型不能为空"};
        ((EditText) add.findViewById(R.id.add_child_nickname)).setText("   ");
        for (int i = 0; i < messages.length; i++) {
            add.findViewById(R.id.add_child_submit).performClick();
            assertEquals(messages[i], toast());
            // The sixth pass fills nothing, so blood type stays empty and nothing may be sent yet.
            switch (i) {
                case 0: ((EditText) add.findViewById(R.id.add_child_nickname)).setText("乐乐"); break;
                case 1: pick(add, R.id.add_child_birthday_container, 2022, 1, 20); break;
                case 2: pick(add, R.id.add_child_gender_container, 0); break;
                case 3: pick(add, R.id.add_child_height_container, 90, 0); break;
                case 4: pick(add, R.id.add_child_weight_container, 12, 0); break;
                default: break;
            }
        }
        // After six refused submits, only the signed-in user's child "100" exists.
        idle();
        synchronized (backend) {
            assertEquals(1, backend.children.size());
        }
        pick(add, R.id.add_child_blood_container, 2);
        add.findViewById(R.id.add_child_submit).performClick();
        idle();
        assertEquals("添加孩子成功", toast());
        assertTrue(add.isFinishing());
        synchronized (backend) {
            // The new child gets id "1" and is saved as not default, while "100" keeps isDefault
            // "1".
            assertEquals("0", backend.children.get("1").get("isDefault"));
            assertEquals("1", backend.children.get("100").get("isDefault"));
        }
    }

    @Test
    public void editingAChildFromTheListSavesItAndRefreshesTheList() {
        signIn();
        ChildListActivity screen = open(ChildListActivity.class, new Intent(app, ChildListActivity.class));
        // The header button switches the list into edit mode, which shows each row's edit and
        // delete controls.
        screen.findViewById(R.id.header_right_button).performClick();
        View row = row(layout(screen), "豆豆");
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_child_operate_container).getVisibility());
        row.findViewById(R.id.item_child_edit).performClick();
        EditChildActivity edit = open(EditChildActivity.class, shadowOf(screen).getNextStartedActivity());

        assertEquals("豆豆", text(edit, R.id.add_child_nickname));
        // The stored birthday appears unpadded, "2024-3-5", unlike the add form's "2023-11-09".
        assertEquals("2024-3-5", text(edit, R.id.add_child_birthday));
        assertEquals("80 10 A", text(edit, R.id.add_child_height) + " " + text(edit, R.id.add_child_weight) + " " + text(edit, R.id.add_child_blood));
        // A visible boy_set means the stored sex was loaded as boy; clicking girl_unset switches
        // it to "girl".
        assertEquals(View.VISIBLE, edit.findViewById(R.id.boy_set).getVisibility());

        ((EditText) edit.findViewById(R.id.add_child_nickname)).setText("豆豆宝");
        edit.findViewById(R.id.girl_unset).performClick();
        // Weight wheels 11 and 2 become "11.2". Height and birthday are left as loaded and must
        // come back unchanged.
        pick(edit, R.id.add_child_weight_container, 11, 2);
        edit.findViewById(R.id.add_child_submit).performClick();
        idle();

        assertEquals("修改孩子成功", toast());
        assertTrue(edit.isFinishing());
        synchronized (backend) {
            Map<String, String> child = backend.children.get("100");
            assertEquals("豆豆宝 girl 11.2 80 2024-3-5 1", child.get("childName") + " " + child.get("sex") + " " + child.get("weight")
                    + " " + child.get("height") + " " + child.get("year") + "-" + child.get("month") + "-" + child.get("day") + " " + child.get("isDefault"));
        }
        // The list screen, still open under the form, shows the new nickname after a fresh layout.
        assertTrue(row(layout(screen), "豆豆宝") != null);
    }

    @Test
    public void checkingAChildInTheListMakesItTheDefault() {
        signIn();
        addChild("101", "乐乐");
        ChildListActivity screen = open(ChildListActivity.class, new Intent(app, ChildListActivity.class));
        ListView list = layout(screen);
        // Two rows: "100" ("豆豆") and the child added above.
        assertEquals(2, list.getChildCount());
        View second = row(list, "乐乐");
        // The birthday cell joins the age computed from the copied "2024-3-5" with a zodiac label.
        // The gender cell shows the girl label set by addChild.
        assertEquals(TimeUtil.getAge("2024-3-5") + " 双鱼座", ((TextView) second.findViewById(R.id.item_child_birthday)).getText().toString());
        assertEquals("女宝宝", ((TextView) second.findViewById(R.id.item_child_gender)).getText().toString());
        assertTrue(((RadioButton) row(list, "豆豆").findViewById(R.id.item_child_switch)).isChecked());

        ((RadioButton) second.findViewById(R.id.item_child_switch)).setChecked(true);
        idle();
        synchronized (backend) {
            // Only one child stays default: "101" becomes "1", "100" drops to "0", and the stored
            // default id follows.
            assertEquals("1", backend.children.get("101").get("isDefault"));
            assertEquals("0", backend.children.get("100").get("isDefault"));
        }
        assertEquals("101", SharedPrefsManager.getStringPreference(app, "PREF_DEFAULT_CHILD_ID"));
        // Rows are laid out again so the radios reflect the updated data.
        list = layout(screen);
        assertFalse(((RadioButton) row(list, "豆豆").findViewById(R.id.item_child_switch)).isChecked());
        assertTrue(((RadioButton) row(list, "乐乐").findViewById(R.id.item_child_switch)).isChecked());
    }

    @Test
    public void deletingAChildAsksFirstAndTheDefaultOneCannotBeDeleted() {
        signIn();
        addChild("101", "乐乐");
        ChildListActivity screen = open(ChildListActivity.class, new Intent(app, ChildListActivity.class));
        screen.findViewById(R.id.header_right_button).performClick();
        ListView list = layout(screen);

        // Deleting the default child is refused with a toast and opens no dialog.
        row(list, "豆豆").findViewById(R.id.item_child_delete).performClick();
        assertEquals("默认孩子不能删除", toast());
        assertNull(ShadowDialog.getLatestDialog());

        // A non-default child needs a prompt first. Confirming it sends the delete, closes the
        // dialog and leaves only "100".
        row(list, "乐乐").findViewById(R.id.item_child_delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定删除孩子？", ((TextView) ask.findViewById(R.id.dialog_prompt_title)).getText().toString());
        ask.findViewById(R.id.dialog_prompt_confirm).performClick();
        idle();
        assertFalse(ask.isShowing());
        synchronized (backend) {
            assertEquals("[100]", backend.children.keySet().toString());
        }
        list = layout(screen);
        assertEquals(1, list.getChildCount());
        assertTrue(row(list, "豆豆") != null);
    }

    @Test
    public void deletingAChildKeepsTheDefaultPickedBefore() {
        signIn();
        addChild("101", "乐乐");
        addChild("102", "米粒");
        ChildListActivity screen = open(ChildListActivity.class, new Intent(app, ChildListActivity.class));
        ((RadioButton) row(layout(screen), "米粒").findViewById(R.id.item_child_switch)).setChecked(true);
        idle();
        layout(screen);
        screen.findViewById(R.id.header_right_button).performClick();
        // "100" is no longer the default, so its delete is allowed and goes through the confirm
        // dialog.
        row(layout(screen), "豆豆").findViewById(R.id.item_child_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_prompt_confirm).performClick();
        idle();
        layout(screen);     // the rows are bound again to the children left, each row to another child
        idle();
        synchronized (backend) {
            assertEquals("[101, 102]", backend.children.keySet().toString());
            // After the deletion and rebinding, "102" alone stays default and the local default id
            // is still "102".
            assertEquals("0 1", backend.children.get("101").get("isDefault") + " " + backend.children.get("102").get("isDefault"));
        }
        assertEquals("102", SharedPrefsManager.getStringPreference(app, "PREF_DEFAULT_CHILD_ID"));
    }

    @Test
    public void profileFromTheHomeHeaderShowsTheDefaultChild() {
        signIn();
        addChild("101", "乐乐");
        // A 7 by 5 bitmap is stored as PNG bytes under the "100" portrait key. The width of 7
        // checked later proves the shown image came from this object.
        Bitmap avatar = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        Oss.start().put(MyOssClient.BUCKET_NAME, "portrait/100.jpg", png.toByteArray());
        MyOssClient.init();
        idle();
        // The home header's right button opens the profile of the default child "100", not of
        // "101".
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_header_right_button).performClick();
        BabyInfoActivity info = open(BabyInfoActivity.class, shadowOf(main).getNextStartedActivity());

        assertEquals("豆豆", text(info, R.id.baby_info_name));
        assertEquals("2024-3-5", text(info, R.id.baby_info_birthday));
        assertEquals("80cm 10kg A型", text(info, R.id.baby_info_height) + " " + text(info, R.id.baby_info_weight) + " " + text(info, R.id.baby_info_blood_type));
        // The avatar arrives after the screen opens, so pending work is drained before reading the
        // image view.
        idle();
        Drawable shown = ((ImageView) info.findViewById(R.id.baby_info_avatar)).getDrawable();
        assertEquals(7, ((BitmapDrawable) shown).getBitmap().getWidth());
        info.findViewById(R.id.baby_info_manage).performClick();
        assertEquals(ChildListActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // edit_cur_child opens the edit form prefilled with the default child.
        info.findViewById(R.id.edit_cur_child).performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        assertEquals("豆豆", ((EditText) open(EditChildActivity.class, edit).findViewById(R.id.add_child_nickname)).getText().toString());
    }

    /**
     * Presigns a 60-second link to one portrait and reads its "security-token" query parameter.
     */
    private String token() throws Exception {
        return Uri.parse(MyOssClient.getOSS().presignConstrainedObjectURL(MyOssClient.BUCKET_NAME, "portrait/100.jpg", 60))
                .getQueryParameter("security-token");
    }

    @Test
    public void storageUsedAgainSignsWithAFreshlyFetchedToken() throws Exception {
        signIn();
        Oss.start();
        MyOssClient.init();
        idle();
        // Takes the token before the list opens. Every row signs a link for its avatar, and the
        // token afterwards must differ from this one.
        String before = token();
        layout(open(ChildListActivity.class, new Intent(app, ChildListActivity.class)));   // each row signs its avatar's link
        idle();
        assertNotEquals(before, token());
    }
}
