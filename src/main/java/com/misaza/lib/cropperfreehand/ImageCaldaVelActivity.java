/*
 * Runs a freehand crop screen: it loads one image, shows it in a CaldaVelView, and lets the user
 * switch between cut and zoom modes, undo, clear, crop, open settings or run a tutorial. onCreate
 * validates the intent's options, sets up ads and Fresco, and picks the image URI from a share
 * intent or from the options. It then disables the controls and starts an asynchronous Glide load.
 * onImageLoaded creates cropView, re-enables the controls and selects cut mode, so every handler
 * that uses cropView without a null check depends on those controls having been disabled until
 * then. The tutorial is a chain of tap targets and dialogs, each step starting the next, and it
 * sets tutorialRunning, which blocks the back button until the last target is dismissed.
 */
package com.misaza.lib.cropperfreehand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import app.helpers.AdHelper;
import app.helpers.Analytics;
import app.helpers.CrashHandler;
import app.helpers.Dimens;
import app.helpers.ElapsedTimer;
import app.helpers.Prefs;

import java.util.Objects;

import caldavel.Colors;
import app.caldavel.CropOptions;
import caldavel.Drawables;
import app.caldavel.CaldaVelView;
import app.caldavel.IdRes;
import app.caldavel.AppStrings;
import caldavel.Layouts;
import caldavel.TargetDimens;

/**
 * One onClick implementation serves every control and dispatches on the clicked view's id.
 */
public class ImageCaldaVelActivity extends AppCompatActivity implements View.OnClickListener {


	/**
	 * Theme ripple resource resolved in onCreate; it is put back on the cut and zoom buttons
	 * whenever they are not the selected mode.
	 */
	private int defaultBackgroundRes;
	/**
	 * Set to true only when the image arrives through an ACTION_SEND share; it is static, so the
	 * value belongs to the class rather than to one screen instance.
	 */
	public static boolean fromShareIntent;
	/**
	 * Request code of the settings screen, checked again in onActivityResult.
	 */
	private final int settingsRequestCode = 1;
	/**
	 * White oval drawn behind whichever of the cut or zoom buttons matches the current edit mode.
	 */
	private ShapeDrawable selectedBackground;
	// Edit modes of the crop view
	public static int modeCut = 0, modeZoom = 1;
	/**
	 * Null until onImageLoaded runs, which happens only after Glide finishes decoding.
	 */
	private CaldaVelView cropView;
	private ImageButton clearButton, cutButton, zoomButton, undoButton, infoButton, settingsButton;
	private TextView helpView;
	private int screenWidth, screenHeight;

	/**
	 * askBeforeLeave comes from the "ask_before_leave" preference, defaulting to true;
	 * tutorialRunning is true from startTutorial until the final tutorial target is dismissed.
	 */
	private boolean askBeforeLeave, tutorialRunning;
	private RelativeLayout cropContainer;
	private CropOptions options;
	private ProgressBar progressBar;
	/**
	 * Started in onCreate; its elapsed seconds are attached to the goback and failure analytics
	 * events.
	 */
	public ElapsedTimer timer;
	private Button cropButton;
	/**
	 * Holds a loaded interstitial, or null; only the listener in loadInterstitial writes it.
	 */
	public InterstitialAd interstitialAd;

