/*
 * Turns tool calls and direct calls into root shell commands and returns their results as JSON.
 * The public instance methods are synchronized, because screenshot sets shot and inspect_screen
 * sets detail, and later calls convert image or detail coordinates through those arrays, so each
 * call must see the capture it refers to. The screen size comes from wm on every call and is
 * turned to match the orientation of the last screenshot, and tap and swipe check their points
 * against it before input runs. Screenshots land in screen.png under dir and are kept as a JPEG
 * scaled to at most 1280 pixels on the long edge.
 */
package com.zennetec.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the phone through the root shell as a user would: wm and dumpsys for its state, screencap
 * for the screen, input for touches, keys and text, pm, monkey and am for apps and links. The
 * public tap and swipe take screen pixels; the tools take screen per-mille unless coordinate_space
 * is "image" (pixels of the last screenshot image) or "detail" (pixels of the last inspect_screen
 * image).
 */
public class PhoneController {
    /**
     * Schemas for the eleven phone tools; each name must also appear in NAMES and in the switch in
     * execute.
     */
    public static final JSONArray TOOLS = new JSONArray("""
[
 {"type":"function","function":{"name":"phone_info","description":"查询手机状态：屏幕尺寸（像素）、当前前台窗口（包名/活动名）和电量。","parameters":{"type":"object","properties":{}}}},
 {"type":"function","function":{"name":"screenshot","description":"截取当前屏幕（截图时悬浮窗自动隐藏）。返回屏幕像素尺寸、截图图像尺寸和前台窗口；开启视觉时截图作为图片发给你。每次点击、滑动或输入后先截图确认效果再继续。","parameters":{"type":"object","properties":{}}}},
 {"type":"function","function":{"name":"inspect_screen","description":"按原始分辨率放大查看上一张截图中的矩形区域，用于看清小字或小按钮；之后可用 coordinate_space=detail 按放大图像素点击。区域为左上角 x、y 与宽高 width、height，默认屏幕千分比（0–1000），coordinate_space=image 时为上一张截图图像像素。","parameters":{"type":"object","properties":{"x":{"type":"number"},"y":{"type":"number"},"width":{"type":"number"},"height":{"type":"number"},"coordinate_space":{"type":"string","enum":["screen","image"],"description":"默认 screen（屏幕千分比）"}},"required":["x","y","width","height"]}}},
 {"type":"function","function":{"name":"list_apps","description":"列出已安装应用的包名（按字母排序）。query 按包名子串过滤，不区分大小写。","parameters":{"type":"object","properties":{"query":{"type":"string","description":"包名子串，如 tencent；省略列出全部"}}}}},
 {"type":"function","function":{"name":"launch_app","description":"启动应用的主界面。app 为包名（先用 list_apps 查询，禁止猜测），或 包名/活动名 启动指定界面。","parameters":{"type":"object","properties":{"app":{"type":"string","description":"包名，或 包名/活动名"}},"required":["app"]}}},
 {"type":"function","function":{"name":"open_url","description":"用系统默认方式（浏览器或对应应用）打开链接，url 需带协议，如 https://。","parameters":{"type":"object","properties":{"url":{"type":"string"}},"required":["url"]}}},
 {"type":"function","function":{"name":"tap","description":"点击屏幕上的一点；long_press=true 时长按。坐标默认屏幕千分比（0–1000，左上角为原点）；coordinate_space=image 为上一张截图图像像素，detail 为上一次 inspect_screen 放大图像素。执行后需截图确认效果。","parameters":{"type":"object","properties":{"x":{"type":"number"},"y":{"type":"number"},"coordinate_space":{"type":"string","enum":["screen","image","detail"],"description":"默认 screen（屏幕千分比）"},"target":{"type":"string","description":"点击目标的简短说明，仅用于显示"},"long_press":{"type":"boolean"},"hold_ms":{"type":"integer","description":"长按时长，默认800，1–10000"}},"required":["x","y"]}}},
 {"type":"function","function":{"name":"long_press","description":"长按屏幕上的一点，坐标规则同 tap。","parameters":{"type":"object","properties":{"x":{"type":"number"},"y":{"type":"number"},"coordinate_space":{"type":"string","enum":["screen","image","detail"],"description":"默认 screen（屏幕千分比）"},"target":{"type":"string","description":"长按目标的简短说明，仅用于显示"},"hold_ms":{"type":"integer","description":"长按时长，默认800，1–10000"}},"required":["x","y"]}}},
 {"type":"function","function":{"name":"swipe","description":"从起点滑动到终点，用于翻页、滚动列表或拖动；坐标规则同 tap。向上滑动（to_y 小于 from_y）可查看下方内容。","parameters":{"type":"object","properties":{"from_x":{"type":"number"},"from_y":{"type":"number"},"to_x":{"type":"number"},"to_y":{"type":"number"},"coordinate_space":{"type":"string","enum":["screen","image","detail"],"description":"默认 screen（屏幕千分比）"},"duration_ms":{"type":"integer","description":"滑动时长，默认300，1–10000"}},"required":["from_x","from_y","to_x","to_y"]}}},
 {"type":"function","function":{"name":"type_text","description":"向当前获得焦点的输入框输入文字（先点击输入框）。仅支持可见 ASCII 字符，中文等请用 ask_user 让用户输入；换行用 press_key enter。","parameters":{"type":"object","properties":{"text":{"type":"string"}},"required":["text"]}}},
 {"type":"function","function":{"name":"press_key","description":"按下系统按键：back 返回、home 主页、recents 最近任务、enter 确认、backspace 删除，也可给 KEYCODE_ 名称或数字键码。","parameters":{"type":"object","properties":{"key":{"type":"string"}},"required":["key"]}}}
]""");
    private static final List<String> NAMES = Arrays.asList("phone_info", "screenshot", "inspect_screen", "list_apps",
            "launch_app", "open_url", "tap", "long_press", "swipe", "type_text", "press_key");
    /**
     * Keys are matched in lowercase; any other name becomes KEYCODE_ followed by its uppercase
     * form in pressKey.
     */
    private static final Map<String, String> KEY_ALIASES = Map.of("recents", "APP_SWITCH", "backspace", "DEL", "delete", "DEL");
    // Longest edge of an image kept for the preview and sent to the model.
    private static final int IMAGE_EDGE = 1280, TIMEOUT = 20_000;
    /**
     * dir holds screen.png, the full-resolution capture that inspect crops from.
     */
    private final SuShell su; private final File dir;
    /**
     * The JPEG of the last screenshot, null until the first capture.
     */
    private byte[] preview;
    // The last screenshot as screen width, height, image width, height; the last inspect_screen
    // crop as left, top, width, height in screen pixels, image width, height.
    private int[] shot, detail;

