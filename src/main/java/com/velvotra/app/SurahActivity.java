/*
 * Shows one surah as a scrolling list of ayah cards, each with play, bookmark, share and copy
 * actions, below a header card with reciter, play, download, text-size and whole-surah controls.
 * onCreate builds the page through Ui.page, swaps its ScrollView for a ListView, and restores the
 * last reading position from prefs. While the screen is resumed, sync runs both from an 800 ms
 * repeating Handler task and from a listener registered on QuranPlayerService. It reads the
 * service's static fields to highlight and scroll to the playing ayah, shows any service error
 * once and relabels the buttons through updateDl. onPause stops the poll, saves the position and
 * drops the listener.
 */
package com.velvotra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Per-ayah surah reading/listening screen. One row per ayah in a ListView;
 * the playing ayah and the download state are refreshed by an 800ms poll
 * against {@link QuranPlayerService}'s statics.
 */
public class SurahActivity extends Activity {
  /**
   * Looked up by the 1-based surahNumber; its count is the number of ayah rows in the list.
   */
  private Store.Surah surah;
  private ListView listView;
  private BaseAdapter adapter;
  private TextView downloadButton;
  private TextView reciterButton;
  private TextView playButton;
  private Button wholeButton;
  private int surahNumber;
  private float textSize;
  /**
   * 0-based index of the ayah drawn as playing, or -1 when none is; row compares each index
   * against it.
   */
  private int playing = -1;
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Reposts itself every 800 ms; onResume starts it and onPause removes it, otherwise it would
   * keep polling while the screen is hidden.
   */
  private final Runnable pollTask = new Runnable() {
    @Override
    public void run() {
      sync();
      handler.postDelayed(this, 800);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    surahNumber = getIntent().getIntExtra("n", 1);
    // The list is 0-based, so surah n sits at index n-1; with no "n" extra this opens the first
    // surah.
    surah = Store.surahs(this).get(surahNumber - 1);
    textSize = Store.prefs(this).getFloat("qsize", 24);
    // The scroll view that Ui.page creates is removed so that the ListView can take its place and
    // fill the remaining height through its weight of 1.
    ScrollView scrollView = (ScrollView) Ui.page(this, "سورة " + surah.name).getParent();
    LinearLayout parent = (LinearLayout) scrollView.getParent();
    parent.removeView(scrollView);

    listView = new ListView(this);
    listView.setDivider(null);
    listView.setSelector(android.R.color.transparent);
    listView.setClipToPadding(false);
    listView.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 24));
    // Not selectable, and it shifts every ayah row down one position, which HEADERS accounts for.
    listView.addHeaderView(header(), null, false);

