/*
 * Tracks the text and counters shown by a progress overlay while one AI run executes. begin starts
 * a run id, then accept folds that run's streamed JSON events (status, delta, tool_start,
 * tool_end, helper_test_progress, question, done) into a phase label, a current line, a detail
 * line, step counters and a short history. progress and history turn that state into display
 * strings. The static helpers map tool names and arguments to short labels, so both events and
 * results are described the same way. Events for another run id, or any event after done, are
 * ignored until the next begin.
 */
package com.zennetec.app;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import org.json.JSONObject;

public final class AiOverlayState {
    public String id = "";
    public boolean active;
    public String current = "正在分析下一步";
    public String outcome = "";
    public String phase = "连接 AI";
    public String detail = "正在请求 AI，等待响应";
    /**
     * external turns on when launch_app or open_url starts and turns off only if that step fails
     * or a new run begins; passThrough is true only while a touch, key or typing tool is running;
     * suppressed mirrors the captureVisibility counter.
     */
    public boolean external, passThrough, suppressed;
    /**
     * completed counts every tool_end that carries a step, and failed counts the subset judged
     * failed, so failed never exceeds completed.
     */
    public int completed, failed;
    /**
     * Epoch milliseconds from System.currentTimeMillis; finishedAt stays 0 until a done event
     * arrives.
     */
    public long startedAt, finishedAt, phaseStartedAt;
    /**
     * Keeps only the three newest step lines, oldest first.
     */
    private final Deque<String> recent = new ArrayDeque<>();
    /**
     * Nesting counter behind suppressed; begin does not reset it, so capture state carries across
     * runs.
     */
    private int captures;

    public synchronized void begin(String runId) {
        id = runId; current = "正在请求 AI，等待响应"; outcome = ""; phase = "连接 AI"; detail = "收到响应后会显示具体动作";
        active = true; external = passThrough = false;
        // Both timers start at the same instant, so the first phase duration equals the total
        // duration.
        completed = failed = 0; phaseStartedAt = startedAt = System.currentTimeMillis();
        finishedAt = 0; recent.clear();
    }

    public synchronized void accept(String runId, JSONObject event) {
        // An empty id or an inactive state drops the event, so accept does nothing before begin or
        // after done.
        if (!id.equals(runId) || !active) return;
        switch (event.optString("type")) {
            case "status" -> {
                boolean connecting = event.optString("phase").equals("connecting");
                update(connecting ? "连接 AI" : "分析中",
                        clip(event.optString("text", "正在分析下一步"), 100),
                        connecting ? "正在等待接口响应，耗时显示在下方" :
                                completed == 0 ? "AI 正在确定下一步操作" : "结合已执行的动作与返回结果继续判断");
            }
            case "delta" -> {
                // Only the first delta changes the state; later chunks leave the text and the
                // phase timer untouched.
                if (!phase.equals("生成回复")) update("生成回复", "正在整理回复", "查看完整回复请点「回助手」");
            }
            case "tool_start" -> {
                String tool = event.optString("tool");
                update("执行中", action(tool, event.optJSONObject("args")), toolDetail(tool, event.optJSONObject("args")));
                if (tool.equals("launch_app") || tool.equals("open_url")) external = true;
                // Recomputed on every tool start, so a non-touch tool that follows a tap clears
                // pass-through.
                passThrough = passesThroughFor(tool);
            }
            case "tool_end" -> {
                passThrough = false;
                JSONObject step = event.optJSONObject("step");
                // passThrough is already cleared, but a tool_end without a step adds no history
                // line and no count.
                if (step == null) return;
                JSONObject result = step.optJSONObject("result");
                // A step fails if result has a non-null error, or if a terminal tool timed out,
                // stalled or exited non-zero. For example, run_terminal with {exit_code: 2} fails,
                // while another tool with the same result counts as executed.
                boolean failedStep = result != null && ((result.has("error") && !result.isNull("error")) ||
                        ((step.optString("tool").equals("run_terminal") || step.optString("tool").equals("read_terminal")) &&
                        (result.optBoolean("timed_out") || result.optBoolean("stalled") || result.has("exit_code") && result.optInt("exit_code") != 0)));
                if (failedStep && (step.optString("tool").equals("launch_app") || step.optString("tool").equals("open_url"))) external = false;
                String action = action(step.optString("tool"), step.optJSONObject("args"));
                String summary = resultSummary(step.optString("tool"), result);
                // Numbered before the increment, so with two steps done the new line starts "3. ".
                String line = (completed + 1) + ". " + (failedStep ? "失败 · " : "已执行 · ") + action + (summary.isEmpty() ? "" : " · " + summary);
                // Trims from the front, so after a fourth step only steps 2 to 4 remain.
                recent.addLast(line); while (recent.size() > 3) recent.removeFirst();
                completed++; if (failedStep) failed++;
                update("分析中", failedStep ? "动作失败，正在判断如何继续" : "动作已执行，正在判断下一步",
                        "上一步：" + action + (summary.isEmpty() ? "" : " · " + summary));
            }
            case "helper_test_progress" -> update("执行中", "正在测试辅助源码",
                    clip(event.optString("detail", event.optString("state")), 140));
            case "question" -> {
                JSONObject question = event.optJSONObject("question");
                boolean guide = question != null && question.optString("kind").equals("guide");
                update(guide ? "等待操作" : "等待回答", guide ? "等待你完成手动操作" : "需要你的回答才能继续",
                        guide ? "点「去处理」查看指引，完成后点确定" : "点「去处理」查看问题并回答");
                passThrough = false;
            }
            case "done" -> {
                active = false; passThrough = false; finishedAt = System.currentTimeMillis();
                // cancelled wins over error, and an error key holding JSON null counts as no
                // error.
                outcome = event.optBoolean("cancelled") ? "任务已停止" :
                        (!event.isNull("error") && event.has("error")) ? "任务出错" : "任务已完成";
                // On error the current line shows the error text itself, clipped to 140
                // characters.
                current = outcome.equals("任务出错") ? clip(event.optString("error"), 140) : outcome;
                phase = outcome.equals("任务出错") ? "出错" : outcome.equals("任务已停止") ? "已停止" : "已完成";
                // The phase timer is pinned to the finish time, because progress freezes at
                // finishedAt once the run is inactive.
                phaseStartedAt = finishedAt;
                detail = "点「回助手」查看" + (outcome.equals("任务出错") ? "错误详情" : "完整结果");
            }
        }
    }