    public static boolean handles(String name) { return NAMES.contains(name); }
    public PhoneController(SuShell su, File dir) { this.su = su; this.dir = dir; }

    /**
     * A missing coordinate_space reads as the empty string, which point treats as screen
     * per-mille.
     */
    public synchronized JSONObject execute(String name, JSONObject args) throws Exception {
        String space = args.optString("coordinate_space");
        return switch (name) {
            case "phone_info" -> info();
            case "screenshot" -> screenshot(true);
            case "inspect_screen" -> inspect(space, args.getDouble("x"), args.getDouble("y"), args.getDouble("width"), args.getDouble("height"));
            case "list_apps" -> {
                // An empty query is contained in every name, so all apps are listed.
                JSONArray all = listApps(), apps = new JSONArray(); String query = args.optString("query").toLowerCase(Locale.ROOT);
                for (int i = 0; i < all.length(); i++) if (all.getString(i).toLowerCase(Locale.ROOT).contains(query)) apps.put(all.getString(i));
                yield new JSONObject().put("apps", apps).put("count", apps.length());
            }
            case "launch_app" -> launch(args.getString("app"));
            case "open_url" -> openUrl(args.getString("url"));
            case "tap", "long_press" -> {
                // The long_press tool always holds; tap holds only when its long_press flag is
                // set, and a missing hold_ms passes null so tap uses 800 ms.
                int[] at = point(space, args.getDouble("x"), args.getDouble("y"));
                yield tap(at[0], at[1], name.equals("long_press") || args.optBoolean("long_press"), args.has("hold_ms") ? args.getInt("hold_ms") : null);
            }
            case "swipe" -> {
                int[] from = point(space, args.getDouble("from_x"), args.getDouble("from_y")), to = point(space, args.getDouble("to_x"), args.getDouble("to_y"));
                yield swipe(from[0], from[1], to[0], to[1], args.has("duration_ms") ? args.getInt("duration_ms") : null);
            }
            case "type_text" -> typeText(args.getString("text"));
            case "press_key" -> pressKey(args.getString("key"));
            default -> throw new Exception("未知手机工具 " + name);
        };
    }

