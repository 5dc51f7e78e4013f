/*
 * Runs one deferred action picked by kind, using two untyped slots, closure and argument, whose
 * types depend on that kind. Kinds 0 and 1 pass a Host with a String or a PermissionRequest to
 * static handlers, kind 2 runs a Runnable and then releases a Releaser, and kind 3 hands a
 * Typeface to a consumer. Any other kind turns a ScanData and a ScanContext into a scan result
 * Intent, optionally with a saved JPEG of the preview frame, sets it on the capture activity and
 * closes the capture state.
 */
package com.melvorix.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.util.Log;
import android.webkit.PermissionRequest;

import com.journeyapps.barcodescanner.CaptureActivity;

import executor.Releaser;

import widget.TypefaceConsumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import scan.ScanContext;

import scanner.CaptureState;
import scanner.FrameData;
import scanner.PreviewFrame;
import scanner.ScanData;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

/** Runnable that performs one of several deferred actions, chosen by kind. */
public final class HostTask implements Runnable
{
	/** kind. */
	public final int kind;

	/** closure. */
	public final Object closure;

	/** argument. */
	public final Object argument;

	/**
	 * Instantiates a task that handles a permission request.
	 * @param hostParam the host
	 * @param requestParam the permission request
	 */
	public HostTask(final Host hostParam, final PermissionRequest requestParam)
	{
		// Fixed to kind 1 so that run sends this host and request to the permission handler.
		this.kind = 1;
		this.closure = hostParam;
		this.argument = requestParam;
	}

	/**
	 * Instantiates a task of the given kind.
	 * @param argumentParam the argument
	 * @param kindParam the kind
	 * @param closureParam the closure
	 */
	public HostTask(final Object argumentParam, final int kindParam, final Object closureParam)
	{
		// The kind decides how run casts the two slots, and the roles swap between kinds: kind 2
		// needs a Runnable closure and a Releaser argument, kind 3 a Typeface closure and a
		// TypefaceConsumer argument. A mismatch throws ClassCastException only when run executes.
		this.kind = kindParam;
		this.closure = closureParam;
		this.argument = argumentParam;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		switch (this.kind)
		{
		  	case 0:
		  		Host.deletePrivateProfile((Host) this.closure, (String) this.argument);
		  		break;
		  	case 1:

		  		BrowserChromeClient.handlePermissionRequest((Host) this.closure, (PermissionRequest) this.argument);
		  		break;
		  	case 2:
		  	{
		  		final Releaser releaser = (Releaser) this.argument;
		  		final Runnable runnable = (Runnable) this.closure;

		  		// The finally block releases even when the runnable throws, and the exception
		  		// still propagates after the release.
		  		try
		  		{
		  			runnable.run();
		  		}
		  		finally
		  		{
		  			releaser.release();
		  		}
		  		break;
		  	}
		  	case 3:
		  		((TypefaceConsumer) this.argument).accept((Typeface) this.closure);
		  		break;
		  	default:
		  	{
		  		final ScanContext context = (ScanContext) this.argument;
		  		final ScanData scan = (ScanData) this.closure;
		  		final Result barcode = scan.result;
		  		final CaptureState state = (CaptureState) context.state;
		  		final CaptureActivity activity = state.activity;
		  		// Counts byte segments so each gets its own numbered extra.
		  		int segment = 0;
		  		String imagePath;

		  		// The image path is null unless the capture state asks for it, and a null path
		  		// means the image extra is left out.
		  		if (state.returnImagePath)
		  		{
		  			final PreviewFrame frame = scan.frame;
		  			final FrameData frameData = frame.data;
		  			final int rotation = frame.rotation;
		  			final Rect rect = new Rect(0, 0, frameData.width, frameData.height);
		  			final YuvImage image = new YuvImage(frameData.bytes, frame.imageFormat, frameData.width, frameData.height, null);
		  			final ByteArrayOutputStream stream = new ByteArrayOutputStream();

		  			// Compresses the whole frame, from (0, 0) to its full width and height, at
		  			// JPEG quality 90.
		  			image.compressToJpeg(rect, 90, stream);

		  			final byte[] jpeg = stream.toByteArray();
		  			final BitmapFactory.Options options = new BitmapFactory.Options();

		  			// Decodes at half width and height, so a 640x480 frame becomes a 320x240
		  			// bitmap.
		  			options.inSampleSize = 2;

		  			Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);

		  			// Turn the preview image upright
		  			if (rotation != 0)
		  			{
		  				final Matrix matrix = new Matrix();

		  				matrix.postRotate(rotation);
		  				// A rotation of 90 turns that 320x240 bitmap into a 240x320 one.
		  				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		  			}

		  			try
		  			{
		  				final File file = File.createTempFile("barcodeimage", ".jpg", activity.getCacheDir());
		  				final FileOutputStream out = new FileOutputStream(file);

		  				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		  				out.close();
		  				imagePath = file.getAbsolutePath();
		  			}
		  			catch (final IOException e)
		  			{
		  				// A failed write still returns the scan result, only without the image
		  				// path.
		  				Log.w("h", "Unable to create temporary file and store bitmap! " + e);
		  				imagePath = null;
		  			}
		  		}
		  		else
		  		{
		  			imagePath = null;
		  		}

		  		final Intent intent = new Intent("com.google.zxing.client.android.SCAN");

		  		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		  		intent.putExtra("SCAN_RESULT", barcode.getText());
		  		intent.putExtra("SCAN_RESULT_FORMAT", barcode.getBarcodeFormat().toString());

		  		final byte[] rawBytes = barcode.getRawBytes();

		  		// Null or empty raw bytes are not sent as an extra.
		  		if (rawBytes != null && rawBytes.length > 0)
		  		{
		  			intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
		  		}

		  		final Map metadata = barcode.getResultMetadata();

		  		// Each metadata key is optional and is added only when present.
		  		if (metadata != null)
		  		{
		  			final ResultMetadataType extension = ResultMetadataType.UPC_EAN_EXTENSION;

		  			if (metadata.containsKey(extension))
		  			{
		  				intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata.get(extension).toString());
		  			}

		  			final Number orientation = (Number) metadata.get(ResultMetadataType.ORIENTATION);

		  			if (orientation != null)
		  			{
		  				intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
		  			}

		  			final String level = (String) metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);

		  			if (level != null)
		  			{
		  				intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", level);
		  			}

		  			final Iterable segments = (Iterable) metadata.get(ResultMetadataType.BYTE_SEGMENTS);

		  			if (segments != null)
		  			{
		  				// Two segments produce the extras SCAN_RESULT_BYTE_SEGMENTS_0 and
		  				// SCAN_RESULT_BYTE_SEGMENTS_1.
		  				for (final byte[] bytes : (Iterable<byte[]>) segments)
		  				{
		  					intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + segment, bytes);
		  					segment++;
		  				}
		  			}
		  		}

		  		if (imagePath != null)
		  		{
		  			intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath);
		  		}

		  		// The result is set before the capture state is closed.
		  		activity.setResult(Activity.RESULT_OK, intent);
		  		state.close();
		  		break;
		  	}
		  }
	}
}
