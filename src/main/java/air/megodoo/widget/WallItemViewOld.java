/*
 * Renders one wall entry from a WallItem: its title, author, time, thumbnail, like and comment
 * summaries, a status icon for each of four social networks, and an upload progress overlay. The
 * constructor inflates the layout into this view and caches the child views in bindLayout.
 * setWallItem stores the item and fills every view through bindDataToView, which relies on the
 * cached fields being set first. The boolean progress flag switches between the upload overlay and
 * the image. As an UploaderTask progress listener, the view writes percent values and messages
 * into percentsView and progressBar; several getters look their view up by id again instead of
 * using the cached field.
 */
package air.megodoo.widget;

import air.megodoo.AppApplication;
import air.megodoo.R;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.WallItem;
import air.megodoo.utils.UploaderTask;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class WallItemViewOld extends LinearLayout implements UploaderTask.OnProgressChangeListener {

	WallItem wallItem;
	/**
	 * Holds the formatted label built by setFileSize, not a byte count; it stays null until
	 * setFileSize is called, and bindDataToView writes it into the size view on every bind.
	 */
	private String fileSize;
	private ImageView eye;
	private ImageView recycle;
	private ImageView image;
	private ImageView subscribe;
	private ImageView fb_dis;
	private ImageView vk_dis;
	private ImageView tw_dis;
	private ImageView lj_dis;
	private ImageView fb_en;
	private ImageView vk_en;
	private ImageView tw_en;
	private ImageView lj_en;
	private ProgressBar p_fc;
	private ProgressBar p_vk;
	private ProgressBar p_tw;
	private ProgressBar p_lj;
	private ProgressBar progressBar;
	private LinearLayout upload;
	private TextView percentsView;
	private LinearLayout tapLayout;
	/**
	 * Read by bindDataToView to choose between the upload overlay and the image, so set it with
	 * setProgress(boolean) before setWallItem if the first bind must show the upload state.
	 */
	private boolean progress;
	UploaderTask task;
	/**
	 * Last percentage stored by setProgress(int), which onProgressChange calls; no view reads it
	 * back.
	 */
	private int progressInt = 0;

	public WallItemViewOld(Context context) {
		super(context);

		// Inflating with this as the root makes the layout's children children of this view, so
		// the findViewById calls in bindLayout and later methods resolve against them.
		View.inflate(context, R.layout.wall_item, this);
		bindLayout();
	}

	public WallItemViewOld(Context context, WallItem wallItem) {
		this(context);
		// this(context) has already inflated and bound the layout, so setWallItem can fill the
		// views straight away.
		setWallItem(wallItem);
	}

	/**
	 * Caches child views once after inflation; bindDataToView, setProgress(boolean) and most
	 * listener setters use these fields, so this must run before any of them.
	 */
	protected void bindLayout() {
		eye = (ImageView) findViewById(R.id.eye);
		subscribe = (ImageView) findViewById(R.id.subscribe);
		fb_dis = (ImageView) findViewById(R.id.fc_disabled);
		vk_dis = (ImageView) findViewById(R.id.vk_disabled);
		tw_dis = (ImageView) findViewById(R.id.tw_disabled);
		lj_dis = (ImageView) findViewById(R.id.lj_disabled);
		fb_en = (ImageView) findViewById(R.id.fc_enabeled);
		vk_en = (ImageView) findViewById(R.id.vk_enabeled);
		tw_en = (ImageView) findViewById(R.id.tw_enabeled);
		lj_en = (ImageView) findViewById(R.id.lj_enabeled);

		p_vk = (ProgressBar) findViewById(R.id.progress_vk);
		p_tw = (ProgressBar) findViewById(R.id.progress_tw);
		p_fc = (ProgressBar) findViewById(R.id.progress_fc);
		p_lj = (ProgressBar) findViewById(R.id.progress_lj);

		recycle = (ImageView) findViewById(R.id.recycle);
		image = (ImageView) findViewById(R.id.image);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		upload = (LinearLayout) findViewById(R.id.progress_layout);

		tapLayout = (LinearLayout) findViewById(R.id.tap_layout);

		percentsView = (TextView) findViewById(R.id.persents);
	}

	public void setWallItem(WallItem wallItem) {
		this.wallItem = wallItem;
		bindDataToView();
	}

	public WallItem getWallItem() {
		return wallItem;
	}

	protected void bindDataToView() {
		TextView item_title = (TextView) findViewById(R.id.itemTitle);
		item_title.setText(wallItem.getEntry_title());
		TextView name = (TextView) findViewById(R.id.name);
		TextView time = (TextView) findViewById(R.id.time);
		TextView fileSize = (TextView) findViewById(R.id.size);

		ImageView play = (ImageView) findViewById(R.id.play_button);

		// Image posts and uploads in progress hide the play button; only this branch hides
		// LoadingText, and the else branch leaves its visibility as it was.
		if (wallItem.getPost_type().equals("image") || wallItem.getPost_type().equals("image_chunk") || isProgress()) {
			play.setVisibility(View.INVISIBLE);
			findViewById(R.id.LoadingText).setVisibility(View.INVISIBLE);
		} else {
			play.setVisibility(View.VISIBLE);
		}

		// Resets eye, recycle and subscribe to hidden with the default icon on every bind, so a
		// view given a new item keeps nothing from the old one.
		eye.setVisibility(View.GONE);
		recycle.setVisibility(View.GONE);
		subscribe.setVisibility(View.GONE);
		subscribe.setImageResource(R.drawable.gray_plus);

		// While uploading, the overlay replaces the image, and no image is loaded and neither
		// recycle nor subscribe is shown.
		if (isProgress()) {
			upload.setVisibility(View.VISIBLE);
			image.setVisibility(View.INVISIBLE);
		} else {

			upload.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
			// loadImage receives only the view, so the URL travels in the view's tag.
			image.setTag(wallItem.getImg_url());
			AppApplication.getInstance().getImageCache().loadImage(image);
			// Posts whose author is "me" get the recycle icon; other posts get the subscribe icon,
			// which turns into the handshake unless the subscribe type is "NONE".
			if (wallItem.getWho_post().equals("me")) {
				recycle.setVisibility(View.VISIBLE);
			} else {
				subscribe.setVisibility(View.VISIBLE);
				if (!wallItem.getSubscribeType().equals("NONE")) {
					subscribe.setImageResource(R.drawable.handshake);
				}
			}
		}

		if (wallItem.isPrivate()) {
			eye.setVisibility(View.VISIBLE);
		}

		// fc
		switch (wallItem.getStatusFc()) {
		// Status codes for each network: 0 hides the spinner and both icons, 1 shows the enabled
		// icon, 3 shows the spinner, and 2 depends on the stored account; any other value leaves
		// all three views as they were.
		case 0:
			p_fc.setVisibility(View.INVISIBLE);
			fb_en.setVisibility(View.INVISIBLE);
			fb_dis.setVisibility(View.INVISIBLE);
			break;
		case 1:
			p_fc.setVisibility(View.INVISIBLE);
			fb_en.setVisibility(View.VISIBLE);
			fb_dis.setVisibility(View.INVISIBLE);
			break;
		// Uses the first SocNetworkItem whose netId is "fc": if its name equals the post author it
		// shows the disabled icon, otherwise the spinner; if no such entry exists, nothing
		// changes.
		case 2:
			for (SocNetworkItem it : AppApplication.getInstance()
					.getSocNetworkList()) {
				if (it.getNetId().equals("fc")) {
					if (it.getName() != null
							&& it.getName().equals(wallItem.getWho_post())) {
						p_fc.setVisibility(View.INVISIBLE);
						fb_en.setVisibility(View.INVISIBLE);
						fb_dis.setVisibility(View.VISIBLE);
					} else {
						p_fc.setVisibility(View.VISIBLE);
						fb_en.setVisibility(View.INVISIBLE);
						fb_dis.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
			break;
		case 3:
			p_fc.setVisibility(View.VISIBLE);
			fb_en.setVisibility(View.INVISIBLE);
			fb_dis.setVisibility(View.INVISIBLE);
			break;

		default:
			break;
		}

		// vk
		switch (wallItem.getStatusVk()) {
		// The vk, tw and lj blocks repeat the fc mapping with their own netId and views, so change
		// all four together.
		case 0:
			p_vk.setVisibility(View.INVISIBLE);
			vk_en.setVisibility(View.INVISIBLE);
			vk_dis.setVisibility(View.INVISIBLE);
			break;
		case 1:
			p_vk.setVisibility(View.INVISIBLE);
			vk_en.setVisibility(View.VISIBLE);
			vk_dis.setVisibility(View.INVISIBLE);
			break;
		case 2:
			for (SocNetworkItem it : AppApplication.getInstance()
					.getSocNetworkList()) {
				if (it.getNetId().equals("vk")) {
					if (it.getName() != null
							&& it.getName().equals(wallItem.getWho_post())) {
						p_vk.setVisibility(View.INVISIBLE);
						vk_en.setVisibility(View.INVISIBLE);
						vk_dis.setVisibility(View.VISIBLE);
					} else {
						p_vk.setVisibility(View.VISIBLE);
						vk_en.setVisibility(View.INVISIBLE);
						vk_dis.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
			break;
		case 3:
			p_vk.setVisibility(View.VISIBLE);
			vk_en.setVisibility(View.INVISIBLE);
			vk_dis.setVisibility(View.INVISIBLE);
			break;

		default:
			break;
		}

		// tw
		switch (wallItem.getStatusTw()) {
		case 0:
			p_tw.setVisibility(View.INVISIBLE);
			tw_en.setVisibility(View.INVISIBLE);
			tw_dis.setVisibility(View.INVISIBLE);
			break;
		case 1:
			p_tw.setVisibility(View.INVISIBLE);
			tw_en.setVisibility(View.VISIBLE);
			tw_dis.setVisibility(View.INVISIBLE);
			break;
		case 2:
			for (SocNetworkItem it : AppApplication.getInstance()
					.getSocNetworkList()) {
				if (it.getNetId().equals("tw")) {
					if (it.getName() != null
							&& it.getName().equals(wallItem.getWho_post())) {
						p_tw.setVisibility(View.INVISIBLE);
						tw_en.setVisibility(View.INVISIBLE);
						tw_dis.setVisibility(View.VISIBLE);
					} else {
						p_tw.setVisibility(View.VISIBLE);
						tw_en.setVisibility(View.INVISIBLE);
						tw_dis.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
			break;
		case 3:
			p_tw.setVisibility(View.VISIBLE);
			tw_en.setVisibility(View.INVISIBLE);
			tw_dis.setVisibility(View.INVISIBLE);
			break;

		default:
			break;
		}

		// lj
		switch (wallItem.getStatusLj()) {
		case 0:
			p_lj.setVisibility(View.INVISIBLE);
			lj_en.setVisibility(View.INVISIBLE);
			lj_dis.setVisibility(View.INVISIBLE);
			break;
		case 1:
			p_lj.setVisibility(View.INVISIBLE);
			lj_en.setVisibility(View.VISIBLE);
			lj_dis.setVisibility(View.INVISIBLE);
			break;
		case 2:
			for (SocNetworkItem it : AppApplication.getInstance()
					.getSocNetworkList()) {
				if (it.getNetId().equals("lj")) {
					if (it.getName() != null
							&& it.getName().equals(wallItem.getWho_post())) {
						p_lj.setVisibility(View.INVISIBLE);
						lj_en.setVisibility(View.INVISIBLE);
						lj_dis.setVisibility(View.VISIBLE);
					} else {
						p_lj.setVisibility(View.VISIBLE);
						lj_en.setVisibility(View.INVISIBLE);
						lj_dis.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
			break;
		case 3:
			p_lj.setVisibility(View.VISIBLE);
			lj_en.setVisibility(View.INVISIBLE);
			lj_dis.setVisibility(View.INVISIBLE);
			break;

		default:
			break;
		}

		ImageView icon = (ImageView) findViewById(R.id.icon);
		// The avatar URL goes into the tag the same way as for the main image.
		icon.setTag(wallItem.getUser_photo());
		AppApplication.getInstance().getImageCache().loadImage(icon);

		// Re-applies the text cached by setFileSize; if setFileSize was never called, the field is
		// null.
		fileSize.setText(getFileSize());

		name.setText(wallItem.getUser_name());

		// With creation time 0, entry_time is passed unchanged; otherwise the age in seconds is
		// passed, for example current time 1000000060 s minus creation 1000000000 s gives 60.
		time.setText(AppApplication.getInstance().getTimeString(
				wallItem.getPostCreationTime() == 0 ? wallItem.getEntry_time()
						: (new GregorianCalendar().getTimeInMillis() / 1000)
								- wallItem.getPostCreationTime()));
		Button likes = (Button) findViewById(R.id.likes);
		Button comment = (Button) findViewById(R.id.comment);

		// Without a strip id, the like and comment buttons are disabled, though they still show
		// counts.
		if (wallItem.getStrip_id() == null) {
			likes.setEnabled(false);
			comment.setEnabled(false);
		} else {
			likes.setEnabled(true);
			comment.setEnabled(true);
		}

		likes.setText(wallItem.getLikes_count() + "");
		comment.setText(getResources().getString(R.string.comments_text)
				+ " (" + wallItem.getCommets_count() + ")");

		if (wallItem.getLiked_by_me() == 1) {
			likes.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.like1), null, null, null);
		} else {
			likes.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.like0), null, null, null);
		}

		setLikesView(this, wallItem);

		// getComments_string() must not return null here, since equals is called on it; an empty
		// string hides the whole comments area.
		if (wallItem.getComments_string().equals("")) {
			findViewById(R.id.comments_enum).setVisibility(View.GONE);
		} else {
			findViewById(R.id.comments_enum).setVisibility(View.VISIBLE);
			TextView comments = (TextView) findViewById(R.id.comments_string);
			comments
					.setText(Html.fromHtml(wallItem.getComments_string()));
		}
	}

	/**
	 * Builds the likers line. With 3 likes, liked_by_me 1 and likes string "A, B", it becomes ",
	 * A, B" and then the you_liker text plus ", A, B"; with 1 like only, the trimmed string is
	 * appended with no comma.
	 */
	private void setLikesView(View v, WallItem item) {
		if (item.getLikes_count() == 0) {
			v.findViewById(R.id.likes_enum).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.likes_enum).setVisibility(View.VISIBLE);
			TextView likes_field = (TextView) v.findViewById(R.id.likes_string);
			String likes_text = item.getLikes_string();
			if (item.getLiked_by_me() == 1) {
				if (item.getLikes_count() > 1)
					likes_text = ", " + likes_text;
				likes_text = getResources().getString(R.string.you_liker)
						+ likes_text.trim();
			}
			likes_field.setText(likes_text);
		}
	}

	public void setOnCancelClickListener(OnClickListener onClickListener) {
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(onClickListener);
	}

	public void setOnRepostClickListener(OnClickListener onClickListener) {
		tapLayout.setOnClickListener(onClickListener);
	}

	public void setOnLikesClickListener(OnClickListener onClickListener) {
		Button likesButton = (Button) findViewById(R.id.likes);
		likesButton.setOnClickListener(onClickListener);
	}

	public void setOnImageClickListener(OnClickListener onClickListener) {
		image.setOnClickListener(onClickListener);
	}

	/**
	 * One listener covers the header, the comment button, the comments and likes areas and the
	 * title, so tapping any of them triggers the same action.
	 */
	public void setOnEntryDetailClickListener(OnClickListener onClickListener) {
		LinearLayout header = ((LinearLayout) findViewById(R.id.header_wrapper));
		Button commentButton = ((Button) findViewById(R.id.comment));
		LinearLayout commentArea = ((LinearLayout) findViewById(R.id.comments_enum));
		LinearLayout likeArea = ((LinearLayout) findViewById(R.id.likes_enum));
		TextView titleArea = (TextView) findViewById(R.id.itemTitle);

		header.setOnClickListener(onClickListener);
		commentButton.setOnClickListener(onClickListener);
		commentArea.setOnClickListener(onClickListener);
		likeArea.setOnClickListener(onClickListener);
		titleArea.setOnClickListener(onClickListener);
	}

	public boolean isProgress() {
		return progress;
	}

	/**
	 * Updates only the overlay and the image; the play button and LoadingText change only on the
	 * next bindDataToView.
	 */
	public void setProgress(boolean progress) {
		this.progress = progress;
		if (isProgress()) {
			upload.setVisibility(View.VISIBLE);
			image.setVisibility(View.INVISIBLE);
		} else {
			upload.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
		}
	}

	public String getFileSize() {
		return fileSize;
	}

	/**
	 * Integer division truncates: 1536 gives "1 kB" and any value under 1024 gives "0 kB"; the
	 * size view is updated at once, and bindDataToView shows the same text again.
	 */
	public void setFileSize(int fileSize) {
		this.fileSize = getContext().getString(R.string.file_size) + " "
				+ (fileSize / 1024) + " kB";
		TextView fileSizeView = (TextView) findViewById(R.id.size);
		fileSizeView.setText(this.fileSize);

	}

	public UploaderTask getTask() {
		return task;
	}

	public void setTask(UploaderTask task) {
		this.task = task;
	}

	public ImageView getRecycle() {
		return (ImageView) findViewById(R.id.recycle);
	}

	public LinearLayout getTapLayout() {
		return tapLayout;
	}

	/**
	 * Returns the content image; the author's avatar comes from getUserIcon.
	 */
	public ImageView getIcon() {
		return image;
	}

	public ImageView getFbDis() {
		return (ImageView) findViewById(R.id.fc_disabled);
	}

	public ImageView getVkDis() {
		return (ImageView) findViewById(R.id.vk_disabled);
	}

	public ImageView getTwDis() {
		return (ImageView) findViewById(R.id.tw_disabled);
	}

	public ImageView getLjEn() {
		return (ImageView) findViewById(R.id.lj_enabeled);
	}

	public ImageView getFbEn() {
		return (ImageView) findViewById(R.id.fc_enabeled);
	}

	public ImageView getVkEn() {
		return (ImageView) findViewById(R.id.vk_enabeled);
	}

	public ImageView getTwEn() {
		return (ImageView) findViewById(R.id.tw_enabeled);
	}

	public ImageView getLjDis() {
		return (ImageView) findViewById(R.id.lj_disabled);
	}

	public ProgressBar getPVk() {
		return (ProgressBar) findViewById(R.id.progress_vk);
	}

	public ProgressBar getPTw() {
		return (ProgressBar) findViewById(R.id.progress_tw);
	}

	public ProgressBar getPFc() {
		return (ProgressBar) findViewById(R.id.progress_fc);
	}

	public ProgressBar getPLj() {
		return (ProgressBar) findViewById(R.id.progress_lj);
	}

	public ProgressBar getProgress() {
		return progressBar;
	}

	public LinearLayout getUploadLayout() {
		return upload;
	}

	public TextView getPercentsView() {
		return percentsView;
	}

	/**
	 * Unlike setProgress(boolean), this overload only stores the number and touches no view.
	 */
	public void setProgress(int progress) {
		this.progressInt = progress;
	}

	public Button getLikesButton() {
		return (Button) findViewById(R.id.likes);
	}

	public Button getCommentsButton() {
		return (Button) findViewById(R.id.comment);
	}

	public ImageView getUserIcon() {
		return (ImageView) findViewById(R.id.icon);
	}

	@Override
	public void onProgressChange(int progress) {
		setProgress(progress);
		getPercentsView().setText(progress + " %");
		getProgress().setProgress(progress);
	}

	@Override
	public void onProgressMessage(String msg) {
		getPercentsView().setText(msg);
	}

	@Override
	public void onProgressMessage(int resMsg) {
		getPercentsView().setText(resMsg);
	}

}