    private void update(String next, String text, String nextDetail) {
        // The phase timer restarts only when the phase or the current text changes; a change to
        // detail alone keeps the running duration.
        if (!phase.equals(next) || !current.equals(text)) phaseStartedAt = System.currentTimeMillis();
        phase = next; current = text; detail = nextDetail;
    }

    public synchronized String progress(long now) {
        return progress(now, true);
    }

    public synchronized String progress(long now, boolean includePhase) {
        // After done, both durations are measured up to finishedAt, so the totals stop growing.
        // For example, 4 steps with 1 failed, 20 s into the phase and 75 s into the run, gives the
        // step counts with the failure, then 20秒 for the phase and 1分15秒 for the total.
        if (!active) now = finishedAt;
        return "已执行 " + completed + " 步" + (failed > 0 ? "（失败 " + failed + "）" : "") +
                " · " +
                (active && includePhase ? "本阶段 " + duration(now - phaseStartedAt) + " · " : "") +
                "总计 " + duration(now - startedAt);
    }

    private static String duration(long milliseconds) {
        // Integer division truncates, so 1999 ms shows as 1秒, and negative spans clamp to 0. 75000
        // ms yields 1分15秒.
        long seconds = Math.max(0, milliseconds / 1000);
        if (seconds < 60) return seconds + "秒";
        return (seconds / 60) + "分" + (seconds % 60) + "秒";
    }

    public synchronized String history() {
        StringBuilder result = new StringBuilder();
        // Joins the kept lines with newlines and adds no trailing separator; an empty history
        // gives "".
        for (String line : recent) { if (result.length() > 0) result.append('\n'); result.append(line); }
        return result.toString();
    }

    public synchronized void captureVisibility(boolean visible) {
        // Each visible call adds one and each hidden call removes one, floored at zero.
        // Suppression holds while any remain, so two shows and one hide still suppress.
        captures = visible ? captures + 1 : Math.max(0, captures - 1);
        suppressed = captures > 0;
    }

    /**
     * Covers the touch, key and typing tools; tool_start uses it to set passThrough for the length
     * of the step.
     */
    public static boolean passesThroughFor(String tool) {
        return tool.equals("tap") || tool.equals("long_press") || tool.equals("swipe") ||
                tool.equals("press_key") || tool.equals("type_text");
    }