    adapter = new BaseAdapter() {
      @Override public int getCount() { return surah.count; }
      @Override public Object getItem(int i) { return i; }
      @Override public long getItemId(int i) { return i; }
      // convertView is ignored and a fresh row is built each time, so the highlight, bookmark
      // colour and text size always match the current state.
      @Override public View getView(int i, View v, ViewGroup g) {
        return row(i);
      }
    };
    listView.setAdapter(adapter);
    parent.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    // The position is saved only once scrolling settles, not on every scroll frame.
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
          savePos();
        }
      }
      @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    });
    // An explicit ayah extra wins over the saved position, e.g. ayah 5 selects list position
    // 5-1+1=5; otherwise the saved ayah is restored only when the last surah read is this one.
    int target = getIntent().getIntExtra("ayah", 0);
    if (target > 0) {
      listView.setSelection(target - 1 + HEADERS);
    } else if (Store.prefs(this).getInt("last_surah", 0) == surahNumber) {
      listView.setSelection(Math.max(0, Store.prefs(this).getInt("last_ayah", 1) - 1) + HEADERS);
    }
    // Saving at once records this surah as last read even if the user never scrolls.
    savePos();
  }

  private void savePos() {
    // Position 0 is the header, which would give -1, so clamp to 0. The stored ayah is 1-based.
    // A row seen only in the list's top padding is scrolled past, so a restored position does not
    // move back one ayah each time.
    View top = listView.getChildAt(0);
    // Example: if position 3 is first but its bottom lies within the top padding, first becomes 4,
    // giving ayah index 3 and a stored ayah of 4.
    int first = listView.getFirstVisiblePosition()
        + (top != null && top.getBottom() <= listView.getPaddingTop() ? 1 : 0);
    int ayah = Math.max(0, first - HEADERS);
    Store.prefs(this).edit().putInt("last_surah", surahNumber).putInt("last_ayah", ayah + 1).apply();
  }

  /**
   * Count of header views before the ayah rows; adding or subtracting it converts between list
   * positions and 0-based ayah indices.
   */
  private final int HEADERS = 1;

  private View header() {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    // Set here because the header's click handlers use it before the first updateDl, which
    // refreshes it later.
    reciter = Reciters.current(this);
    // The extra line above the card is left out for surahs 1 and 9.
    if (surahNumber != 1 && surahNumber != 9) {
      TextView basmala = Ui.text(this,
          "\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650",
          26, Ui.GREEN, false);
      basmala.setTypeface(Ui.quranFont(this));
      basmala.setGravity(Gravity.CENTER);
      box.addView(basmala, Ui.lp(this, 6));
    }

    LinearLayout card = Ui.card(this);
    reciterButton = Ui.text(this, "", 15, Ui.DARK, true);
    reciterButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        startActivity(new Intent(SurahActivity.this, RecitersActivity.class));
      }
    });
    card.addView(reciterButton);
    LinearLayout actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    playButton = pill("▶  تشغيل السورة");
    playButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // mine() is true whenever the service is on this surah, whatever its mode, so the button
        // stops playback instead of restarting it.
        if (mine()) {
          stopPlayer();
        } else {
          // Start from the first visible ayah and continue to the end of the surah.
          play(Math.max(0, listView.getFirstVisiblePosition() - HEADERS), true);
        }
      }
    });
    downloadButton = pill("");
    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dlClick();
      }
    });
    actions.addView(playButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    dp.setMargins(Ui.dp(this, 8), 0, 0, 0);
    actions.addView(downloadButton, dp);
    card.addView(actions, Ui.lp(this, 10));
    LinearLayout tools = new LinearLayout(this);
    tools.setGravity(Gravity.CENTER_VERTICAL);
    TextView smaller = pill("A\u2212");
    TextView larger = pill("A+");
    smaller.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setSize(textSize - 2);
      }
    });
    larger.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setSize(textSize + 2);
      }
    });
    tools.addView(smaller, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    dp2.setMargins(Ui.dp(this, 8), 0, 0, 0);
    tools.addView(larger, dp2);
    card.addView(tools, Ui.lp(this, 8));
    box.addView(card, Ui.lp(this, 8));
    // The label and colour are chosen when the header is built and again on each updateDl.
    wholeButton = Ui.button(this, QuranPlayerService.whole && mine()
        ? "■ إيقاف التلاوة المتصلة" : "▶ تلاوة السورة كاملة");
    wholeButton.setBackground(Ui.bg(this, QuranPlayerService.whole && mine() ? Ui.GOLD : Ui.GREEN, 14));
    wholeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (QuranPlayerService.whole && mine()) {
          stopPlayer();
        } else if (AudioStore.hasSurah(SurahActivity.this, reciter.edition, surahNumber)
            || AudioStore.online(SurahActivity.this)) {
          QuranPlayerService.startSurah(SurahActivity.this, surahNumber);
          startActivity(new Intent(SurahActivity.this, PlayerActivity.class).putExtra("n", surahNumber));
        } else {
          Toast.makeText(SurahActivity.this, "السورة غير محمّلة ولا يوجد اتصال بالإنترنت.", Toast.LENGTH_LONG).show();
        }
      }
    });
    box.addView(wholeButton, Ui.lp(this, 4));
    box.addView(Ui.text(this, "تلاوة متصلة من غير وقفات بين الآيات، وبعد ما تخلص السورة بتكمل على اللي بعدها. تشتغل في الخلفية.", 11, Ui.MUTED, false), Ui.lp(this, 6));
    box.setPadding(0, 0, 0, Ui.dp(this, 8));
    return box;
  }

  private TextView pill(String s) {
    TextView t = Ui.text(this, s, 14, Ui.GREEN, true);
    t.setGravity(Gravity.CENTER);
    t.setPadding(Ui.dp(this, 8), Ui.dp(this, 11), Ui.dp(this, 8), Ui.dp(this, 11));
    t.setBackground(Ui.bg(this, Ui.PALE, 12));
    return t;
  }

  /**
   * i is the 0-based ayah index; the displayed ayah number and the bookmark key use i+1.
   */
  private View row(final int i) {
    LinearLayout card = Ui.card(this);
    if (i == playing) {
      card.setBackground(Ui.stroke(this, Ui.PALE, 16));
    }
    TextView body = Ui.text(this, Store.ayah(surah, i) + " \uFD3F" + Ui.ar("" + (i + 1)) + "\uFD3E", 26, Ui.DARK, false);
    body.setTypeface(Ui.quranFont(this));
    // Replaces the fixed size given to Ui.text with the user's chosen size, so setSize takes
    // effect when rows are rebuilt.
    body.setTextSize(textSize);
    body.setLineSpacing(0, 1.25f);
    body.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        copy(i);
        return true;
      }
    });
    card.addView(body);
    LinearLayout actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    ImageView play = act(i == playing ? R.drawable.ic_pause : R.drawable.ic_play, "تشغيل الآية");
    play.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (playing == i) {
          stopPlayer();
        } else {
          play(i, false);
        }
      }
    });
    // Queried from the database on every row build, keyed by surah and 1-based ayah.
    boolean saved = Db.get(this).isBookmarked(surahNumber, i + 1);
    ImageView bookmark = act(R.drawable.ic_bookmark, "علامة");
    bookmark.setColorFilter(saved ? Ui.GOLD : Ui.MUTED);
    bookmark.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        boolean marked = Db.get(SurahActivity.this).toggleBookmark(surahNumber, i + 1);
        Toast.makeText(SurahActivity.this, marked ? "أُضيفت علامة" : "أُزيلت العلامة", Toast.LENGTH_SHORT).show();
        // Rebuilding the rows recolours the icon to the new bookmark state.
        adapter.notifyDataSetChanged();
      }
    });
    ImageView share = act(R.drawable.ic_share, "مشاركة");
    share.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, shareText(i)), "مشاركة الآية"));
      }
    });
    TextView copy = Ui.text(this, "نسخ", 12, Ui.MUTED, true);
    copy.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
    copy.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        copy(i);
      }
    });
    actions.addView(play);
    actions.addView(bookmark);
    actions.addView(share);
    actions.addView(copy);
    // The weighted empty view pushes the surah:ayah reference to the far end of the row.
    actions.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    actions.addView(Ui.text(this, Ui.ar(surahNumber + ":" + (i + 1)), 12, Ui.MUTED, false));
    card.addView(actions, Ui.lp(this, 8));
    FrameLayout wrapper = new FrameLayout(this);
    wrapper.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
    wrapper.addView(card);
    return wrapper;
  }

  private ImageView act(int drawable, String description) {
    ImageView icon = Ui.icon(this, drawable, Ui.GREEN, 22);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22));
    lp.setMargins(0, 0, Ui.dp(this, 18), 0);
    icon.setLayoutParams(lp);
    icon.setContentDescription(description);
    icon.setPadding(0, 0, 0, 0);
    return icon;
  }

  /**
   * Shared by the share action and copy, so both produce the same text.
   */
  private String shareText(int i) {
    return Store.ayah(surah, i) + " \uFD3F" + Ui.ar("" + (i + 1)) + "\uFD3E\n(سورة " + surah.name + ": الآية " + Ui.ar("" + (i + 1)) + ")\nمن تطبيق رفيقي المسلم - نص المصحف: مشروع تنزيل (tanzil.net)";
  }

  private void copy(int i) {
    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("ayah", shareText(i)));
    Toast.makeText(this, "تم النسخ", Toast.LENGTH_SHORT).show();
  }

  private void setSize(float size) {
    // Clamped to 16..48 in steps of 2, e.g. 48 plus 2 gives 50, which is held at 48; the value is
    // saved and all rows are redrawn.
    textSize = Math.max(16, Math.min(48, size));
    Store.prefs(this).edit().putFloat("qsize", textSize).apply();
    adapter.notifyDataSetChanged();
  }

  private Reciters.Reciter reciter;

  private boolean mine() {
    return QuranPlayerService.active && QuranPlayerService.surah == surahNumber;
  }

  /**
   * The service's ayah is 1-based, so it is turned into a 0-based row index; the result is -1 when
   * the service is on another surah or inactive.
   */
  private int playingIndex() {
    return mine() ? QuranPlayerService.ayah - 1 : -1;
  }

  private void play(int i, boolean queue) {
    // Plays if this ayah's audio is stored for the current reciter or the device is online;
    // otherwise it shows a toast and returns.
    if (!AudioStore.has(this, reciter.edition, AudioStore.global(surah, i)) && !AudioStore.online(this)) {
      Toast.makeText(this, "هذه الآية غير محمّلة ولا يوجد اتصال بالإنترنت. حمّل السورة أولًا.", Toast.LENGTH_LONG).show();
      return;
    }
    // With queue, playback runs from ayah i+1 to the last ayah; without it, the range is just i+1
    // to i+1.
    QuranPlayerService.start(this, surahNumber, i + 1, queue ? surah.count : i + 1);
  }

  private void stopPlayer() {
    QuranPlayerService.command(this, QuranPlayerService.STOP);
  }

  private void sync() {
    int now = playingIndex();
    // The service's error is cleared after being shown, so each message appears once even though
    // sync runs repeatedly.
    if (!QuranPlayerService.error.isEmpty()) {
      Toast.makeText(this, QuranPlayerService.error, Toast.LENGTH_LONG).show();
      QuranPlayerService.error = "";
    }
    int shown = lastShownPlaying;
    // The list is redrawn when the playing index changes or playback starts or stops; the -2
    // sentinel differs from every real value, so the first sync after resume always redraws.
    if (now != shown || (playing >= 0) != (now >= 0)) {
      // Scrolls only on moving to a real ayah, not when playback stops.
      boolean advanced = now >= 0 && now != shown;
      lastShownPlaying = now;
      playing = now;
      adapter.notifyDataSetChanged();
      if (advanced) {
        listView.smoothScrollToPositionFromTop(now + HEADERS, Ui.dp(this, 8));
      }
    }
    updateDl();
  }

  private int lastShownPlaying = -2;

  /**
   * Checks run in order: a queued surah is cancelled, a fully downloaded one asks before deleting,
   * an incomplete one starts downloading if online, and otherwise a toast explains that there is
   * no connection.
   */
  private void dlClick() {
    int downloaded = AudioStore.downloaded(this, reciter.edition, surah);
    if (DownloadService.isQueued(reciter.edition, surahNumber)) {
      startService(new Intent(this, DownloadService.class).setAction("cancel"));
    } else if (downloaded == surah.count) {
      new AlertDialog.Builder(this)
          .setTitle("حذف التلاوة المحمّلة؟")
          .setMessage("سيُحذف صوت هذه السورة لـ" + reciter.name + " من جهازك.")
          .setPositiveButton("حذف", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              AudioStore.deleteSurah(SurahActivity.this, reciter.edition, surah);
              // Refreshes the button label at once instead of waiting for the next poll.
              updateDl();
            }
          })
          .setNegativeButton("إلغاء", null)
          .show();
    } else if (AudioStore.online(this)) {
      DownloadService.start(this, reciter.edition, new int[]{surahNumber});
      Toast.makeText(this, "بدأ التحميل", Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, "لا يوجد اتصال بالإنترنت للتحميل", Toast.LENGTH_LONG).show();
    }
  }

  private void updateDl() {
    // Returns until header() has created the buttons.
    if (downloadButton == null) {
      return;
    }
    // Re-read each time, so a reciter picked in RecitersActivity shows up on return through the
    // poll.
    reciter = Reciters.current(this);
    reciterButton.setText("القارئ: " + reciter.name + "  ‹");
    playButton.setText(mine() ? "■  إيقاف" : "▶  تشغيل السورة");
    wholeButton.setText(QuranPlayerService.whole && mine() ? "■ إيقاف التلاوة المتصلة" : "▶ تلاوة السورة كاملة");
    wholeButton.setBackground(Ui.bg(this, QuranPlayerService.whole && mine() ? Ui.GOLD : Ui.GREEN, 14));
    int downloaded = AudioStore.downloaded(this, reciter.edition, surah);
    if (DownloadService.isQueued(reciter.edition, surahNumber)) {
      // Progress counts appear only while the service is downloading this very surah; otherwise
      // the surah is shown as waiting in the queue.
      downloadButton.setText(DownloadService.running && DownloadService.curSurah == surahNumber
          ? "جارٍ التحميل " + Ui.ar(DownloadService.done + "/" + DownloadService.total) + " (إلغاء)"
          : "في الانتظار (إلغاء)");
    } else if (downloaded == surah.count) {
      downloadButton.setText("محمّلة ✓ (حذف)");
    } else if (!DownloadService.error.isEmpty() && downloaded > 0) {
      downloadButton.setText("ناقصة " + Ui.ar(downloaded + "/" + surah.count) + " - أعد التحميل");
    } else {
      downloadButton.setText("تحميل للاستماع دون إنترنت");
    }
  }

  /**
   * Lets the service push changes at once instead of waiting up to 800 ms for the poll.
   */
  private final QuranPlayerService.Listener playerListener = new QuranPlayerService.Listener() {
    @Override public void changed() {
      sync();
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    // The service holds a single static listener, so this screen takes it over on resume.
    QuranPlayerService.listener = playerListener;
    handler.post(pollTask);
    // Resetting the sentinel forces the next sync to redraw the rows even if the playing ayah did
    // not change while paused.
    lastShownPlaying = -2;
    sync();
  }

  @Override
  protected void onPause() {
    super.onPause();
    handler.removeCallbacks(pollTask);
    savePos();
    // Clears the slot only if it still holds this screen's listener, leaving in place any listener
    // another screen has set.
    if (QuranPlayerService.listener == playerListener) {
      QuranPlayerService.listener = null;
    }
  }
}