	/**
	 * Runs on Glide's result: it enables the seven controls disabled in onCreate, hides the
	 * spinner and builds cropView over the bitmap to fill the container. setEditMode must come
	 * after cropView exists because it writes cropView's fields; the null source means no
	 * analytics event is logged.
	 */
	private void onImageLoaded(Bitmap image) {

		clearButton.setEnabled(true);
		cutButton.setEnabled(true);
		zoomButton.setEnabled(true);
		undoButton.setEnabled(true);
		cropButton.setEnabled(true);
		infoButton.setEnabled(true);
		settingsButton.setEnabled(true);
		progressBar.setVisibility(View.GONE);

		cropView = new CaldaVelView(this, image, options);
		cropContainer.addView(cropView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setEditMode(modeCut, null);
	}
	/**
	 * Both exit-dialog buttons land here and are told apart by which; any other value does
	 * nothing.
	 */
	private void onExitDialogClick(DialogInterface dialogInterface, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialogInterface.cancel();
		}
		else if (which == DialogInterface.BUTTON_POSITIVE) {
			Analytics.logEventWithParams(this, "caldavel_goback", new Analytics.EventParams().putLong("elapsed_time", timer.getElapsedSeconds()));
			finish();
		}
	}
	/**
	 * Tutorial step: closes the undo/clear dialog and moves on to the undo button target; view is
	 * not used.
	 */
	private void dismissAndShowUndoGuide(AlertDialog dialog, View view) {
		dialog.dismiss();
		showUndoGuide();
	}
	private static void dismissDialog(AlertDialog dialog, View view) {
		dialog.dismiss();
	}
	/**
	 * Tutorial step: closes the edit-control dialog and moves on to the cut button target.
	 */
	private void dismissAndShowCutGuide(AlertDialog dialog, View view) {
		dialog.dismiss();
		showCutButtonGuide();
	}
	/**
	 * A banner is added only when bannerAdUnitId is set, and then barPosition is dereferenced, so
	 * it must be non-null in that case. The interstitial is loaded independently of the banner.
	 */
	private void setupAds() {
		if (this.options != null && this.options.bannerAdUnitId != null) {
			RelativeLayout adBottom = (RelativeLayout)this.findViewById(IdRes.adRelLayoutBottom);
			RelativeLayout adTop = (RelativeLayout)this.findViewById(IdRes.adRelLayoutTop);
			// The banner goes to the top only when the options ask for it
			RelativeLayout container = this.options.barPosition.equals("TOP") ? adTop : adBottom;
			// Exactly one of the two containers stays visible.
			if (container != adTop) {
				adTop.setVisibility(View.GONE);
				adBottom.setVisibility(View.VISIBLE);
			} else {
				adBottom.setVisibility(View.GONE);
				adTop.setVisibility(View.VISIBLE);
			}

			ViewGroup.LayoutParams lp = container.getLayoutParams();
			AdSize adSize = AdHelper.Companion.getAdaptiveBannerSize(this);
			// Throws if the helper returns no size, before any ad view is created.
			Objects.requireNonNull(adSize);
			// The container gets 10dp above the banner height, e.g. a 50dp banner gives a 60dp
			// container converted to pixels.
			lp.height = Dimens.dpToPx(this, adSize.getHeight() + 10);

			AdView adView = new AdView(this);
			adView.setAdUnitId(this.options.bannerAdUnitId);
			container.addView(adView);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdSize(adSize);
			adView.loadAd(adRequest);
		}
		if (this.options != null && this.options.interstitialAdUnitId != null) {
			this.loadInterstitial(this.options.interstitialAdUnitId);
		}
	}

	/**
	 * The listener keeps interstitialAd in step with the ad's state: after a dismissal it clears
	 * the field and loads a new ad with the same id, while load or show failures only clear it,
	 * with no retry.
	 */
	private void loadInterstitial(final String adUnitId) {
		AdHelper.InterstitialListener listener = new AdHelper.InterstitialListener() {
			@Override public void onAdShown() {

			}

			@Override
			public void onAdDismissed() {
				interstitialAd = null;
				loadInterstitial(adUnitId);
			}

			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				interstitialAd = null;
			}

			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
			}

