package com.DrareZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.DorviVia.GlowDraw.R;
import com.facebook.Session;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Listeners are anonymous classes, where this is the listener, so getThis gives them the activity.
 */
public class ZPreviewActivity extends Activity {
	
	Activity getThis() { 
		return this; 
	}
	
    private ImageView mImageView;
    private File mCurrentFile;
    private File[] mFileArray;
    private int mIndex; // index in the file array
    private Button mPreviousBtn;
    private Button mNextBtn;
    private Button mDeleteBtn;
    private Button shareBtn; // share the image
    private Button postToFacebookButton;
    private Bitmap bm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.preview);

        // get the images from the sd card
        snapshotFromSDCard();

        // associate the image
        mImageView = (ImageView) findViewById(R.id.preview_imageview);
        // Runs after snapshotFromSDCard because it reads the mFileArray and mIndex that the scan
        // sets.
        setImage();

        mPreviousBtn = (Button) findViewById(R.id.previous_btn);
        mNextBtn = (Button) findViewById(R.id.next_btn);
        shareBtn = (Button) findViewById(R.id.share_btn);
        mDeleteBtn = (Button) findViewById(R.id.delete_btn);
        postToFacebookButton = (Button) findViewById(R.id.posttofacebook_btn);

        // when the user clicks on the previous button
        mPreviousBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mIndex == 0){
					return;
				}
				// Frees the pixel memory of the bitmap being replaced before the previous file is
				// decoded.
				if (bm != null) bm.recycle();
				mIndex--;
				setImage();
			}
        });

        // when the user clicks on the next button
        mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stops at the last index, so repeated clicks never step past the end of the
				// array.
				if ((mFileArray == null) || (mIndex >= mFileArray.length - 1)){
					return;
				}
				if (bm != null) bm.recycle();
				mIndex++;
				setImage();
			}
        });

        // when the user clicks on the delete button
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deleteSnapshot();
			}
        });

        // when the user clicks on the share button
        shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onShareClicked();
			}
        });

        Log.i("preview", "facebook key hash: "+ FacebookUtils.getKeyHash(this));
        
        // when the user clicks on the post to facebook button
        postToFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendImageByFacebook();
			}
        });
    }
 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.i("preview", "onActivityResult( "+ requestCode +", "+ resultCode +", "+ data +")");
    	super.onActivityResult(requestCode, resultCode, data); 
    	// The Facebook Session needs the results of activities it started in order to finish login
    	// or permission requests.
    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * show the image at mIndex in the file array.
     */
    private void setImage(){
    	// Each guard returns without touching bm or the view, so the last shown image stays on
    	// screen.
    	if (mFileArray == null) {
        	Log.e("preview", "null file array");
    		return;
    	}
    	
    	if (mFileArray.length == 0) {
        	Log.e("preview", "0 length file array");
    		return;
    	}
    	
    	if (mIndex >= mFileArray.length) {
        	Log.e("preview", "invalid index "+ mIndex +" in file array of "+ mFileArray.length);
    		return;
    	}
    	
    	mCurrentFile = mFileArray[mIndex];
    	if (mCurrentFile == null) {
    		Log.e("preview", "null file at index "+ mIndex +" in file array of "+ mFileArray.length);
    		return;
    	}
        
        try {
        	// BitmapFactory usually returns null instead of throwing on an undecodable file, which
        	// clears the view.
        	bm = BitmapFactory.decodeFile(mCurrentFile.getPath());
        	mImageView.setImageBitmap(bm); 

        	Log.i("preview", "decoded "+ mCurrentFile.getPath());
        } catch (Exception ex) {
			Log.e("preview", "error restoring file "+ mCurrentFile, ex);
        }
    }

    /** send the image by email */
    private void sendImageByEmail(){
        Intent myIntent=new Intent(Intent.ACTION_SEND);
        // The scan only accepts files ending in .jpg, so one JPEG type covers every shared file.
        myIntent.setType("image/jpg");

        try {
            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mCurrentFile));
            startActivity(Intent.createChooser(myIntent, "mail send"));
        } catch (Exception e){
            Toast.makeText(getBaseContext(), R.string.error_sendemail, Toast.LENGTH_LONG).show();
        }
    }

    private void deleteSnapshot(){
        // No current file while the list is empty, e.g. once its last file is deleted.
        if (mCurrentFile == null){
            Toast.makeText(getBaseContext(), "No File Selected!", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // snapshotFromSDCard resets mIndex to 0, so the index is saved here and restored after
            // the rescan.
            if (!mCurrentFile.delete()){ // delete file
                Toast.makeText(getBaseContext(), "Could not delete the snapshot!", Toast.LENGTH_LONG).show();
                return;
            }
            mImageView.setImageBitmap(null); // the deleted image goes, even when none is left
            mFileArray = null;      // so we force recomputing the array

            int oldIndex = mIndex;  // we want to display an image in the same index
            snapshotFromSDCard();   // so we'll get the next element
            // With the deleted file gone, the same index now shows the next older image. If the
            // last one was deleted, e.g. index 4 of 5, the new length is 4 and the index is
            // clamped to 3; it stays 0 when none is left.
            mIndex = oldIndex;
            if (mFileArray != null && mIndex >= mFileArray.length){
                mIndex = Math.max(mFileArray.length - 1, 0);
            }
            setImage();
        } catch (Exception e){
            Toast.makeText(getBaseContext(), R.string.error_sendemail, Toast.LENGTH_LONG).show();
        }
    }

    private void onShareClicked() {
        sendImage();        
    }

    /** share the image through a chooser */
    private void sendImage(){
        Intent myIntent=new Intent(Intent.ACTION_SEND);
        myIntent.setType("image/jpg");

        try {
            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mCurrentFile));
            startActivity(Intent.createChooser(myIntent, "Share"));
        } catch (Exception e){
            Toast.makeText(getBaseContext(), R.string.error_sendemail, Toast.LENGTH_LONG).show();
        }
    }

    private void sendImageByFacebook(){
    	if (mCurrentFile == null){
    		Toast.makeText(getBaseContext(), "No File Selected!", Toast.LENGTH_LONG).show();
    	}
    	else {
    		Log.i("facebook", "uri = "+ Uri.fromFile(mCurrentFile));

    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setTitle("Post to Facebook");
    	    LayoutInflater inflater = getLayoutInflater();
    	    // view is final so the Post handler can read the caption field from this inflated
    	    // layout.
    	    final View view = inflater.inflate(R.layout.posttofacebook_dialog, null);
    	    builder.setView(view);
    	    builder.setPositiveButton("Post", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText t = (EditText) view.findViewById(R.id.edittext_facebookcaption);
					String caption = t.getText().toString();
					Log.i("facebook", "caption: "+ caption);
		    		FacebookUtils.publishMePhotos(getThis(), caption +" - Doodle Fire! http://sketchapp.example", mCurrentFile);					
				}
    	    });
    	    AlertDialog d = builder.create();
    	    // Tapping outside the dialog closes it without posting.
    	    d.setCanceledOnTouchOutside(true);
    	    d.show();  
    	}
    }

    private String getSDCardPath(){
        File sdDir;
        String SDCardPath = null;
        // Storage is used only when it is mounted. Otherwise the path is null and the scan ends
        // early.
        boolean IsSDcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (IsSDcardExist) {
            sdDir = Environment.getExternalStorageDirectory(); // get directory
            SDCardPath = sdDir.toString();
        }
        return SDCardPath;
    }

    private void snapshotFromSDCard(){
        File file;
        String filePath = getSDCardPath();

        // Reset before any early return, so a failed scan leaves index 0 and no current file.
        mIndex = 0;
        mCurrentFile = null;

        if (filePath == null){
        	Log.e("preview", "null file path for sd card");
        	return;
        }
        
        file = new File(filePath);
        if (!file.isDirectory()){
        	Log.e("preview", "file path is not a directory: "+ file);
        	return;
        }

        FileFilter imagesFilter = new FileFilter() {
        	@Override
        	public boolean accept(File file) {
        		String filePath = file.getPath();
        		// Tests the full path, not just the name, and the match is case-sensitive.
        		return ((filePath.contains("dorvivia") || filePath.contains("firepath")) && filePath.endsWith(".jpg"));
        	}
        };

        mFileArray = file.listFiles(imagesFilter);
        
        // sorting array according to the last modified, newest first
        if (mFileArray != null) {
            Arrays.sort(mFileArray, new Comparator<File>() {
            	@Override
            	public int compare(final File file1, final File file2) {
            		// Compares file2 to file1 so that newer files come first, e.g. times 200 and
            		// 100 put the 200 file at index 0.
            		return Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
            	}
            });
        }

        if ((mFileArray == null) || (mFileArray.length == 0)){
        	return;
        }
        
        // search for an image
        for (int i = 0; i < mFileArray.length; i++){
        	// Picks the first entry with a path, which is the newest file after the sort.
        	if (mFileArray[i].getPath() != null){
        		mIndex = i;
        		return;
        	}
        }
    }
}