    /** Package names of the installed apps, sorted. */
    public synchronized JSONArray listApps() throws Exception {
        List<String> names = new ArrayList<>();
        // Keeps only the lines pm prints as package:<name>, with the 8-character prefix stripped.
        for (String line : run("pm list packages").lines) if (line.startsWith("package:")) names.add(line.substring(8));
        Collections.sort(names);
        return new JSONArray(names);
    }

    public synchronized JSONObject info() throws Exception {
        int[] size = size();
        JSONObject result = new JSONObject().put("width", size[0]).put("height", size[1]).put("focus", focus());
        // Battery is added only when dumpsys output contains a level line.
        Matcher level = Pattern.compile("level: (\\d+)").matcher(run("dumpsys battery").joined());
        if (level.find()) result.put("battery", Integer.parseInt(level.group(1)));
        return result;
    }

    /**
     * Captures the screen with the overlay hidden and keeps it scaled down as a JPEG for the
     * preview and the "image" coordinate space; forModel adds the image as a data URL.
     */
    public synchronized JSONObject screenshot(boolean forModel) throws Exception {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("无法创建截图目录 " + dir);
        String png = quote(screenFile().getPath());
        AiOverlayService.captureVisibility(true);
        // screencap writes the file as root, and chmod 644 lets the app read it; the finally block
        // brings the overlay back even when the capture fails.
        try { run("screencap -p " + png + " && chmod 644 " + png); } finally { AiOverlayService.captureVisibility(false); }
        Bitmap screen = decode();
        Bitmap small = fit(screen);
        byte[] image = jpeg(small);
        // Each capture replaces the preview and the shot, so image coordinates always refer to the
        // latest screenshot.
        preview = image;
        // For example, a 1080x2400 screen scales by 1280/2400 to a 576x1280 image, giving {1080,
        // 2400, 576, 1280}.
        shot = new int[]{screen.getWidth(), screen.getHeight(), small.getWidth(), small.getHeight()};
        JSONObject result = new JSONObject().put("width", shot[0]).put("height", shot[1])
                .put("image_width", shot[2]).put("image_height", shot[3]).put("focus", focus());
        return forModel ? result.put("image_data_url", dataUrl(image)) : result;
    }

    public synchronized byte[] previewBytes() { return preview; }

    public synchronized JSONObject tap(int x, int y, boolean longPress, Integer holdMs) throws Exception {
        // The point must lie within the current screen size, or an exception is thrown before
        // input runs.
        inside(x, y);
        JSONObject result = new JSONObject().put("x", x).put("y", y).put("long_press", longPress);
        if (!longPress) { run("input tap " + x + " " + y); return result; }
        // A swipe that stays on one point for the hold time is a long press.
        int hold = duration(holdMs, 800);
        run("input swipe " + x + " " + y + " " + x + " " + y + " " + hold);
        return result.put("hold_ms", hold);
    }

    public synchronized JSONObject swipe(int fromX, int fromY, int toX, int toY, Integer durationMs) throws Exception {
        inside(fromX, fromY, toX, toY);
        // A missing duration becomes 300 ms; anything outside 1–10000 is rejected.
        int ms = duration(durationMs, 300);
        run("input swipe " + fromX + " " + fromY + " " + toX + " " + toY + " " + ms);
        return new JSONObject().put("from_x", fromX).put("from_y", fromY).put("to_x", toX).put("to_y", toY).put("duration_ms", ms);
    }

    /** back, home, enter … become KEYCODE_BACK …; KEYCODE_ names and numeric codes pass as given. */
    public synchronized JSONObject pressKey(String key) throws Exception {
        // For example, back becomes BACK and then KEYCODE_BACK, recents maps to APP_SWITCH and
        // then KEYCODE_APP_SWITCH, and 4 or KEYCODE_HOME pass through unchanged.
        String name = key.trim().toUpperCase(Locale.ROOT), code = KEY_ALIASES.getOrDefault(key.trim().toLowerCase(Locale.ROOT), name);
        // Rejects names with spaces or other symbols, such as page up, before they reach the
        // shell.
        if (!code.matches("\\d+|[A-Z0-9_]+")) throw new Exception("未知按键 " + key);
        if (!code.matches("\\d+|KEYCODE_.*")) code = "KEYCODE_" + code;
        run("input keyevent " + code);
        return new JSONObject().put("key", code).put("pressed", true);
    }

