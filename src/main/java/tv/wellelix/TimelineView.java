/*
 * Draws a full-screen programme guide by hand: a sidebar of group headers and channel rows, a time
 * grid for one local day that scrolls both ways, a half-hour ruler, and a header with seven day
 * chips and a close glyph. Each row carries a precomputed rowTop, and programme lists sit in
 * programsByKey under a key made of the channel key and dayStart; onDraw reads both. Focus state
 * (selectedRow, focusTime, dayOffset, dayStart, headerFocused) is public and also changed by
 * shiftDay. The scroll helpers turn that state into offsets and all pass them to setScrollOffsets.
 * Channel logos are fetched lazily from onDraw through Glide, and BitmapLoadTarget reports back
 * into logoCache, loadingLogos and failedLogos.
 */
package tv.wellelix;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class TimelineView extends View {
    public final MainActivity activity;
    /**
     * Lists are keyed by cacheKey, so each channel has a separate list per displayed day; with no
     * entry, onDraw shows a placeholder instead of blocks.
     */
    public final HashMap<String, List<Programme>> programsByKey = new HashMap<>();
    /**
     * Logo bitmaps keyed by logo string, written by BitmapLoadTarget and read in onDraw.
     */
    public final LruMap logoCache = new LruMap(64, 0.75F, true, 1);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint boldTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final ArrayList<GuideRow> rows = new ArrayList<>();
    public final HashSet<String> visitedKeys = new HashSet<>();
    /**
     * Cache keys known to have no guide; onDraw writes "no guide" for these instead of the dots
     * placeholder.
     */
    public final HashSet<String> noGuideKeys = new HashSet<>();
    /**
     * A logo sits in loadingLogos while its request runs and moves to failedLogos on error; onDraw
     * requests only logos in neither set, so each is fetched once and a failure is never retried.
     */
    public final HashSet<String> loadingLogos = new HashSet<>();
    public final HashSet<String> failedLogos = new HashSet<>();
    public final float density;
    public final float headerHeight;
    public final float timeRulerHeight;
    public final float groupRowHeight;
    public final float channelRowHeight;
    public final float sidebarWidth;
    /**
     * 2.9 dp per minute, so the full 1440-minute day is 4176 dp wide.
     */
    public final float pixelsPerMinute;
    public final float padding;
    public final RectF rect = new RectF();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM", Locale.getDefault());
    /**
     * Local midnight of the displayed day; every grid x position and the cache key are measured
     * from it.
     */
    public long dayStart;
    /**
     * Instant the selection points at; programAtFocus returns the selected row's programme airing
     * at this time.
     */
    public long focusTime;
    /**
     * Day relative to today, kept within -3..3 by shiftDay to match the seven header chips.
     */
    public int dayOffset;
    /**
     * While true the header chips hold focus: the selected row loses its highlight and the current
     * chip gets an outline.
     */
    public boolean headerFocused;
    /**
     * Index into rows, -1 for none; rows with a negative channelIndex are group headers, which
     * findNextChannel skips.
     */
    public int selectedRow = -1;
    /**
     * timeScroll is pixels scrolled right from dayStart and channelScroll pixels scrolled down
     * from the first row; the scroll helpers clamp both to zero or more.
     */
    public float timeScroll;
    public float channelScroll;
    /**
     * Total height of all rows, the upper bound for channelScroll in scrollToSelectedRow.
     */
    public float contentHeight;
    public boolean shown;
    public ValueAnimator scrollAnimator;
    /**
     * Reposted 120 ms after every scroll change and cancelled by hide.
     */
    public final TimelineTask settleRunnable = new TimelineTask(this, 1);
    public final RefreshRunnable refreshRunnable = new RefreshRunnable(this, 10);

    public TimelineView(MainActivity activity, FrameLayout host) {
        super(activity);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        new Rect();
        this.activity = activity;
        // Every layout size below is given in dp and multiplied by this display density.
        this.density = getResources().getDisplayMetrics().density;
        this.headerHeight = (42.0F * this.density);
        this.timeRulerHeight = (20.0F * this.density);
        this.groupRowHeight = (36.0F * this.density);
        this.channelRowHeight = (50.0F * this.density);
        this.sidebarWidth = (150.0F * this.density);
        this.pixelsPerMinute = (2.9F * this.density);
        this.padding = (10.0F * this.density);
        this.textPaint.setTypeface(Typeface.MONOSPACE);
        this.boldTextPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTypeface(Typeface.SANS_SERIF);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // onDraw paints the ruler and header bands in this same colour, so they match the
        // background.
        setBackgroundColor(-16053232);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Starts hidden; hide fades its alpha back to 0.
        setVisibility(View.GONE);
        // The view fills the frame.
        host.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Local midnight in the default time zone.
     */
    public static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public final long dayEnd() {
        // Always 24 hours after dayStart, whatever the length of the local day.
        return this.dayStart + 86400000L;
    }

    public final float timeToX(long time) {
        // Screen x is the sidebar width plus minutes since dayStart times pixelsPerMinute, minus
        // timeScroll; at density 1, 60 minutes in with no scroll gives 150 + 60 * 2.9 = 324.
        return this.sidebarWidth + (float) (time - this.dayStart) / 60000.0F * this.pixelsPerMinute - this.timeScroll;
    }

    public final String cacheKey(String channelKey) {
        // Channel key, a pipe and dayStart in millis, so changing the day looks up a separate list
        // for the same channel.
        return channelKey + "|" + this.dayStart;
    }

    public final List<Programme> programsFor(Channel channel) {
        // A null channel, as on group header rows, yields null just like a missing list.
        return channel == null ? null : programsByKey.get(cacheKey(channel.getKey()));
    }

    public final void setScrollOffsets(float newTimeScroll, float newChannelScroll, boolean animate) {
        // Any running animation is cancelled first so it cannot keep overwriting the offsets set
        // here.
        if (this.scrollAnimator != null)
            this.scrollAnimator.cancel();
        if (!animate) {
            this.timeScroll = newTimeScroll;
            this.channelScroll = newChannelScroll;
            invalidate();
            // Removing before posting debounces: rapid calls keep pushing settleRunnable back, so
            // it runs once, 120 ms after the last change.
            removeCallbacks(this.settleRunnable);
            postDelayed(this.settleRunnable, 120L);
            return;
        }
        // Start values are captured now; TimelineAnimator gets both endpoints of each axis while
        // the animator runs from 0 to 1 over 180 ms.
        float oldTimeScroll = this.timeScroll;
        float oldChannelScroll = this.channelScroll;
        this.scrollAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        this.scrollAnimator.setDuration(180L);
        this.scrollAnimator.setInterpolator(new EaseOutInterpolator());
        this.scrollAnimator.addUpdateListener(new TimelineAnimator(this, oldTimeScroll, newTimeScroll, oldChannelScroll, newChannelScroll));
        this.scrollAnimator.start();
        removeCallbacks(this.settleRunnable);
        postDelayed(this.settleRunnable, 120L);
    }

    public final void hide() {
        this.shown = false;
        removeCallbacks(this.settleRunnable);
        removeCallbacks(this.refreshRunnable);
        // Pending settle and refresh callbacks are dropped before the 160 ms fade, and
        // TimelineTask runs when the fade ends.
        animate().alpha(0.0F).setDuration(160L).withEndAction(new TimelineTask(this, 2)).start();
    }

    public final void shiftDay(int days) {
        int i = this.dayOffset + days;
        // A shift that would leave the range returns without touching any state.
        if ((i < -3) || (i > 3))
            return;
        // Time of day of the current focus, reused so the new day keeps the same clock time: a
        // focus at 20:15 today shifted by +1 becomes 20:15 tomorrow.
        long l2 = this.focusTime - startOfDay(this.focusTime);
        this.dayOffset = i;
        // Counted from today's midnight; the extra hour keeps the sum inside the intended day when
        // a day is 25 hours long. The day chips use the same formula, so they agree with dayStart.
        long l1 = startOfDay(this.activity.epgClient.serverNow()) + this.dayOffset * 86400000L + 3600000L;
        this.dayStart = startOfDay(l1);
        this.focusTime = (this.dayStart + l2);
        // Returning to today snaps the focus to the server's current time rather than the kept
        // clock time.
        if (this.dayOffset == 0)
            this.focusTime = this.activity.epgClient.serverNow();
        // scrollToNow places the focus time first, then centerOnProgram adjusts for the focused
        // programme; neither animates.
        scrollToNow();
        centerOnProgram(false);
        invalidate();
    }

    public final Programme programAtFocus() {
        // Returns null with no selection, on a group header row (null channel), when the list is
        // not loaded, or when nothing airs at focusTime; otherwise the first match in list order.
        if (this.selectedRow < 0)
            return null;
        List<Programme> localList = programsFor(this.rows.get(this.selectedRow).channel);
        if (localList == null)
            return null;
        for (Programme localProgramme : localList) {
            if (localProgramme.isAiringAt(this.focusTime))
                return localProgramme;
        }
        return null;
    }

    /** Scrolls horizontally so the focused programme (or the focus time) stays in view. */
    public final void centerOnProgram(boolean animate) {
        Programme localProgramme = programAtFocus();
        // The programme is clipped to the displayed day; with no programme, a 30-minute window
        // from focusTime is used.
        long start = localProgramme == null ? this.focusTime : Math.max(localProgramme.start, this.dayStart);
        long end = localProgramme == null ? this.focusTime + 1800000L : Math.min(localProgramme.end, dayEnd());
        float startX = (float) (start - this.dayStart) / 60000.0F * this.pixelsPerMinute;
        float endX = (float) (end - this.dayStart) / 60000.0F * this.pixelsPerMinute;
        float visibleWidth = getWidth() - this.sidebarWidth;
        float scroll = this.timeScroll;
        float margin = this.density * 40.0F;
        // Positions are grid pixels without the sidebar. A start nearer than 40 dp to the left
        // edge is scrolled to 40 dp in; an end past the right margin is scrolled just enough, but
        // never so far that the start leaves view.
        if (startX - scroll < margin)
            scroll = startX - margin;
        else if (endX - scroll > visibleWidth - margin)
            scroll = Math.min(startX - margin, endX - visibleWidth + margin);
        // At density 1 with width 1150 the grid is 1000 wide and maxScroll is 4176 - 1000 + 1 =
        // 3177; a 10:00-11:00 block (1740..1914) from scroll 0 gives min(1700, 954) = 954, so its
        // end lands at 960.
        float maxScroll = Math.max(0.0F, 1440.0F * this.pixelsPerMinute - (getWidth() - this.sidebarWidth) + 1.0F);
        setScrollOffsets(Math.max(0.0F, Math.min(scroll, maxScroll)), this.channelScroll, animate);
    }

    public final void scrollToSelectedRow(boolean animate) {
        if (this.selectedRow < 0)
            return;
        GuideRow localGuideRow = this.rows.get(this.selectedRow);
        // Height of the grid below the header and ruler.
        float f1 = getHeight() - (this.headerHeight + this.timeRulerHeight);
        float f2 = localGuideRow.rowTop;
        float f3 = this.channelScroll;
        float f4 = this.channelRowHeight;
        float f5 = this.groupRowHeight + this.channelRowHeight;
        // The row keeps a top margin of one group row plus one channel row, and its bottom stays
        // one channel row above the grid bottom.
        if (f2 - f3 < f5)
            f3 = f2 - f5;
        else if (f2 - f3 + f4 > f1 - f4)
            f3 = f2 + f4 - f1 + f4;
        // At density 1 and height 700 (grid 638), a row at 2000 from scroll 0 gives 2000 + 50 -
        // 638 + 50 = 1462, which puts the row at 538..588; the result is clamped to
        // 0..contentHeight - grid.
        f2 = Math.max(0.0F, Math.min(f3, Math.max(0.0F, this.contentHeight - f1)));
        setScrollOffsets(this.timeScroll, f2, animate);
    }

    public final void scrollToNow() {
        long time = this.activity.epgClient.serverNow();
        // On other days the focus's time of day is placed on dayStart instead of using the server
        // time.
        if (this.dayOffset != 0)
            time = this.dayStart + (this.focusTime - startOfDay(this.focusTime));
        float timeX = (float) (time - this.dayStart) / 60000.0F * this.pixelsPerMinute;
        float visibleWidth = getWidth() - this.sidebarWidth;
        float maxScroll = Math.max(0.0F, this.pixelsPerMinute * 1440.0F - (getWidth() - this.sidebarWidth) + 1.0F);
        // The time lands 35% of the way across the grid, without animation: 18:00 at density 1 is
        // x 3132, giving 3132 - 350 = 2782 on a 1000-wide grid, below the 3177 cap.
        setScrollOffsets(Math.max(0.0F, Math.min(timeX - visibleWidth * 0.35F, maxScroll)), this.channelScroll, false);
    }

    public final int findNextChannel(int start, int step) {
        // Walks from start by step and returns the first channel row, or -1 once the index leaves
        // the list, including when start is already outside it.
        int i = start;
        while ((i >= 0) && (i < this.rows.size())) {
            if (this.rows.get(i).channelIndex >= 0)
                return i;
            i += step;
        }
        return -1;
    }

    @Override
    public final void onDraw(Canvas paramCanvas) {
        int m = getWidth();
        int n = getHeight();
        long now = this.activity.epgClient.serverNow();
        // Layering comes from draw order: the grid first, under a clip below gridTop, then the
        // ruler band, then the header, each painted over the one before.
        float gridTop = this.headerHeight + this.timeRulerHeight;
        paramCanvas.save();
        float right = m;
        float bottom = n;
        paramCanvas.clipRect(0.0F, gridTop, right, bottom);
        // Lowest visible y in content coordinates, compared against rowTop.
        float visibleBottom = bottom - gridTop + this.channelScroll;
        Programme focusedProgramme = programAtFocus();
        float radius = 2.0F * this.density;
        for (int i = 0; i < this.rows.size(); i++) {
            GuideRow row = this.rows.get(i);
            float rowHeight = row.channelIndex < 0 ? this.groupRowHeight : this.channelRowHeight;
            float rowTop = row.rowTop;
            // Rows above the viewport are skipped; the break below relies on rows being ordered by
            // rowTop.
            if (rowHeight + rowTop < this.channelScroll)
                continue;
            if (rowTop > visibleBottom)
                break;
            // Content to screen y: rowTop 500 with channelScroll 300 and gridTop 62 gives 262.
            float y = rowTop + gridTop - this.channelScroll;
            if (row.channelIndex < 0) {
                // group header: colour marker, name, channel count and a fading divider
                Resources resources = getResources();
                int color = resources.getColor(row.group.accentColor);
                this.fillPaint.setColor(color);
                paramCanvas.drawRect(this.padding, 12.0F * this.density + y, 3.0F * this.density + this.padding, 26.0F * this.density + y, this.fillPaint);
                this.boldTextPaint.setColor(-855051);
                this.boldTextPaint.setTextSize(this.density * 14.0F);
                float baseline = 24.0F * this.density + y;
                String groupName = row.group.name;
                paramCanvas.drawText(groupName, 9.0F * this.density + this.padding, baseline, this.boldTextPaint);
                float nameWidth = this.boldTextPaint.measureText(groupName);
                this.textPaint.setColor(-10525848);
                this.textPaint.setTextSize(this.density * 8.0F);
                paramCanvas.drawText(Integer.toString(row.group.channels.size()), 15.0F * this.density + this.padding + nameWidth, baseline, this.textPaint);
                float lineStart = 40.0F * this.density + this.padding + nameWidth;
                // The mask keeps the accent's RGB and only alpha bit 0x80, so an opaque accent
                // fades from half alpha to transparent over 300 dp; CLAMP keeps it transparent
                // beyond that.
                this.fillPaint.setShader(new LinearGradient(lineStart, 0.0F, 300.0F * this.density + lineStart, 0.0F, color & 0x80ffffff, 0,
                        Shader.TileMode.CLAMP));
                paramCanvas.drawRect(lineStart, 19.0F * this.density + y, right, this.density * 20.0F + y, this.fillPaint);
                // fillPaint is shared, so the shader must be cleared or later fills would paint
                // the gradient.
                this.fillPaint.setShader(null);
            } else {
                // The row highlight is suppressed while the header chips have focus.
                boolean selected = i == this.selectedRow && !this.headerFocused;
                this.fillPaint.setColor(selected ? -15394527 : -15789803);
                float rowBottom = y + this.channelRowHeight;
                paramCanvas.drawRect(0.0F, y, this.sidebarWidth, rowBottom, this.fillPaint);
                this.fillPaint.setColor(-15395044);
                paramCanvas.drawRect(0.0F, rowBottom - this.density, right, rowBottom, this.fillPaint);
                Channel channel = row.channel;
                String logo = channel.logo;
                Bitmap localBitmap;
                if (logo != null) {
                    localBitmap = (Bitmap) this.logoCache.get(logo);
                    // On a cache miss the request is made at most once; the row draws without a
                    // logo until BitmapLoadTarget caches the bitmap and invalidates.
                    if (localBitmap == null) {
                        // request each logo once; failures are not retried
                        if (!this.loadingLogos.contains(logo) && !this.failedLogos.contains(logo)) {
                            this.loadingLogos.add(logo);
                            // Glide decodes at 36 x 24 dp, and the target writes its result back
                            // into this view's sets and cache.
                            Glide.with(this).asBitmap().load(ChannelImageLoader.toGlideUrl(logo))
                                    .override((int) (36.0F * this.density), (int) (this.density * 24.0F)).into(new BitmapLoadTarget(this, logo));
                            localBitmap = null;
                        }
                    }
                } else {
                    localBitmap = null;
                }
                float logoHeight = 22.0F * this.density;
                // Black logo box 32 dp wide and 22 dp tall, centred vertically in the row.
                this.rect.set(this.padding, (this.channelRowHeight - logoHeight) / 2.0F + y, 32.0F * this.density + this.padding, (logoHeight + this.channelRowHeight) / 2.0F + y);
                this.fillPaint.setColor(-16777216);
                paramCanvas.drawRoundRect(this.rect, radius, radius, this.fillPaint);
                if (localBitmap != null) {
                    float inset = this.density * 4.0F;
                    // A uniform scale fits the bitmap inside the box less 4 dp; a 120x60 logo at
                    // density 1 gets min(28/120, 18/60) = 0.233 and is drawn 28x14, centred.
                    float scale = Math.min((this.rect.width() - inset) / localBitmap.getWidth(),
                            (this.rect.height() - inset) / localBitmap.getHeight());
                    float halfWidth = localBitmap.getWidth() * scale / 2.0F;
                    float halfHeight = localBitmap.getHeight() * scale / 2.0F;
                    paramCanvas.drawBitmap(localBitmap, null,
                            new RectF(this.rect.centerX() - halfWidth, this.rect.centerY() - halfHeight, this.rect.centerX() + halfWidth,
                                    this.rect.centerY() + halfHeight), this.fillPaint);
                }
                this.textPaint.setColor(selected ? -855051 : -3551790);
                this.textPaint.setTextSize(this.density * 9.0F);
                this.textPaint.setFakeBoldText(true);
                paramCanvas.save();
                float nameLeft = 40.0F * this.density + this.padding;
                float smallInset = 4.0F * this.density;
                // Clip so long names stop 4 dp short of the grid.
                paramCanvas.clipRect(nameLeft, y, this.sidebarWidth - smallInset, rowBottom);
                String channelName = channel.name.toUpperCase();
                float centerY = this.channelRowHeight / 2.0F + y;
                paramCanvas.drawText(channelName, nameLeft, 3.5F * this.density + centerY, this.textPaint);
                paramCanvas.restore();
                this.textPaint.setFakeBoldText(false);
                paramCanvas.save();
                // Programme blocks are clipped to this row and to the grid right of the sidebar.
                paramCanvas.clipRect(this.sidebarWidth, y, right, rowBottom);
                List<Programme> localList = programsFor(channel);
                boolean playingChannel = (this.activity.currentChannel != null) && channel.getKey().equals(this.activity.currentChannel.getKey());
                if (localList == null) {
                    this.textPaint.setColor(-12959929);
                    this.textPaint.setTextSize(this.density * 8.0F);
                    // Only keys in noGuideKeys say "no guide"; any other missing list shows dots.
                    paramCanvas.drawText(this.noGuideKeys.contains(cacheKey(channel.getKey())) ? "no guide" : "\u00b7 \u00b7 \u00b7", 12.0F * this.density + this.sidebarWidth,
                            this.density * 3.0F + centerY, this.textPaint);
                } else {
                    for (Programme localProgramme : localList) {
                        // Blocks outside the day are skipped and the rest clamped to its edges;
                        // blocks lying fully under the sidebar or past the right edge are not
                        // drawn.
                        if (localProgramme.end <= this.dayStart)
                            continue;
                        long start = localProgramme.start;
                        if (start >= dayEnd())
                            continue;
                        float startX = timeToX(Math.max(start, this.dayStart));
                        long end = localProgramme.end;
                        float endX = timeToX(Math.min(end, dayEnd()));
                        if (endX < this.sidebarWidth)
                            continue;
                        if (startX > right)
                            continue;
                        boolean airing = localProgramme.isAiringAt(now);
                        boolean focused = selected && localProgramme == focusedProgramme;
                        boolean past = end <= now;
                        boolean playing;
                        if (playingChannel) {
                            Programme playingProgramme = this.activity.currentProgramme;
                            // On the playing channel, the block whose start equals
                            // currentProgramme's start is playing; with no currentProgramme, the
                            // one airing now is.
                            playing = playingProgramme != null ? start == playingProgramme.start : airing;
                        } else {
                            playing = false;
                        }
                        // 1 dp horizontal gap at each block edge, 3 dp below the row top and 4 dp
                        // above its bottom.
                        this.rect.set(startX + this.density, this.density * 3.0F + y, endX - this.density, rowBottom - smallInset);
                        int fillColor;
                        // Fill and stroke priority is playing, then airing, then the rest; the
                        // focus outline below is drawn last, at twice the width, over either
                        // stroke.
                        if (playing) {
                            fillColor = -15979718;
                        } else if (airing) {
                            fillColor = -15784936;
                        } else {
                            fillColor = -15658216;
                        }
                        this.fillPaint.setColor(fillColor);
                        paramCanvas.drawRoundRect(this.rect, radius, radius, this.fillPaint);
                        if (playing) {
                            this.strokePaint.setColor(-1724334600);
                            this.strokePaint.setStrokeWidth(this.density);
                            paramCanvas.drawRoundRect(this.rect, radius, radius, this.strokePaint);
                        } else if (airing) {
                            this.strokePaint.setColor(-13669563);
                            this.strokePaint.setStrokeWidth(this.density);
                            paramCanvas.drawRoundRect(this.rect, radius, radius, this.strokePaint);
                        }
                        if (focused) {
                            this.strokePaint.setColor(-13058568);
                            this.strokePaint.setStrokeWidth(radius);
                            paramCanvas.drawRoundRect(this.rect, radius, radius, this.strokePaint);
                        }
                        // too narrow for a title
                        if (this.rect.width() < this.density * 14.0F)
                            continue;
                        paramCanvas.save();
                        float clipInset = this.density * 6.0F;
                        // Clip and text never start left of the sidebar plus an inset, so a block
                        // whose start has scrolled under the sidebar keeps its title visible at
                        // the grid edge.
                        paramCanvas.clipRect(Math.max(clipInset + this.rect.left, clipInset + this.sidebarWidth), this.rect.top, this.rect.right - smallInset, this.rect.bottom);
                        float textInset = this.density * 8.0F;
                        float textLeft = Math.max(this.rect.left + textInset, textInset + this.sidebarWidth);
                        int titleColor;
                        // Title colour priority: playing, then past, then neither airing nor
                        // focused, then the airing or focused colour.
                        if (playing) {
                            titleColor = -13058568;
                        } else if (past) {
                            titleColor = -7696234;
                        } else if (!airing && !focused) {
                            titleColor = -2762532;
                        } else {
                            titleColor = -855051;
                        }
                        this.boldTextPaint.setColor(titleColor);
                        this.boldTextPaint.setTextSize(10.5F * this.density);
                        paramCanvas.drawText(localProgramme.title, textLeft, this.density * 20.0F + y, this.boldTextPaint);
                        this.textPaint.setColor(past ? -11907241 : -9735552);
                        this.textPaint.setTextSize(this.density * 7.0F);
                        // The time range uses the unclamped start and end, so a programme crossing
                        // midnight shows its real times.
                        paramCanvas.drawText(this.timeFormat.format(new Date(start)) + " \u2013 " + this.timeFormat.format(new Date(end)), textLeft,
                                33.0F * this.density + y, this.textPaint);
                        paramCanvas.restore();
                    }
                }
                paramCanvas.restore();
            }
        }
        // current time: fading glow and a vertical line
        if (now >= this.dayStart && now < dayEnd()) {
            float nowX = timeToX(now);
            // The glow fades in over the 120 dp left of the line and starts no further left than
            // the sidebar; it is drawn only while the line is right of the sidebar.
            if (nowX > this.sidebarWidth) {
                float fadeStart = nowX - 120.0F * this.density;
                this.fillPaint.setShader(new LinearGradient(fadeStart, 0.0F, nowX, 0.0F, 0, -1726675964,
                        Shader.TileMode.CLAMP));
                paramCanvas.drawRect(Math.max(this.sidebarWidth, fadeStart), gridTop, nowX, bottom, this.fillPaint);
                this.fillPaint.setShader(null);
            }
            if (nowX >= this.sidebarWidth) {
                this.fillPaint.setColor(-1754827);
                float halfLine = 0.75F * this.density;
                paramCanvas.drawRect(nowX - halfLine, gridTop, halfLine + nowX, bottom, this.fillPaint);
            }
        }
        paramCanvas.restore();
        // Ruler band background, then a 1 px line along its bottom across the grid width.
        this.fillPaint.setColor(-16053232);
        paramCanvas.drawRect(0.0F, this.headerHeight, right, gridTop, this.fillPaint);
        this.fillPaint.setColor(-14802648);
        paramCanvas.drawRect(this.sidebarWidth, gridTop - 1.0F, right, gridTop, this.fillPaint);
        paramCanvas.save();
        // Ruler ticks and the now label are clipped to the area right of the sidebar.
        paramCanvas.clipRect(this.sidebarWidth, this.headerHeight, right, gridTop);
        this.textPaint.setTextSize(7.5F * this.density);
        this.textPaint.setColor(-6643546);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // ruler ticks every 30 minutes, labelled on the hour
        long tickTime = this.dayStart;
        // 49 ticks span the day's 24 hours inclusive. A tick is drawn while within 40 dp beyond
        // either edge, so a centred label cut by the edge still shows in part; even ticks are 6 dp
        // tall and labelled, odd ones 3 dp.
        for (int tick = 0; tick <= 48; tick++) {
            float tickX = timeToX(tickTime);
            float margin = this.density * 40.0F;
            if (!(tickX < this.sidebarWidth - margin) && !(tickX > margin + right)) {
                int half = tick % 2;
                this.fillPaint.setColor(half == 0 ? -14012874 : -14802648);
                paramCanvas.drawRect(tickX, gridTop - (half == 0 ? 6 : 3) * this.density, tickX + this.density, gridTop, this.fillPaint);
                if (half == 0) {
                    paramCanvas.drawText(this.timeFormat.format(new Date(tickTime)), tickX, gridTop - this.density * 8.0F, this.textPaint);
                }
            }
            tickTime = 1800000L + tickTime;
        }
        if (now >= this.dayStart && now < dayEnd()) {
            float nowX = timeToX(now);
            String nowLabel = this.timeFormat.format(new Date(now));
            // The label pill is the text width plus 10 dp, centred on the now line inside the
            // ruler band and drawn after the ticks so it covers them.
            float halfWidth = (this.density * 10.0F + this.textPaint.measureText(nowLabel)) / 2.0F;
            float inset = this.density * 2.0F;
            this.rect.set(nowX - halfWidth, inset + this.headerHeight, halfWidth + nowX, gridTop - inset);
            this.fillPaint.setColor(-855051);
            paramCanvas.drawRoundRect(this.rect, inset, inset, this.fillPaint);
            this.strokePaint.setColor(-1754827);
            this.strokePaint.setStrokeWidth(this.density);
            paramCanvas.drawRoundRect(this.rect, inset, inset, this.strokePaint);
            this.textPaint.setColor(-16053232);
            paramCanvas.drawText(nowLabel, nowX, this.density * 3.0F + this.rect.centerY(), this.textPaint);
        }
        // textPaint is shared, so alignment goes back to LEFT after each centred block.
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        paramCanvas.restore();
        this.fillPaint.setColor(-16053232);
        // Header band drawn last, covering anything beneath it.
        paramCanvas.drawRect(0.0F, 0.0F, right, this.headerHeight, this.fillPaint);
        this.textPaint.setColor(-855051);
        this.textPaint.setTextSize(13.0F * this.density);
        this.textPaint.setFakeBoldText(true);
        this.textPaint.setLetterSpacing(0.2F);
        paramCanvas.drawText("GUIDE", this.padding, 5.0F * this.density + this.headerHeight / 2.0F, this.textPaint);
        this.textPaint.setFakeBoldText(false);
        this.textPaint.setLetterSpacing(0.0F);
        // day chips from three days back to three days ahead
        float chipLeft = 60.0F * this.density;
        // Seven 44 dp chips starting at 60 dp, 3 dp apart, span 7 * 44 + 6 * 3 = 326 dp; the chip
        // whose day equals dayOffset is marked current.
        float chipWidth = 44.0F * this.density;
        float chipHeight = this.headerHeight - 12.0F * this.density;
        float chipTop = this.density * 6.0F;
        for (int day = -3; day <= 3; day++) {
            // Chip dates come from the current server day, not from dayStart, with the same
            // one-hour offset as shiftDay.
            long dayTime = startOfDay(day * 86400000L + startOfDay(now) + 3600000L);
            boolean current = day == this.dayOffset;
            boolean today = day == 0;
            this.rect.set(chipLeft, chipTop, chipLeft + chipWidth, chipTop + chipHeight);
            this.fillPaint.setColor(current ? -15523798 : -15658216);
            paramCanvas.drawRoundRect(this.rect, radius, radius, this.fillPaint);
            if (this.headerFocused && current) {
                this.strokePaint.setColor(-13058568);
                this.strokePaint.setStrokeWidth(this.density * 1.5F);
                paramCanvas.drawRoundRect(this.rect, radius, radius, this.strokePaint);
            }
            this.textPaint.setTextSize(this.density * 7.0F);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setColor(current ? -13058568 : -6643546);
            // Today reads TODAY; other chips show the upper-cased weekday abbreviation in the
            // default locale.
            String dayLabel = today ? "TODAY" : this.dayFormat.format(new Date(dayTime)).toUpperCase();
            float chipCenterX = chipWidth / 2.0F + chipLeft;
            paramCanvas.drawText(dayLabel, chipCenterX, 11.0F * this.density + chipTop, this.textPaint);
            this.textPaint.setColor(current ? -13058568 : -10525848);
            paramCanvas.drawText(this.dateFormat.format(new Date(dayTime)), chipCenterX, this.density * 22.0F + chipTop, this.textPaint);
            this.textPaint.setTextAlign(Paint.Align.LEFT);
            chipLeft += this.density * 3.0F + chipWidth;
        }
        // close button
        float closeRight = right - this.padding;
        // Close glyph box, 22 dp square and ending one padding from the right edge; this method
        // only paints it.
        this.rect.set(closeRight - 22.0F * this.density, 10.0F * this.density, closeRight, this.density * 32.0F);
        this.fillPaint.setColor(-15066077);
        paramCanvas.drawRoundRect(this.rect, radius, radius, this.fillPaint);
        this.textPaint.setColor(-855051);
        this.textPaint.setTextSize(this.density * 11.0F);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        paramCanvas.drawText("\u00d7", this.rect.centerX(), this.density * 4.0F + this.rect.centerY(), this.textPaint);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
    }
}