			@Override
			public void onAdFailedToShow(AdError adError) {
				interstitialAd = null;
			}
		};

		new AdHelper().loadInterstitial(this, adUnitId, listener);
	}

	private void loadImage(Uri uri) {
		loadBitmap(uri);
	}

	/**
	 * Decodes as ARGB_8888, scaled with fitCenter to fit within the screen size, with both Glide
	 * caches bypassed, so screenWidth and screenHeight must be set before this is called. Every
	 * outcome either builds cropView or finishes the activity.
	 */
	private void loadBitmap(Uri uri) {

			Glide.with(this)
					.asBitmap()
					.load(uri)
					.apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).fitCenter().override(this.screenWidth, this.screenHeight))
					.into(new CustomTarget<Bitmap>() {


						@Override
						public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
							// An OutOfMemoryError while building the crop view on this bitmap ends
							// the screen with a toast instead of crashing.
							try {
								ImageCaldaVelActivity.this.onImageLoaded(bitmap);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								Toast.makeText(ImageCaldaVelActivity.this.getApplicationContext(), ImageCaldaVelActivity.this.getString(AppStrings.out_memory_load), Toast.LENGTH_SHORT).show();
								ImageCaldaVelActivity.this.finish();
							}
						}

						@Override
						public void onLoadFailed(Drawable drawable) {
							super.onLoadFailed(drawable);
							Analytics.logEventWithParams(ImageCaldaVelActivity.this, "caldavel_failed", new Analytics.EventParams().putLong("elapsed_time", timer.getElapsedSeconds()).putString("reason", "failed_init_load_glide"));
							CrashHandler.Companion.logError("failed load free draw image", null);
							Toast.makeText(ImageCaldaVelActivity.this, ImageCaldaVelActivity.this.getResources().getString(AppStrings.failed_load_image), Toast.LENGTH_SHORT).show();
							ImageCaldaVelActivity.this.finish();
						}

						@Override
						public void onLoadCleared(Drawable drawable) {
						}
					});
	}

	/**
	 * Stored under "CUT_STICKER_TUTORIAL"; within this class it is only ever written as true.
	 */
	private void setTutorialCompleted(boolean complete) {
		Prefs.putBoolean(this, "CUT_STICKER_TUTORIAL", complete);
	}

	/**
	 * First step of the tutorial chain: zoom button, zoom help text, edit-control dialog, cut
	 * button, cut help text, undo/clear dialog, undo button, crop button. Every target is
	 * non-cancelable, so the chain advances only when its target is tapped.
	 */
	private void startTutorial() {
		Analytics.logEvent(this, "caldavel_tutorial_begin");
		tutorialRunning = true;
		TapTargetView.showFor(this, TapTarget.forView(zoomButton, this.getString(AppStrings.guide_freehand_zoom)).cancelable(false).outerCircleAlpha(0.9f).transparentTarget(true).titleTextDimen(TargetDimens.guideTitleSize).tintTarget(true).outerCircleColor(Colors.white).targetRadius(30), new TapTargetView.Listener() {
			@Override
			public void onOuterCircleClick(TapTargetView sequence) {
				super.onOuterCircleClick(sequence);
			}
			@Override
			public void onTargetClick(TapTargetView sequence) {
				super.onTargetClick(sequence);
				// Switches to zoom mode before the help text is highlighted, so the text shown is
				// the zoom label; the null source keeps this out of the switch analytics.
				ImageCaldaVelActivity.this.setEditMode(modeZoom, null);
				ImageCaldaVelActivity.this.showZoomTextGuide();
			}
			@Override
			public void onTargetDismissed(TapTargetView sequence, boolean lastTarget) {
			}
		});
	}

	private void showZoomTextGuide() {
		TapTargetView.showFor(this, TapTarget.forView(helpView, getString(AppStrings.guide_free_input_cut)).cancelable(false).outerCircleAlpha(0.9f).transparentTarget(true).outerCircleColor(Colors.white).titleTextDimen(TargetDimens.guideTitleSize).tintTarget(true).targetRadius(70), new TapTargetView.Listener() {
			@Override
			public void onOuterCircleClick(TapTargetView sequence) {
				super.onOuterCircleClick(sequence);
			}
			@Override
			public void onTargetClick(TapTargetView sequence) {
				super.onTargetClick(sequence);
				// Hands off to the edit-control dialog, whose button continues with the cut guide.
				ImageCaldaVelActivity.this.onZoomGuideFinished();
			}
			@Override
			public void onTargetDismissed(TapTargetView sequence, boolean lastTarget) {
			}
		});
	}

	private void onZoomGuideFinished() {
		showEditControlDialog();
	}

	private void showCutButtonGuide() {
		TapTargetView.showFor(this, TapTarget.forView(cutButton, this.getString(AppStrings.guide_freehand_cut)).cancelable(false).outerCircleAlpha(0.9f).transparentTarget(true).outerCircleColor(Colors.white).titleTextDimen(TargetDimens.guideTitleSize).tintTarget(true).targetRadius(30), new TapTargetView.Listener() {
			@Override
			public void onOuterCircleClick(TapTargetView sequence) {
				super.onOuterCircleClick(sequence);
			}
			@Override
			public void onTargetClick(TapTargetView sequence) {
				super.onTargetClick(sequence);
				// Selects cut mode so the help text highlighted next reads as the cut label.
				ImageCaldaVelActivity.this.setEditMode(modeCut, null);
				ImageCaldaVelActivity.this.showCutTextGuide();
			}
			@Override
			public void onTargetDismissed(TapTargetView sequence, boolean lastTarget) {
			}
		});
	}

	private void showCutTextGuide() {
		TapTargetView.showFor(this, TapTarget.forView(helpView, this.getString(AppStrings.guide_free_input_fill)).cancelable(false).outerCircleAlpha(0.9f).transparentTarget(true).outerCircleColor(Colors.white).titleTextDimen(TargetDimens.guideTitleSize).tintTarget(true).targetRadius(70), new TapTargetView.Listener() {
			@Override
			public void onOuterCircleClick(TapTargetView sequence) {
				super.onOuterCircleClick(sequence);
			}
			@Override
			public void onTargetClick(TapTargetView sequence) {
				super.onTargetClick(sequence);
				// Hands off to the undo/clear dialog, whose button continues with the undo guide.
				ImageCaldaVelActivity.this.onCutGuideFinished();
			}
			@Override
			public void onTargetDismissed(TapTargetView sequence, boolean lastTarget) {
			}
		});
	}

	private void onCutGuideFinished() {
		showUndoClearDialog();
	}

	private void showUndoGuide() {
		TapTargetView.showFor(this, TapTarget.forView(undoButton, this.getString(AppStrings.guide_undo)).cancelable(false).outerCircleAlpha(0.9f).transparentTarget(true).outerCircleColor(Colors.white).titleTextDimen(TargetDimens.guideTitleSize).tintTarget(true).targetRadius(40), new TapTargetView.Listener() {
			@Override
			public void onOuterCircleClick(TapTargetView sequence) {
				super.onOuterCircleClick(sequence);
			}
			@Override
			public void onTargetClick(TapTargetView sequence) {
				super.onTargetClick(sequence);
				ImageCaldaVelActivity.this.showCropButtonGuide();
			}
			@Override
			public void onTargetDismissed(TapTargetView sequence, boolean lastTarget) {
			}
		});
	}

	/**
	 * Last tutorial step: the dismissal callback, not the click, ends the tutorial.
	 */
	private void showCropButtonGuide() {
		TapTargetView.showFor(this, TapTarget.forView(cropButton, this.getString(AppStrings.guide_clear)).cancelable(false).outerCircleAlpha(0.9f).transparentTarget(true).outerCircleColor(Colors.white).titleTextDimen(TargetDimens.guideTitleSize).tintTarget(true).targetRadius(50), new TapTargetView.Listener() {
			@Override
			public void onOuterCircleClick(TapTargetView sequence) {
				super.onOuterCircleClick(sequence);
			}
			@Override
			public void onTargetClick(TapTargetView sequence) {
				super.onTargetClick(sequence);
			}
			@Override
			public void onTargetDismissed(TapTargetView sequence, boolean lastTarget) {
				Analytics.logEvent(ImageCaldaVelActivity.this, "caldavel_tutorial_complete");
				// Clearing the flag lets the back button work again.
				ImageCaldaVelActivity.this.tutorialRunning = false;
				ImageCaldaVelActivity.this.setTutorialCompleted(true);
			}
		});
	}

	/**
	 * The dialog itself can be cancelled, which closes it without finishing the activity.
	 */
	private void showExitDialog() {
		new androidx.appcompat.app.AlertDialog.Builder(this)
				.setMessage(this.getString(AppStrings.exit_ask_question))
				.setPositiveButton(this.getString(AppStrings.yes), (dialog, which) -> ImageCaldaVelActivity.this.onExitDialogClick(dialog, which))
				.setNegativeButton(this.getString(AppStrings.NO), (dialog, which) -> ImageCaldaVelActivity.this.onExitDialogClick(dialog, which))
				.show().setCancelable(true);
	}

	/**
	 * Non-cancelable, so only its button closes it and continues the tutorial. The window is sized
	 * after show(), to 4/5 of the screen width and 2/3 of its height, e.g. 864 by 1280 pixels on a
	 * 1080 by 1920 screen.
	 */
	private void showUndoClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View tutorialView = ImageCaldaVelActivity.this.getLayoutInflater().inflate(Layouts.dialog_tutorial, null);
		builder.setView(tutorialView);
		SimpleDraweeView thumbnail = (SimpleDraweeView)tutorialView.findViewById(IdRes.thumbDialog2);
		TextView text = (TextView)tutorialView.findViewById(IdRes.textDialog2);
		Button button = (Button)tutorialView.findViewById(IdRes.buttonDialog2);
		// Fresco loads the animated example from a "res:/" URI built from the drawable resource
		// id.
		thumbnail.setController(Fresco.newDraweeControllerBuilder().setUri("res:/" + Drawables.img_ex_first).setAutoPlayAnimations(true).build());
		text.setText(this.getString(AppStrings.info_undo_clear));
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getWindow().setLayout(4 * this.screenWidth / 5, 2 * this.screenHeight / 3);

		button.setOnClickListener(view -> dismissAndShowUndoGuide(dialog, view));
	}

	/**
	 * Same layout and sizing as the undo/clear dialog, but with the second example image; its
	 * button leads to the cut button guide.
	 */
	private void showEditControlDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View tutorialView = ImageCaldaVelActivity.this.getLayoutInflater().inflate(Layouts.dialog_tutorial, null);
		builder.setView(tutorialView);
		SimpleDraweeView thumbnail = (SimpleDraweeView)tutorialView.findViewById(IdRes.thumbDialog2);
		TextView text = (TextView)tutorialView.findViewById(IdRes.textDialog2);
		Button button = (Button)tutorialView.findViewById(IdRes.buttonDialog2);
		thumbnail.setController(Fresco.newDraweeControllerBuilder().setUri("res:/" + Drawables.img_ex_second).setAutoPlayAnimations(true).build());
		text.setText(this.getString(AppStrings.info_edit_control));
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getWindow().setLayout(4 * this.screenWidth / 5, 2 * this.screenHeight / 3);

		button.setOnClickListener(view -> dismissAndShowCutGuide(dialog, view));
	}

	/**
	 * setResult must run before finish() for the result to reach the caller.
	 */
	public void finishWithResult(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}

	/**
	 * Not part of the tutorial chain; its button only closes the dialog.
	 */
	public void showCutDetailDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View tutorialView = ImageCaldaVelActivity.this.getLayoutInflater().inflate(Layouts.dialog_tutorial, null);
		builder.setView(tutorialView);
		SimpleDraweeView thumbnail = (SimpleDraweeView)tutorialView.findViewById(IdRes.thumbDialog2);
		TextView text = (TextView)tutorialView.findViewById(IdRes.textDialog2);
		Button button = (Button)tutorialView.findViewById(IdRes.buttonDialog2);
		thumbnail.setController(Fresco.newDraweeControllerBuilder().setUri("res:/" + Drawables.img_ex_first).setAutoPlayAnimations(true).build());
		text.setText(this.getString(AppStrings.info_detail_cut));
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getWindow().setLayout(4 * this.screenWidth / 5, 2 * this.screenHeight / 3);

		button.setOnClickListener(view -> {
			dismissDialog(dialog, view);
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the settings screen refreshes the crop view, whatever the result code;
		// the null check covers a result arriving when no image view has been built.
		if (requestCode == settingsRequestCode && cropView != null)
			cropView.updateSettings();
	}

	@Override
	public void onBackPressed() {
		// Back presses are swallowed while the tutorial runs, because its targets cannot be
		// cancelled.
		if (!tutorialRunning) {
			if (askBeforeLeave) {
				showExitDialog();
			} else {
				Analytics.logEventWithParams(this, "caldavel_goback", new Analytics.EventParams().putLong("elapsed_time", timer.getElapsedSeconds()));
				super.onBackPressed();
			}
		}
	}

	/**
	 * Every branch except help_view calls cropView without a null check, relying on those controls
	 * being disabled until onImageLoaded.
	 */
	@Override
	public void onClick(View view) {

		int viewId = view.getId();

		if (viewId == IdRes.clear) {
			cropView.clearCut();

		} else if (viewId == IdRes.cutAdd) {
			// The button source string is recorded in the mode-switch analytics.
			setEditMode(modeCut, "button");

		} else if (viewId == IdRes.cutDel) {
			// The cutDel button selects zoom mode.
			setEditMode(modeZoom, "button");

		} else if (viewId == IdRes.bt_undo) {
			Analytics.logEvent(this, "caldavel_undo");
			cropView.undo();

		} else if (viewId == IdRes.crop) {
			cropView.closeLoop();

		} else if (viewId == IdRes.help_view) {
			// The help text is clickable before the image has loaded
			if (cropView != null) {
				// Tapping the help text toggles between the two modes.
				if (cropView.editMode == modeCut) {
					setEditMode(modeZoom, "textview");
				} else {
					setEditMode(modeCut, "textview");
				}
			}

		} else if (viewId == IdRes.info) {
			startTutorial();

		} else if (viewId == IdRes.bt_setting) {
			// Launched for a result so that onActivityResult can push changed settings into the
			// crop view.
			startActivityForResult(new Intent(this, SettingsActivity.class), settingsRequestCode);
		}
	}

	/**
	 * Failures on invalid options or a missing URI each log, show a toast, finish and return, so
	 * every later field stays unset on those paths.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.activity_free_hand_image);

		try {
			// Throws and is ignored when the theme provides no action bar.
			Objects.requireNonNull(getSupportActionBar()).hide();
		} catch (NullPointerException ignored) {
		}
		timer = new ElapsedTimer();
		Analytics.logEvent(this, "caldavel_begin");

		// A missing extra leaves options null, so validate() throws a NullPointerException, which
		// is reported as the null-options case.
		options = getIntent().getParcelableExtra("options");
		try {
			options.validate();
		} catch (NullPointerException e) {
			Analytics.logEventWithParams(this, "caldavel_failed",
					new Analytics.EventParams().putLong("elapsed_time", timer.getElapsedSeconds()).putString("reason", "failed_init_option_null"));
			CrashHandler.Companion.logError("failed options is null", null);
            // Uses the resource-id overload of makeText.
            Toast.makeText(this, AppStrings.failed_load_image, Toast.LENGTH_SHORT).show();
            finish();
            return;
		} catch (IllegalArgumentException e) {
			Analytics.logEventWithParams(this, "caldavel_failed",
					new Analytics.EventParams().putLong("elapsed_time", timer.getElapsedSeconds()).putString("reason", "failed_init_option_validation"));
			CrashHandler.Companion.logError("failed to pass options validation", e);
            Toast.makeText(this, AppStrings.failed_load_image, Toast.LENGTH_SHORT).show();
            finish();
            return;
		}

		setupAds();

		if (!Fresco.hasBeenInitialized()) {
			// Java memory chunks: the tutorial pictures decode where the native pipeline library is missing.
			Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
		}

		cropContainer = (RelativeLayout) findViewById(IdRes.relative_layout);

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		Uri uri;

		// An ACTION_SEND with an image MIME type, such as "image/png", takes the shared stream;
		// any other launch falls back to options.sourceUri.
		if (Intent.ACTION_SEND.equals(action) && type != null) {

			if (type.startsWith("image")) {
				uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				fromShareIntent = true;
			} else {
				uri = options.sourceUri;
			}
		} else {
			uri = options.sourceUri;
		}

		// This covers both a share without EXTRA_STREAM and options with no sourceUri.
		if (uri == null) {

			Analytics.logEventWithParams(this, "caldavel_failed",
					new Analytics.EventParams().putLong("elapsed_time", timer.getElapsedSeconds()).putString("reason", "failed_init_uri_null"));
			Toast.makeText(this, this.getString(AppStrings.image_uri_missing), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		askBeforeLeave = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ask_before_leave", true);

		// Sizes in pixels, used as the Glide decode bound and for the tutorial dialog sizes.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;

		helpView = (TextView) findViewById(IdRes.help_view);
		clearButton = (ImageButton) findViewById(IdRes.clear);
		cutButton = (ImageButton) findViewById(IdRes.cutAdd);
		zoomButton = (ImageButton) findViewById(IdRes.cutDel);
		undoButton  = (ImageButton) findViewById(IdRes.bt_undo);
		progressBar  =  findViewById(IdRes.progress_loading);
		cropButton = (Button) findViewById(IdRes.crop);
		infoButton = (ImageButton) findViewById(IdRes.info);
		settingsButton = (ImageButton) findViewById(IdRes.bt_setting);

		// button disable
		clearButton.setEnabled(false);
		// Disabled until onImageLoaded, so no click can reach a null cropView.
		cutButton.setEnabled(false);
		zoomButton.setEnabled(false);
		undoButton.setEnabled(false);
		cropButton.setEnabled(false);
		infoButton.setEnabled(false);
		settingsButton.setEnabled(false);

		// All eight views share this activity's onClick.
		clearButton.setOnClickListener(this);
		cutButton.setOnClickListener(this);
		zoomButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		cropButton.setOnClickListener(this);
		helpView.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);

		selectedBackground = new ShapeDrawable(new OvalShape());
		selectedBackground.getPaint().setColor(getResources().getColor(Colors.white));
		TypedValue mTypedValue = new TypedValue();
		// Uses the borderless ripple on Lollipop and later and the bounded one on older versions;
		// resourceId is read because the attribute resolves to a drawable reference.
		getTheme().resolveAttribute(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.attr.selectableItemBackgroundBorderless
				: android.R.attr.selectableItemBackground, mTypedValue, true);
		defaultBackgroundRes = mTypedValue.resourceId;
		clearButton.setBackgroundResource(defaultBackgroundRes);
		cutButton.setBackgroundResource(defaultBackgroundRes);
		zoomButton.setBackgroundResource(defaultBackgroundRes);
		undoButton.setBackgroundResource(defaultBackgroundRes);
		infoButton.setBackgroundResource(defaultBackgroundRes);
		settingsButton.setBackgroundResource(defaultBackgroundRes);

		loadImage(uri);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A null from skips analytics, which is how the tutorial and the initial load switch modes.
	 * cropView must already exist. A value other than the two modes still moves the highlight to
	 * the zoom button but leaves the crop view's mode unchanged.
	 */
	public void setEditMode(int addMode, String from) {

		// Both buttons are reset first, so only one ever shows the selected oval.
		cutButton.setBackgroundResource(defaultBackgroundRes);
		zoomButton.setBackgroundResource(defaultBackgroundRes);

		ImageButton imageButton = (addMode == modeCut ? cutButton : zoomButton);
		imageButton.setBackground(selectedBackground);

		if (addMode == modeCut) {
			this.cropView.editMode = modeCut;
			// Only cut mode raises needNewMagnifier; zoom mode leaves it untouched.
			cropView.needNewMagnifier = true;
			helpView.setText( getResources().getString(AppStrings.cut));

			if (from != null) {
				Analytics.logEventWithParams(this, "caldavel_switch_cut", new Analytics.EventParams().putString("switch_via", from));
			}

		} else if (addMode == modeZoom) {

			cropView.editMode= modeZoom;
			helpView.setText( getResources().getString(AppStrings.zoom));

			if (from != null) {
				Analytics.logEventWithParams(this, "caldavel_switch_zoom", new Analytics.EventParams().putString("switch_via", from));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
