/*
 * Shows one wall post as a row inflated from the wall_item layout. Binding a WallItem fills the
 * media preview, the per-network status badges, hashtags, author, time, text, geo line, like and
 * comment counters and the rating bars. The constructor registers the row with the application
 * image cache and with the TabbedWallActivity instance, then caches child views in bindLayout;
 * that step must come before setWallItem, because bindDataToView reads those fields. A slide-down
 * panel under the header is toggled by clicks, and a touch outside the row closes it. During an
 * upload the preview is swapped for an upload frame whose bar follows UploaderTask progress, while
 * download progress for the row's own image URL drives a second bar.
 */
package air.megodoo.widget;

import air.megodoo.AppApplication;
import air.megodoo.CommentHelper;
import air.megodoo.R;
import air.megodoo.TabbedWallActivity;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.WallItem;
import air.megodoo.utils.BitmapCache;
import air.megodoo.utils.BitmapHelper;
import air.megodoo.utils.UploaderTask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One row object receives three kinds of callbacks: upload progress, activity-wide touches and
 * image-cache download progress. The registrations are made in the constructor, and nothing in
 * this class removes them.
 */
public class WallItemView extends LinearLayout implements UploaderTask.OnProgressChangeListener, TabbedWallActivity.TabbedWallTouchListener,
        BitmapCache.ImageLoadingProgressListener {

    /**
     * Upload task passed in through setTask; this class only stores and returns it, and upload
     * progress reaches the row through onProgressChange.
     */
    UploaderTask task;
    /**
     * True while the row stands for an upload in flight; bindDataToView and setProgress(boolean)
     * read it to choose between the upload frame and the preview.
     */
    private boolean progress;
    /**
     * Formatted size text such as "1 kB", built by setFileSize; until that has been called it is
     * null, and bindDataToView passes that null to the size label.
     */
    private String fileSize;
    /**
     * Last upload percentage stored by setProgress(int); this class writes it but never reads it.
     */
    private int progressInt = 0;
    private ImageView image;
    /**
     * Post currently bound; it is set through setWallItem and read by bindDataToView,
     * populateRating and onImageProgress.
     */
    WallItem wallItem;
    private FrameLayout upload;
    private ProgressBar progressBar;
    private ProgressBar progressBarLoad;
    private FrameLayout preview_cont;
    private FrameLayout subscribe;
    private LinearLayout postSettings;
    /**
     * Slide-down menu panel and the button shown while it is closed; openItemMenu and
     * closeItemMenu swap the visibility of the two.
     */
    private LinearLayout panel;
    private FrameLayout btnOpen;

    /**
     * Inflation must come before bindLayout, because it attaches the wall_item children that
     * bindLayout looks up. TabbedWallActivity.getInstance() has to return an activity at this
     * point, since addTouchListener is called on it without a check.
     */
    public WallItemView(Context context) {
        super(context);
        AppApplication.getInstance().getImageCache().addProgressListener(this);
        View.inflate(context, R.layout.wall_item, this);
        TabbedWallActivity.getInstance().addTouchListener(this);
        bindLayout();
    }

    /**
     * Binds the item right away; this relies on the view lookups done by the one-argument
     * constructor it delegates to.
     */
    public WallItemView(Context context, WallItem wallItem) {
        this(context);
        setWallItem(wallItem);
    }


    @Override
    public boolean onTouched(MotionEvent event) {
        boolean result = false;
        int[] location = new int[2];
        getLocationOnScreen(location);
        // A touch outside the opened panel closes it
        if (!CommentHelper.isOpen() && (event.getY() < location[1] || event.getY() > location[1] + panel.getHeight()) &&
                event.getAction() == MotionEvent.ACTION_DOWN && panel.getVisibility() == View.VISIBLE) {
            closeItemMenu();
            result = true;
        }
        return result;
    }

    /**
     * Shows the panel first, then starts it shifted up by its height minus the open button's
     * height and slides it down into place over 200 ms. With a 120 px panel and a 40 px button, it
     * starts at -80.
     */
    private void openItemMenu() {
        panel.setVisibility(View.VISIBLE);
        btnOpen.setVisibility(View.GONE);
        TranslateAnimation transAni = new TranslateAnimation(0, 0, -(panel.getHeight() - btnOpen.getHeight()), 0);
        transAni.setDuration(200);
        panel.startAnimation(transAni);
    }

    /**
     * Plays the reverse slide. The panel is hidden, and the open button restored, only in
     * onAnimationEnd, so the panel stays visible for the whole 200 ms; hiding it earlier would cut
     * the animation off.
     */
    private void closeItemMenu() {
        TranslateAnimation transAni = new TranslateAnimation(0, 0, 0, -(panel.getHeight() - btnOpen.getHeight()));
        transAni.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                panel.setVisibility(View.INVISIBLE);
                btnOpen.setVisibility(View.VISIBLE);
            }
        });
        transAni.setDuration(200);
        panel.startAnimation(transAni);

    }

    /**
     * Caches child views from the inflated layout and wires the panel toggles. The casts assume
     * the layout declares these ids with these widget types; a different type makes the cast throw
     * ClassCastException.
     */
    protected void bindLayout() {
        subscribe = (FrameLayout) findViewById(R.id.subscribe);
        image = (ImageView) findViewById(R.id.preview);
        preview_cont = (FrameLayout) findViewById(R.id.preview_cont);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBarLoad = (ProgressBar) findViewById(R.id.progress_load);
        upload = (FrameLayout) findViewById(R.id.progress_layout);
        postSettings = (LinearLayout) findViewById(R.id.post_settings);
        panel = (LinearLayout) findViewById(R.id.panel);
        btnOpen = (FrameLayout) findViewById(R.id.imagePanelOpen);
        ImageView btnClose = (ImageView) findViewById(R.id.imagePanelClose);

        // Hidden with INVISIBLE rather than GONE, so the panel is still measured and openItemMenu
        // can compute its slide offset from getHeight.
        panel.setVisibility(INVISIBLE);
        // The header toggles on the panel's current visibility. During a close animation the panel
        // is still VISIBLE, so a click in that window starts another close instead of an open.
        findViewById(R.id.header_wrapper).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panel.getVisibility() == VISIBLE)
                    closeItemMenu();
                else
                    openItemMenu();
            }
        });

        btnOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemMenu();
            }
        });

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeItemMenu();
            }
        });

    }

    /**
     * Rebinds every child view from the new item, which lets one row be reused for another post;
     * bindLayout must already have run.
     */
    public void setWallItem(WallItem wallItem) {
        this.wallItem = wallItem;
        bindDataToView();
    }

    public WallItem getWallItem() {
        return wallItem;
    }

    @SuppressLint("NewApi")
    public static void bindCommonData(View wallItemView, final WallItem wallItem) {
        Log.e("@@@@@@LIKES@@@@@@@", "!!!!!!1122BIND COMMON DATA: " + wallItem.actual().getLikes_count() + "  |" + wallItem.actual().getStrip_id());

        ImageView iv = (ImageView) wallItemView.findViewById(R.id.private_status);
        ImageView iv_upl = (ImageView) wallItemView.findViewById(R.id.upl_private_status);
        FrameLayout fc = (FrameLayout) wallItemView.findViewById(R.id.fb_active);
        FrameLayout vk = (FrameLayout) wallItemView.findViewById(R.id.vk_active);
        FrameLayout tw = (FrameLayout) wallItemView.findViewById(R.id.tw_active);
        FrameLayout lj = (FrameLayout) wallItemView.findViewById(R.id.lj_active);
        FrameLayout od = (FrameLayout) wallItemView.findViewById(R.id.od_active);
        FrameLayout fc_upl = (FrameLayout) wallItemView.findViewById(R.id.upl_fb_active);
        FrameLayout vk_upl = (FrameLayout) wallItemView.findViewById(R.id.upl_vk_active);
        FrameLayout tw_upl = (FrameLayout) wallItemView.findViewById(R.id.upl_tw_active);
        FrameLayout lj_upl = (FrameLayout) wallItemView.findViewById(R.id.upl_lj_active);
        FrameLayout od_upl = (FrameLayout) wallItemView.findViewById(R.id.upl_od_active);
        // The lock icon is reset to GONE first because a reused view may still show it from the
        // previous item; only private posts show it again.
        iv.setVisibility(View.GONE);

        if (iv_upl != null) {
            iv_upl.setVisibility(View.GONE);
        }
        if (wallItem.actual().isPrivate()) {
            iv.setImageResource(R.drawable.private_me_small);
            iv.setVisibility(View.VISIBLE);
            if (iv_upl != null) {
                iv_upl.setVisibility(View.VISIBLE);
            }
        }

        // The same mapping repeats for every network. 0 hides the badge and its upl_ twin; 1 shows
        // the badge on the green active background; 2 and 3 show it with no background; any other
        // value leaves the views as they were. For 2 the badge changes only if the app's network
        // list holds an entry with net id "fc", so when no such entry exists the badge keeps its
        // earlier state.
        switch (wallItem.actual().getStatusFc()) {
            case 0:
                fc.setVisibility(View.GONE);
                fc.setBackgroundResource(0);
                if (fc_upl != null) {
                    fc_upl.setVisibility(View.GONE);
                }
                break;
            case 1:
                fc.setVisibility(View.VISIBLE);
                fc.setBackgroundResource(R.drawable.active_controls_small_green);
                if (fc_upl != null) {
                    fc_upl.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                // The break stops at the first entry with a matching id, so later duplicates in
                // the list are never looked at.
                for (SocNetworkItem i : AppApplication.getInstance().getSocNetworkList()) {
                    if (i.getNetId().equals("fc")) {
                        if (i.getName() != null && i.getName().equals(wallItem.actual().getWho_post())) {
                            fc.setVisibility(View.VISIBLE);
                            fc.setBackgroundResource(0);
                        } else {
                            fc.setVisibility(View.VISIBLE);
                            fc.setBackgroundResource(0);
                        }
                        if (fc_upl != null) {
                            fc_upl.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                break;
            case 3:
                fc.setVisibility(View.VISIBLE);
                fc.setBackgroundResource(0);
                if (fc_upl != null) {
                    fc_upl.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Same status mapping, for the badge whose network entry has net id "vk".
        switch (wallItem.actual().getStatusVk()) {
            case 0:
                vk.setVisibility(View.GONE);
                vk.setBackgroundResource(0);
                if (vk_upl != null) {
                    vk_upl.setVisibility(View.GONE);
                }
                break;
            case 1:
                vk.setVisibility(View.VISIBLE);
                vk.setBackgroundResource(R.drawable.active_controls_small_green);
                if (vk_upl != null) {
                    vk_upl.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                for (SocNetworkItem i : AppApplication.getInstance().getSocNetworkList()) {
                    if (i.getNetId().equals("vk")) {
                        if (i.getName() != null && i.getName().equals(wallItem.actual().getWho_post())) {
                            vk.setVisibility(View.VISIBLE);
                            vk.setBackgroundResource(0);
                        } else {
                            vk.setVisibility(View.VISIBLE);
                            vk.setBackgroundResource(0);
                        }
                        if (vk_upl != null) {
                            vk_upl.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                break;
            case 3:
                vk.setVisibility(View.VISIBLE);
                vk.setBackgroundResource(0);
                if (vk_upl != null) {
                    vk_upl.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Same status mapping, for net id "tw".
        switch (wallItem.actual().getStatusTw()) {
            case 0:
                tw.setVisibility(View.GONE);
                tw.setBackgroundResource(0);
                if (tw_upl != null) {
                    tw_upl.setVisibility(View.GONE);
                }
                break;
            case 1:
                tw.setVisibility(View.VISIBLE);
                tw.setBackgroundResource(R.drawable.active_controls_small_green);
                if (tw_upl != null) {
                    tw_upl.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                for (SocNetworkItem i : AppApplication.getInstance().getSocNetworkList()) {
                    if (i.getNetId().equals("tw")) {
                        if (i.getName() != null && i.getName().equals(wallItem.actual().getWho_post())) {
                            tw.setVisibility(View.VISIBLE);
                            tw.setBackgroundResource(0);
                        } else {
                            tw.setVisibility(View.VISIBLE);
                            tw.setBackgroundResource(0);
                        }
                        if (tw_upl != null) {
                            tw_upl.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                break;
            case 3:
                tw.setVisibility(View.VISIBLE);
                tw.setBackgroundResource(0);
                if (tw_upl != null) {
                    tw_upl.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Same status mapping, for net id "lj".
        switch (wallItem.actual().getStatusLj()) {
            case 0:
                lj.setVisibility(View.GONE);
                lj.setBackgroundResource(0);
                if (lj_upl != null) {
                    lj_upl.setVisibility(View.GONE);
                }
                break;
            case 1:
                lj.setVisibility(View.VISIBLE);
                lj.setBackgroundResource(R.drawable.active_controls_small_green);
                if (lj_upl != null) {
                    lj_upl.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                for (SocNetworkItem i : AppApplication.getInstance().getSocNetworkList()) {
                    if (i.getNetId().equals("lj")) {
                        if (i.getName() != null && i.getName().equals(wallItem.actual().getWho_post())) {
                            lj.setVisibility(View.VISIBLE);
                            lj.setBackgroundResource(0);
                        } else {
                            lj.setVisibility(View.VISIBLE);
                            lj.setBackgroundResource(0);
                        }
                        if (lj_upl != null) {
                            lj_upl.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                break;
            case 3:
                lj.setVisibility(View.VISIBLE);
                lj.setBackgroundResource(0);
                if (lj_upl != null) {
                    lj_upl.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Same status mapping, for net id "od".
        switch (wallItem.actual().getStatusOd()) {
            case 0:
                od.setVisibility(View.GONE);
                od.setBackgroundResource(0);
                if (od_upl != null) {
                    od_upl.setVisibility(View.GONE);
                }
                break;
            case 1:
                od.setVisibility(View.VISIBLE);
                od.setBackgroundResource(R.drawable.active_controls_small_green);
                if (od_upl != null) {
                    od_upl.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                for (SocNetworkItem i : AppApplication.getInstance().getSocNetworkList()) {
                    if (i.getNetId().equals("od")) {
                        if (i.getName() != null && i.getName().equals(wallItem.actual().getWho_post())) {
                            od.setVisibility(View.VISIBLE);
                            od.setBackgroundResource(0);
                        } else {
                            od.setVisibility(View.VISIBLE);
                            od.setBackgroundResource(0);
                        }
                        if (od_upl != null) {
                            od_upl.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                break;
            case 3:
                od.setVisibility(View.VISIBLE);
                od.setBackgroundResource(0);
                if (od_upl != null) {
                    od_upl.setVisibility(View.VISIBLE);
                }
                break;
        }

        TextView text = (TextView) wallItemView.findViewById(R.id.text);
        text.setText(wallItem.actual().getEntry_title());
        // All old children are removed before a new scroller is added at index 0, so binding the
        // same view again does not stack scrollers.
        FrameLayout tagsWrapper = (FrameLayout) wallItemView.findViewById(R.id.tags_wrapper);
        if (tagsWrapper != null) {
            if (tagsWrapper.getChildCount() > 0)
                try {
                    tagsWrapper.removeViews(0, tagsWrapper.getChildCount());

                } catch (Exception e) {
                    Log.e("ERROR", "can't clear LinearLayout with id = tags_wrapper");
                }
        }
        FrameLayout.LayoutParams hParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // A fresh scroller and inner row are built on every bind, without ids, and the scroll bars
        // are turned off.
        HorizontalScrollView hsv = new HorizontalScrollView(AppApplication.getInstance().getApplicationContext());
        hsv.setVerticalScrollBarEnabled(false);
        hsv.setHorizontalScrollBarEnabled(false);
        // The fade length is given in raw pixels.
        hsv.setFadingEdgeLength(120);
        hsv.setLayoutParams(hParams);


        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = new LinearLayout(AppApplication.getInstance().getApplicationContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(lParams);


        // Starts as an empty array, so the loop below adds no labels when the tag field is null,
        // empty or "[]", or when parsing throws.
        String[] hash_tags = new String[0];
        try {

            Log.e("HASH TAGS", "string " + wallItem.actual().getHash_tags());
            // The tag field is handled as a bracketed, quoted list: brackets and quotes are
            // stripped and the rest is split on commas. ["cat", "dog"] gives "cat" and " dog"; the
            // space after the comma stays in the second tag.
            if (wallItem.actual().getHash_tags() != null && !wallItem.actual().getHash_tags().equals("") && !wallItem.actual().getHash_tags().equals("[]"))
                hash_tags = wallItem.actual().getHash_tags().replace("[", "").replace("]", "").replace("\"", "").split(",");

        }
        catch (Exception e) {
            Log.e("HASH TAGS", "fail " + e.getMessage());
        }
        // The wrapper stays hidden unless at least one tag was parsed.
        if (tagsWrapper != null) {
            tagsWrapper.setVisibility(GONE);
            if (hash_tags != null && hash_tags.length > 0) {
                Log.e("HASH TAGS", "count " + hash_tags.length + hash_tags[0]);
                tagsWrapper.setVisibility(VISIBLE);
            }
        }
        LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, not dp.
        txtParams.setMargins(10, 15, 0, 0);

        for (String hash_tag : hash_tags) {
            // The # is added for display only. Every label shares the same txtParams object, and
            // each label's click listener has an empty body.
            final String tag = "#" + hash_tag;
            TextView txt = new TextView(AppApplication.getInstance().getApplicationContext());
            txt.setTextColor(Color.parseColor("#cccc4c"));
            txt.setBackgroundColor(Color.parseColor("#363636"));
            txt.setText(tag);
            txt.setLayoutParams(txtParams);
            txt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                }
            });
            linearLayout.addView(txt);
        }
        hsv.addView(linearLayout);
        if (tagsWrapper != null)
            tagsWrapper.addView(hsv, 0);
        TextView name = (TextView) wallItemView.findViewById(R.id.user_name);
        name.setText(wallItem.actual().getUser_name());

        TextView time = (TextView) wallItemView.findViewById(R.id.time);
        // When postCreationTime is 0, entry_time goes to getTimeString unchanged. Otherwise the
        // argument is the current epoch second minus postCreationTime; for example, now 1000000
        // and creation 999400 give 600.
        time.setText(AppApplication.getInstance().getTimeString(wallItem.actual().getPostCreationTime() == 0 ? wallItem.actual().getEntry_time() :
                (new GregorianCalendar().getTimeInMillis() / 1000) - wallItem.actual().getPostCreationTime()));

        FrameLayout subscribe = (FrameLayout) wallItemView.findViewById(R.id.subscribe);
        // The inactive background is set first, so a reused view never keeps the active state from
        // an earlier item.
        subscribe.setBackgroundResource(R.drawable.panel_buttons_user_unactive);

        FrameLayout avatarWrapper = (FrameLayout) wallItemView.findViewById(R.id.avatar_wrapper);
        ImageView buttonEdit = (ImageView) wallItemView.findViewById(R.id.button_edit);
        TextView subscribeLabel = (TextView) wallItemView.findViewById(R.id.subscribe_label);
        // A who_post of exactly "me" shows the edit label, the edit button and the avatar frame.
        // Any other value shows the subscribe label, highlighted unless the subscribe type is
        // "NONE"; who_post and subscribeType must not be null.
        if (wallItem.actual().getWho_post().equals("me")) {
            subscribe.setBackgroundResource(0);
            avatarWrapper.setBackgroundResource(R.drawable.panel_avatar_wrapper);
            buttonEdit.setVisibility(View.VISIBLE);
            subscribeLabel.setText(R.string.edit);
        } else {
            if (!wallItem.actual().getSubscribeType().equals("NONE")) {
                subscribe.setBackgroundResource(R.drawable.panel_buttons_user_active);
            }
            avatarWrapper.setBackgroundResource(0);
            buttonEdit.setVisibility(View.GONE);
            subscribeLabel.setText(R.string.subscribe);
        }


        ImageView icon = (ImageView) wallItemView.findViewById(R.id.icon);
        // loadImage receives only the view and a listener, so the photo URL has to be stored on
        // the view's tag before the call.
        icon.setTag(wallItem.actual().getUser_photo());


        // The downloaded avatar has its corners rounded before it is set.
        AppApplication.getInstance().getImageCache().loadImage(icon, new BitmapCache.ImageLoadedListener() {
            @Override
            public void onImageLoad(ImageView image, Bitmap bitmap) {
                bitmap = BitmapHelper.getRoundedCornerBitmap(bitmap);
                image.setImageBitmap(bitmap);
            }
        });

        // A NullPointerException anywhere in this block is swallowed. A missing bottom-text or geo
        // view, or a null title or geo name, therefore skips the rest of the block without
        // stopping the bind.
        try {
            TextView bott_txt = (TextView) wallItemView.findViewById(R.id.bott_text);
            wallItemView.findViewById(R.id.bott_text_wrapper).setVerticalScrollBarEnabled(false);
            wallItemView.findViewById(R.id.bott_text_wrapper).setHorizontalScrollBarEnabled(false);
            wallItemView.findViewById(R.id.bott_geo_wrapper).setVerticalScrollBarEnabled(false);
            wallItemView.findViewById(R.id.bott_geo_wrapper).setHorizontalScrollBarEnabled(false);
            if (wallItem.actual().getEntry_title().length() > 0) {
                String with_dot = wallItem.actual().getEntry_title();
                // Matches a punctuation mark, optional whitespace and at least one newline; the
                // loop keeps the mark and replaces the rest with one space, so "Hi!\n\nthere"
                // becomes "Hi! there". After the loop, newline runs with no mark before them
                // become ". ", so "a\nb" shows as "a. b".
                Pattern pattern = Pattern.compile("[.!,?:;\\-](\\s)*(\\n)+(\\s)*");
                Matcher matcher = pattern.matcher(with_dot);
                while (matcher.find()) {
                    with_dot = with_dot.substring(0, matcher.start() + 1) + " " + with_dot.substring(matcher.end());
                    // The offsets of the next match must come from the shortened string.
                    matcher = pattern.matcher(with_dot);
                }
                (bott_txt).setText(with_dot.replaceAll("(\\s)*(\\n)+(\\s)*", ". "));
                wallItemView.findViewById(R.id.bott_text_wrapper).setVisibility(View.VISIBLE);
            } else {
                wallItemView.findViewById(R.id.bott_text_wrapper).setVisibility(View.GONE);
            }

            TextView bott_geo = (TextView) wallItemView.findViewById(R.id.bott_geo);
            // The geo row appears only for a non-empty full name.
            if (wallItem.actual().getGeo_fullname().length() > 0) {
                bott_geo.setText(wallItem.actual().getGeo_fullname());
                wallItemView.findViewById(R.id.geo_wrapper).setVisibility(View.VISIBLE);
            } else {
                wallItemView.findViewById(R.id.geo_wrapper).setVisibility(View.GONE);
            }
        } catch (NullPointerException ex) {
        }

        final FrameLayout likes = (FrameLayout) wallItemView.findViewById(R.id.likes);
        TextView likesCount = (TextView) wallItemView.findViewById(R.id.likes_count);
        // Concatenating with "" makes the int count text; passing a bare int would be read as a
        // resource id.
        likesCount.setText("" + wallItem.actual().getLikes_count());
        Log.e("@@@@@@LIKES@@@@@@@", "LIKE ACTIVE CHECK: " + wallItem.actual().getStrip_id());
        // Only liked_by_me equal to 1 counts as liked; every other value gives the inactive style.
        if (wallItem.actual().getLiked_by_me() == 1) {
            likes.setBackgroundResource(R.drawable.panel_buttons_like_active);
            Log.e("@@@@@@LIKES@@@@@@@", "LIKE ACTIVE VIEW: " + wallItem.actual().getStrip_id());
            likesCount.setTextColor(0xffffffff);
        } else {
            likes.setBackgroundResource(R.drawable.panel_buttons_like_unactive);
            Log.e("@@@@@@LIKES@@@@@@@", "LIKE INACTIVE VIEW: " + wallItem.actual().getStrip_id());
            likesCount.setTextColor(0xff4f86ba);
        }

        FrameLayout comments = (FrameLayout) wallItemView.findViewById(R.id.add_comment);
        TextView commentsCount = (TextView) wallItemView.findViewById(R.id.comments_count);
        commentsCount.setText("" + wallItem.actual().getCommets_count());
        // The comment button is active only when the user has commented and the count is positive,
        // so a commented flag together with zero comments still shows inactive.
        if (wallItem.actual().getCommented_by_me() == 1 && wallItem.actual().getCommets_count() > 0) {
            comments.setBackgroundResource(R.drawable.panel_buttons_replay_active);
            commentsCount.setTextColor(0xffffffff);
        } else {
            comments.setBackgroundResource(R.drawable.panel_buttons_replay_unactive);
            commentsCount.setTextColor(0xffff8800);
        }

    }

    /**
     * Resets the image-load bar first, since download progress for the previous item may have left
     * it visible. It then chooses the play icon and the media area, hands the shared fields to
     * bindCommonData, and finally sets the rating bars and the size label.
     */
    protected void bindDataToView() {

        TextView fileSize = (TextView) findViewById(R.id.size);
        ImageView play = (ImageView) findViewById(R.id.play_button);
        if (progressBarLoad != null) {
            progressBarLoad.setProgress(0);
            progressBarLoad.setVisibility(GONE);
        }

        // Image types, or an upload in progress, hide the play icon; video types then show it. The
        // video check runs last, so a video that is uploading still shows the icon, and other post
        // types leave it as it was.
        if (wallItem.getPost_type().equals("image") ||
                wallItem.getPost_type().equals("image_chunk") || isProgress()) {
            play.setVisibility(GONE);
        }
        if (wallItem.getPost_type().equals("video") ||
                wallItem.getPost_type().equals("video_chunk")) {
            play.setVisibility(VISIBLE);
        }

        // Same split as setProgress(boolean), except that the preview branch also makes the image
        // visible and starts loading it.
        if (isProgress()) {
            upload.setVisibility(VISIBLE);
            preview_cont.setVisibility(GONE);
            image.setVisibility(GONE);
        } else {
            upload.setVisibility(GONE);
            preview_cont.setVisibility(VISIBLE);

            image.setVisibility(VISIBLE);
            // The URL goes on the tag because loadImage below receives only the view.
            image.setTag(wallItem.getImg_url());
            String img_url = wallItem.getImg_url();
            // Preview dimensions are encoded in the URL as "_size_<w>x<h>."
            if (img_url.contains("_size_")) {
                // For a URL ending "p_size_640x480.jpg", the index points just past "_size_",
                // sizes becomes "640x480", w is 640 and h is 480.
                int index = img_url.indexOf("_size_", 1) + 6;
                String sizes = img_url.substring(index, img_url.indexOf(".", index));
                // Strings of two characters or fewer are skipped. A longer one with no x after its
                // first character, or with non-digits, throws a runtime exception out of this
                // method.
                if (sizes.length() > 2) {
                    int w = Integer.parseInt(sizes.substring(0, sizes.indexOf("x", 1)));
                    int h = Integer.parseInt(sizes.substring(sizes.indexOf("x", 1) + 1, sizes.length()));
                    Log.e("@@@@@@@@@@", "Выделен размер превью:" + w + "x" + h + ".");
                    if (w > 0 && h > 0) {
                        Display display = AppApplication.getInstance().getCommonActivity().getWindowManager().getDefaultDisplay();
                        DisplayMetrics dm = new DisplayMetrics();
                        display.getMetrics(dm);
                        int dWidth = dm.widthPixels;
                        int dHeight = dm.heightPixels;

                        // The scale is the smaller of screen width over w and screen height over
                        // h, so the preview fits both ways. On a 720x1280 screen a 640x480 preview
                        // gives 1.125 and about 2.667; the code picks 1.125 and sets the height to
                        // 540 px. Only the height is changed; the width comes from the layout.
                        float sWidth = (float) dWidth / w;
                        float sHeight = (float) dHeight / h;
                        float selectedS = sWidth > sHeight ? sHeight : sWidth;

                        image.getLayoutParams().height = Math.round(h * selectedS);
                    }
                }
            }
            AppApplication.getInstance().getImageCache().loadImage(image, new BitmapCache.ImageLoadedListener() {
                @Override
                public void onImageLoad(ImageView image, Bitmap bitmap) {
                }
            });
        }
        bindCommonData(WallItemView.this, wallItem);
        populateRating();
        fileSize.setText(getFileSize());
        wallItem.getStrip_id();

    }

    /**
     * Sizes three bars on a 64 dp track, treating each rate as a percent of the track. At density
     * 2 the track is 128 px, so a rate of 25 gives 32 px. Each bar is at least 1 px, so a zero
     * rate still shows a sliver, and rates above 100 are not capped.
     */
    private void populateRating() {
        float multiplier = AppApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
        float widthDIP = 64;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values.
        float maxPixels = (int) (widthDIP * multiplier + 0.5);

        Log.e("RATINGS WIDTH!!!", "" + maxPixels);
        float percentLikes = wallItem.getLikesRate();
        float percentRepost = wallItem.getRepostsRate();
        float percentComments = wallItem.getCommentsRate();

        Log.e("RATINGS LIKES!!!", "" + wallItem.getLikesRate());
        Log.e("RATINGS COMMENT!!!", "" + wallItem.getCommentsRate());

        // The track is divided by 100 first, so each rate is applied as a fraction of the pixel
        // width before rounding.
        int pixelsLikes = Math.max(Math.round((maxPixels / 100) * percentLikes), 1);
        int pixelRepost = Math.max(Math.round((maxPixels / 100) * percentRepost), 1);
        int pixelComments = Math.max(Math.round((maxPixels / 100) * percentComments), 1);

        View ratingLikes = findViewById(R.id.rating_like);
        View ratingRepost = findViewById(R.id.rating_repost);
        View ratingComments = findViewById(R.id.rating_comment);
        ViewGroup.LayoutParams likesParams = ratingLikes.getLayoutParams();
        likesParams.width = pixelsLikes;

        ratingLikes.setLayoutParams(likesParams);

        ViewGroup.LayoutParams repostParams = ratingRepost.getLayoutParams();
        repostParams.width = pixelRepost;
        ratingRepost.setLayoutParams(repostParams);

        ViewGroup.LayoutParams commentsParams = ratingComments.getLayoutParams();
        commentsParams.width = pixelComments;
        ratingComments.setLayoutParams(commentsParams);
    }

    /**
     * Hides the likers line when there are no likes. When the user liked the post, the you_liker
     * string comes first, followed by a comma and the likes string only if more than one like
     * exists; with 3 likes and likes string "A, B", the text is you_liker plus ", A, B".
     */
    private void setLikesView(View v, WallItem wallItem) {
        if (wallItem.getLikes_count() == 0)
            v.findViewById(R.id.likes_enum).setVisibility(View.GONE);
        else {
            v.findViewById(R.id.likes_enum).setVisibility(View.VISIBLE);
            TextView likes_field = (TextView) v.findViewById(R.id.likes_string);
            String likes_text = wallItem.getLikes_string();
            if (wallItem.getLiked_by_me() == 1) {
                if (wallItem.getLikes_count() > 1)
                    likes_text = ", " + likes_text;
                // trim removes spaces only at the two ends, so the comma added above stays in
                // place.
                likes_text = getResources().getString(R.string.you_liker) + likes_text.trim();
            }
            likes_field.setText(likes_text);
        }
    }

    /**
     * Each of these setters attaches the caller's listener to one child view; calling it again
     * replaces the earlier listener.
     */
    public void setOnCommentClickListener(OnClickListener onClickListener) {
        findViewById(R.id.add_comment).setOnClickListener(onClickListener);
    }

    public void setOnCancelClickListener(OnClickListener onClickListener) {
        ImageView cancel = (ImageView) findViewById(R.id.cancel);
        cancel.setOnClickListener(onClickListener);
    }

    public void setOnLikesClickListener(OnClickListener onClickListener) {
        FrameLayout likesButton = (FrameLayout) findViewById(R.id.likes);
        likesButton.setOnClickListener(onClickListener);
    }

    /**
     * The listener goes on the preview image only, not on the whole row.
     */
    public void setOnEntryDetailClickListener(OnClickListener onClickListener) {
        image.setOnClickListener(onClickListener);
    }

    /**
     * Uses the subscribe frame cached in bindLayout, the same view that bindCommonData restyles.
     */
    public void setOnSubscribeClickListener(OnClickListener onClickListener) {
        subscribe.setOnClickListener(onClickListener);
    }

    public void setOnUserClickListener(OnClickListener onClickListener) {
        findViewById(R.id.icon).setOnClickListener(onClickListener);
    }

    public void setOnShareClickListener(OnClickListener onClickListener) {
        findViewById(R.id.share).setOnClickListener(onClickListener);
    }

    public boolean isProgress() {
        return progress;
    }

    /**
     * Turning upload mode on hides the image and the preview container. Turning it off shows the
     * container again but does not touch the image, whose visibility is set on the next
     * bindDataToView.
     */
    public void setProgress(boolean progress) {
        this.progress = progress;
        if (isProgress()) {
            upload.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
            preview_cont.setVisibility(View.GONE);

        } else {
            upload.setVisibility(View.GONE);
            preview_cont.setVisibility(VISIBLE);

        }
    }

    public String getFileSize() {
        return fileSize;
    }

    /**
     * Integer division by 1024 truncates, so 1500 bytes shows as "1 kB" and anything under 1024
     * shows as "0 kB".
     */
    public void setFileSize(int fileSize) {
        this.fileSize = fileSize / 1024 + " kB";
        TextView size = (TextView) findViewById(R.id.size);
        size.setText(this.fileSize);
    }

    public UploaderTask getTask() {
        return task;
    }

    public void setTask(UploaderTask task) {
        this.task = task;
    }

    /**
     * These accessors look the view up on every call instead of caching it, and return null when
     * the layout has no view with that id.
     */
    public ImageView getRecycle() {
        return ((ImageView) findViewById(R.id.recycle));
    }

    /**
     * Returns the post preview image; the author avatar comes from getUserIcon.
     */
    public ImageView getIcon() {
        return image;
    }

    public ImageView getFbDis() {
        return ((ImageView) findViewById(R.id.fc_disabled));
    }

    public ImageView getVkDis() {
        return ((ImageView) findViewById(R.id.vk_disabled));
    }

    public ImageView getTwDis() {
        return ((ImageView) findViewById(R.id.tw_disabled));
    }

    public ImageView getLjEn() {
        return ((ImageView) findViewById(R.id.lj_enabeled));
    }

    public ImageView getFbEn() {
        return ((ImageView) findViewById(R.id.fc_enabeled));
    }

    public ImageView getVkEn() {
        return ((ImageView) findViewById(R.id.vk_enabeled));
    }

    public ImageView getTwEn() {
        return ((ImageView) findViewById(R.id.tw_enabeled));
    }

    public ImageView getLjDis() {
        return ((ImageView) findViewById(R.id.lj_disabled));
    }

    public ProgressBar getPVk() {
        return ((ProgressBar) findViewById(R.id.progress_vk));
    }

    public ProgressBar getPTw() {
        return ((ProgressBar) findViewById(R.id.progress_tw));
    }

    public ProgressBar getPFc() {
        return ((ProgressBar) findViewById(R.id.progress_fc));
    }

    public ProgressBar getPLj() {
        return ((ProgressBar) findViewById(R.id.progress_lj));
    }

    /**
     * Returns the upload bar; the image-download bar is kept separately in progressBarLoad.
     */
    public ProgressBar getProgress() {
        return progressBar;
    }

    /**
     * This int overload only records the value; the boolean overload is the one that switches the
     * upload layout.
     */
    public void setProgress(int progress) {
        progressInt = progress;
    }

    public FrameLayout getLikesButton() {
        return (FrameLayout) findViewById(R.id.likes);
    }

    public Button getCommentsButton() {
        return (Button) findViewById(R.id.comment);
    }

    public ImageView getUserIcon() {
        return (ImageView) findViewById(R.id.icon);
    }

    /**
     * Records the percentage and moves the upload bar to the same value.
     */
    @Override
    public void onProgressChange(int progress) {
        setProgress(progress);
        getProgress().setProgress(progress);
    }

    @Override
    public void onProgressMessage(String message) {

    }

    @Override
    public void onProgressMessage(int resId) {

    }

    public LinearLayout getPanel() {
        return panel;
    }

    public FrameLayout getBtnOpen() {
        return btnOpen;
    }

    @Override
    public void onImageProgress(String url, final int progress) {
        if (wallItem.getImg_url().equals(url))
            progressBarLoad.post(new Runnable() {
                @Override
                public void run() {
                    progressBarLoad.setProgress(progress);
                    if (progress < 100)
                        progressBarLoad.setVisibility(View.VISIBLE);
                }
            });
    }
}