    private JSONObject inspect(String space, double x, double y, double width, double height) throws Exception {
        // The region has to be given in screen or image coordinates, since detail pixels are
        // defined by this very call.
        if (space.equals("detail")) throw new Exception("inspect_screen 的区域只能用 screen 或 image 坐标");
        if (shot == null) throw new Exception("还没有截图，请先调用 screenshot");
        // Both corners go through point, so the region can be given in per-mille or image pixels;
        // the far corner is x plus width and y plus height.
        int[] from = point(space, x, y), to = point(space, x + width, y + height);
        int left = Math.max(0, from[0]), top = Math.max(0, from[1]);
        // Clips to the screenshot: a region that runs past the right edge is cut at shot[0], and
        // one lying fully outside gives a width or height below 1.
        int w = Math.min(shot[0], to[0]) - left, h = Math.min(shot[1], to[1]) - top;
        if (w < 1 || h < 1) throw new Exception("放大区域为空或在截图之外");
        Bitmap screen = decode();
        // Crops from the full-resolution screen.png rather than the scaled preview, so small text
        // keeps its detail before the crop is scaled to at most 1280.
        Bitmap small = fit(Bitmap.createBitmap(screen, left, top, w, h));
        byte[] image = jpeg(small);
        // detail lets later detail coordinates map back to screen pixels through the crop's origin
        // and scale.
        detail = new int[]{left, top, w, h, small.getWidth(), small.getHeight()};
        return new JSONObject().put("left", left).put("top", top).put("width", w).put("height", h)
                .put("image_width", detail[4]).put("image_height", detail[5]).put("image_data_url", dataUrl(image));
    }

    /** Turns tool coordinates into screen pixels. */
    private int[] point(String space, double x, double y) throws Exception {
        if (space.equals("image")) {
            if (shot == null) throw new Exception("还没有截图，请先调用 screenshot");
            // Scales by screen over image size: with a 1080-pixel-wide screen shot as a
            // 576-pixel-wide image, x = 288 maps to 288 * 1080 / 576 = 540.
            return new int[]{(int) Math.round(x * shot[0] / shot[2]), (int) Math.round(y * shot[1] / shot[3])};
        }
        if (space.equals("detail")) {
            if (detail == null) throw new Exception("还没有放大图，请先调用 inspect_screen");
            // Adds the crop's origin: a 200x100 crop at (100, 500) shown as a 400x200 image maps x
            // = 200 to 100 + 200 * 200 / 400 = 200.
            return new int[]{detail[0] + (int) Math.round(x * detail[2] / detail[4]), detail[1] + (int) Math.round(y * detail[3] / detail[5])};
        }
        // Per-mille: 1000 is the far edge, which lands on the last pixel.
        int[] size = size();
        // On a 1080-pixel-wide screen, x = 500 gives 540, while x = 1000 gives 1080, which is
        // clamped to 1079; negative values are not clamped here, and inside rejects them later.
        return new int[]{Math.min(size[0] - 1, (int) Math.round(x * size[0] / 1000)), Math.min(size[1] - 1, (int) Math.round(y * size[1] / 1000))};
    }

