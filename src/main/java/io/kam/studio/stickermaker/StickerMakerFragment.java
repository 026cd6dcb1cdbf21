/*
 * Runs a sticker editor screen: the user picks an image source, the picked image is loaded into a
 * StickerMakerView for erasing and cutting, and on confirmation the result is trimmed to its
 * non-transparent bounds and returned as a custom Sticker. Images arrive via onActivityResult
 * (gallery, camera or search) or via viewReadyForWebSticker from the activity's intent extras, and
 * all of them end in setEditorImage. The camera path relies on fileUri, which is set when the
 * camera is launched and kept across recreation through the saved instance state. Confirmation
 * goes through showConfirmDialogue, then CropTask, then createFinalSticker, which returns the
 * sticker to the calling activity.
 */
package io.kam.studio.stickermaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.editor.CacheableBitmap;
import io.kam.studio.editor.EditorRenderer;
import io.kam.studio.editor.ImagePicker;
import io.kam.studio.models.Sticker;
import io.kam.studio.search.SearchUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StickerMakerFragment extends Fragment implements StickerMakerPickPhotoFragment.OnStickerSourcePickedListener {
	/**
	 * Log tag for this screen.
	 */
	public static String TAG = "STICKER_MAKER";
	/**
	 * Key under which the finished Sticker is put in the result Intent.
	 */
	public static String STICKER_TAG = "custom_sticker";

	public StickerMakerView editor;
	/**
	 * Target file of the camera capture, set when the camera is launched and read back in
	 * onActivityResult.
	 */
	public Uri fileUri;

	DisplayMetrics outMetrics;
	ImageButton undoBtn, eraserBtn, cutBtn;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState!=null) {
			// Restoring fileUri here lets a camera result still find its file after the fragment
			// has been recreated.
			fileUri = savedInstanceState.getParcelable("file_uri");
		}
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
        
        Bundle extras = getActivity().getIntent().getExtras();
        // With no extras, the source picker opens at once; with extras, the image comes from
        // viewReadyForWebSticker instead.
        if(extras==null) {
        	pickImageSource();
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.create_sticker_layout, container, false);
		editor = (StickerMakerView) returnView.findViewById(R.id.sticker_editor_view);
		// The view gets a back-reference to this fragment and the screen density; both come from
		// this fragment, so onCreate must already have filled outMetrics.
		editor.fragment = this;
		editor.density = outMetrics.density;

		undoBtn = (ImageButton) returnView.findViewById(R.id.undo_button);
		undoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoClicked();
			}
		});
		
		eraserBtn = (ImageButton) returnView.findViewById(R.id.eraser_button);
		eraserBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEraserSize();
			}
		});
		
		cutBtn = (ImageButton) returnView.findViewById(R.id.cut_button);
		cutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cutClicked();
			}
		});
		
		// Without this, onCreateOptionsMenu would not be called and the import and done items
		// would not appear.
		setHasOptionsMenu(true);
		return returnView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  
	{ 
		inflater.inflate(R.menu.create_sticker_menu, menu); 
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable("file_uri", fileUri);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the two items handled here; other items are passed to the superclass.
		boolean alreadyHandled = true;
		switch(item.getItemId()) {
		case R.id.import_photo :
			pickImageSource();
			break;
		case R.id.create_sticker_done :
			showConfirmDialogue();
			AnalyticsHelper.track(getActivity(), "Make Sticker: Done");
			break;
		default :
			alreadyHandled = super.onOptionsItemSelected(item);
		}
		return alreadyHandled;
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("EDITOR", "REQUEST "+requestCode+" RESULT "+resultCode);
		// 8193: gallery pick, 8194: camera capture, 8195: web search result
		if (requestCode == 8193) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();
				addBackgroundFromUri(selectedImage, false);
			}
		}
		else if (requestCode == 8194) {
			if (resultCode == Activity.RESULT_OK) {
				// fileUri is null if the camera was not launched through onStickerSourcePicked, so
				// there is no file to read.
				if(fileUri==null) {
					Toast.makeText(getActivity(), getString(R.string.take_picture_error), Toast.LENGTH_LONG).show();
					return;
				}
				File imageF = new File(fileUri.getPath());
				if(imageF.exists()) {
					Log.i(TAG, "THE PHOTO EXISTS");
					removeEditorImage();
	
					// Broadcasting a media scan of the captured file lets the system media store
					// index it.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
					getActivity().getBaseContext().sendBroadcast(mediaScanIntent);
	
					// Decodes a downsampled bitmap bounded by the renderer's image size rather
					// than the full camera resolution.
					Bitmap bmp = ImagePicker.decodeSampledBitmapFromFile(imageF, EditorRenderer.IMAGE_WIDTH, EditorRenderer.IMAGE_HEIGHT);
					// On devices flagged by Configuration.hasRotationBug(), the photo is rotated
					// 180 degrees about its centre before use.
					if(Configuration.hasRotationBug()) {
						Matrix rotation = new Matrix();
						rotation.setRotate(-180, bmp.getWidth()/2, bmp.getHeight()/2);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rotation, true);
					}
					setEditorImage(bmp);
				}
				else
					Log.i(TAG, "THE PHOTO DOESNT EXIST");
			}
		}
		else if(requestCode == 8195) {
			if(resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
			    // The search screen returns the image location in the MediaStore.EXTRA_OUTPUT
			    // extra.
			    Uri uri = bundle.getParcelable(MediaStore.EXTRA_OUTPUT);
			    addBackgroundFromUri(uri, false);
			}
		}
	}

	public void viewReadyForWebSticker() {
		Bundle extras = getActivity().getIntent().getExtras();
		if(extras!=null) {
			// Reads the encoded image bytes under the "image" key; copy() then yields a mutable
			// ARGB_8888 bitmap for the editor.
			byte[] data = extras.getByteArray("image");
		    Bitmap webImage = BitmapFactory.decodeByteArray(data, 0, data.length);
		    setEditorImage(webImage.copy(Bitmap.Config.ARGB_8888, true));
		}
	}
	
	/* CONTROLS */
	void undoClicked() {
		editor.undoHistory();
	}
	
	void toggleEraserSize() {
		switch(editor.eraserSize) {
		// Each click cycles SMALL to MEDIUM to BIG and back to SMALL, swapping the button icon to
		// match; the default branch covers BIG.
		case ERASER_SMALL : editor.eraserSize = StickerMakerView.ERASER_SIZE.ERASER_MEDIUM; eraserBtn.setImageResource(R.drawable.create_sticker_eraser_2); break; 
		case ERASER_MEDIUM : editor.eraserSize = StickerMakerView.ERASER_SIZE.ERASER_BIG; eraserBtn.setImageResource(R.drawable.create_sticker_eraser_3); break; 
		default : editor.eraserSize = StickerMakerView.ERASER_SIZE.ERASER_SMALL; eraserBtn.setImageResource(R.drawable.create_sticker_eraser_1); break;
		}
		// The view is told to apply the new size after the field has changed.
		editor.updateEraserSize();
	}
	
	void cutClicked() {
		editor.cutImage(0, 0);
	}

	/* GLOBAL */
	public void pickImageSource() {
		StickerMakerPickPhotoFragment photoPicker = new StickerMakerPickPhotoFragment();
		// This fragment receives the choice through onStickerSourcePicked.
		photoPicker.onPhotoSourcePickedListener = this;
		photoPicker.show(getFragmentManager(), "PICK PHOTO");
	}

	@Override
	public void onStickerSourcePicked(StickerMakerPickPhotoFragment.STICKER_SOURCE photoSource, String data) {
		Map<String, String> params = new HashMap<String, String>();
		switch (photoSource) {
		case GALLERY: {
			ImagePicker.pickBackgroundFromGallery(this);
			params.put("source", "gallery");
			break;
		}
		case CAMERA: {
			// The returned Uri is kept so the 8194 branch of onActivityResult can find the
			// captured photo.
			this.fileUri = ImagePicker.takeAPicture(this);
			params.put("source", "camera");
			break;
		}
		case WEB_SEARCH: {
			StickerMakerActivity stickerMakerAct = (StickerMakerActivity) getActivity();
			// The web search path adds no "source" entry, so its analytics event carries an empty
			// map.
			stickerMakerAct.openSearchWithString(data);
			break;
		}
		}
		AnalyticsHelper.track(getActivity(), "Make Sticker: Import Picture", params);
	}
	
	/* BACKGROUND HELPER FUNCTIONS */
	private void addBackgroundFromUri(final Uri imageUri, final boolean hasRotationBug) {

		// Loading runs off the UI thread behind a non-cancelable progress dialog that
		// onPostExecute always dismisses.
		new AsyncTask<Void, Void, CacheableBitmap>() {
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage(getString(R.string.loading));
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected CacheableBitmap doInBackground(Void... arg0) {
				CacheableBitmap cBitmap = null;
				try {
					Bitmap image = ImagePicker.readBitmap(getActivity(), imageUri);
					image = ImagePicker.fixBitmapOrientation(getActivity(), imageUri, image, hasRotationBug);
					// The decoded image is cached under the Uri's path before a temporary copy is
					// written.
					MainActivity.getImageCache().putImage(imageUri.getPath(), image);
					String tempUri = SearchUtils.cacheBitmap(getActivity(), image);
					// If SearchUtils.cacheBitmap returns a temp location it is used; otherwise the
					// original path is used, with the third flag set to true.
					if (tempUri != null)
						cBitmap = new CacheableBitmap(imageUri.getPath(), tempUri, false, false);
					else
						cBitmap = new CacheableBitmap(imageUri.getPath(), imageUri.getPath(), true, false);
				}
				catch(Exception e) { e.printStackTrace(); }
				return cBitmap;
			}

			@Override
			protected void onPostExecute(CacheableBitmap bitmap) {
				if (bitmap != null)
					setEditorImage(bitmap.getBitmap(getActivity()));
				else {
					// The toast is shown only while the fragment is still attached, since
					// getString needs an attached fragment.
					if(isAdded())
						Toast.makeText(getActivity(), getString(R.string.error_loading_background), Toast.LENGTH_LONG).show();
				}
				dialog.dismiss();
			}
		}.execute();
	}
	
	/**
	 * Replaces the editor image: undo stacks are cleared, the image is fitted into the view and
	 * centred, and a fresh Canvas is bound to it. For example, a 400x200 result in a 400x400
	 * editor gives offsetX 0 and offsetY (400-200)/2 = 100.
	 */
	public void setEditorImage(Bitmap result) {
		editor.clearStacks();
		Bitmap newResult = scaleBitmap(result, editor.width, editor.height);
		editor.offsetX = (editor.width-newResult.getWidth())/2;
		editor.offsetY = (editor.height-newResult.getHeight())/2;
		editor.mBitmap = newResult;
		editor.mCanvas = new Canvas(editor.mBitmap);
		editor.pathStack.clear();
		editor.paintStack.clear();
		editor.invalidate();
	}
	
	/**
	 * Drops both the working and final bitmaps, so showConfirmDialogue sees no image until a new
	 * one is set.
	 */
	public void removeEditorImage() {
		editor.clearStacks();
		editor.mBitmap = null;
		editor.finalBitmap = null;
	}
	
	/**
	 * Scales src to fit inside dstWidth by dstHeight while keeping its aspect ratio
	 * (ScaleToFit.CENTER). For example, 1000x500 into 400x400 scales by 0.4 to 400x200.
	 */
	public Bitmap scaleBitmap(Bitmap src, float dstWidth, float dstHeight) {
		Matrix m = new Matrix();
	    RectF inRect = new RectF(0, 0, src.getWidth(), src.getHeight());
	    RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
	    m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
	    return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}
	
	/* CONFIRM STICKER */
	public void showConfirmDialogue() {
	    // With no image loaded, the user is offered to import one instead of confirming.
	    if(editor.mBitmap==null) {
	    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        switch (which){
	    	        case DialogInterface.BUTTON_POSITIVE:
	    	        	pickImageSource();
	    	            break;
	    	        case DialogInterface.BUTTON_NEGATIVE:
	    	            break;
	    	        }
	    	    }
	    	};
	
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setMessage(getActivity().getString(R.string.make_sticker_no_image_error))
					.setPositiveButton(getActivity().getString(R.string.make_sticker_import), dialogClickListener)
					.setNegativeButton(getActivity().getString(R.string.cancel), dialogClickListener)
				.show();
	    }
	    else {
	    	// finalBitmap is a copy of the working image with alpha enabled, and the editor canvas
	    	// is retargeted to it before commitImage.
	    	editor.finalBitmap = Bitmap.createBitmap(editor.mBitmap);
			editor.finalBitmap.setHasAlpha(true);
			editor.mCanvas = new Canvas(editor.finalBitmap);
			editor.commitImage();

			(new CropTask(Bitmap.createBitmap(editor.finalBitmap))).execute();
	    }
	}	

	/**
	 * Trims the confirmed image to its visible pixels in the background, then asks the user to
	 * accept the preview.
	 */
	class CropTask extends AsyncTask<Void, Integer, Bitmap> {
		ProgressDialog pd;
		 
    	Bitmap bmp;
		public CropTask(Bitmap bm) {
			bmp = bm;
			bmp.setHasAlpha(true);
			
			// The dialog is built in the constructor, so the task must be created while the
			// fragment has an activity; it is shown in onPreExecute.
			pd = new ProgressDialog(getActivity());
	    	pd.setMessage(getActivity().getString(R.string.loading)+"....");
		}
		
		@Override
		protected void onPreExecute() {
			pd.show();
		}
	 
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	 
		@Override
		protected Bitmap doInBackground(Void... params) {
			return cropImage(bmp);
		}
	 
		@Override
		protected void onPostExecute(final Bitmap result) {
			pd.dismiss();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater layoutFlater = getActivity().getLayoutInflater();
			View finalImage = layoutFlater.inflate(R.layout.create_sticker_confirm_layout, new LinearLayout(getActivity()));
			ImageView img = (ImageView) finalImage.findViewById(R.id.create_sticker_final_image);
			img.setImageBitmap(result);

			// Yes turns the cropped bitmap into a Sticker, returns it with RESULT_OK and finishes
			// the activity; Cancel only closes the dialog and leaves the editor as it was.
			builder.setMessage(getString(R.string.make_sticker_confirm)).setTitle(getString(R.string.app_name)).setView(finalImage)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
						public void onClick(DialogInterface dialog, int which) {
							Sticker finalSticker = createFinalSticker(result);
			    	    	AnalyticsHelper.track(getActivity(), "Make Sticker: Confirmed/Added");

			    	    	Intent data = new Intent();
			    	    	data.putExtra(STICKER_TAG, finalSticker);
			    	    	getActivity().setResult(Activity.RESULT_OK, data);
			    	    	getActivity().finish();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
		
		/**
		 * Scans from each edge in turn (top, bottom, left, right) for the first pixel with
		 * non-zero alpha. If an edge finds none, its bound keeps its start value: 0 or the last
		 * column or row.
		 */
		public Bitmap cropImage(Bitmap image) {
			// The end bounds are inclusive indices, which is why the width and height passed to
			// createBitmap add 1.
			int croppedImageStartHeight = 0, croppedImageEndHeight = image.getHeight() - 1, croppedImageEndWidth = image.getWidth() - 1, croppedImageStartWidth = 0;
			boolean nestedLoopFlag = false;

			int width = image.getWidth();
			int height = image.getHeight();
			int[] pixels = new int[image.getWidth() * image.getHeight()];

			image.getPixels(pixels, 0, width, 0, 0, width, height);

			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					int pixel = image.getPixel(j, i);
					// The top 8 bits of an ARGB pixel are its alpha, so a value of 0 means fully
					// transparent.
					int alpha = ((pixel >>> 24) & 0x000000ff);
					if (alpha != 0) {
						nestedLoopFlag = true;
						croppedImageStartHeight = i;
						break;
					}
				}
				// The flag carries the inner break out of the outer loop once the first visible
				// pixel for this edge is found.
				if (nestedLoopFlag)
					break;
			}

			nestedLoopFlag = false;
			for (int i = height - 1; i > 0; i--) {
				for (int j = 0; j < width; j++) {
					int pixel = image.getPixel(j, i);
					int alpha = ((pixel >>> 24) & 0x000000ff);
					if (alpha != 0) {
						nestedLoopFlag = true;
						croppedImageEndHeight = i;
						break;
					}
				}
				if (nestedLoopFlag)
					break;
			}
			nestedLoopFlag = false;
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					int pixel = image.getPixel(i, j);
					int alpha = ((pixel >>> 24) & 0x000000ff);
					if (alpha != 0) {
						nestedLoopFlag = true;
						croppedImageStartWidth = i;
						break;
					}
				}
				if (nestedLoopFlag)
					break;
			}
			nestedLoopFlag = false;
			for (int i = width - 1; i > 0; i--) {
				for (int j = 0; j < height; j++) {
					int pixel = image.getPixel(i, j);
					int alpha = ((pixel >>> 24) & 0x000000ff);
					if (alpha != 0) {
						nestedLoopFlag = true;
						croppedImageEndWidth = i;
						break;
					}
				}
				if (nestedLoopFlag)
					break;
			}

			// For example, visible pixels only in rows 10..20 and columns 5..8 give a 4x11 bitmap
			// taken from x=5, y=10.
			return Bitmap.createBitmap(image, croppedImageStartWidth, croppedImageStartHeight, croppedImageEndWidth
					- croppedImageStartWidth + 1, croppedImageEndHeight - croppedImageStartHeight + 1);
		}
	}

	/**
	 * Builds the custom Sticker record and caches the full bitmap along with a thumbnail 120
	 * pixels high.
	 */
	public Sticker createFinalSticker(Bitmap bmp) {
		Bitmap smallBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight());
		// The width is scaled by the same ratio as the height, using integer math: 300x200 gives
		// 300*120/200 = 180, so the thumbnail is 180x120.
		int imageWidth = smallBmp.getWidth()*120/smallBmp.getHeight();
		smallBmp = Bitmap.createScaledBitmap(smallBmp, imageWidth, 120, false);
		
		Sticker customSti = new Sticker();
		customSti.id = 0L;
		customSti.image_url = "";
		customSti.local_use_count = 0;
		customSti.local_last_use = (new Date()).getTime();
		// The recorded width and height are those of the full cropped bitmap, not the thumbnail.
		customSti.width = bmp.getWidth();
		customSti.height = bmp.getHeight();
		customSti.is_custom = true;
		SearchUtils.cacheCustomSticker(getActivity(), customSti, bmp, smallBmp);
		return customSti;
	}
}
