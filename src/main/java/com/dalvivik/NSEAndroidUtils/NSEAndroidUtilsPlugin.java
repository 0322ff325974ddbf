/*
 * Shares an image file with other apps. ShareScreenShot asks CopyPNGToJPGAtPublicLocation for a
 * JPG copy in the public pictures directory, then opens a send chooser on the activity from
 * getActivity, with that copy as the stream and the text plus URL as the subject.
 */
package com.dalvivik.NSEAndroidUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NSEAndroidUtilsPlugin extends NSEAndroidUtilsPluginBase
{
	public void ShareScreenShot( String inFilePath, String inText, String inURL )
	{
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, inText + " " + inURL );
		
		String jpgFilePath = CopyPNGToJPGAtPublicLocation( inFilePath );
		// A failed copy ends the share quietly, with only the log entry to show for it.
		if( jpgFilePath == null )
			return;
		Uri jpgUri = Uri.fromFile( new File( jpgFilePath) );
		Log.i("NSE", "Going to share public uri: " + jpgUri.toString() ); 
		
		sharingIntent.setData( jpgUri );
		sharingIntent.setType("image/jpg");
		// ACTION_SEND receivers read the attached content from EXTRA_STREAM.
		sharingIntent.putExtra(Intent.EXTRA_STREAM, jpgUri );
		
		getActivity().startActivity(Intent.createChooser(sharingIntent, "Share"));
	}

	// Re-encodes the image as a JPG in the public pictures directory so other apps can read it.
	// Gives null when the image can't be decoded or the copy can't be written.
	private String CopyPNGToJPGAtPublicLocation( String inPNGFilePath )
	{
		File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES );
        Log.w("NSE", "CopyImageToPublicLocation: Output Dir is " + picturesDirectory.toString() );
        
        File outputFile = null;
        
        try 
        {
        	// The name is fixed, so each share overwrites the previous copy.
        	outputFile = new File( picturesDirectory, "MyMaxAxeSharePic.jpg" );
            
        	Bitmap bMap = BitmapFactory.decodeFile( inPNGFilePath );
        	if( bMap == null )
        		throw new IOException( "could not decode " + inPNGFilePath );
        	OutputStream outStream = new FileOutputStream( outputFile );
            // Quality 70 is on the 0 to 100 scale. Any image BitmapFactory can decode is accepted
            // here, not only PNG.
            bMap.compress( Bitmap.CompressFormat.JPEG, 70, outStream );
            outStream.close();
        } catch (IOException e) 
        {
        	Log.e("NSE", "Error saving image locally: " + e );
        	return null;
        }	 
        
        Log.w("NSE", "Copied share file " + inPNGFilePath + " to " + outputFile.getAbsolutePath() );
        
        return outputFile.getAbsolutePath();
	}
}