    /**
     * The screen size wm reports (an override wins), turned to the orientation of the last
     * screenshot, since wm gives the size of the unrotated screen.
     */
    private int[] size() throws Exception {
        String out = run("wm size").joined();
        // Matching starts at "Override" when it appears (indexOf -1 becomes 0 otherwise), so with
        // "Physical size: 1080x2400" followed by "Override size: 720x1600" the result is 720x1600.
        Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(out.substring(Math.max(0, out.indexOf("Override"))));
        if (!m.find()) throw new Exception("无法读取屏幕尺寸：" + out);
        int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2));
        // If the last shot was 2400x1080 (landscape) and wm says 1080x2400, the size is swapped to
        // 2400x1080; before any screenshot no swap happens.
        return shot != null && (shot[0] > shot[1]) != (w > h) ? new int[]{h, w} : new int[]{w, h};
    }

    private void inside(int... xy) throws Exception {
        int[] size = size();
        // Takes x,y pairs, so swipe checks its start and end points in one call.
        for (int i = 0; i < xy.length; i += 2) if (xy[i] < 0 || xy[i + 1] < 0 || xy[i] >= size[0] || xy[i + 1] >= size[1])
            throw new Exception("坐标 (" + xy[i] + ", " + xy[i + 1] + ") 超出屏幕 " + size[0] + "x" + size[1]);
    }

    // A longer input command would outlast the shell timeout.
    private static int duration(Integer ms, int fallback) throws Exception {
        // null falls back to the default; 0 or 10001 are rejected.
        int value = ms == null ? fallback : ms;
        if (value < 1 || value > 10_000) throw new Exception("时长需为1–10000毫秒");
        return value;
    }

    private String focus() {
        // Calls su.run directly rather than run, so a failed grep yields an empty focus instead of
        // an exception. The group takes what follows the window's first two tokens, such as the
        // package/activity in "Window{abc u0 com.pkg/com.pkg.Main}".
        Matcher m = Pattern.compile("mCurrentFocus=Window\\{\\S+ \\S+ ([^}]*)\\}").matcher(su.run("dumpsys window | grep mCurrentFocus", TIMEOUT).joined());
        return m.find() ? m.group(1) : "";
    }

    private JSONObject launch(String app) throws Exception {
        if (!app.matches("[\\w.]+(/[\\w.$]+)?")) throw new Exception("app 需为包名（用 list_apps 查询）或 包名/活动名");
        // A package/activity pair starts that activity with am start -n; a bare package sends one
        // launcher-category event through monkey.
        SuShell.Result result = su.run(app.contains("/") ? "am start -n " + app : "monkey -p " + app + " -c android.intent.category.LAUNCHER 1", TIMEOUT);
        // Failure is judged from the output as well as the exit code, by looking for Error or No
        // activities in it.
        if (result.exitCode != 0 || result.joined().contains("Error") || result.joined().contains("No activities"))
            throw new Exception("无法启动 " + app + "（先用 list_apps 确认包名）：" + result.joined());
        return new JSONObject().put("launched", app);
    }

    private JSONObject openUrl(String url) throws Exception {
        // Requires a scheme followed by a colon and no whitespace; the URL is still quoted for the
        // shell.
        if (!url.matches("[A-Za-z][\\w+.-]*:\\S+")) throw new Exception("url 需带协议且不含空白，如 https://example.com");
        SuShell.Result result = su.run("am start -a android.intent.action.VIEW -d " + quote(url), TIMEOUT);
        if (result.exitCode != 0 || result.joined().contains("Error")) throw new Exception("无法打开链接：" + result.joined());
        return new JSONObject().put("opened", url);
    }

    private JSONObject typeText(String text) throws Exception {
        // input text takes printable ASCII only, with %s standing for a space.
        if (!text.matches("[\\x20-\\x7e]+")) throw new Exception("type_text 仅支持非空的可见 ASCII 字符，中文等请让用户手动输入");
        // Spaces become %s before quoting, so "a b" is sent as 'a%sb'.
        run("input text " + quote(text.replace(" ", "%s")));
        return new JSONObject().put("typed", true).put("chars", text.length());
    }

    /**
     * Every command has a 20 s limit; a non-zero exit throws, with a message naming the command's
     * first word and its output.
     */
    private SuShell.Result run(String cmd) throws Exception {
        SuShell.Result result = su.run(cmd, TIMEOUT);
        if (result.exitCode != 0) throw new Exception(cmd.split(" ")[0] + " 执行失败（" + result.exitCode + "）：" + result.joined());
        return result;
    }

    private File screenFile() { return new File(dir, "screen.png"); }

    private Bitmap decode() throws Exception {
        // Re-reads screen.png, so inspect always crops the last screenshot taken, not the live
        // screen.
        byte[] png = Files.readAllBytes(screenFile().toPath());
        Bitmap screen = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (screen == null) throw new Exception("截图无法解码");
        return screen;
    }

    /** The image scaled down to IMAGE_EDGE at most. */
    private static Bitmap fit(Bitmap image) {
        // The scale never exceeds 1, so small images are not enlarged; a 2400-pixel long edge
        // scales by 0.533, and each side stays at least 1 pixel.
        double scale = Math.min(1, (double) IMAGE_EDGE / Math.max(image.getWidth(), image.getHeight()));
        return Bitmap.createScaledBitmap(image, Math.max(1, (int) Math.round(image.getWidth() * scale)),
                Math.max(1, (int) Math.round(image.getHeight() * scale)), true);
    }

    private static byte[] jpeg(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80 keeps the preview and the data URLs sent to the model small.
        image.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private static String dataUrl(byte[] jpeg) { return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg); }

    /**
     * Shell single-quoting, the same as HelperRuntime.quote: each embedded ' becomes '\''.
     */
    private static String quote(String s) { return "'" + s.replace("'", "'\\''") + "'"; }
}
