/*
 * Draws a post-call tagging card as a full-screen overlay window, lets the user pick a topic,
 * note, follow-up and options, and posts the result to the server. show picks a stored call (the
 * asked ref, else the next waiting one), and build assembles every view into static fields, adds
 * the window and starts a background lookup of the number and the team setup. showWho then fills
 * in who the caller is. choose redraws the per-topic extras, and save turns those static fields
 * into a JSON body and posts it. On success or when offline, next closes the card and opens the
 * following one. All state is static and belongs to the single card on screen: a non-null root
 * marks a card as open, and close clears the view references.
 */
package in.garvoto.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The post-call tagging card, drawn as an overlay window when a call ends.
 *
 * It looks up the number on the server once, when the card appears, and shows
 * what it learns (customer balance, open orders, lead stage). Whatever is tapped
 * is turned into the body of POST /mapi/v1/calls.
 */
final class CallOverlay {
  /**
   * Static members only; never instantiated.
   */
  private CallOverlay() {}

  // Colours used across the card.
  static final int INK=0xFF0B1220, SUB=0xFF5B6478, LINE=0xFFE9ECF2, SOFT=0xFFFFF1E6,
    BRAND=0xFFF26B1D, OK=0xFF12805C, ERR=0xFFD93A49;

  /**
   * Themed wrapper around the context passed to build; dp, tv, chip and every view use it, so
   * build must set it before any paint helper runs.
   */
  private static Context ctx;
  /**
   * The window manager the card was added to; close removes root through it.
   */
  private static WindowManager wm;
  /**
   * The shade view added to the window. Non-null means a card is open, which show and showTest
   * check to avoid a second card, and which the late lookup answer checks before touching any
   * view.
   */
  private static View root;
  /**
   * who stays null until showWho gets an ok answer, and choose treats null as an unknown caller,
   * so extras that need customer data wait for the lookup.
   */
  private static JSONObject item, who;  // the call on the card, the server's answer about the number
  /**
   * topic is null until a topic chip is tapped, and save refuses to run while it is null; follow
   * is turned into a time only by followAt.
   */
  private static String topic, follow;  // follow: null | "t18" | "d1" | "d3"
  /**
   * 0 means no order; save sends order_id only when it is above zero.
   */
  private static int orderId;
  /**
   * Blocks a second Save tap while a post is in flight; cleared when the reply arrives.
   */
  private static boolean saving;
  // Shown for an enquiry from a number that is neither a customer, a lead nor a supplier.
  private static EditText noteV, nameV;
  /**
   * titleV and subV are rewritten when the lookup returns a name, moreV shows the waiting count,
   * statusV shows errors, and saveV is switched by enableSave.
   */
  private static TextView titleV, moreV, subV, infoV, statusV, saveV, micV;
  /**
   * Each checkbox counts only while visible; save ignores a checked box that was hidden.
   */
  private static CheckBox recV, teamV;
  /**
   * extraV is emptied and refilled on every choose; snoozeV is opened and closed by the Snooze
   * button.
   */
  private static LinearLayout extraV, snoozeV;
  /**
   * Only ever one of the two tags, flipped by the language label; mic passes it to SpeechActivity
   * as the lang extra.
   */
  private static String lang = "hi-IN";  // speech input starts in Hindi

  // Topic key and button label, shown two per row.
  static final String[][] TOPICS = {
    {"enquiry",   "🆕  New enquiry"},
    {"order",     "📦  Order / job status"},
    {"payment",   "💰  Payment / dues"},
    {"quote",     "📝  Rate / quotation"},
    {"complaint", "⚠️  Complaint / problem"},
    {"supplier",  "🚚  Supplier / purchase"},
    {"other",     "💬  Other work"},
    {"personal",  "👤  Personal (not saved)"},
  };
  /**
   * Topic chips of the current card, cleared in build so that choose highlights only this card's
   * buttons.
   */
  private static final List<TextView> topicBtns = new ArrayList<>();

  /**
   * Opens a card for a fake call marked test. save, snooze, ignore and personal all recognise the
   * mark, so nothing is stored or sent. Does nothing while a card is already open.
   */
  static void showTest(Context c) {
    // The card is built inside CallFlow.main, like every other view change in this class.
    CallFlow.main(() -> {
      if (root != null) return;
      try {
        // secs 42 makes subLine show a duration and n 1 keeps the calls count off; the recording
        // checkbox stays hidden because test is true.
        JSONObject t = new JSONObject().put("ref", "test").put("m", "9000000000")
          .put("dir", "in").put("at", System.currentTimeMillis()).put("secs", 42)
          .put("n", 1).put("missed", false).put("test", true).put("name", "Test call");
        // On any failure root is reset, so a half-built card does not block a later show.
        build(c.getApplicationContext(), t);
      } catch (Exception e) { root = null; }
    });
  }

  /**
   * Shows the next waiting call, with no particular ref.
   */
  static void show(Context c) { show(c, null); }

  // Builds the asked call if it is still untagged, else the next one waiting.
  // A card already on screen only updates its "more waiting" counter.
  static void show(Context c, String ref) {
    CallFlow.main(() -> {
      if (root != null) { updateMore(); return; }
      JSONObject m = ref != null ? CallStore.get(c, ref) : null;
      // A stored call with an out body was already tagged and queued, so it is skipped in favour
      // of the next waiting one; an unknown ref falls through the same way.
      if (m == null || m.has("out")) m = CallStore.nextForPopup(c);
      // Nothing is waiting, so no card is drawn.
      if (m == null) return;
      // On failure root is cleared so a later show can try again, and the user is told through
      // CallFlow.notifyTag.
      try { build(c.getApplicationContext(), m); }
      catch (Exception e) { root = null; CallFlow.notifyTag(c); }
    });
  }

  // ---------------------------------------------------------------- paint ---

  private static int dp(float v) { return Math.round(v * ctx.getResources().getDisplayMetrics().density); }

