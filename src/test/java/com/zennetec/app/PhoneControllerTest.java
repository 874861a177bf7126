/*
 * Tests PhoneController directly and through ApiRouter's phone and APK routes. SuShell works
 * against a device directory named by AUTOGG_DEVICE_DIR, and every input command it runs ends up
 * as a line in input.log. Each test wipes that directory, then checks the command text produced by
 * each action and the coordinate mapping between screen pixels, per-mille values and the pixels of
 * the last captured images. Robolectric runs with native graphics so that BitmapFactory really
 * decodes the JPEG the router returns.
 */
package com.zennetec.app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneControllerTest {
    /**
     * AUTOGG_DEVICE_DIR must be set; with it missing, new File(null) throws NullPointerException
     * while the test class is being built.
     */
    private final File device = new File(System.getenv("AUTOGG_DEVICE_DIR"));
    private final SuShell su = new SuShell();
    private PhoneController phone;
    private ApiRouter router;

    @Before public void setUp() throws Exception {
        // Wipes and recreates the device directory before each test, so input.log, the packages
        // folder and any earlier screen size are gone. A nonzero exit code fails setup.
        assertEquals(0, su.run("rm -rf " + device + " && mkdir -p " + device, 5000).exitCode);
        phone = new PhoneController(su, Files.createTempDirectory("phone").toFile());
        router = new ApiRouter(null, new ConfigStore(new File(device, "config.json")), null, new AiAgent(null, phone, null), null, phone);
    }

    /**
     * Ends the shell process that su started for this test.
     */
    @After public void tearDown() { su.kill(); }

    /**
     * Parses the body as JSON only after checking for status 200. Bodies use lenient JSON, so
     * unquoted keys and values like {action:tap} are accepted.
     */
    private JSONObject call(String path, String body) throws Exception {
        ApiRouter.Response response = router.handle("POST", path, new JSONObject(body));
        assertEquals(200, response.status);
        return new JSONObject(new String(response.data, StandardCharsets.UTF_8));
    }

    /**
     * The last line of input.log is the command from the most recent action.
     */
    private String lastInput() throws Exception {
        List<String> lines = Files.readAllLines(new File(device, "input.log").toPath());
        return lines.get(lines.size() - 1);
    }

    @Test public void phoneRoutes() throws Exception {
        JSONObject info = call("/api/phone/info", "{}");
        // With a freshly wiped device directory, the reported screen is 1080 by 2400.
        assertEquals(1080, info.getInt("width")); assertEquals(2400, info.getInt("height")); assertTrue(info.has("battery"));
        JSONObject shot = call("/api/phone/screenshot", "{}");
        // The route strips the inline image; the picture itself is fetched from
        // /api/phone/shot.jpg below.
        assertEquals(1080, shot.getInt("width")); assertEquals(576, shot.getInt("image_width")); assertFalse(shot.has("image_data_url"));
        ApiRouter.Response jpeg = router.handle("GET", "/api/phone/shot.jpg", new JSONObject());
        assertEquals("image/jpeg", jpeg.contentType);
        // Every JPEG begins with the start-of-image marker FF D8.
        assertEquals((byte) 0xFF, jpeg.data[0]); assertEquals((byte) 0xD8, jpeg.data[1]);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg.data, 0, jpeg.data.length);
        // The screen is scaled to 576 pixels wide with its aspect kept: 2400 × 576 / 1080 = 1280.
        assertEquals(576, image.getWidth()); assertEquals(1280, image.getHeight());

        call("/api/phone/action", "{action:tap,x:100,y:200}");
        assertEquals("tap 100 200", lastInput());
        call("/api/phone/action", "{action:long_press,x:5,y:6,hold_ms:900}");
        // long_press becomes a swipe that starts and ends on the same point, with hold_ms as its
        // duration.
        assertEquals("swipe 5 6 5 6 900", lastInput());
        call("/api/phone/action", "{action:swipe,from_x:1,from_y:2,to_x:3,to_y:4}");
        // A swipe sent without a duration gets 300 ms.
        assertEquals("swipe 1 2 3 4 300", lastInput());
        call("/api/phone/action", "{action:key,key:back}");
        // Key names are mapped to Android KEYCODE_ names, so "back" becomes KEYCODE_BACK.
        assertEquals("keyevent KEYCODE_BACK", lastInput());
        Exception refused = assertThrows(Exception.class, () -> call("/api/phone/action", "{action:pinch}"));
        assertTrue(refused.getMessage().contains("未知手动操作"));
        // Pixels run from 0 to 1079, so x = 1080 lies just past the right edge.
        refused = assertThrows(Exception.class, () -> call("/api/phone/action", "{action:tap,x:1080,y:0}"));
        assertTrue(refused.getMessage().contains("超出屏幕"));

        // The apps are written in reverse order so that the sorted listing below can be checked.
        // Each is just a one-byte base.apk under packages/<name>.
        for (String pkg : new String[]{"com.b.app", "com.a.app"}) {
            File apk = new File(device, "packages/" + pkg + "/base.apk");
            apk.getParentFile().mkdirs(); Files.write(apk.toPath(), new byte[]{1});
        }
        router.setApkStore(new ApkStore(su, null, null));
        assertEquals("[\"com.a.app\",\"com.b.app\"]", call("/api/apk/apps", "{}").getJSONArray("apps").toString());
    }

    /** Per-mille by default, pixels of the last screenshot image, pixels of the last inspect_screen image. */
    @Test public void coordinateSpaces() throws Exception {
        // Resizes the screen to 2000 × 4000 for the rest of this test, so every mapping below uses
        // that size.
        su.run("wm size 2000x4000", 5000);
        // Image or detail coordinates are refused until a screenshot or an inspect_screen has
        // produced an image to measure against.
        assertTrue(assertThrows(Exception.class, () -> phone.execute("tap", new JSONObject("{x:1,y:1,coordinate_space:image}"))).getMessage().contains("screenshot"));
        assertTrue(assertThrows(Exception.class, () -> phone.execute("tap", new JSONObject("{x:1,y:1,coordinate_space:detail}"))).getMessage().contains("inspect_screen"));
        phone.execute("tap", new JSONObject("{x:500,y:250}"));
        // Per-mille is the default: x = 500/1000 × 2000 = 1000 and y = 250/1000 × 4000 = 1000.
        assertEquals("tap 1000 1000", lastInput());
        phone.execute("tap", new JSONObject("{x:1000,y:1000}"));
        // 1000 per-mille would land on 2000 and 4000, which are past the edge, so the tap is held
        // to the last pixel, 1999 and 3999.
        assertEquals("tap 1999 3999", lastInput());

        JSONObject shot = phone.execute("screenshot", new JSONObject());
        assertTrue(shot.getString("image_data_url").startsWith("data:image/jpeg;base64,/9j/"));
        // 2000 pixels scaled to 640 gives a factor of 3.125, which makes the image 1280 high.
        assertEquals(640, shot.getInt("image_width"));
        phone.execute("swipe", new JSONObject("{from_x:320,from_y:640,to_x:64,to_y:128,coordinate_space:image,duration_ms:500}"));
        // Each image pixel is multiplied by 3.125: (320, 640) becomes (1000, 2000) and (64, 128)
        // becomes (200, 400). The given duration_ms of 500 replaces the default.
        assertEquals("swipe 1000 2000 200 400 500", lastInput());

        JSONObject detail = phone.execute("inspect_screen", new JSONObject("{x:250,y:250,width:500,height:500}"));
        // The region is given in per-mille: left = 250/1000 × 2000 = 500 and height = 500/1000 ×
        // 4000 = 2000, with top at 1000 and width at 1000.
        assertEquals(500, detail.getInt("left")); assertEquals(2000, detail.getInt("height"));
        assertEquals(640, detail.getInt("image_width")); assertTrue(detail.getString("image_data_url").startsWith("data:image/jpeg"));
        phone.execute("long_press", new JSONObject("{x:64,y:128,coordinate_space:detail}"));
        // A 1000-pixel-wide region shown 640 wide gives a factor of 1.5625, so (64, 128) maps to
        // (500 + 100, 1000 + 200) = (600, 1200). With no hold_ms, the hold is 800.
        assertEquals("swipe 600 1200 600 1200 800", lastInput());
    }

    @Test public void textAndAppRulesAndKeyNames() throws Exception {
        // type_text refuses this non-ASCII text with an exception instead of sending input.
        assertThrows(Exception.class, () -> phone.execute("type_text", new JSONObject("{text:'你好'}")));
        phone.execute("press_key", new JSONObject("{key:recents}"));
        // "recents" maps to KEYCODE_APP_SWITCH, not to a name built from the word itself.
        assertEquals("keyevent KEYCODE_APP_SWITCH", lastInput());
        // The wiped device directory has no package by this name, so the launch fails.
        assertThrows(Exception.class, () -> phone.execute("launch_app", new JSONObject("{app:com.none.app}")));
    }
}
