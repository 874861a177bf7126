/*
 * Runs a foreground service that mirrors an AI run in an ongoing notification and in a floating
 * overlay panel. The RunObserver built by observer() writes run events into the shared STATE
 * object. It keeps the run's control and feedback consumer in static fields, and starts the
 * service when a run begins. All view work happens on the main looper: refresh() posts a render,
 * while tool-start events and captureVisibility block the caller until the render has run. A 300
 * ms tick keeps re-rendering, and it stops the service once a finished run has been inactive for
 * more than 8 seconds.
 */
package com.zennetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class AiOverlayService extends Service {
  private static final String CHANNEL = "ai_progress";
  private static final int NOTIFICATION = 41;
  /**
   * Overlay views and WindowManager calls have to run on the main thread, so every render is
   * funnelled through this handler.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Shared by the static observer callbacks and the service instance; render and finished read
   * several fields under its monitor, so each pass sees one consistent snapshot.
   */
  private static final AiOverlayState STATE = new AiOverlayState();
  /**
   * These statics outlive any single service instance, so a run can report events before the
   * service has been created.
   */
  private static volatile AiOverlayService instance;
  private static volatile AiRunControl control;
  private static volatile Consumer<JSONObject> feedback;
  /**
   * Starts as true, so the panel stays hidden until the activity reports that it is no longer
   * visible.
   */
  private static volatile boolean activityVisible = true;

  /**
   * The identity check stops a tick left queued by an older instance from rendering or
   * rescheduling itself once a newer instance has replaced it.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (instance != AiOverlayService.this) return;
      render();
      synchronized (STATE) {
        // For example, a run that finishes at time T is still shown at T+8000 ms; the first tick
        // after T+8000, such as T+8100, calls stopSelf and returns without reposting, which ends
        // the loop.
        if (!STATE.active && STATE.finishedAt > 0 && System.currentTimeMillis() - STATE.finishedAt > 8000) {
          stopSelf();
          return;
        }
      }
      MAIN.postDelayed(this, 300);
    }
  };
  private WindowManager windows;
  private WindowManager.LayoutParams params;
  private LinearLayout panel;
  private TextView title;
  private TextView current;
  private TextView explanation;
  private TextView progress;
  private LinearLayout details;
  private TextView history;
  private Button pause;
  private Button stop;
  private Button returnToAssistant;
  /**
   * Set when adding or updating the overlay fails, which keeps the panel hidden until the
   * observer's started callback clears it for a new run.
   */
  private boolean dismissed;
  private boolean expanded = true;
  private PowerManager.WakeLock wake;
  /**
   * Holds the key from the last notify call; it starts empty, so the first render always posts a
   * notification.
   */
  private String notificationText = "";
  /**
   * Default opacity; on API 31+ onCreate lowers it to the system's touch-obscuring limit.
   */
  private float panelAlpha = 0.80f;

  /**
   * A missing preference counts as enabled.
   */
  public static boolean enabled(Context context) {
    return context.getSharedPreferences("ai_overlay", MODE_PRIVATE).getBoolean("enabled", true);
  }

  /**
   * When the activity becomes visible the external flag is cleared, so the panel hides, since it
   * shows only when external is set or the activity is not visible.
   */
  public static void visibility(boolean visibleNow) {
    activityVisible = visibleNow;
    if (visibleNow) synchronized (STATE) { STATE.external = false; }
    refresh();
  }

  /**
   * Uses the application context so that starting the service and showing toasts do not depend on
   * the caller's activity.
   */
  public static AndroidApiBridge.RunObserver observer(Context context) {
    Context app = context.getApplicationContext();
    return new AndroidApiBridge.RunObserver() {
      @Override public void started(String id, AiRunControl run, Consumer<JSONObject> input) {
        STATE.begin(id);
        control = run; feedback = input;
        // A new run reopens a panel that a failure had dismissed or that the user had collapsed.
        if (instance != null) { instance.dismissed = false; instance.expanded = true; }
        try {
          Intent start = new Intent(app, AiOverlayService.class);
          // API 26+ needs startForegroundService for this call; onCreate follows with
          // startForeground. If the start throws a RuntimeException, it is logged and shown as a
          // toast, and the run goes on without the service.
          if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(start);
          else app.startService(start);
        } catch (RuntimeException error) {
          Log.e("AutoGG", "AI foreground service unavailable", error);
          Toast.makeText(app, "AI 后台保活不可用：" + error.getMessage(), Toast.LENGTH_LONG).show();
        }
      }
      @Override public void event(String id, JSONObject event) {
        STATE.accept(id, event);
        // A tool start blocks the reporting thread until the main looper has rendered it. Delta
        // events never trigger a render and are left to the next tick.
        if ("tool_start".equals(event.optString("type"))) runOnMainAndWait(AiOverlayService::refreshNow);
        else if (!"delta".equals(event.optString("type"))) refresh();
      }
      // Ignores finish reports for any run other than the current one. If the run is still active,
      // a cancelled done event is fed in so the state ends. Clearing control then disables pause
      // and stop on the next render.
      @Override public void finished(String id) {
        boolean changed;
        synchronized (STATE) {
          if (!STATE.id.equals(id)) return;
          changed = STATE.active;
          if (changed) STATE.accept(id, new JSONObject().put("type", "done").put("cancelled", true));
          control = null; feedback = null;
        }
        refresh();
      }
    };
  }

  /**
   * Can be called from any thread; it returns without waiting for the render.
   */
  public static void refresh() { MAIN.post(AiOverlayService::refreshNow); }

  /**
   * Applies suppression and renders synchronously on the main thread. If this hides a panel that
   * was showing (alpha above 0), the caller sleeps 80 ms before it continues; for example,
   * suppressing a panel at alpha 0.8 triggers the sleep, and unsuppressing never does.
   */
  public static void captureVisibility(boolean suppressed) {
    // A one-element array lets the lambda report a result, because lambdas can only capture
    // effectively final locals.
    boolean[] wasVisible = { false };
    runOnMainAndWait(() -> {
      AiOverlayService service = instance;
      wasVisible[0] = suppressed && service != null && service.panel != null && service.params.alpha > 0f;
      STATE.captureVisibility(suppressed);
      refreshNow();
    });
    if (wasVisible[0]) SystemClock.sleep(80);
  }

  private static void refreshNow() { if (instance != null) instance.render(); }

  /**
   * On the main thread the action runs inline, because posting and then waiting there would block
   * forever. On interrupt the flag is restored and the method returns without waiting further.
   */
  private static void runOnMainAndWait(Runnable action) {
    if (Looper.myLooper() == Looper.getMainLooper()) { action.run(); return; }
    CountDownLatch latch = new CountDownLatch(1);
    MAIN.post(() -> { try { action.run(); } finally { latch.countDown(); } });
    try { latch.await(); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    // Set first, so static refresh calls made during startup reach this instance.
    instance = this;
    windows = (WindowManager) getSystemService(WINDOW_SERVICE);
    if (Build.VERSION.SDK_INT >= 31) {
      InputManager input = getSystemService(InputManager.class);
      // Above this opacity, the platform stops touches from passing through an app overlay.
      panelAlpha = Math.min(panelAlpha, input.getMaximumObscuringOpacityForTouch());
    }
    if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager.class).createNotificationChannel(
      new NotificationChannel(CHANNEL, "AI 助手运行过程", NotificationManager.IMPORTANCE_LOW));
    startForeground(NOTIFICATION, notification("正在分析下一步", false, true));
    wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoGG:ai");
    // The wake lock times out after 2*60*60*1000 = 7,200,000 ms, so it cannot be held for more
    // than two hours even if onDestroy never runs.
    wake.acquire(2 * 60 * 60 * 1000L);
    MAIN.post(tick);
  }

  /**
   * Notification buttons arrive here as intents with the action pause or stop. A null intent or a
   * null action matches neither. START_NOT_STICKY means the system will not recreate the service
   * after killing it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    String action = intent == null ? "" : intent.getAction();
    if ("pause".equals(action)) togglePause();
    if ("stop".equals(action)) cancel();
    render();
    return START_NOT_STICKY;
  }

  /**
   * Does nothing without a live, uncancelled run. Otherwise it flips the pause flag and sends the
   * new state to the feedback consumer as a control event.
   */
  private void togglePause() {
    AiRunControl current = control;
    if (current == null || current.isCancelled()) return;
    current.setPaused(!current.isPaused());
    Consumer<JSONObject> observer = feedback;
    if (observer != null) observer.accept(new JSONObject().put("type", "control").put("paused", current.isPaused()));
    render();
  }

  private void cancel() {
    AiRunControl current = control;
    if (current != null) current.cancel();
    render();
  }

  private void openAssistant() {
    startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
  }

  /**
   * The request codes 41, 42 and 43 keep the content, pause and stop PendingIntents distinct, so
   * FLAG_UPDATE_CURRENT does not overwrite one with another. The notification is ongoing and has
   * buttons only while the run is active.
   */
  private Notification notification(String text, boolean paused, boolean active) {
    PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION,
      new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL)
      : new Notification.Builder(this);
    builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("AutoGG · AI 助手")
      .setContentText(text).setContentIntent(open).setOnlyAlertOnce(true).setOngoing(active);
    if (active) for (String action : new String[] { "pause", "stop" }) {
      PendingIntent button = PendingIntent.getService(this, action.equals("pause") ? 42 : 43,
        new Intent(this, AiOverlayService.class).setAction(action),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      builder.addAction(android.R.drawable.ic_media_pause,
        action.equals("pause") ? (paused ? "继续" : "暂停") : "停止", button);
    }
    return builder.build();
  }

  /**
   * The control flags are read before locking STATE and count only while STATE.active holds, so a
   * finished run never shows as paused, stopping or waiting.
   */
  private void render() {
    AiRunControl run = control;
    boolean paused = run != null && run.isPaused();
    boolean stopping = run != null && run.isCancelled();
    boolean waitingQuestion = run != null && run.pendingQuestion() != null;
    String current;
    String phase;
    String progress;
    String notificationText;
    int flags;
    float alpha;
    boolean shouldShowPanel;
    boolean create;
    boolean update;
    int color;
    synchronized (STATE) {
      paused &= STATE.active; stopping &= STATE.active; waitingQuestion &= STATE.active;
      current = stopping ? "正在停止，等待当前动作结束" : paused ? "已暂停，等待继续" : STATE.current;
      phase = stopping ? "正在停止" : paused ? "已暂停" : STATE.phase;
      // For example, with phase P, current C and 3 completed steps, the line reads "P · C · 已执行 3
      // 步".
      progress = phase + " · " + current + " · 已执行 " + STATE.completed + " 步";
      // Re-notify only when the text or the paused/active state changes.
      notificationText = progress + paused + STATE.active;
      if (!this.notificationText.equals(notificationText)) {
        this.notificationText = notificationText;
        getSystemService(NotificationManager.class).notify(NOTIFICATION,
          notification(progress, paused, STATE.active));
      }
      // The notification has already been updated at this point, so it still tracks the run while
      // the panel is hidden.
      shouldShowPanel = !dismissed && enabled(this) && Settings.canDrawOverlays(this)
        && (STATE.external || !activityVisible);
      if (!shouldShowPanel) { removePanel(); return; }
      create = panel == null;
      if (panel == null) createPanel();
      if (panel == null) return;
      // The first matching case decides the color: stopping or error, then paused, waiting or a
      // question, then active, and finally finished.
      color = stopping || STATE.phase.equals("出错") ? 0xffffb1bc
        : paused || waitingQuestion || STATE.phase.startsWith("等待") ? 0xffffd58a
        : STATE.active ? 0xffd4ccff : 0xff98e6c0;
      title.setTextColor(color);
      // The step counter shows completed+1, so with 2 steps done it reads step 3. It appears only
      // in the executing phase while not paused or stopping.
      setTextIfChanged(title, "✦ AI 助手 · " + phase
        + (STATE.phase.equals("执行中") && !paused && !stopping ?
          " · 第" + (STATE.completed + 1) + "步" : "")
        + (expanded ? "  ▴" : "  ▾"));
      title.setContentDescription("AI 助手，" + phase + "，点按" + (expanded ? "收起" : "展开") + "，拖动移动悬浮窗");
      setTextIfChanged(this.current, current);
      setTextIfChanged(explanation, stopping ? "停止后不会执行后续动作"
        : paused ? "点「继续」恢复任务 · 暂停前：" + STATE.current
        : STATE.detail);
      setTextIfChanged(this.progress, STATE.progress(System.currentTimeMillis(), !paused && !stopping));
      setTextIfChanged(history, "最近动作\n" + STATE.history());
      // The history appears only when the panel is expanded and at least one step has finished.
      history.setVisibility(expanded && STATE.completed > 0 ? View.VISIBLE : View.GONE);
      details.setVisibility(expanded ? View.VISIBLE : View.GONE);
      explanation.setVisibility(expanded ? View.VISIBLE : View.GONE);
      setTextIfChanged(returnToAssistant,
        waitingQuestion || STATE.phase.startsWith("等待") ? "去处理" : "回助手");
      setTextIfChanged(pause, paused ? "继续" : "暂停");
      pause.setEnabled(STATE.active && !stopping); stop.setEnabled(STATE.active && !stopping);
      // Suppressed or pass-through panels let touches fall through; suppressed ones are also invisible.
      flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        | (STATE.suppressed || STATE.passThrough
          ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
          : 0);
      alpha = STATE.suppressed ? 0f : panelAlpha;
      // Calls updateViewLayout only when the flags or the alpha changed. A new panel is added with
      // the current params instead.
      update = params.flags != flags || params.alpha != alpha;
      params.flags = flags;
      params.alpha = alpha;
      try {
        if (create) windows.addView(panel, params);
        else if (update) windows.updateViewLayout(panel, params);
      } catch (RuntimeException overlayFailure) {
        // Marking the panel dismissed stops each 300 ms tick from retrying the failed overlay
        // until the next run starts.
        removePanel(); dismissed = true;
        Toast.makeText(this, "悬浮窗显示失败，请检查悬浮窗权限", Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Builds a fresh view tree each time it is called. Existing params are reused, so a drag
   * position survives rebuilds; only the width and the x clamp are recomputed.
   */
  private void createPanel() {
    panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(16), dp(12), dp(16), dp(12));
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xff151925); background.setCornerRadius(dp(18));
    background.setStroke(dp(1), 0xff777393); panel.setBackground(background);
    title = text(13, 0xffd4ccff); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    title.setPadding(0, 0, 0, dp(8)); panel.addView(title);
    title.setContentDescription("AI 当前阶段，点按展开或收起，拖动移动悬浮窗");
    // Screens shorter than 480dp get fewer lines for the current step and its explanation.
    boolean compact = getResources().getDisplayMetrics().heightPixels < dp(480);
    current = text(17, 0xffffffff); current.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    current.setMaxLines(compact ? 2 : 3); current.setEllipsize(TextUtils.TruncateAt.END);
    panel.addView(current);
    explanation = text(14, 0xffe0e4ef); explanation.setPadding(0, dp(5), 0, 0);
    explanation.setMaxLines(compact ? 1 : 3); explanation.setEllipsize(TextUtils.TruncateAt.END);
    panel.addView(explanation);
    progress = text(12, 0xffc9d0e0); progress.setPadding(0, dp(8), 0, 0); panel.addView(progress);
    details = new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL); panel.addView(details);
    // Caps the history height at the smaller of 148dp and a quarter of the screen height; at
    // density 3 on a 1920 px screen that is min(444, 480) = 444 px.
    ScrollView historyScroll = new ScrollView(this) {
      @Override protected void onMeasure(int width, int height) {
        super.onMeasure(width, MeasureSpec.makeMeasureSpec(
          Math.min(dp(148), getResources().getDisplayMetrics().heightPixels / 4),
          MeasureSpec.AT_MOST));
      }
    };
    history = text(13, 0xffe0e4ef); history.setLineSpacing(dp(3), 1f);
    history.setPadding(0, dp(10), 0, dp(4)); historyScroll.addView(history); details.addView(historyScroll);
    LinearLayout buttons = new LinearLayout(this); buttons.setPadding(0, dp(8), 0, 0); details.addView(buttons);
    pause = button(buttons, "暂停", 0xff45406b, 0xff8f82c1, this::togglePause);
    stop = button(buttons, "停止", 0xff672f41, 0xffb76b83, this::cancel);
    returnToAssistant = button(buttons, "回助手", 0xff30394e, 0xff697c9d, this::openAssistant);
    button(buttons, "收起", 0xff30394e, 0xff697c9d, () -> { expanded = false; render(); });

    // For example, at density 2 on a 720 px wide screen: min(688, 720-48) = 672 px.
    int width = Math.min(dp(344), getResources().getDisplayMetrics().widthPixels - dp(24));
    if (params == null) {
      params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
        Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
          : WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT);
      params.gravity = Gravity.TOP | Gravity.LEFT; params.x = dp(12); params.y = dp(72);
    } else params.width = width;
    params.windowAnimations = 0;
    // Pulls the saved x back on screen, for instance after a rotation narrows the display.
    params.x = Math.max(0, Math.min(params.x, getResources().getDisplayMetrics().widthPixels - width));
    // The real height is known only after layout, so y is clamped here. Returning when y is
    // unchanged stops a layout update from retriggering this listener endlessly, and the panel !=
    // v check ignores panels that have been replaced.
    panel.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (panel != v) return;
      int y = Math.max(0, Math.min(params.y,
        getResources().getDisplayMetrics().heightPixels - v.getHeight() - dp(24)));
      if (y == params.y) return;
      params.y = y;
      try { windows.updateViewLayout(panel, params); } catch (RuntimeException ignored) { removePanel(); }
    });

    // Movement whose |dx|+|dy| exceeds 5dp turns the gesture into a drag. A release without a drag
    // toggles expanded.
    title.setOnTouchListener(new View.OnTouchListener() {
      float downX, downY; int startX, startY; boolean moved;
      @Override public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          downX = event.getRawX(); downY = event.getRawY(); startX = params.x; startY = params.y;
          moved = false; return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
          float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
          if (Math.abs(dx) + Math.abs(dy) > dp(5)) moved = true;
          if (moved && panel != null) {
            params.x = Math.max(0, Math.min(
              getResources().getDisplayMetrics().widthPixels - panel.getWidth(), startX + (int) dx));
            params.y = Math.max(0, Math.min(
              getResources().getDisplayMetrics().heightPixels - panel.getHeight() - dp(24), startY + (int) dy));
            try { windows.updateViewLayout(panel, params); } catch (RuntimeException ignored) { removePanel(); }
          }
          return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && !moved) {
          expanded = !expanded; render();
        }
        return true;
      }
    });
  }

  private static void setTextIfChanged(TextView view, String value) {
    // Only touch the view when the text actually differs.
    if (!value.contentEquals(view.getText())) view.setText(value);
  }

  private TextView text(int size, int color) {
    TextView view = new TextView(this); view.setTextSize(size); view.setTextColor(color); return view;
  }

  private Button button(LinearLayout parent, String label, int fillColor,
      int borderColor, Runnable action) {
    Button value = new Button(this); value.setText(label); value.setTextSize(12); value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    // A ColorStateList matches entries in order, so the disabled entry comes first and the empty
    // set catches every other state.
    value.setTextColor(new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, {} },
      new int[] { 0xffadb3c5, 0xffffffff }));
    value.setAllCaps(false); value.setMinWidth(0); value.setMinimumWidth(0);
    value.setPadding(0, 0, 0, 0); value.setMinHeight(0); value.setMinimumHeight(0);
    value.setSingleLine(true); value.setGravity(Gravity.CENTER);
    value.setBackgroundTintList(null);
    StateListDrawable state = new StateListDrawable();
    state.addState(new int[] { -android.R.attr.state_enabled },
      buttonSurface(0xff2b3040, 0xff4d556b));
    state.addState(new int[] {}, buttonSurface(fillColor, borderColor));
    value.setBackground(new RippleDrawable(ColorStateList.valueOf(0x40ffffff), state, null));
    // Zero width with weight 1 splits the row equally; every button after the first is spaced 6dp
    // from the one before it.
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(44), 1);
    if (parent.getChildCount() > 0) layout.leftMargin = dp(6);
    parent.addView(value, layout); value.setOnClickListener(event -> action.run()); return value;
  }

  private GradientDrawable buttonSurface(int fill, int border) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill); drawable.setCornerRadius(dp(9));
    drawable.setStroke(dp(1), border);
    return drawable;
  }

  /**
   * Adds 0.5 to round to the nearest pixel: 16dp at density 2.625 is 42.0 + 0.5 = 42.5, which
   * truncates to 42 px.
   */
  private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

  private void removePanel() {
    if (panel != null) {
      // Failures are ignored because the view may never have been attached, for example after a
      // failed addView. Nulling the panel lets the next render rebuild it.
      try { windows.removeViewImmediate(panel); } catch (RuntimeException ignored) {}
      panel = null;
    }
  }

  /** Rebuilds the overlay panel for the new configuration. */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    // The next render rebuilds the panel, if it should still show, using the new display metrics
    // for width, clamping and compact line counts.
    super.onConfigurationChanged(newConfig);
    removePanel();
    render();
  }

  @Override public void onDestroy() {
    MAIN.removeCallbacks(tick); removePanel();
    // A superseding service must not tear down state owned by the newer one.
    if (instance == this) {
      instance = null;
      // Destroying the service cancels any run it still controls.
      if (control != null) control.cancel();
      control = null; feedback = null;
    }
    // The wake lock may already have been released by its timeout, so it is released only while
    // still held.
    if (wake != null && wake.isHeld()) wake.release();
    stopForeground(true); super.onDestroy();
  }
}