  /**
   * Rounded background with r in dp. A one-dp border is added only when stroke is nonzero, so 0
   * means no border.
   */
  private static GradientDrawable box(int fill, int stroke, float r) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(fill);
    if (stroke != 0) g.setStroke(dp(1), stroke);
    g.setCornerRadius(dp(r));
    return g;
  }

  /**
   * Plain label; sp is a size in scaled pixels, which is what setTextSize takes.
   */
  private static TextView tv(String s, float sp, int color, boolean bold) {
    TextView t = new TextView(ctx);
    t.setText(s); t.setTextSize(sp); t.setTextColor(color);
    if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    return t;
  }

  /**
   * Tappable rounded pill in the unselected look; pick switches it between selected and
   * unselected. addChoices passes a null listener and sets the real one afterwards.
   */
  private static TextView chip(String s, View.OnClickListener l) {
    TextView t = tv(s, 13.5f, INK, false);
    t.setPadding(dp(12), dp(9), dp(12), dp(9));
    t.setBackground(box(Color.WHITE, LINE, 12));
    t.setOnClickListener(l);
    return t;
  }

  /**
   * A selected chip gets the soft fill, a brand border and bold brand text; an unselected one goes
   * back to the plain chip look. Used for topic chips, choice chips and the Snooze button.
   */
  private static void pick(TextView t, boolean on) {
    t.setBackground(box(on ? SOFT : Color.WHITE, on ? BRAND : LINE, 12));
    t.setTextColor(on ? BRAND : INK);
    t.setTypeface(on ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
  }

  /**
   * Full width and wrapped height, with a top margin in dp.
   */
  private static LinearLayout.LayoutParams lpw(int top) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    p.topMargin = dp(top);
    return p;
  }

  // ------------------------------------------------------------------ card ---

  private static void build(Context c, JSONObject it) {
    // Light theme regardless of the system's night mode.
    ctx = new ContextThemeWrapper(c, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
    // Builds the whole card, adds it as an overlay window and starts the lookup. Every per-call
    // field is reset first so nothing carries over from the previous card; with topic null, Save
    // stays disabled until choose runs.
    item = it; who = null; topic = null; follow = null; orderId = 0; saving = false;
    topicBtns.clear();
    wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

    // Dimmed full-screen layer behind the card; it is the window's root view.
    FrameLayout shade = new FrameLayout(ctx);
    shade.setBackgroundColor(0x73000000);
    // Made focusable so it can receive key events for the Back handling below.
    shade.setFocusableInTouchMode(true);
    shade.setOnKeyListener((v, k, e) -> {
      // Back is acted on only at key-up, and it closes the card the same way as Just keep, leaving
      // the call untagged.
      if (k == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) { later(); return true; }
      return false;
    });

    ScrollView sv = new ScrollView(ctx);
    sv.setFillViewport(false);
    // Bottom-aligned; the scroll view wraps its content and scrolls when it is
    // taller than the screen.
    FrameLayout.LayoutParams svp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);

    LinearLayout card = new LinearLayout(ctx);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(18), dp(16), dp(18), dp(18));
    GradientDrawable bg = box(Color.WHITE, 0, 0);
    float r = dp(24);
    // Only the two top corners are rounded, because the card sits against the bottom edge. The
    // radii are x,y pairs starting at top-left and going clockwise.
    bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
    card.setBackground(bg);

    // HEADER ------------------------------------------------------------------
    LinearLayout top = new LinearLayout(ctx);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TextView brand = tv("GarvoTo · call ended", 12.5f, SUB, true);
    top.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // Filled by updateMore at the end of build, and again whenever show is called while this card
    // is up.
    moreV = tv("", 12.5f, BRAND, true);
    top.addView(moreV);
    card.addView(top);

    // Title: the known name, else the phone's contact name, else the spaced number.
    String title = !it.optString("name", "").isEmpty() ? it.optString("name")
      : it.optString("cname", "").isEmpty() ? spaced(it.optString("m")) : it.optString("cname");
    titleV = tv(title, 21, INK, true);
    card.addView(titleV, lpw(6));
    // subLine repeats the number only when the title shows a name instead of the number.
    subV = tv(subLine(it), 13, SUB, false);
    card.addView(subV, lpw(2));

    // Placeholder until showWho replaces it with the lookup result or a failure line.
    infoV = tv("Checking who this is…", 13, SUB, false);
    infoV.setPadding(dp(10), dp(7), dp(10), dp(7));
    infoV.setBackground(box(0xFFF5F6FA, 0, 10));
    card.addView(infoV, lpw(10));

    // TOPIC -------------------------------------------------------------------
    card.addView(tv("What was this call about?", 15, INK, true), lpw(16));
    // Rows are built two chips at a time, so TOPICS needs an even length. Each chip is tagged with
    // its key, and choose compares the tags to mark the picked chip.
    for (int i = 0; i < TOPICS.length; i += 2) {
      LinearLayout row = new LinearLayout(ctx);
      for (int j = i; j < i + 2; j++) {
        String key = TOPICS[j][0];
        // key is captured per chip. Tapping runs choose, which closes the card at once for
        // personal.
        TextView b = chip(TOPICS[j][1], v -> choose(key));
        b.setTag(key);
        b.setMinHeight(dp(46));
        b.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (j == i + 1) p.leftMargin = dp(8);
        row.addView(b, p);
        topicBtns.add(b);
      }
      card.addView(row, lpw(8));
    }
    // Ignore needs two taps: the first only asks for confirmation.
    TextView ignoreV = tv("🚫  Ignore this number", 14, SUB, true);
    ignoreV.setGravity(Gravity.CENTER);
    ignoreV.setPadding(dp(8), dp(10), dp(8), dp(4));
    // One-element array so the click lambda can flip it. It is new with each card, and the first
    // tap only changes the label and colour.
    boolean[] sure = {false};
    ignoreV.setOnClickListener(v -> {
      if (!sure[0]) {
        sure[0] = true;
        ignoreV.setText("Tap again to never ask for " + spaced(item.optString("m")));
        ignoreV.setTextColor(ERR);
        return;
      }
      // A test card never touches the store.
      if (!item.optBoolean("test")) CallStore.ignore(ctx, item.optString("m"));
      toast("This number will not be asked again");
      // A real call moves on to the next waiting one; the test card just closes.
      if (item.optBoolean("test")) close(); else next();
    });
    card.addView(ignoreV, lpw(4));

    // EXTRA (per-topic choices, filled in by choose()) ----------------------------
    extraV = new LinearLayout(ctx);
    extraV.setOrientation(LinearLayout.VERTICAL);
    card.addView(extraV, lpw(0));

    // NOTE --------------------------------------------------------------------
    // Note box with the mic and the language toggle beside it.
    LinearLayout noteRow = new LinearLayout(ctx);
    noteRow.setGravity(Gravity.TOP);
    noteV = new EditText(ctx);
    noteV.setHint("Note — type, or tap 🎤 and speak");
    noteV.setTextSize(15);
    noteV.setMinLines(2); noteV.setMaxLines(5);
    // Multi-line text with sentence capitals, showing 2 to 5 lines before it scrolls.
    noteV.setInputType(android.text.InputType.TYPE_CLASS_TEXT
      | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
      | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    noteV.setBackground(box(Color.WHITE, LINE, 12));
    noteV.setPadding(dp(12), dp(10), dp(12), dp(10));
    noteRow.addView(noteV, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    LinearLayout micCol = new LinearLayout(ctx);
    micCol.setOrientation(LinearLayout.VERTICAL);
    micCol.setGravity(Gravity.CENTER_HORIZONTAL);
    micV = tv("🎤", 22, Color.WHITE, false);
    micV.setGravity(Gravity.CENTER);
    micV.setBackground(box(BRAND, 0, 26));
    // mic hides the card and opens SpeechActivity; the text comes back through speechDone.
    micV.setOnClickListener(v -> mic());
    micCol.addView(micV, new LinearLayout.LayoutParams(dp(52), dp(52)));
    // Language toggle for speech input; the choice is kept between cards.
    TextView langV = tv(lang.equals("hi-IN") ? "हिंदी" : "English", 11.5f, SUB, true);
    langV.setPadding(0, dp(4), 0, 0);
    langV.setOnClickListener(v -> {
      // The tag flips and the label below follows it.
      lang = lang.equals("hi-IN") ? "en-IN" : "hi-IN";
      langV.setText(lang.equals("hi-IN") ? "हिंदी" : "English");
    });
    micCol.addView(langV);
    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    mp.leftMargin = dp(10);
    noteRow.addView(micCol, mp);
    card.addView(noteRow, lpw(14));

    // OPTIONS -----------------------------------------------------------------
    teamV = new CheckBox(ctx);
    teamV.setText("Send to team on WhatsApp");
    teamV.setTextSize(14); teamV.setTextColor(INK);
    // Hidden until the setup answer arrives (see showWho).
    teamV.setVisibility(View.GONE);
    card.addView(teamV, lpw(8));

    // Offered only when recording upload is on and allowed, for a real call
    // that lasted more than zero seconds.
    recV = new CheckBox(ctx);
    recV.setText("Send the call recording (from this phone)");
    recV.setTextSize(14); recV.setTextColor(INK);
    // Decided once, at build. save checks this visibility, so this rule alone decides whether a
    // recording can be sent.
    recV.setVisibility(CallRec.on(ctx) && CallRec.allowed(ctx) && !item.optBoolean("test") && item.optInt("secs") > 0
      ? View.VISIBLE : View.GONE);
    card.addView(recV, lpw(4));

    // Error line under the checkboxes.
    statusV = tv("", 13, ERR, false);
    // Shown by status and by a failed save; hidden again by choose.
    statusV.setVisibility(View.GONE);
    card.addView(statusV, lpw(6));

    // SNOOZE CHOICES: the call comes back as a card at the chosen time.
    snoozeV = new LinearLayout(ctx);
    snoozeV.setOrientation(LinearLayout.VERTICAL);
    snoozeV.setVisibility(View.GONE);
    snoozeV.addView(tv("Ask me again in…", 14, INK, true));
    HorizontalScrollView sz = new HorizontalScrollView(ctx);
    sz.setHorizontalScrollBarEnabled(false);
    LinearLayout szRow = new LinearLayout(ctx);
    // The minutes come from each row's first value and are paired with SNZ_T by index, so both
    // arrays must keep the same length.
    int[][] SNZ = { {10, 0}, {30, 0}, {60, 0}, {120, 0} };
    String[] SNZ_T = { "⏰ 10 min", "⏰ 30 min", "⏰ 1 hour", "⏰ 2 hours" };
    for (int i = 0; i < SNZ.length; i++) {
      // Copied into a local so that each chip's lambda keeps its own minutes.
      int mins = SNZ[i][0];
      TextView ch = chip(SNZ_T[i], v -> snooze(mins));
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      if (i > 0) cp.leftMargin = dp(8);
      szRow.addView(ch, cp);
    }
    // "Just keep" closes the card without tagging the call.
    TextView keepV = chip("📋 Just keep in list", v -> later());
    LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    kp.leftMargin = dp(8);
    szRow.addView(keepV, kp);
    sz.addView(szRow);
    snoozeV.addView(sz, lpw(8));
    card.addView(snoozeV, lpw(12));

    // ACTIONS -----------------------------------------------------------------
    LinearLayout btns = new LinearLayout(ctx);
    // Toggles the snooze choices open and closed.
    TextView laterV = tv("⏰ Snooze", 16, INK, true);
    laterV.setGravity(Gravity.CENTER);
    laterV.setBackground(box(Color.WHITE, LINE, 14));
    laterV.setOnClickListener(v -> {
      // The same button opens and closes the choices, and pick shows it as selected while they are
      // open.
      boolean grow = snoozeV.getVisibility() != View.VISIBLE;
      snoozeV.setVisibility(grow ? View.VISIBLE : View.GONE);
      pick(laterV, grow);
      // Scroll the opened choices into view.
      if (grow) sv.postDelayed(() -> sv.fullScroll(View.FOCUS_DOWN), 120);
    });
    // Save starts disabled; choose enables it once a topic is set.
    saveV = tv("Save", 16, Color.WHITE, true);
    saveV.setGravity(Gravity.CENTER);
    saveV.setOnClickListener(v -> save());
    enableSave(false);
    // Snooze takes one share of the row's width and Save takes two.
    btns.addView(laterV, new LinearLayout.LayoutParams(0, dp(52), 1));
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, dp(52), 2);
    sp.leftMargin = dp(10);
    btns.addView(saveV, sp);
    card.addView(btns, lpw(14));

    sv.addView(card);
    shade.addView(sv, svp);
    // Set before the window is added, so show and showTest treat a card as open from here on.
    root = shade;

    // Pad the shade by the keyboard and navigation bar inset so the bottom-aligned
    // card sits just above them.
    shade.setOnApplyWindowInsetsListener((v, ins) -> {
      // On Android 11 and later the keyboard and navigation bar insets are read by type; older
      // versions use the bottom system window inset.
      int bottom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? ins.getInsets(android.view.WindowInsets.Type.ime()
            | android.view.WindowInsets.Type.navigationBars()).bottom
        : ins.getSystemWindowInsetBottom();
      v.setPadding(0, 0, 0, bottom);
      return ins;
    });
    // Scroll the focused note above the keyboard once it has opened.
    View.OnFocusChangeListener toVisible = (v, f) -> {
      if (!f) return;
      // Waits 400 ms for the keyboard, then scrolls so that the note's bottom plus 90 dp of space
      // sits at the bottom of the view. The note's bottom is measured within noteRow, so the row's
      // top is added. Example: bottom 120, row top 600, height 500 and 90 dp as 270 px scroll to
      // 490; a negative result becomes 0.
      sv.postDelayed(() -> sv.smoothScrollTo(0,
        Math.max(0, v.getBottom() + ((View) v.getParent()).getTop() - sv.getHeight() + dp(90))),
        400);
    };
    noteV.setOnFocusChangeListener(toVisible);

    // From Android 8 an overlay window must use TYPE_APPLICATION_OVERLAY; older versions use
    // TYPE_PHONE.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      : WindowManager.LayoutParams.TYPE_PHONE;
    // Full-screen window; the shade handles the insets itself.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(MATCH_PARENT, MATCH_PARENT, type,
      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
      PixelFormat.TRANSLUCENT);
    // From Android 11 the window keeps its full size and the shade's inset listener lifts the
    // card. Before that, the window itself is resized for the keyboard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      lp.setFitInsetsTypes(0); // don't inset content — root gets the IME inset
      // The keyboard stays hidden until the note is tapped.
      lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    } else {
      lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
    // If the window cannot be added this throws, and show or showTest then reset root.
    wm.addView(root, lp);
    // Start the overlay service only if this card is still up after a moment.
    shade.postDelayed(() -> { if (root == shade) CallOverlayService.start(c); }, 700);
    // The shade takes focus so that its Back key listener receives events.
    shade.requestFocus();
    updateMore();

    String m = it.optString("m");
    // The lookup and the setup fetch both run on CallFlow.BG, one after the other, and the results
    // come back through CallFlow.main.
    CallFlow.BG.execute(() -> {
      JSONObject w = PjNet.call(c, "GET", "/mapi/v1/calls/who?m=" + m, null);
      JSONObject setup = setup(c);
      // If the card was closed or replaced by another call in the meantime, the late answer is
      // dropped.
      CallFlow.main(() -> { if (root != null && item == it) showWho(w, setup); });
    });
  }

  // 10-digit numbers are shown as 5+5; anything else is left as it is.
  private static String spaced(String m) {
    // Example: 0123456789 becomes 01234 56789; a number of any other length, for example one with
    // a country code, is left unchanged.
    return m.length() == 10 ? m.substring(0, 5) + " " + m.substring(5) : m;
  }

  /**
   * Builds the grey line under the title from the number (only when the title is a name), the
   * direction, the duration, the time and the repeat count. Example: dir in, 125 secs, n 3, no
   * names gives Incoming · 2m 5s · the time · 3 calls.
   */
  private static String subLine(JSONObject it) {
    String dir = it.optString("dir");
    int secs = it.optInt("secs");
    int n = it.optInt("n", 1);
    // Any dir other than out, in or missed is shown as Rejected; an outgoing call of 0 secs is
    // shown as not answered.
    String d = dir.equals("out") ? (secs > 0 ? "Outgoing" : "Outgoing · not answered")
             : dir.equals("in") ? "Incoming" : dir.equals("missed") ? "Missed" : "Rejected";
    String at = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.ENGLISH)
      .format(new java.util.Date(it.optLong("at")));
    // The duration part is dropped at 0 secs and is seconds only under 60.
    return (it.optString("name", "").isEmpty() && it.optString("cname", "").isEmpty() ? "" : spaced(it.optString("m")) + " · ")
      + d + (secs > 0 ? " · " + (secs < 60 ? secs + "s" : (secs / 60) + "m " + (secs % 60) + "s") : "")
      + " · " + at + (n > 1 ? " · " + n + " calls" : "");
  }

  /**
   * Shows how many other calls wait to be tagged. pending includes the call on screen, hence the
   * minus one: 3 pending reads 2 more waiting, while 1 or 0 leaves the text empty.
   */
  private static void updateMore() {
    // Does nothing before the first build, while moreV or ctx are still null.
    if (moreV == null || ctx == null) return;
    int n = CallStore.pending(ctx) - 1;  // the one on screen is being tagged
    moreV.setText(n > 0 ? n + " more waiting" : "");
  }

  // ----------------------------------------------------- who this number is --

  private static JSONObject setup(Context c) {
    // Returns the setup answer that drives the team checkbox, either from the stored copy under
    // setup and setup_at or from the server.
    try {
      // Cached for 10 minutes.
      String cached = CallStore.sp(c).getString("setup", null);
      // 0 when nothing has been stored yet, which always counts as stale.
      long at = CallStore.sp(c).getLong("setup_at", 0);
      // Example: a copy stored at time t is reused when asked at t plus 599,999 ms; at t plus
      // 600,000 ms a new request is made.
      if (cached != null && System.currentTimeMillis() - at < 10 * 60_000) return new JSONObject(cached);
      JSONObject r = PjNet.call(c, "GET", "/mapi/v1/calls/setup", null);
      // Only an ok answer replaces the stored copy and its time.
      if (r.optBoolean("ok")) {
        CallStore.sp(c).edit().putString("setup", r.toString()).putLong("setup_at", System.currentTimeMillis()).apply();
        return r;
      }
      // A failed fetch falls back to the old copy however stale it is, or null when there is none;
      // any exception also gives null, which leaves the team checkbox hidden.
      return cached != null ? new JSONObject(cached) : null;
    } catch (Exception e) { return null; }
  }

  /**
   * Applies the lookup to the card: infoV gets a summary, the title may take the server's name, a
   * staff number is tagged as other work, and the setup decides the team checkbox. A topic that
   * was already picked is redrawn at the end, because choose reads who.
   */
  private static void showWho(JSONObject w, JSONObject setup) {
    // A non-ok answer is treated like no answer, so who stays null and choose offers no customer
    // extras.
    who = (w != null && w.optBoolean("ok")) ? w : null;
    if (who == null) {
      // The offline flag gives the will-be-sent-later message; any other failure gives the generic
      // one.
      infoV.setText(w != null && w.optBoolean("offline")
        ? "No internet — you can still tag it, it will be sent later." : "Could not check this number.");
    } else {
      String kind = who.optString("kind", "");
      JSONObject cu = who.optJSONObject("customer"), ld = who.optJSONObject("lead"), su = who.optJSONObject("supplier");
      // Use the server's name for the title and store it on the call.
      String name = who.isNull("name") ? "" : who.optString("name", "");
      if (!name.isEmpty()) {
        titleV.setText(name);
        // Written into item and stored through CallStore.put; if that throws, only the screen
        // changes.
        try { item.put("name", name); CallStore.put(ctx, item); } catch (Exception ex) {}
        // subLine now sees a name, so the line gains the spaced number.
        subV.setText(subLine(item));
      }
      StringBuilder b = new StringBuilder();
      // The first match wins: staff, then customer, then lead, then supplier, then unknown.
      if (kind.equals("staff")) {
        b.append("Your team · ").append(who.optJSONObject("staff") != null ? who.optJSONObject("staff").optString("name") : "");
      } else if (cu != null) {
        double bal = cu.optDouble("balance", 0);
        JSONArray oo = cu.optJSONArray("open_orders");
        // A balance within half a rupee either way reads as settled. Example: 1234.4 gives owes
        // ₹1,234, -300 gives advance ₹300, and 0.3 gives all settled.
        b.append("Customer").append(bal > 0.5 ? " · owes ₹" + inr(bal) : bal < -0.5 ? " · advance ₹" + inr(-bal) : " · all settled");
        // The order count is worded in the singular or the plural.
        if (oo != null && oo.length() > 0) b.append(" · ").append(oo.length()).append(oo.length() == 1 ? " order in work" : " orders in work");
      } else if (ld != null) {
        // need is added only when it is not JSON null.
        b.append("Lead · ").append(ld.optString("stage_label")).append(ld.isNull("need") ? "" : " · " + ld.optString("need"));
      } else if (su != null) {
        b.append("Supplier");
      } else {
        b.append(item.optString("cname", "").isEmpty()
          ? "New number — not in GarvoTo yet"
          : "In your phone as " + item.optString("cname") + " — not in GarvoTo yet");
      }
      // A customer who also has an open lead gets a second line with the lead's stage.
      if (ld != null && cu != null) b.append("\nOpen lead · ").append(ld.optString("stage_label"));
      JSONObject lc = who.optJSONObject("last_call");
      // Adds the last call's topic, and who took it when by is not null.
      if (lc != null) b.append("\nLast call: ").append(lc.optString("topic_label"))
        .append(lc.isNull("by") ? "" : " · " + lc.optString("by"));
      infoV.setText(b.toString());
      infoV.setTextColor(INK);
      // Calling choose here sets the topic and enables Save without a tap.
      if (kind.equals("staff")) choose("other");  // a teammate's call is tagged as other work
    }
    // With no setup the team checkbox stays hidden, so save sends team as false.
    if (setup != null) {
      JSONArray team = setup.optJSONArray("team");
      String mode = setup.optString("team_mode", "server");
      List<String> names = new ArrayList<>();
      if (team != null) for (int i = 0; i < team.length(); i++) {
        JSONObject t = team.optJSONObject(i);
        // Only entries with on set to true count, each shown by its name or, when the name is
        // empty, by its number.
        if (t != null && t.optBoolean("on")) names.add(t.optString("n").isEmpty() ? t.optString("m") : t.optString("n"));
      }
      // Phone mode always shows the box, listing names when there are any; other modes list the
      // names when there are some, and otherwise still show the box with the opens-WhatsApp label.
      // Example: mode server with one enabled entry named A gives Send to team on WhatsApp · A.
      if (mode.equals("phone")) {
        teamV.setText("Send to team on WhatsApp" + (names.isEmpty() ? "" : " · " + TextUtils.join(", ", names)) + " (opens your WhatsApp)");
        teamV.setVisibility(View.VISIBLE);
      } else if (!names.isEmpty()) {
        teamV.setText("Send to team on WhatsApp · " + TextUtils.join(", ", names));
        teamV.setVisibility(View.VISIBLE);
      } else {
        teamV.setText("Send to team on WhatsApp (opens your WhatsApp)");
        teamV.setVisibility(View.VISIBLE);
      }
    }
    if (topic != null) choose(topic);  // re-render the extras with the lookup's answer
  }

  /**
   * Rounds to whole rupees and groups the digits the Indian way: the last three digits, then
   * pairs. Example: 1234567.6 rounds to 1234568, last is 568, and rest 1234 gives up 34 and leaves
   * 12, so the result is 12,34,568. Three digits or fewer come back ungrouped.
   */
  static String inr(double v) {
    String s = String.valueOf(Math.round(v));
    if (s.length() <= 3) return s;
    String last = s.substring(s.length() - 3), rest = s.substring(0, s.length() - 3);
    StringBuilder b = new StringBuilder();
    while (rest.length() > 2) { b.insert(0, "," + rest.substring(rest.length() - 2)); rest = rest.substring(0, rest.length() - 2); }
    return rest + b + "," + last;
  }

  // -------------------------------------------------------------- topics ---

  private static void choose(String key) {
    // Sets the topic, marks its chip, rebuilds the extras from who and enables Save. Every earlier
    // choice is reset first, so switching topics never sends a choice made under the previous one.
    if (key.equals("personal")) {
      // Personal calls are dropped from the list and never sent.
      if (!item.optBoolean("test")) CallStore.remove(ctx, item.optString("ref"));
      toast("Personal call — nothing saved");
      // personal never becomes the topic, so no chip stays selected and Save is never reached.
      if (item.optBoolean("test")) close(); else next();
      return;
    }
    topic = key;
    // The chips were tagged with their keys in build, so only the chosen one lights up.
    for (TextView t : topicBtns) pick(t, key.equals(t.getTag()));
    extraV.removeAllViews();
    // Choices from the previous topic are cleared here; the extras below set them again only when
    // tapped.
    follow = null; orderId = 0; nameV = null; cmpKind = "other";

    JSONObject cu = who != null ? who.optJSONObject("customer") : null;
    JSONObject ld = who != null ? who.optJSONObject("lead") : null;

    if (key.equals("enquiry")) {
      // Ask for a name only once the lookup says the number is unknown.
      if (cu == null && ld == null && who != null && !"supplier".equals(who.optString("kind"))) {
        // Prefilled with the phone's contact name; save sends it as the lead name only when it is
        // not blank.
        nameV = new EditText(ctx);
        nameV.setHint("Their name (optional)");
        nameV.setTextSize(15);
        nameV.setSingleLine(true);
        nameV.setText(item.optString("cname", ""));
        nameV.setInputType(android.text.InputType.TYPE_CLASS_TEXT
          | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameV.setBackground(box(Color.WHITE, LINE, 12));
        nameV.setPadding(dp(12), dp(10), dp(12), dp(10));
        extraV.addView(nameV, lpw(12));
      }
      // The label depends on whether the number already has a lead; the empty-key choice starts
      // out selected.
      extraV.addView(tv(ld != null ? "Follow up with this lead" : "A lead is made. Follow up:", 13, SUB, true), lpw(12));
      // Each key goes into follow, and the empty key clears it, so No follow-up sends no next_at.
      addChoices(new String[][]{{"","No follow-up"},{"t18","Today 6 pm"},{"d1","Tomorrow"},{"d3","In 3 days"}},
        k -> follow = k.isEmpty() ? null : k, "");
    } else if (key.equals("order") && cu != null) {
      JSONArray oo = cu.optJSONArray("open_orders");
      if (oo != null && oo.length() > 0) {
        extraV.addView(tv("Which order? (adds the note to it)", 13, SUB, true), lpw(12));
        // Key is the order id, "" for not one order.
        String[][] ch = new String[oo.length() + 1][2];
        ch[0] = new String[]{"", "Not one order"};
        for (int i = 0; i < oo.length(); i++) {
          JSONObject o = oo.optJSONObject(i);
          // The label reads number · title · state, and the title part is skipped when empty.
          ch[i + 1] = new String[]{String.valueOf(o.optInt("id")),
            o.optString("number") + (o.optString("title").isEmpty() ? "" : " · " + o.optString("title")) + " · " + o.optString("state")};
        }
        // The keys are order ids as text; the empty key means none, which save leaves out.
        addChoices(ch, k -> orderId = k.isEmpty() ? 0 : Integer.parseInt(k), "");
      }
    } else if (key.equals("complaint")) {
      // Which order the complaint is about; recent ones count too.
      if (cu != null) {
        // If recent_orders is missing, only the Other job choice is offered.
        JSONArray ro = cu.optJSONArray("recent_orders");
        extraV.addView(tv("Which order? (old ones too)", 13, SUB, true), lpw(12));
        int n = ro != null ? ro.length() : 0;
        String[][] ch = new String[n + 1][2];
        ch[0] = new String[]{"", "Other job — not one order"};
        for (int i = 0; i < n; i++) {
          JSONObject o = ro.optJSONObject(i);
          ch[i + 1] = new String[]{String.valueOf(o.optInt("id")),
            o.optString("number") + (o.optString("title").isEmpty() ? "" : " · " + o.optString("title"))
              + (o.optString("state").isEmpty() ? "" : " · " + o.optString("state"))};
        }
        addChoices(ch, k -> orderId = k.isEmpty() ? 0 : Integer.parseInt(k), "");
        extraV.addView(tv("What went wrong?", 13, SUB, true), lpw(10));
        // cmpKind starts as other and that chip is preselected, so a complaint always carries a
        // kind.
        addChoices(new String[][]{{"printing","Printing mistake"},{"colour","Colour"},{"size","Size / cutting"},
          {"qty","Quantity short"},{"damaged","Damaged"},{"late","Late delivery"},{"billing","Bill / rate"},{"other","Other"}},
          k -> cmpKind = k, "other");
        extraV.addView(tv("An Open complaint is made in GarvoTo.", 12.5f, SUB, false), lpw(6));
      } else if (who != null) {
        extraV.addView(tv("Not a customer yet — saved as a call only.", 12.5f, SUB, false), lpw(10));
      }
    }
    // Any kept topic enables Save, even before the lookup has answered.
    enableSave(true);
    statusV.setVisibility(View.GONE);
  }

  /**
   * Complaint kind sent as cmp_kind; set back to other by every choose.
   */
  private static String cmpKind = "other";

  /**
   * Callback that receives the key of the tapped choice chip.
   */
  interface Pick { void on(String key); }

  /**
   * Adds one row of single-choice chips to extraV. A tap marks only that chip and passes its key
   * to p. The chip whose key equals start is marked at first, but p is not called for it, so the
   * caller's field must already hold that default.
   */
  private static void addChoices(String[][] ch, Pick p, String start) {
    HorizontalScrollView hs = new HorizontalScrollView(ctx);
    hs.setHorizontalScrollBarEnabled(false);
    LinearLayout row = new LinearLayout(ctx);
    List<TextView> all = new ArrayList<>();
    for (String[] c : ch) {
      String k = c[0];
      TextView t = chip(c[1], null);
      t.setTag(k);
      all.add(t);
      t.setOnClickListener(v -> { for (TextView x : all) pick(x, x == v); p.on(k); });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      lp.rightMargin = dp(8);
      row.addView(t, lp);
      if (k.equals(start)) pick(t, true);
    }
    hs.addView(row);
    extraV.addView(hs, lpw(8));
  }

  /**
   * A disabled Save gets a paler fill so it looks inactive.
   */
  private static void enableSave(boolean on) {
    saveV.setEnabled(on);
    saveV.setBackground(box(on ? BRAND : 0xFFF3B48F, 0, 14));
  }

  /**
   * Turns follow into the lead's next_at. t18 means today at 18:00, or the first two-hourly step
   * after it (20:00, 22:00, ...) that has not passed; d1 and d3 mean 11:00 one or three days ahead.
   * Example: t18 at 19:30 gives today 20:00, at 20:30 today 22:00.
   */
  private static String followAt() {
    if (follow == null) return null;
    Calendar t = Calendar.getInstance();
    if (follow.equals("t18")) {
      t.set(Calendar.HOUR_OF_DAY, 18); t.set(Calendar.MINUTE, 0);
      while (t.getTimeInMillis() < System.currentTimeMillis()) t.add(Calendar.HOUR_OF_DAY, 2);
    } else { t.add(Calendar.DAY_OF_YEAR, follow.equals("d3") ? 3 : 1); t.set(Calendar.HOUR_OF_DAY, 11); t.set(Calendar.MINUTE, 0); }
    // Local time, to the minute, in the form yyyy-MM-dd HH:mm.
    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ENGLISH).format(t.getTime());
  }

  // ---------------------------------------------------------------- save ----

  private static void save() {
    // Does nothing without a topic or while a post is pending.
    if (topic == null || saving) return;
    // A test card stops here, before any body is built or sent.
    if (item.optBoolean("test")) { toast("Test card works — nothing was saved"); close(); return; }
    saving = true;
    // Setting saving and disabling Save together block a second post.
    saveV.setText("Saving…"); enableSave(false);
    // Keep this call's item and context: next() may rebuild the static card
    // fields before the reply lands.
    final JSONObject it = item;
    final Context c = ctx.getApplicationContext();
    JSONObject body = new JSONObject();
    try {
      // The body mirrors the stored call plus what was tapped; the note is trimmed and may be
      // empty.
      body.put("ref", it.optString("ref")).put("mobile", it.optString("m"))
        .put("dir", it.optString("dir")).put("at", it.optLong("at")).put("secs", it.optInt("secs"))
        .put("topic", topic).put("note", noteV.getText().toString().trim())
        // Only when the checkbox was offered.
        .put("team", teamV.getVisibility() == View.VISIBLE && teamV.isChecked());
      if (orderId > 0) body.put("order_id", orderId);
      if ("complaint".equals(topic)) body.put("cmp_kind", cmpKind);
      JSONObject lead = new JSONObject();
      // The lead block carries the name from the enquiry box and the follow-up time, and is left
      // out when both are absent.
      if (nameV != null && !nameV.getText().toString().trim().isEmpty()) lead.put("name", nameV.getText().toString().trim());
      String f = followAt(); if (f != null) lead.put("next_at", f);
      if (lead.length() > 0) body.put("lead", lead);
    } catch (Exception e) {}

    // The post runs on CallFlow.BG and its reply is handled through CallFlow.main.
    CallFlow.BG.execute(() -> {
      JSONObject r = PjNet.call(c, "POST", "/mapi/v1/calls", body);
      CallFlow.main(() -> {
        // Cleared first so that a retry after an error can post again.
        saving = false;
        if (r.optBoolean("ok")) {
          // The call leaves the local list only on success.
          CallStore.remove(c, it.optString("ref"));
          // The recording is sent after the save, since it needs the saved call's id.
          if (recV != null && recV.getVisibility() == View.VISIBLE && recV.isChecked() && r.optInt("id") > 0) {
            int cid = r.optInt("id");
            CallFlow.BG.execute(() -> {
              JSONObject x = CallRec.send(c, cid, it.optLong("at"), it.optInt("secs"),
                it.optString("m"), it.optString("cname"));
              CallFlow.main(() -> toast(x.optBoolean("ok") ? "Call recording sent"
                : "Recording: " + x.optString("error", "not sent")));
            });
          }
          JSONObject team = r.optJSONObject("team");
          // Phone mode means the reply carries the message text and the recipients for this device
          // to send itself.
          boolean phone = team != null && "phone".equals(team.optString("mode"));
          // In phone mode the team message is sent through WhatsApp on this phone.
          if (phone) shareWa(c, team.optString("text"), team.optJSONArray("to"));
          // One toast names the most specific outcome: complaint added, then new lead, then sent
          // to team in server mode, else plain Saved.
          toast(r.has("complaint_id") ? "Saved · complaint added"
            : r.optBoolean("new_lead") ? "Saved · new lead added"
            : phone ? "Saved" : team != null && team.optBoolean("ok") && "server".equals(team.optString("mode")) ? "Saved · sent to team" : "Saved");
          // Surface a server-reported delivery reason instead of staying silent.
          if (team != null && !team.optBoolean("ok") && team.has("error") && !team.isNull("error"))
            toast("Team: " + team.optString("error"));
          // On success, as when offline, the card closes and the next waiting call, if any, is
          // shown; a newer call's card that opened while the post was pending stays.
          if (item == it) next();
        } else if (r.optBoolean("offline")) {
          // Offline, the body is kept on the call under out; show skips such calls when choosing
          // what to put on screen.
          try { it.put("out", body); CallStore.put(c, it); } catch (Exception e) {}
          toast("No internet — saved on the phone, it goes by itself later");
          if (item == it) next();
        } else if (item == it) {
          // Any other error keeps this call's card open, re-enables Save and shows the server's
          // error or a default line.
          saveV.setText("Save"); enableSave(true);
          statusV.setText(r.optString("error", "Could not save. Try again."));
          statusV.setVisibility(View.VISIBLE);
        }
      });
    });
  }

  // Opens WhatsApp with the team message: a chat with the recipient when there is
  // exactly one, otherwise a share to WhatsApp, WhatsApp Business or any app.
  private static void shareWa(Context c, String text, JSONArray to) {
    if (to != null && to.length() == 1) {
      try {
        // The single recipient's number gets a fixed prefix, and the text is URL-encoded into the
        // link.
        Uri u = Uri.parse("https://api.whatsapp.com/send?phone=91" + to.optString(0)
          + "&text=" + java.net.URLEncoder.encode(text, "UTF-8"));
        // WhatsApp, WhatsApp Business, then any app that opens the link.
        for (String pkg : new String[]{"com.whatsapp", "com.whatsapp.w4b", null}) {
          try {
            Intent v = new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (pkg != null) v.setPackage(pkg);
            // The first start that does not throw ends the method; when an app is missing,
            // startActivity throws and the loop moves on.
            c.startActivity(v); return;
          } catch (Exception e) {}
        }
      } catch (Exception e) {}
    }
    // Reached with zero or several recipients, or when every attempt with the link failed.
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, text).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    for (String pkg : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
      try { c.startActivity(new Intent(send).setPackage(pkg)); return; } catch (Exception e) {}
    }
    // The last resort is the system chooser; if even that fails, nothing opens.
    try { c.startActivity(Intent.createChooser(send, "Send to team").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e) {}
  }

  /**
   * Short toast through the application context, which close does not clear.
   */
  private static void toast(String s) {
    Toast.makeText(ctx.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
  }

  // ------------------------------------------------------------ speech-to-text

  private static void mic() {
    // Checks the microphone permission, then opens SpeechActivity with the chosen language.
    Context c = ctx.getApplicationContext();
    // The microphone permission is granted in Settings; a denial is reported here.
    if (c.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      status("Allow the microphone: GarvoTo → Settings → Call popup → Microphone.");
      return;
    }
    if (root == null) return; // card already closed
    status(null);
    // Hide the card while SpeechActivity listens; speechDone() shows it again.
    root.setVisibility(View.INVISIBLE);
    try {
      c.startActivity(new Intent(c, SpeechActivity.class)
        .putExtra("lang", lang)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
          | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    } catch (Exception e) {
      // If the activity cannot start, the card is shown again with a hint to type instead.
      root.setVisibility(View.VISIBLE);
      status("Could not open speech-to-text. Please type the note.");
    }
  }

  /** Result of SpeechActivity, one way or the other. {@code error} is a sentence for the
   *  staff member, not a stack trace. */
  static void speechDone(final String picked, final String error) {
    // Always makes the card visible again; a null picked or a null error skips that part.
    CallFlow.main(() -> {
      if (root != null) root.setVisibility(View.VISIBLE);
      if (picked != null && noteV != null) {
        String cur = noteV.getText().toString().trim();
        // Append, never replace, so recognised speech cannot wipe a typed note.
        noteV.setText((cur.isEmpty() ? picked : cur + " " + picked));
        // The cursor goes to the end so that typing continues after the added words.
        noteV.setSelection(noteV.getText().length());
      }
      if (error != null) status(error);
    });
  }

  /**
   * Puts the mic button back to its idle look; close calls it before dropping the views.
   */
  private static void stopMic() {
    if (micV != null) { micV.setText("🎤"); micV.setBackground(box(BRAND, 0, 26)); }
  }

  /**
   * null hides the line; any other text shows it in the error colour.
   */
  private static void status(String s) {
    if (statusV == null) return;
    statusV.setText(s == null ? "" : s);
    statusV.setVisibility(s == null ? View.GONE : View.VISIBLE);
  }

  /**
   * Closes without tagging; nothing here changes the stored call.
   */
  private static void later() { close(); }

  /**
   * Example: mins 30 stores a time 1,800,000 ms from now and tells the user that clock time in
   * lower case.
   */
  private static void snooze(int mins) {
    long at = System.currentTimeMillis() + mins * 60_000L;
    String at12 = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.ENGLISH)
      .format(new java.util.Date(at)).toLowerCase(java.util.Locale.ENGLISH);
    if (item.optBoolean("test")) { toast("Test card — a real call would come back at " + at12); close(); return; }
    Context c = ctx.getApplicationContext();
    // Scheduling and the toast happen only when the store accepts the snooze; the card closes
    // either way.
    if (CallStore.snooze(c, item.optString("ref"), at)) {
      CallFlow.scheduleSnooze(c);
      toast("Snoozed — GarvoTo will ask again at " + at12);
    }
    close();
  }

  // Close this card and show the next waiting call, if any.
  private static void next() {
    // The application context is taken before close drops the card's views.
    Context c = ctx.getApplicationContext();
    close();
    // show runs only when another call is waiting, so an empty queue just closes.
    if (CallStore.nextForPopup(c) != null) show(c);
  }

  /**
   * Removes the window, stops the overlay service and nulls the view fields that the callbacks
   * check; a null root lets show build a new card. Errors on removal are ignored.
   */
  static void close() {
    stopMic();
    if (root != null && wm != null) { try { wm.removeView(root); } catch (Exception e) {} }
    // The service is stopped only when a card was open.
    if (root != null && ctx != null) CallOverlayService.stop(ctx.getApplicationContext());
    root = null; noteV = null; nameV = null; micV = null; snoozeV = null;
  }
}