    public static String action(String tool, JSONObject args) {
        return switch (tool) {
            case "get_status" -> "查询助手状态";
            case "phone_info" -> "查询手机状态";
            case "screenshot" -> "查看屏幕";
            case "list_apps" -> "查找应用";
            case "launch_app" -> args != null && !args.optString("app").isEmpty() ?
                    "打开应用 · " + clip(args.optString("app"), 48) : "打开应用";
            case "open_url" -> "打开网页";
            case "tap", "long_press" -> {
                // Covers both the long_press tool and a tap whose args set long_press to true.
                boolean longPress = tool.equals("long_press") || args != null && args.optBoolean("long_press");
                String target = args == null ? "" : clip(args.optString("target"), 48);
                yield (longPress ? "长按" : "点击") + (target.isEmpty() ? "屏幕" : "「" + target + "」");
            }
            case "swipe" -> swipeAction(args);
            case "inspect_screen" -> "放大查看屏幕";
            case "type_text" -> "输入文字";
            case "press_key" -> args != null && !args.optString("key").isEmpty() ?
                    "按键 · " + keyName(args.optString("key")) : "按键操作";
            case "wait" -> "等待界面响应";
            case "ask_user" -> "准备询问你";
            case "guide_user" -> "指引手动操作";
            case "get_helper_runtime" -> "查询辅助运行状态";
            case "control_helper_runtime" -> {
                String action = args == null ? "" : args.optString("action");
                yield action.equals("build") ? "编译辅助程序" :
                        action.equals("run") ? "运行辅助程序" :
                        action.equals("stop") ? "停止辅助程序" : "操作辅助程序";
            }
            case "run_terminal" -> "执行系统命令";
            case "read_terminal" -> "读取后台任务";
            case "stop_terminal" -> "停止后台任务";
            case "list_processes" -> "查询进程";
            case "attach_process" -> "连接目标进程";
            case "detach_process" -> "断开目标进程";
            case "search_memory", "search_unknown" -> "搜索内存数值";
            case "filter_changed", "refine_memory" -> "筛选搜索结果";
            case "list_results", "read_memory" -> "读取内存数据";
            case "edit_all_results", "write_memory" -> "修改内存数值";
            case "freeze_addresses", "unfreeze_addresses" -> "更新冻结状态";
            case "clear_results" -> "清空搜索结果";
            case "list_helper_sources" -> "列出源码文件";
            case "read_helper_source" -> "读取辅助源码";
            case "save_helper_source" -> "保存辅助源码";
            case "test_helper_project" -> "测试辅助源码";
            case "get_helper_test_report" -> "读取源码测试报告";
            case "list_helper_projects" -> "查询辅助工程";
            case "generate_helper_project" -> "生成辅助源码工程";
            case "get_helper_project" -> "查看辅助工程";
            case "export_helper_project" -> "导出辅助源码";
            case "open_helper_template" -> "打开辅助模板";
            case "list_files" -> "查看目录文件";
            case "read_file" -> "读取文件";
            case "write_file", "edit_file" -> "保存文件修改";
            // Unknown tools fall back to their raw name, clipped to 48 characters.
            default -> "执行工具 · " + clip(tool, 48);
        };
    }

    private static String keyName(String key) {
        // Matching ignores case through Locale.ROOT; any other key is shown as given, clipped to
        // 24 characters.
        return switch (key.toLowerCase(Locale.ROOT)) {
            case "back" -> "返回";
            case "home" -> "主页";
            case "recents", "app_switch" -> "最近任务";
            case "enter" -> "确认";
            default -> clip(key, 24);
        };
    }

    private static String swipeAction(JSONObject args) {
        // All four coordinates must be present; otherwise, and for a zero-length swipe, the
        // generic label is used.
        if (args == null || !args.has("from_x") || !args.has("to_x") ||
                !args.has("from_y") || !args.has("to_y")) return "滑动屏幕";
        double dx = args.optDouble("to_x") - args.optDouble("from_x");
        double dy = args.optDouble("to_y") - args.optDouble("from_y");
        if (dx == 0 && dy == 0) return "滑动屏幕";
        // The vertical axis wins ties. From (500, 800) to (520, 200), dx = 20 and dy = -600, so
        // the swipe reads as upward; a positive dy reads as downward.
        return Math.abs(dy) >= Math.abs(dx) ?
                (dy > 0 ? "向下滑动" : "向上滑动") : (dx > 0 ? "向右滑动" : "向左滑动");
    }

