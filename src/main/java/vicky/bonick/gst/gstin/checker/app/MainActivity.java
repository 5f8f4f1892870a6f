/*
 * Drives the scanning screen. A text recognizer on the back camera feeds receiveDetections, which
 * pulls a GSTIN from the recognized blocks, stops the camera and, when auto lookup is on, calls
 * requestLookup. requestLookup shows cached details directly or opens a loading dialog whose show
 * listener starts GstinLookupTask. showSearchResult is a second entry point called from
 * JavaScript. The fields scanning, activeDialog and resultDialogShowing are the shared state that
 * keeps one dialog up at a time and tells callbacks whether scanning is live. Loading, result and
 * error dialogs pass their dismissal to dismissListener, which reads a setting to finish, idle or
 * restart the camera.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppDialog;
import unnamed.DialogButton;
import unnamed.ErrorDialogBuilder;
import unnamed.GstUtils;
import unnamed.GstinDetails;
import unnamed.GstinInputFilter;

/**
 * Main scanning screen. It runs OCR on the back camera, pulls a GSTIN out of the recognised text
 * and shows lookup results in dialogs. The field resultDialogShowing is true while a result or error
 * dialog is on screen and false once it closes, so automatic lookups don't open a second dialog on
 * top.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Group 1 captures exactly 15 letters or digits that sit between the prefix built by
	 * GstUtils.substituteChars and a following slash; showSearchResult uses it to find the GSTIN
	 * in a page location.
	 */
	private static final Pattern urlPattern = Pattern.compile(GstUtils.substituteChars("/r/izaxjbcuih-nhxznd/") + "([a-zA-Z0-9]{15})/");

	private ScannerOverlay scannerOverlay;
	private SurfaceView cameraPreview;
	/**
	 * Pulled out of cameraSource by reflection in findCameraFlash and null until then; while null,
	 * toggleFlash reports the flash as unavailable and applyTorch returns false.
	 */
	private Camera camera;
	private TextView gstinText;
	private View refreshButton;
	private View scanButton;
	private ImageView detailsButton, validateButton;
	private Snackbar snackbar;
	private FloatingActionButton flashButton;
	private CameraSource cameraSource;
	/**
	 * Volatile because receiveDetections reads it on the detector's thread while UI handlers write
	 * it.
	 */
	private volatile boolean scanning = true;
	private boolean ratePromptShown = false;
	/**
	 * The loading dialog of a lookup in progress, or null; handleLookupResponse acts only while it
	 * is set, and GstinLookupTask clears it when it finishes.
	 */
	private Dialog activeDialog;
	/**
	 * A single worker thread that runs the asynchronous saves of looked-up details; onDestroy
	 * shuts it down.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final AtomicBoolean resultDialogShowing = new AtomicBoolean(false);

	/**
	 * Package-private so GstinLookupTask can forward its dialog dismissals here; the body always
	 * runs on the UI thread through runOnUiThread.
	 */
	final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(final DialogInterface dialog) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// The setting picks what happens after a response: 1 closes the activity, 2
					// leaves the camera stopped and only restores the buttons, and any other value
					// restarts scanning.
					final int action = GstUtils.getActionAfterResponse(getApplicationContext());

					if (action == 1) {
						finish();
					} else if (action == 2) {

						if (!scanning) {
							scanButton.setVisibility(View.VISIBLE);
						}

						// The details and validate buttons are shown only for a real GSTIN, so
						// they stay hidden while the text is empty or holds the N/A placeholder
						// that receiveDetections writes.
						if (gstinText.getText().length() != 0 && !gstinText.getText().toString().equalsIgnoreCase("N/A")) {
							detailsButton.setVisibility(View.VISIBLE);
							validateButton.setVisibility(View.VISIBLE);
						} else {
							detailsButton.setVisibility(View.GONE);
							validateButton.setVisibility(View.GONE);
						}

					} else {

						try {

							// findCameraFlash runs again after each start so that camera refers to
							// the one this start opened, and the torch state kept on the flash
							// button is applied to it.
							cameraSource.start(cameraPreview.getHolder());
							findCameraFlash();
							applyTorch(GstUtils.isTorchOn(flashButton));
							scanning = true;
							scannerOverlay.show();
							scanButton.setVisibility(View.GONE);

							if (gstinText.getText().length() != 0 && !gstinText.getText().toString().equalsIgnoreCase("N/A")) {
								detailsButton.setVisibility(View.VISIBLE);
								validateButton.setVisibility(View.VISIBLE);
							} else {
								detailsButton.setVisibility(View.GONE);
								validateButton.setVisibility(View.GONE);
							}

						} catch (Throwable t) {
							t.printStackTrace();
						}

					}
				}

			});
		}
	};

	/**
	 * These static accessors let the other classes of the package read and change the activity's
	 * private state; setActiveDialog returns the dialog it was given.
	 */
	public static Dialog getActiveDialog(MainActivity activity) {
		return activity.activeDialog;
	}

	public static Dialog setActiveDialog(MainActivity activity, Dialog dialog) {
		activity.activeDialog = dialog;
		return dialog;
	}

	public static ExecutorService getExecutor(MainActivity activity) {
		return activity.executor;
	}

	public static void showResult(MainActivity activity, GstinDetails details) {
		activity.showGstinDetails(details);
	}

	public static AtomicBoolean getResultDialogShowing(MainActivity activity) {
		return activity.resultDialogShowing;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Find views by ID
		this.scannerOverlay = findViewById(R.id.scanner_overlay);
		this.cameraPreview = findViewById(R.id.camera_preview);
		this.gstinText = findViewById(R.id.gstin_text);
		this.refreshButton = findViewById(R.id.refresh_button);
		this.scanButton = findViewById(R.id.scan_button);
		this.detailsButton = findViewById(R.id.details_button);
		this.validateButton = findViewById(R.id.validate_button);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		this.flashButton = findViewById(R.id.flash_button);

		// Initialize toolbar with the app title
		final SpannableString titleText = new SpannableString(getString(R.string.app_name));
		// Title size is 16 dp (true selects dip units).
		titleText.setSpan(new AbsoluteSizeSpan(16, true), 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// -1 is the packed colour 0xFFFFFFFF, which is opaque white; whiteTint below uses the same
		// value.
		titleText.setSpan(new ForegroundColorSpan(-1), 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		toolbar.setTitle(titleText);

		try {
			setSupportActionBar(toolbar);
		} catch (Exception e) {
			// Ignore
		}

		final ColorStateList accentTint = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accent));
		final ColorStateList whiteTint = ColorStateList.valueOf(-1);

		flashButton.setOnClickListener(view -> toggleFlash(whiteTint, accentTint, view));

		// Without camera permission the rest of start-up is skipped: the update check, the
		// notification request, camera set-up, promo and rate prompt. onRequestPermissionsResult
		// with code 101 sets up the camera once the user grants it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
					101);
		} else if (GstUtils.isServerVersionNewer(getApplicationContext())) {
			// This dialog cannot be cancelled, and any dismissal, after either button, finishes
			// the activity, so the scanner is never set up on this path.
			new AppDialog.Builder(MainActivity.this)
					.cancelable(false).content(R.string.update_required_message)
					.positiveText(getString(R.string.update_now))
					.negativeText(getString(R.string.exit))
					.onPositive((dialog, action) -> openStoreListing(dialog, action))
					.dismissListener(dialog1 -> finishActivity(dialog1))
					.show();
		} else {

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
							PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 102);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// With playWhenReady false this only builds the source and registers the surface
			// callback; the preview starts when the surface is created.
			setupCameraSource(false);

			StringBuilder store_listing_link_builder = new StringBuilder();
			StringBuilder message_builder = new StringBuilder();
			StringBuilder receipt_b64_img_builder = new StringBuilder();

			// loadPromoIfDue fills the three builders as out-parameters and returns true when a
			// message is due.
			if (GstUtils.loadPromoIfDue(getApplicationContext(), store_listing_link_builder, message_builder, receipt_b64_img_builder)) {

				final StringBuilder store_listing_link = store_listing_link_builder;
				final StringBuilder message = message_builder;
				final StringBuilder receipt_b64_img = receipt_b64_img_builder;

				// When image data is present, ReceiptImageTask decodes it off the UI thread and
				// shows the dialog itself; otherwise the same dialog is built here with the image
				// view hidden.
				if (receipt_b64_img.length() > 0) {
					new ReceiptImageTask(
							this,
							this, getString(R.string.loading_title),
							getString(R.string.loading_message), receipt_b64_img, message, store_listing_link).start();
				} else {

					View receipt_view = getLayoutInflater().inflate(R.layout.dialog_message, null);
					ImageView receipt_image_view = receipt_view.findViewById(R.id.message_image);
					TextView receipt_message = receipt_view.findViewById(R.id.message_text);
					receipt_message.setText(Html.fromHtml(message.toString()));
					receipt_image_view.setVisibility(View.GONE);

					new AppDialog.Builder(MainActivity.this)
							.customView(receipt_view, false)
							.cancelable(false)
							.positiveText(getString(R.string.message_positive))
							.negativeText(getString(R.string.message_negative))
							.onPositive(new AppDialog.ButtonCallback() {
								@Override
								public void onClick(AppDialog dialog, DialogButton which) {
									GstUtils.openStorePage(MainActivity.this, store_listing_link.toString());
								}
							}).show();
				}
			} else {

				try {

					ErrorDialogBuilder rate_prompt = new ErrorDialogBuilder(MainActivity.this);
					rate_prompt.setThresholds(4, 2, 4, 2);
					rate_prompt.setTitle(getString(R.string.rate_title));
					rate_prompt.setMessage(getString(R.string.rate_message, getString(R.string.app_name)));
					rate_prompt.setPositiveText(getString(R.string.rate_now));
					rate_prompt.setNegativeText(getString(R.string.rate_later));
					rate_prompt.setNeutralText("");
					// The flag returned by show() is kept in ratePromptShown; onCreateOptionsMenu
					// hides the rate item when it is true.
					ratePromptShown = rate_prompt.show();

				} catch (Exception e) {
					// Ignore
				}
			}
		}

		// The validate button copies the shown GSTIN text to the clipboard and toasts whether that
		// worked.
		validateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final String gstin = gstinText.getText().toString();

				if (GstUtils.copyToClipboard(getApplicationContext(), gstin)) {
					Toast.makeText(getApplicationContext(), getString(R.string.copied_to_clipboard, getString(R.string.label_gstin)), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.copy_failed), Toast.LENGTH_LONG).show();
				}

			}

		});

		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Refresh acts only while the details button is visible, meaning a real GSTIN is
				// shown; the lookup counts as user-requested, so an open dialog does not block it.
				if (detailsButton.getVisibility() == View.VISIBLE) {
					requestLookup(true);
				}

			}

		});

		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// Same restart sequence as the default branch of dismissListener, but a
					// failure to start is shown to the user as a toast.
					cameraSource.start(cameraPreview.getHolder());
					findCameraFlash();
					applyTorch(GstUtils.isTorchOn(flashButton));
					scanning = true;
					scannerOverlay.show();
					scanButton.setVisibility(View.GONE);
					final boolean shown = gstinText.getText().length() != 0 && !gstinText.getText().toString().equalsIgnoreCase("N/A");
					detailsButton.setVisibility(shown ? View.VISIBLE : View.GONE);
					validateButton.setVisibility(shown ? View.VISIBLE : View.GONE);
				} catch (final Throwable t) {
					t.printStackTrace();
					Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();
				}

			}

		});

		findViewById(R.id.manual_entry_button).setOnClickListener(new View.OnClickListener() {

			private void dispatchDismiss(final DialogInterface dialog) {
				if (dismissListener != null) {
					dismissListener.onDismiss(dialog);
				}
			}

			// Skips dismissListener when the flag says a valid GSTIN was submitted, because
			// requestLookup's own dialogs report their dismissal; cancelling the input instead
			// lets the listener restore the scanner.
			private void dispatchDismissIfUnflagged(final AtomicBoolean _flag, final DialogInterface dialog) {

				if (!_flag.get()) {

					try {
						runOnUiThread(() -> dispatchDismiss(dialog));
					} catch (Throwable t) {
					}

				}

			}

			@Override
			public void onClick(View v) {

				// With no camera source, for example when OCR is not operational, manual entry
				// does nothing.
				if (cameraSource == null) {
					return;
				} else {
					cameraSource.stop();
				}

				scannerOverlay.hide();
				scanning = false;
				final View gstin_input_layout = getLayoutInflater().inflate(R.layout.dialog_gstin_input, null);
				final EditText input = gstin_input_layout.findViewById(R.id.gstin_input);
				input.setFilters(new InputFilter[]{new GstinInputFilter()});
				final AtomicBoolean flag = new AtomicBoolean(false);

				new AppDialog.Builder(MainActivity.this)
						.title(R.string.enter_gstin_title)
						.autoDismiss(false)
						.customView(input, true)
						.negativeTextRes(R.string.cancel)
						.positiveTextRes(R.string.check)
						.onNegative(new AppDialog.ButtonCallback() {
							@Override
							public void onClick(AppDialog dialog, DialogButton which) {
								dialog.dismiss();
							}
						})
						.onPositive(new AppDialog.ButtonCallback() {
							@Override
							public void onClick(AppDialog dialog, DialogButton which) {

								try {

									// Cleared on each press so that only the press that accepts a
									// valid GSTIN leaves it set.
									flag.set(false);
									// Input is trimmed and upper-cased before the format check, so
									// surrounding spaces and lower-case letters are accepted.
									final String raw_gstin = input.getText().toString().trim().toUpperCase();

									if (GstUtils.isValidGstinFormat(raw_gstin)) {
										gstinText.setText(raw_gstin);
										requestLookup(true);
										// Set before dismiss so the dismiss listener sees it and
										// does not also report this dismissal.
										flag.set(true);
										dialog.dismiss();
										return;
									}

								} catch (Exception e) {
									// Ignore
								}

								// Reached on an invalid format or any exception; the dialog stays
								// open because autoDismiss is off.
								input.setError(getString(R.string.invalid_gstin_error));
							}
						})
						.dismissListener(dialog -> dispatchDismissIfUnflagged(flag, dialog))
						.show();
			}
		});

		findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new AppDialog.Builder(MainActivity.this)
						.title(R.string.about_title)
						.content(R.string.about_message)
						.positiveText(getString(R.string.got_it))
						.show();

			}
		});

		cameraPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// Removed at once so the overlay is sized only from the first layout pass; the
				// measured pixel sizes are converted to dp for the overlay.
				cameraPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				final int width = cameraPreview.getMeasuredWidth();
				final int height = cameraPreview.getMeasuredHeight();
				scannerOverlay.setWidth(GstUtils.pxToDp(width)).setHeight(GstUtils.pxToDp(height));
				scannerOverlay.invalidate();
			}
		});

		/*
		 * Start the app version check.
		 */
		GstUtils.startServiceSafely(this, new Intent(this, CheckAppVersion.class));

		/*
		 * Register for the "notify" messaging topic.
		 */
		try {
			// Subscription failures are only logged, and any exception thrown while subscribing is
			// swallowed.
			FirebaseMessaging.getInstance().subscribeToTopic("notify").addOnFailureListener(e -> {
				e.printStackTrace();
			});
		} catch (Throwable t) {
		}

		final String extra_link = GstUtils.getExtraLink(this);

		// The link row appears only when getExtraLink returns a non-empty value, and tapping it
		// opens that link through openShareLink.
		if (!TextUtils.isEmpty(extra_link)) {

			TextView extra_link_text_view = findViewById(R.id.extra_link_text);
			extra_link_text_view.setText(Html.fromHtml(getString(R.string.extra_link_text)));
			extra_link_text_view.setOnClickListener(view -> {
				openShareLink(view);
			});

			findViewById(R.id.extra_link_container).setVisibility(View.VISIBLE);
			extra_link_text_view.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Only the first touch of a gesture is checked, and the event is always passed on, so a
		// touch outside the snackbar both closes it and reaches the view underneath.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			try {

				// Dismiss the snackbar when touching outside of it
				if (snackbar != null && snackbar.isShown()) {
					final Rect rect = new Rect();
					snackbar.getView().getGlobalVisibleRect(rect);

					if (!rect.contains((int) event.getX(), (int) event.getY())) {
						snackbar.dismiss();
					}
				}

			} catch (Throwable t) {
			}

		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu is cleared before inflating so that repeated calls do not add duplicate items.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// The rate item is hidden when the rate prompt was shown and for users who have already rated.
		if (ratePromptShown || GstUtils.isAppRated(getApplicationContext())) {

			final MenuItem rate_item = menu.findItem(R.id.action_rate);

			if (rate_item != null) {
				rate_item.setVisible(false);
			}

		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each cleanup step has its own catch so one failure does not skip the others; shutdownNow
		// also interrupts a save that is still running.
		try {

			if (activeDialog != null) {
				activeDialog.dismiss();
				activeDialog = null;
			}

		} catch (Throwable t) {
		}

		try {
			GstUtils.detailsCache.evictAll();
		} catch (Throwable t) {
		}

		try {
			executor.shutdownNow();
		} catch (Throwable t) {
		}

		// The process is then killed, so nothing in static state such as detailsCache carries over
		// to the next launch.
		Process.killProcess(Process.myPid());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		final int itemId = menuItem.getItemId();

		if (itemId == R.id.action_share) {

			GstUtils.shareText(
					this,
					"GSTIN Checker has been recommended for you",
					"Hi,\n\nI'm using GSTIN Checker to verify any GSTIN just by scanning the number and I think you'll like it. Try it on your Android device: https://play.google.com/store/apps/details?id=" + getPackageName(),
					"Share GSTIN Checker");

		} else if (itemId == R.id.action_history) {
			startActivity(new Intent(MainActivity.this, HistoryActivity.class));
		} else if (itemId == R.id.action_settings) {
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
		} else if (itemId == R.id.action_rate) {

			// The app is marked as rated before the store page opens, so isAppRated hides this
			// item on later menu builds.
			GstUtils.markAppRated(getApplicationContext());
			menuItem.setVisible(false);
			GstUtils.openStorePage(this, getPackageName());
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 101: {

				// Code 101 is the camera request; grantResults can be empty when the request was
				// interrupted, which counts as denied here.
				if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// cameraSource is null when onCreate skipped set-up for lack of permission, so
					// it is built and started now; otherwise the existing source is restarted.
					if (cameraSource == null) {
						setupCameraSource(true);
					} else {
						try {

							if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
								return;
							}

							cameraSource.start(cameraPreview.getHolder());
							findCameraFlash();
							applyTorch(GstUtils.isTorchOn(flashButton));
							scanning = true;
							scannerOverlay.show();
							scanButton.setVisibility(View.GONE);
						} catch (Throwable t) {
							t.printStackTrace();
						}

					}

					try {

						// On this path onCreate skipped the notification request, so it is made
						// here after the camera grant.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

							if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
									PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 102);
							}

						}

					} catch (Throwable t) {
						t.printStackTrace();
					}

				} else {
					Toast.makeText(this, getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
				}

				return;
			}
			default:
				new StringBuilder().append("Got unexpected permission result: ").append(requestCode);
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	private void findCameraFlash() {

		if (cameraSource == null) {
			return;
		}

		try {
			// The Camera inside cameraSource is found by scanning its declared fields by type; the
			// first Camera-typed field is read and the loop ends there.
			final Field[] cameraSourceFields = CameraSource.class.getDeclaredFields();
			final int cameraSourceFieldCount = cameraSourceFields.length;

			for (int i = 0; i < cameraSourceFieldCount; ++i) {

				final Field f = cameraSourceFields[i];

				if (f.getType() == Camera.class) {

					if (!f.isAccessible()) {
						f.setAccessible(true);
					}

					camera = (Camera) f.get(cameraSource);
					final Camera.Parameters params = camera.getParameters();

					// The flash button is shown only when a flash mode is reported and the
					// supported modes hold more than just off; a null list, an empty list, or a
					// list of only off hides it.
					if (params.getFlashMode() != null) {
						final List<String> modes = params.getSupportedFlashModes();

						if (modes == null || modes.isEmpty() || (modes.size() == 1 && modes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
							break;
						}

						flashButton.setVisibility(View.VISIBLE);
						return;
					} else {
						break;
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Reached on every path that found no usable flash, including a thrown exception.
		flashButton.hide();
	}

	private void setupCameraSource(final boolean playWhenReady) {
		TextRecognizer recognizer = new TextRecognizer.Builder(getApplicationContext()).build();

		// If the recognizer is not ready, the screen shows ocr_unavailable and cameraSource stays
		// null, which makes manual entry and findCameraFlash do nothing.
		if (!recognizer.isOperational()) {
			gstinText.setText(getString(R.string.ocr_unavailable));
		} else {
			// Uses the back camera with autofocus at a requested 2 frames per second; each
			// processed frame reaches receiveDetections below.
			cameraSource = new CameraSource.Builder(getApplicationContext(), recognizer)
					.setFacing(CameraSource.CAMERA_FACING_BACK)
					.setAutoFocusEnabled(true)
					.setRequestedFps(2f)
					.build();

			if (playWhenReady) {
				try {
					cameraSource.start(cameraPreview.getHolder());
					findCameraFlash();
					applyTorch(GstUtils.isTorchOn(flashButton));
					scanning = true;
					scannerOverlay.show();
					scanButton.setVisibility(View.GONE);
				} catch (Throwable t) {
					t.printStackTrace();
				}

			}

			// Without playWhenReady, camera start waits for the surface. Either way the camera
			// stops with the surface, and surfaceCreated can fire again after the activity
			// returns, so it re-checks permission each time.
			cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
					// Ignore, nothing to do here
				}

				@Override
				public void surfaceCreated(final SurfaceHolder holder) {
					try {

						// When permission is missing, code 101 is requested again and the camera
						// stays off until onRequestPermissionsResult starts it.
						if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CAMERA},
									101);
							return;
						}

						// The camera restarts only if scanning was live, so a surface recreated
						// while a result is on screen does not resume scanning.
						if (isScanning()) {
							cameraSource.start(cameraPreview.getHolder());
							findCameraFlash();
							applyTorch(GstUtils.isTorchOn(flashButton));
							scannerOverlay.show();
							scanButton.setVisibility(View.GONE);
						}

					} catch (Throwable t) {
						t.printStackTrace();
					}

				}

				@Override
				public void surfaceDestroyed(final SurfaceHolder holder) {
					cameraSource.stop();
					scannerOverlay.hide();
				}
			});

			recognizer.setProcessor(new Detector.Processor<TextBlock>() {

				// These record the last value passed on and when it was seen, and together they
				// drive the four-second repeat check below.
				private long lastTime;
				private String lastText;

				@Override
				public void release() {
					// Ignore
				}

				@Override
				public void receiveDetections(Detector.Detections<TextBlock> detections) {
					SparseArray<TextBlock> items = detections.getDetectedItems();

					if (items.size() == 0) {
						return;
					}

					if (!isScanning()) {
						return;
					}

					// All blocks are joined with spaces into one string, so extractGstin can find
					// a GSTIN in any block of the frame.
					final StringBuilder gstinBuilder = new StringBuilder();

					for (int i = 0; i < items.size(); ++i) {
						final String value = items.valueAt(i).getValue();
						gstinBuilder.append(value).append(" ");
					}

					final String gstin = GstUtils.extractGstin(gstinBuilder.toString());

					// Skip the same GSTIN when it was seen less than 4 seconds ago
					if (!TextUtils.isEmpty(gstin) && GstUtils.textEquals(lastText, gstin)) {

						// Example: if the same GSTIN is seen at 0 ms and again at 3000 ms, the
						// second is dropped. lastTime is not updated on a drop, so it passes again
						// at 4500 ms.
						if (System.currentTimeMillis() - lastTime < 4000) {
							return;
						}

					}

					// Recorded before posting, even for an empty result, so a frame with no GSTIN
					// resets the repeat check.
					lastText = gstin;
					lastTime = System.currentTimeMillis();
					gstinText.post(new Runnable() {

						@Override
						public void run() {

							// scanning can turn false between the detection and this post, for
							// example through an earlier posted frame, so it is checked again on
							// the UI thread.
							if (!isScanning()) {
								return;
							}

							if (!TextUtils.isEmpty(gstin)) {
								gstinText.setText(gstin);
								// The first GSTIN found stops the camera and turns scanning off,
								// so later frames are dropped until scanning restarts.
								cameraSource.stop();
								scannerOverlay.hide();
								scanning = false;

								// With auto lookup on, the buttons stay hidden and an automatic
								// lookup runs, which is skipped while another dialog is showing;
								// with it off, the user continues through the buttons.
								if (GstUtils.isAutoLookupEnabled(getApplicationContext())) {
									detailsButton.setVisibility(View.GONE);
									validateButton.setVisibility(View.GONE);
									scanButton.setVisibility(View.GONE);
									requestLookup(false);
								} else {
									scanButton.setVisibility(View.VISIBLE);
									detailsButton.setVisibility(View.VISIBLE);
									validateButton.setVisibility(View.VISIBLE);
								}

							} else {

								if (TextUtils.isEmpty(gstin)) {

									// N/A is written only when nothing is shown yet, so an earlier
									// GSTIN stays on screen through empty frames.
									if (gstinText.getText().length() == 0) {
										gstinText.setText("N/A");
										detailsButton.setVisibility(View.GONE);
										validateButton.setVisibility(View.GONE);
									}

								} else {
									gstinText.setText(gstin);

									if (GstUtils.isAutoLookupEnabled(getApplicationContext())) {
										detailsButton.setVisibility(View.GONE);
										validateButton.setVisibility(View.GONE);
									} else {
										detailsButton.setVisibility(View.VISIBLE);
										validateButton.setVisibility(View.VISIBLE);
									}

								}

							}
						}
					});
				}
			});
		}
	}

	/**
	 * Returns true whenever a camera is held and no exception occurs, including when the flash
	 * mode already matches and nothing is written; false means there is no camera or something
	 * failed.
	 */
	private boolean applyTorch(final boolean state) {
		try {

			if (camera != null) {
				final Camera.Parameters params = camera.getParameters();
				final String current_state = params.getFlashMode();

				if (!GstUtils.textEquals(current_state, (state ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF))) {
					params.setFlashMode(state ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				}

				return true;
			}

		} catch (final Throwable t) {
			t.printStackTrace();
		}

		return false;
	}

	/**
	 * state is the torch state before the toggle. offTint (white) means off and onTint (accent) means
	 * on, and the tag records the new state.
	 */
	private void toggleFlash(ColorStateList offTint, ColorStateList onTint, View v) {
		final boolean state = GstUtils.isTorchOn(flashButton);

		if (camera == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.flash_unavailable), Toast.LENGTH_LONG).show();
		} else {
			// The icon, tint and tag change only after applyTorch succeeds, so the button keeps
			// matching the state that was applied.
			final boolean success = applyTorch(!state);

			if (success) {
				flashButton.setImageResource(state ? R.drawable.ic_flash_off : R.drawable.ic_flash_on);
				flashButton.setBackgroundTintList(!state ? onTint : offTint);
				flashButton.setTag(!state);
			} else {
				Toast.makeText(getApplicationContext(), getString(state ? R.string.flash_off_failed : R.string.flash_on_failed), Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Invoked from JavaScript to display the results.
	 *
	 * @param location        text that contains the GSTIN path
	 * @param encodedResponse base64 encoded response to process
	 */
	@JavascriptInterface
	public void showSearchResult(final String location, final String encodedResponse) {

		// Both arguments must be non-null and the location must contain a GSTIN path, or the call
		// is ignored. JavaScript interface methods run off the UI thread, so the handling is
		// posted with runOnUiThread.
		if (location != null && encodedResponse != null) {

			final Matcher match = urlPattern.matcher(location);

			if (!match.find()) {
				return;
			}

			final String foundGst = match.group(1);

			runOnUiThread(() -> handleLookupResponse(encodedResponse, foundGst));
		}

	}

	private void handleLookupResponse(String response, String gstin) {

		try {

			// A response is handled only while a loading dialog is open, and that dialog is closed
			// and cleared before any result is shown.
			if (activeDialog != null) {

				try {
					activeDialog.dismiss();
				} catch (Throwable e) {
				}

				activeDialog = null;
				// Decoded with NO_WRAP; any decoding or parsing exception below lands in the catch
				// and shows the not-found dialog.
				final String decoded_response = new String(Base64.decode(response, Base64.NO_WRAP));

				// A server error page in the response is treated as an invalid GSTIN rather than a
				// missing record.
				if (decoded_response.contains("Server Error (500)")) {

					new AppDialog.Builder(MainActivity.this)
							.title(R.string.invalid_gstin_title)
							.formattedContent(R.string.invalid_gstin_message, gstin)
							.positiveTextRes(R.string.close)
							.showListener(dialog -> markResponseDialogShowing(dialog))
							.dismissListener(dialog -> clearFlagAndNotifyResponse(dialog))
							.show();

					return;
				}

				// Saved on the single-thread executor and cached before showing, the same steps
				// GstinLookupTask takes on success.
				final GstinDetails res = new GstinDetails(gstin, GstUtils.extractTaxpayerInfo(decoded_response));
				GstUtils.getHelper(getApplicationContext()).saveAsync(res, executor);
				GstUtils.detailsCache.put(res.getGstin(), res);
				showGstinDetails(res);
				return;
			}

			// With no loading dialog and scanning live, the response is dropped; with scanning
			// stopped, the code falls through and reports a null dismissal to dismissListener.
			if (scanning) {
				return;
			}

		} catch (Throwable t) {

			final View not_found_layout = getLayoutInflater().inflate(R.layout.dialog_not_found, null);
			final TextView firm_name_tv = not_found_layout.findViewById(R.id.firm_name);
			final TextView firm_gstin_tv = not_found_layout.findViewById(R.id.firm_gstin);
			final TextView firm_pan_tv = not_found_layout.findViewById(R.id.firm_pan);
			final TextView firm_state_tv = not_found_layout.findViewById(R.id.firm_state);
			firm_name_tv.setText(getString(R.string.not_found_name));

			firm_gstin_tv.setText(gstin);
			// foundGst comes from urlPattern and is exactly 15 characters, so both substrings are
			// in range.
			firm_pan_tv.setText(gstin.substring(2, 12));
			firm_state_tv.setText(GstUtils.getStateName(gstin.substring(0, 2)));

			new AppDialog.Builder(MainActivity.this)
					.title(R.string.not_found_title)
					.customView(not_found_layout, false)
					.positiveTextRes(R.string.close)
					.showListener(dialog -> markErrorDialogShowing(dialog))
					.dismissListener(dialog -> clearFlagAndNotifyError(dialog))
					.show();

			return;
		}

		try {
			runOnUiThread(() -> notifyDismissNoArg());
		} catch (Throwable t) {
		}

	}

	private void bindResultClick(final String gstin, final TextView gstin_value_text_view) {
		gstin_value_text_view.setOnClickListener(new ResultMenuClickListener(this, gstin_value_text_view, gstin));
	}

	private void showGstinDetails(final GstinDetails result) {

		// Only one details dialog is shown at a time; a second result, for example from the cache,
		// is dropped while one is on screen.
		if (resultDialogShowing.get()) {
			return;
		}

		final View view = getLayoutInflater().inflate(R.layout.dialog_details, null);

		final TextView firm_gstin_tv = view.findViewById(R.id.firm_gstin);
		final TextView firm_trade_name_tv = view.findViewById(R.id.firm_trade_name);
		final TextView firm_type_tv = view.findViewById(R.id.firm_type);
		final TextView firm_reg_status_tv = view.findViewById(R.id.firm_reg_status);
		final TextView firm_reg_date_tv = view.findViewById(R.id.firm_reg_date);

		final TextView firm_addr_tv = view.findViewById(R.id.firm_address);
		final TextView firm_state_jf_tv = view.findViewById(R.id.firm_state_jurisdiction);
		final TextView firm_centre_jf_tv = view.findViewById(R.id.firm_centre_jurisdiction);
		final TextView firm_gst_taxpayer_tv = view.findViewById(R.id.firm_taxpayer_type);
		// firstNonEmpty falls back to this dash for each missing value.
		final String default_value = "-";
		firm_gstin_tv.setText(GstUtils.firstNonEmpty(result.getGstin(), default_value));
		firm_trade_name_tv.setText(GstUtils.firstNonEmpty(result.getTradeName(), default_value));
		firm_type_tv.setText(GstUtils.firstNonEmpty(result.getType(), default_value));
		firm_reg_status_tv.setText(GstUtils.firstNonEmpty(result.getRegStatus(), default_value));
		firm_reg_date_tv.setText(GstUtils.firstNonEmpty(result.getRegDate(), default_value));
		firm_addr_tv.setText(GstUtils.firstNonEmpty(result.getAddress(), default_value));
		firm_state_jf_tv.setText(GstUtils.firstNonEmpty(result.getStateJurisdiction(), default_value));
		firm_centre_jf_tv.setText(GstUtils.firstNonEmpty(result.getCentreJurisdiction(), default_value));
		firm_gst_taxpayer_tv.setText(GstUtils.firstNonEmpty(result.getTaxpayerType(), default_value));

		// Each value gets a tap listener carrying its label, which ResultMenuItemListener puts in
		// the copied toast.
		bindResultClick(getString(R.string.label_gstin), firm_gstin_tv);
		bindResultClick(getString(R.string.label_trade_name), firm_trade_name_tv);
		bindResultClick(getString(R.string.label_type), firm_type_tv);
		bindResultClick(getString(R.string.label_reg_status), firm_reg_status_tv);
		bindResultClick(getString(R.string.label_reg_date), firm_reg_date_tv);
		bindResultClick(getString(R.string.label_address), firm_addr_tv);
		bindResultClick(getString(R.string.label_state_jurisdiction), firm_state_jf_tv);
		bindResultClick(getString(R.string.label_centre_jurisdiction), firm_centre_jf_tv);
		bindResultClick(getString(R.string.label_taxpayer_type), firm_gst_taxpayer_tv);

		// Touching outside does not close this dialog. Close does nothing extra, so closing only
		// runs the dismiss listener, which clears resultDialogShowing.
		new AppDialog.Builder(MainActivity.this)
				.cancelOnTouchOutside(false).customView(view, false)
				.positiveText(getString(R.string.close))
				.neutralText(getString(R.string.report))
				.negativeText(getString(R.string.share))
				.onPositive(new AppDialog.ButtonCallback() {
					@Override
					public void onClick(AppDialog dialog, DialogButton which) {
						//Ignore
					}
				})
				.onNegative(new AppDialog.ButtonCallback() {
					@Override
					public void onClick(AppDialog dialog, DialogButton which) {
						GstUtils.shareText(
								MainActivity.this,
								String.format("GSTIN: %s details", result.getGstin()),
								result.toShareText(getApplicationContext()), "Share GSTIN details");
					}
				})
				.onNeutral(new AppDialog.ButtonCallback() {
					@Override
					public void onClick(AppDialog dialog, DialogButton which) {

						// Report starts an HTML email with the GSTIN in the subject and an empty
						// body.
						GstUtils.sendHtmlEmail(MainActivity.this,
								"add-dgcei@nic.in",
								"Possible GST fraud: " + result.getGstin(),
								"", "Send email");

					}
				})
				.showListener(dialog -> markResultDialogShowing(dialog))
				.dismissListener(dialog -> clearFlagAndNotifyResult(dialog))
				.show();

	}

	private boolean isScanning() {
		return scanning;
	}

	private void requestLookup(boolean userRequested) {

		// Automatic lookups are skipped while the loading dialog or any result dialog is up;
		// user-requested ones always go ahead.
		if (!userRequested) {

			try {

				if ((activeDialog != null && activeDialog.isShowing()) || resultDialogShowing.get()) {
					return;
				}

			} catch (Throwable t) {
			}

		}

		// The lookup uses whatever text the GSTIN view shows, so callers set that text first, as
		// manual entry does.
		final String gstin = gstinText.getText().toString();

		// Defaults to true so an exception from isValidGstinFormat still lets the lookup run.
		boolean gstinValid = true;

		try {
			gstinValid = GstUtils.isValidGstinFormat(gstin);
		} catch (Throwable t) {
		}

		if (gstinValid) {

			// A cached record for this GSTIN skips both the fetch and the loading dialog.
			final GstinDetails result = (GstinDetails) GstUtils.detailsCache.get(gstin);

			if (result != null) {
				showGstinDetails(result);
				return;
			}

			// Shared with the task: Close or cancel sets it, and onPostExecute then shows nothing.
			final AtomicBoolean flag = new AtomicBoolean(false);

			// The task starts from the show listener, so it runs only once the loading dialog is
			// shown; the dialog's dismissal is always forwarded to dismissListener.
			activeDialog = new AppDialog.Builder(this)
					.title(R.string.loading_title)
					.cancelable(true).progress(true, 0)
					.content(R.string.loading_message)
					.positiveText(getString(R.string.close))
					.cancelListener(dialog -> flagOnCancel(flag, dialog))
					.onPositive((dialog, which) -> flagOnClose(flag, dialog, which))
					.showListener(dialog -> startLookupTask(gstin, flag, dialog))
					.dismissListener(dialog -> postNotifyDismissLoading(dialog)).show();
		} else {

			// An invalid format shows the entered text in an error dialog, which
			// resultDialogShowing tracks like a result dialog.
			new AppDialog.Builder(MainActivity.this)
					.title(R.string.invalid_gstin_title)
					.formattedContent(R.string.invalid_gstin_message, gstin)
					.positiveTextRes(R.string.close)
					.showListener(dialog -> markLookupDialogShowing(dialog))
					.dismissListener(dialog -> clearFlagAndNotifyLookup(dialog))
					.show();

		}
	}

	/**
	 * The notify helpers differ only in name: each passes its dialog, or null in
	 * notifyDismissNoArg, to dismissListener when it is set.
	 */
	private void notifyDismiss(DialogInterface dialog) {
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	/**
	 * The mark methods set resultDialogShowing when a dialog shows, and the matching clear methods
	 * reset it when the dialog closes.
	 */
	private void markLookupDialogShowing(final DialogInterface dialog) {
		resultDialogShowing.set(true);
	}

	private void clearFlagAndNotifyLookup(final DialogInterface dialog) {

		resultDialogShowing.set(false);

		try {
			runOnUiThread(() -> notifyDismiss(dialog));
		} catch (Throwable t) {
		}

	}

	private void notifyDismissFromLoading(DialogInterface dialog) {
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	private void postNotifyDismissLoading(DialogInterface dialog) {

		try {
			runOnUiThread(() -> notifyDismissFromLoading(dialog));
		} catch (Throwable t) {
		}

	}

	private void notifyDismissFromResponse(DialogInterface dialog) {
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	private void notifyDismissNoArg() {
		if (dismissListener != null) {
			dismissListener.onDismiss(null);
		}
	}

	/**
	 * The flag is the same object that the loading dialog's cancel and close handlers set.
	 */
	private void startLookupTask(final String _gstin, final AtomicBoolean _flag, DialogInterface dialog) {
		new GstinLookupTask(this, _gstin, _flag).start();
	}

	private void openStoreListing(AppDialog updateDialog, DialogButton pressedButton) {
		GstUtils.openStorePage(this, getPackageName());
	}

	/**
	 * Serves as the update dialog's dismiss listener, so any dismissal of that dialog ends the
	 * activity.
	 */
	private void finishActivity(DialogInterface dialog) {
		finish();
	}

	private void openShareLink(final View view) {

		try {

			// If opening the link fails, the exception message is shown as a toast, and a failing
			// toast is swallowed too.
			GstUtils.openInTelegram(this, GstUtils.getExtraLink(this));

		} catch (Throwable t) {

			try {
				Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
			} catch (Throwable ig) {
				// Ignore
			}

		}

	}

	/**
	 * Both handlers mark the lookup as abandoned; the task still finishes, but its onPostExecute
	 * sees the flag and only closes the dialog.
	 */
	private void flagOnCancel(AtomicBoolean lookupCancelled, DialogInterface dialog) {
		lookupCancelled.set(true);
	}

	private void flagOnClose(AtomicBoolean lookupCancelled, AppDialog dialog, DialogButton which) {
		lookupCancelled.set(true);
	}

	private void markResultDialogShowing(DialogInterface dialog) {
		resultDialogShowing.set(true);
	}

	private void clearFlagAndNotifyResult(DialogInterface dialog) {
		resultDialogShowing.set(false);

		try {
			runOnUiThread(() -> notifyDismissFromResult(dialog));
		} catch (Throwable t) {
		}

	}

	private void notifyDismissFromResult(DialogInterface dialog) {
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	private void markResponseDialogShowing(DialogInterface dialog) {
		resultDialogShowing.set(true);
	}

	private void clearFlagAndNotifyResponse(DialogInterface dialog) {
		resultDialogShowing.set(false);

		try {
			runOnUiThread(() -> notifyDismissFromResponse(dialog));
		} catch (Throwable t) {
		}

	}

	private void markErrorDialogShowing(DialogInterface dialog) {
		resultDialogShowing.set(true);
	}

	private void notifyDismissFromError(DialogInterface dialog) {
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}

	}

	private void clearFlagAndNotifyError(DialogInterface dialog) {
		resultDialogShowing.set(false);

		try {
			runOnUiThread(() -> notifyDismissFromError(dialog));
		} catch (Throwable t) {
		}

	}
}
