/*
 * Decodes a base64 promo image off the UI thread and then shows the promo message dialog with it.
 * MainActivity passes the three builders that loadPromoIfDue filled. doInBackground turns the
 * image text into a bitmap, and onPostExecute builds the dialog, whose positive button opens the
 * store link through ReceiptOkListener.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.AppDialog;
import unnamed.ProgressBackgroundTask;
import unnamed.TaskResult;

/**
 *
 * Task to decode the receipt image from base64 data and show the message dialog.
 */

class ReceiptImageTask extends ProgressBackgroundTask {

	final MainActivity activity;
	final StringBuilder imageBuilder, textBuilder, storeLinkBuilder;
	/**
	 * Stays null if decoding fails in any way, and onPostExecute then hides the image but still
	 * shows the text.
	 */
	private Bitmap bitmap = null;

	public ReceiptImageTask(MainActivity _activity, Activity parent, String title_, String message_,
							StringBuilder _imageBuilder, StringBuilder _textBuilder,
							StringBuilder _storeLinkBuilder) {
		super(parent, title_, message_);
		this.activity = _activity;
		this.imageBuilder = _imageBuilder;
		this.textBuilder = _textBuilder;
		this.storeLinkBuilder = _storeLinkBuilder;
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		super.onPostExecute(result);
		final View receipt_view = activity.getLayoutInflater().inflate(R.layout.dialog_message, null);
		final ImageView receipt_image_view = receipt_view.findViewById(R.id.message_image);
		final TextView receipt_message_text_view = receipt_view.findViewById(R.id.message_text);
		receipt_message_text_view.setText(Html.fromHtml(textBuilder.toString()));

		if (bitmap != null) {
			receipt_image_view.setImageBitmap(bitmap);
		} else {
			receipt_image_view.setVisibility(View.GONE);
		}

		new AppDialog.Builder(activity)
				.cancelable(false).customView(receipt_view, false)
				.positiveText(activity.getString(R.string.message_positive))
				.negativeText(activity.getString(R.string.message_negative))
				.onPositive(new ReceiptOkListener(this))
				.show();
	}

	@Override
	protected TaskResult doInBackground(Void... params) {

		try {

			// Base64.DEFAULT accepts line breaks in the data, and decodeByteArray returns null for
			// bytes that are not an image.
			byte[] raw_img = Base64.decode(imageBuilder.toString(), Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(raw_img, 0, raw_img.length);

		} catch (final Throwable t) {
		}

		// onPostExecute does not read this result; it works from bitmap and the builders.
		return null;
	}
}