    private static String toolDetail(String tool, JSONObject args) {
        return switch (tool) {
            case "tap", "long_press" -> {
                // Without both x and y, no position is shown.
                if (args == null || !args.has("x") || !args.has("y")) yield "正在发送触控操作，页面效果需截图确认";
                // Only "detail" and "image" are recognised; any other or missing coordinate_space
                // falls back to the third label.
                String space = args.optString("coordinate_space").equals("detail") ? "放大图像素" :
                        args.optString("coordinate_space").equals("image") ? "截图像素" : "屏幕千分比";
                yield "位置 (" + args.optInt("x") + ", " + args.optInt("y") + ") · " + space +
                        " · 执行后需复核页面";
            }
            // The detail never includes the typed text, only a fixed line.
            case "type_text" -> "正在输入文字，悬浮窗不展示输入内容";
            case "inspect_screen" -> "正在放大截图中的目标区域";
            case "screenshot" -> "正在获取当前屏幕画面";
            case "wait" -> args != null && args.has("ms") ?
                    "等待 " + args.optInt("ms") + " 毫秒，让界面响应" : "等待界面响应后继续";
            case "attach_process" -> args != null && args.has("pid") ?
                    "目标进程 PID：" + args.optLong("pid") : "等待连接目标进程";
            case "read_helper_source", "save_helper_source", "list_files", "read_file", "write_file", "edit_file" -> args != null && args.has("path") ?
                    "文件：" + clip(args.optString("path"), 80) : "等待文件操作返回结果";
            case "run_terminal" -> "正在等待系统命令返回";
            case "read_terminal" -> "正在读取后台任务输出";
            case "stop_terminal" -> "正在停止后台任务";
            default -> "等待操作返回结果";
        };
    }

    private static String resultSummary(String tool, JSONObject result) {
        if (result == null) return "";
        // A non-null error overrides every tool-specific summary, clipped to 72 characters.
        if (result.has("error") && !result.isNull("error")) return clip(result.optString("error"), 72);
        return switch (tool) {
            case "search_memory", "filter_changed", "refine_memory" -> result.has("count") ? "剩余 " + result.optInt("count") + " 条" : "";
            case "edit_all_results" -> result.has("written") && result.has("total") ? "写入 " + result.optInt("written") + "/" + result.optInt("total") + " 条" : "";
            case "ask_user" -> result.optBoolean("auto_selected") ? "已采用默认选项" : "已收到回答";
            case "list_apps" -> result.has("count") ? "找到 " + result.optInt("count") + " 个应用" : "";
            // The two tools share a case and are told apart by name.
            case "screenshot", "inspect_screen" -> tool.equals("screenshot") ? "已获取当前画面" : "已放大原截图区域，等待定位";
            case "type_text" -> result.has("chars") ? "输入 " + result.optInt("chars") + " 个字符" : "";
            case "tap", "long_press" -> "待截图确认页面效果";
            case "guide_user" -> "已确认手动操作";
            case "run_terminal" -> {
                // Checks run in order: background first, then stalled, timed_out and cancelled,
                // and the exit code last.
                if (result.optBoolean("background")) yield "后台任务 " + result.optString("task_id");
                if (result.optBoolean("stalled")) yield "命令无输出，已中断";
                if (result.optBoolean("timed_out")) yield "命令超时，已终止";
                if (result.optBoolean("cancelled")) yield "命令已停止";
                yield result.has("exit_code") ? "退出码 " + result.optInt("exit_code") : "";
            }
            case "read_terminal" -> {
                // A tasks list takes precedence over running and exit state.
                if (result.has("tasks")) yield "共 " + result.optJSONArray("tasks").length() + " 个后台任务";
                if (result.optBoolean("running")) yield "后台任务运行中";
                yield result.has("exit_code") ? "后台任务结束 · 退出码 " + result.optInt("exit_code") : "后台任务已结束";
            }
            case "stop_terminal" -> "已停止后台任务";
            default -> "";
        };
    }

    private static String clip(String value, int length) {
        // Carriage returns, newlines and tabs become spaces, which keeps labels on one line. The
        // ellipsis is added only when text is cut, so a 150-character error clipped at 140 keeps
        // 140 characters plus "…".
        String clean = value.replaceAll("[\\r\\n\\t]", " ");
        return clean.length() > length ? clean.substring(0, length) + "…" : clean;
    }
}
